/*
 * Offers several image sources in a scrolling dialog: the stored profile picture, the gallery,
 * Facebook, the camera, and removing the image. The chosen source is reported to the host activity
 * as one of the Constants menu codes. The factory stores the title and three flags in the
 * arguments, onCreate copies them into fields, and onCreateDialog shows or hides buttons from
 * those flags and from a stored picture path. Choosing a source does not close the dialog, since
 * only the Cancel button dismisses it here, so closing after a pick is left to the delegate.
 */
package com.raltavel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.data.Constants;
import com.raltavel.util.BitmapTools;
import com.raltavel.util.Verify;

import java.io.File;

public class ImagePickerDialog extends SherlockDialogFragment {

	// misc
	private static final String TITLE_DIALOG = "title";
	private static final String START_MY_DATA = "my_data";

	// constants
	private static final String SHOW_IMAGE = "image";
	private static final String REMOVE_BUTTON = "remove_button";

	// views
	private Button mButtonFromGallery, mButtonFromFacebook, mButtonFromCamera, mButtonFromMydata, mButtonNoImage;
	private String mTitle = "";

	// boolean
	private Boolean mShowImage = false;
	private Boolean mRemoveButton = false;
	private Boolean mStartAsMyData = false;

	// bitmap size settings
	private static final int MYDATA_ICON_SIZE = 32;
	/**
	 * The icon size and corner radius are in density-independent units and are multiplied by the
	 * display density before use. At density 2.0 the icon is requested at 64 by 64 pixels with an
	 * 8 pixel corner radius.
	 */
	private static final float MYDATA_ICON_EDGE_RADIUS = 4.0f;

	/**
	 * The interface listener of <code>ImagePickerDialog</code> events.
	 */
	public interface ImagePickerDialogDelegate {
		void onImageSelected(int typeOfImagePick);
	}

	/**
	 * Create a new instance of <code>ImagePickerDialog</code>.
	 *
	 * @param title title
	 * @param showImage show image
	 * @param remove_button remove button
	 * @param start_my_data started from my data
	 */
	public static ImagePickerDialog newInstance(String title, Boolean showImage, Boolean remove_button, Boolean start_my_data) {
		ImagePickerDialog frag = new ImagePickerDialog();

		Bundle args = new Bundle();
		args.putString(TITLE_DIALOG, title);
		args.putBoolean(SHOW_IMAGE, showImage);
		args.putBoolean(REMOVE_BUTTON, remove_button);
		args.putBoolean(START_MY_DATA, start_my_data);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// enforce activity to implement interface
		Verify.instanceOf(activity, ImagePickerDialogDelegate.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			mTitle = extras.getString(TITLE_DIALOG);
			mShowImage = extras.getBoolean(SHOW_IMAGE);
			mRemoveButton = extras.getBoolean(REMOVE_BUTTON);
			mStartAsMyData = extras.getBoolean(START_MY_DATA);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getSherlockActivity());
		final ScrollView imagePickerView = (ScrollView) factory.inflate(R.layout.image_picker_dialog, null);

		// create dialog
		Dialog dialog = new AlertDialog.Builder(getSherlockActivity()).setView(imagePickerView).setTitle(mTitle).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		}).create();

		// read buttons
		mButtonFromMydata = (Button) imagePickerView.findViewById(R.id.btn_from_mydata);
		mButtonFromGallery = (Button) imagePickerView.findViewById(R.id.btn_from_gallery);
		mButtonFromFacebook = (Button) imagePickerView.findViewById(R.id.btn_from_facebook);
		mButtonFromCamera = (Button) imagePickerView.findViewById(R.id.btn_from_camera);
		mButtonNoImage = (Button) imagePickerView.findViewById(R.id.btn_no_image);

		SharedPreferences shPreferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());

        // load my data image
		if (mShowImage && shPreferences.contains("profile_picture_key")) {
			String imagePath = shPreferences.getString("profile_picture_key", null);
			File imgFile = new  File(imagePath);

			if(imgFile.exists()){
				float density = BitmapTools.getDisplayDensity(getSherlockActivity());

				// The requested size is truncated to whole pixels after scaling, so 32 at density
				// 1.5 gives 48. The same path string is checked as a File and parsed as a Uri.
				Bitmap myDataBitmap = BitmapTools.decodeBitmapFromUri(Uri.parse(imagePath), true, (int)(MYDATA_ICON_SIZE * density), (int)(MYDATA_ICON_SIZE * density));
				myDataBitmap = BitmapTools.applyRoundedEdges(myDataBitmap, MYDATA_ICON_EDGE_RADIUS * density);
				Drawable myDataDrawable = new BitmapDrawable(getResources(), myDataBitmap);

				mButtonFromMydata.setVisibility(View.VISIBLE);
				mButtonFromMydata.setCompoundDrawablesWithIntrinsicBounds(myDataDrawable, null, null, null);
			}
			else {
				mButtonFromMydata.setVisibility(View.GONE);
			}
		}
		else {
			mButtonFromMydata.setVisibility(View.GONE);
		}

		// The flag works inverted: true hides the no-image button and false shows it.
		if (mRemoveButton == false) {
			mButtonNoImage.setVisibility(View.VISIBLE);
		}
		else {
			mButtonNoImage.setVisibility(View.GONE);
		}

		// set listener
		mButtonFromMydata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile picture button reports MENU_PICTURE_FROM_CARD.
				getDelegate().onImageSelected(Constants.MENU_PICTURE_FROM_CARD);
			}
		});
		// This check runs after the visibility decision above, so starting from my data always
		// hides the profile picture button, even when a picture exists.
		if (mStartAsMyData) {
			mButtonFromMydata.setVisibility(View.GONE);
		}
		
		mButtonFromGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDelegate().onImageSelected(Constants.MENU_PICTURE_FROM_GALLERY);
			}
		});

		mButtonFromFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDelegate().onImageSelected(Constants.MENU_PICTURE_FROM_FACEBOOK);
			}
		});

		mButtonFromCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDelegate().onImageSelected(Constants.MENU_PICTURE_FROM_CAMERA);
			}
		});

		mButtonNoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDelegate().onImageSelected(Constants.MENU_PICTURE_REMOVE);
			}
		});

		return dialog;
	}

	private ImagePickerDialogDelegate getDelegate() {
		return ((ImagePickerDialogDelegate) getSherlockActivity());
	}
}
