/*
 * Binds parallel lists of card ids and titles into rows, reading each card's fields and picture
 * from DBAdapter at bind time. One click listener serves both the row and its three back-view
 * buttons. It maps the tapped view back to a list position through the parent remembered in
 * getView, so taps before any row is bound do nothing. Delete removes the card from storage and
 * then from both lists at the same index before refreshing. The lists are kept by reference, so
 * the caller sees these removals too.
 */
package com.raltavel.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltavel.activity.CreateProfileActivity;
import com.raltavel.activity.MainViewActivity;
import com.raltavel.activity.R;
import com.raltavel.fragment.ProfileFragment;
import com.raltavel.util.BitmapTools;
import com.raltavel.util.VCardKeys;

import java.io.File;
import java.util.ArrayList;

/**
 * The home screen's card list: one row per card with its picture, title, and the owner's name,
 * first e-mail and first phone as the card itself holds them. A tap on a row opens the card in
 * MainViewActivity; the row's back view edits, deletes or shares the card.
 */
public class MyCardsListVewAdapter extends BaseAdapter {

	/**
	 * Converted to pixels at bind time: at density 2.0, 64 dp decodes to 128 by 128 pixels.
	 */
	private static final int CARD_IMAGE_SIZE_DP = 64;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final ArrayList<Long> mProfileIds;
	private final ArrayList<String> mTitles;
	/**
	 * Remembered from getView's parent; the click listener needs it to turn a view into a
	 * position.
	 */
	private AdapterView<?> mListView;

	/**
	 * profileIds and titles are parallel: titles.get(i) is the name of card profileIds.get(i).
	 */
	public MyCardsListVewAdapter(Context context, ArrayList<Long> profileIds, ArrayList<String> titles) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mProfileIds = profileIds;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		return mProfileIds.size();
	}

	@Override
	public Object getItem(int position) {
		return mProfileIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The card id doubles as the row id, so both getItemAtPosition and the list's item ids
		// give card ids.
		return mProfileIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mListView = (AdapterView<?>) parent;
		// convertView may be a recycled row, so every view below is set on each bind, empty ones
		// included.
		final UIHelper.MyCardListItemHolder holder = UIHelper.getMyCardListItemHolder(convertView, mInflater, mClickListener);
		final long profileId = mProfileIds.get(position);

		holder.textViewCardName.setText(mTitles.get(position));
		setCardPicture(holder, profileId);

		// The card's own fields: names in field order, then the first e-mail and the first phone.
		String firstName = "", middleName = "", lastName = "", email = "", phone = "";
		final Cursor cursor = DBAdapter.getDbAdapter(mContext).fetchPropertiesByProfileIdForProfileFragment(profileId);
		while (cursor.moveToNext()) {
			final String tag = cursor.getString(cursor.getColumnIndex("tag"));
			final String value = cursor.getString(cursor.getColumnIndex("value"));
			if (tag.equals(VCardKeys.VC_FIRST_NAME_KEY)) {
				firstName = value;
			}
			else if (tag.equals(VCardKeys.VC_MIDDLE_NAME_KEY)) {
				middleName = value;
			}
			else if (tag.equals(VCardKeys.VC_LAST_NAME_KEY)) {
				lastName = value;
			}
			else if (email.isEmpty() && VCardKeys.sEmailTagsList.contains(tag)) {
				email = value;
			}
			else if (phone.isEmpty() && VCardKeys.sPhoneTagsList.contains(tag)) {
				phone = value;
			}
		}
		// One query per bound row, closed here once the fields are read.
		cursor.close();

		// For example, "Ann", "" and "Lee" join to "Ann  Lee"; trim plus collapsing whitespace
		// runs gives "Ann Lee". All three empty gives "", and the view is then hidden.
		setText(holder.textViewUserName, (firstName + " " + middleName + " " + lastName).trim().replaceAll("\\s+", " "));
		setText(holder.textViewMail, email);
		setText(holder.textViewPhone, phone);

		// The back view's buttons share the row's listener, which tells them apart by id.
		holder.relativeLayoutSlideEdit.setOnClickListener(mClickListener);
		holder.relativeLayoutSlideDelete.setOnClickListener(mClickListener);
		holder.relativeLayoutSlideShare.setOnClickListener(mClickListener);

		return holder.view;
	}

	/**
	 * The card's picture (preference profile_picture_key plus the card id) when its file exists,
	 * else the default picture; set on every bind because rows are recycled.
	 */
	private void setCardPicture(UIHelper.MyCardListItemHolder holder, long profileId) {
		Bitmap bitmap = null;
		final String imagePath = ProfileData.getProfilePicturePath(mContext, profileId);
		// Without a stored path or an existing file, or when decoding returns null, the default
		// picture is shown instead.
		if (imagePath != null && new File(imagePath).exists()) {
			final int size = (int) (CARD_IMAGE_SIZE_DP * BitmapTools.getDisplayDensity(mContext));
			bitmap = BitmapTools.decodeBitmapFromUri(Uri.parse(imagePath), true, size, size);
		}
		if (bitmap != null) {
			holder.imageViewCardImage.setImageBitmap(bitmap);
		}
		else {
			holder.imageViewCardImage.setImageResource(R.drawable.ic_contact_picture);
		}
	}

	private static void setText(TextView textView, String text) {
		textView.setText(text);
		// GONE rather than INVISIBLE, so an empty line takes up no space in the row.
		textView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * For the row itself and for its back view's Edit, Delete and Share. The card is found from
	 * the tapped view's position in the list, so recycled rows need no per-card listener.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListView == null) {
				return;
			}
			// getPositionForView finds the row that contains the tapped view. It returns
			// INVALID_POSITION when that view is no longer attached to the list.
			final int listPosition = mListView.getPositionForView(v);
			if (listPosition == AdapterView.INVALID_POSITION) {
				return;
			}
			final long profileId = (Long) mListView.getItemAtPosition(listPosition);

			switch (v.getId()) {
				case R.id.relativeLayoutSlideEdit: {
					// The same extras MainViewActivity's edit menu passes.
					final Intent intent = new Intent(mContext.getApplicationContext(), CreateProfileActivity.class);
					intent.putExtra("profile_id", profileId);
					intent.putExtra("start_as_edit", true);
					mContext.startActivity(intent);
					break;
				}
				case R.id.relativeLayoutSlideDelete: {
					MainViewActivity.deleteProfile(mContext, profileId);
					// The index is looked up by card id, because list positions can differ from
					// adapter indexes when the list has header views. Removing at the same index
					// in both lists keeps them parallel.
					final int position = mProfileIds.indexOf(profileId);
					mProfileIds.remove(position);
					mTitles.remove(position);
					notifyDataSetChanged();
					break;
				}
				case R.id.relativeLayoutSlideShare: {
					ProfileFragment.prepareAndSendVCard(mContext, profileId);
					break;
				}
				default: {
					// The row: open the card, as MainCardsFragment's item listener means to.
					final Intent intent = new Intent(mContext.getApplicationContext(), MainViewActivity.class);
					intent.putExtra("profile_id_from_oob_activity", profileId);
					mContext.startActivity(intent);
					break;
				}
			}
		}
	};
}
