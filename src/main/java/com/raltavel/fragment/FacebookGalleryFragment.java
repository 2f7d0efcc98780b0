/*
 * Shows a grid of gallery thumbnails. When the host FacebookActivity allows selection, a tap
 * downloads that image's full-size version and returns it as the activity's result. Images come in
 * through addImageToGallery, which records each id in m_ImageHash with its adapter position. They
 * leave through removeImageFromGallery or clearInvalid, which keep those positions in step with
 * the adapter. A refresh runs invalidateAll, then markAsValid for each id still present, then
 * clearInvalid. The image list survives configuration changes: onSaveInstanceState writes it field
 * by field into the Bundle and onCreate rebuilds it, and the fragment holds at most one
 * ProfileImageDownloader at a time.
 */
package com.raltavel.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.raltavel.activity.FacebookActivity;
import com.raltavel.activity.R;
import com.raltavel.util.AutoResizeImageView;
import com.raltavel.util.FacebookGalleryImage;
import com.raltavel.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid of gallery thumbnails. m_ImageHash maps each image id to its adapter position and a
 * validity flag, and has to stay in step with m_ImageAdapter.
 */
public class FacebookGalleryFragment extends SherlockFragment {

	static private final String m_Tag = "FacebookGalleryFragment";
	HashMap<Long, FacebookGalleryHashData> m_ImageHash = null;
	/**
	 * This is the backing list handed to the adapter. The adapter's add, remove and clear change
	 * this same list, and getView reads it by position.
	 */
	ArrayList<FacebookGalleryImage> m_ImageList = null; 
	FacebookGalleryAdapter m_ImageAdapter = null;
	GridView m_GalleryGrid = null;
	/**
	 * Holds the running download, or null when none runs. onPostExecute and the progress dialog's
	 * cancel listener set it back to null.
	 */
	ProfileImageDownloader m_ProfileImageDownloader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ImageHash = new HashMap<Long, FacebookGalleryHashData>();
		m_ImageList = new ArrayList<FacebookGalleryImage>();
		// The hash, list and adapter are built before the restore below, because the restore loop
		// adds images through addImageToGallery.
		m_ImageAdapter = new FacebookGalleryAdapter(getActivity(), R.layout.facebook_gallery_item, m_ImageList);

		// With no saved state the gallery starts empty. The fallback count passed to getInt is
		// getImageCount(), which is 0 here because the adapter was just created.
		if (null != savedInstanceState) {
			// Restore the images after configuration change
			int imageCount = savedInstanceState.getInt("facebook.imageCount", getImageCount());
			// Keys follow the "facebook.image<i>.<field>" layout written by onSaveInstanceState.
			for (int i = 0; i < imageCount; i++) {
				// A bad URI skips only that image and the loop moves on. Restored images go
				// through addImageToGallery, so hash positions are rebuilt in restore order and a
				// repeated id is dropped.
				try {
					FacebookGalleryImage currentImage = new FacebookGalleryImage();
					currentImage.m_Id = savedInstanceState.getLong("facebook.image" + i + ".id");
					currentImage.m_FullSizeUri = new URI(savedInstanceState.getString("facebook.image" + i + ".fullUri"));
					currentImage.m_ThumbnailUri = new URI(savedInstanceState.getString("facebook.image" + i + ".thumbUri"));
					currentImage.m_Name = savedInstanceState.getString("facebook.image" + i + ".name");
					currentImage.m_ThumbnailBitmap = savedInstanceState.getParcelable("facebook.image" + i + ".bitmap");
					addImageToGallery(currentImage);
				} catch (URISyntaxException e) {
					Logger.e(m_Tag, "Error restoring image.");
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the fragment layout
	    super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.facebook_gallery_fragment, container, false);
		
		m_GalleryGrid = (GridView)v.findViewById(R.id.gallery_grid);
		// The grid uses the adapter made in onCreate, so images added or restored before the view
		// exists appear as soon as the grid is attached.
		m_GalleryGrid.setAdapter(m_ImageAdapter);
		m_GalleryGrid.setOnItemClickListener( new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getActivity() returns null after the fragment is detached, hence the null check.
				// The cast expects the host to be a FacebookActivity.
				FacebookActivity parentActivity = (FacebookActivity)getActivity(); 
				if (null != parentActivity && parentActivity.isSelectionEnabled()) {
					// Only one download runs at a time. A running one is cancelled before a
					// download starts for the tapped item.
					if (null != m_ProfileImageDownloader && m_ProfileImageDownloader.getStatus() != AsyncTask.Status.FINISHED) {
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute. The old
						// task therefore dismisses its own dialog and never clears the reference
						// to the new task.
						m_ProfileImageDownloader.cancel(true);
						m_ProfileImageDownloader = null;
					}
					m_ProfileImageDownloader = new ProfileImageDownloader();
					// The tapped item's full-size URI is the only parameter. doInBackground
					// returns null when it does not get exactly one non-null URI.
					m_ProfileImageDownloader.execute(m_ImageAdapter.getItem(position).m_FullSizeUri);
				}
			}
		});
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The count and keys must match what the restore loop in onCreate reads. Thumbnails go
		// into the bundle as parcelable bitmaps.
		outState.putInt("facebook.imageCount", m_ImageAdapter.getCount());
		for (int i = 0; i < m_ImageAdapter.getCount(); i++) {
			outState.putLong("facebook.image" + i + ".id", get(i).m_Id);
			// URIs are stored as strings and parsed back with new URI in onCreate.
			outState.putString("facebook.image" + i + ".fullUri", get(i).m_FullSizeUri.toString());
			outState.putString("facebook.image" + i + ".thumbUri", get(i).m_ThumbnailUri.toString());
			outState.putString("facebook.image" + i + ".name", get(i).m_Name);
			outState.putParcelable("facebook.image" + i + ".bitmap", get(i).m_ThumbnailBitmap);
		}
		
		// super is called after the image keys are added, on the same Bundle.
		super.onSaveInstanceState(outState);
	}
	
	public void addImageToGallery(FacebookGalleryImage image) {
		// Duplicate ids are ignored. The stored index is the position before the add, so the third
		// image gets index 2. New images start out valid.
		if (!hasImage(image.m_Id)) {
			m_ImageHash.put(image.m_Id, new FacebookGalleryHashData(m_ImageAdapter.getCount(), true));
			m_ImageAdapter.add(image);
		}
	}
	
	public void removeImageFromGallery(long id) {
		// Unknown ids do nothing. Removing index 1 from positions 0..3 shifts 2 to 1 and 3 to 2,
		// so the stored indexes match the adapter again.
		if (hasImage(id)) {
			int removedIndex = m_ImageHash.get(id).index;
			// ArrayAdapter.remove takes the object, so the item is first looked up by its stored
			// position.
			m_ImageAdapter.remove(m_ImageAdapter.getItem(removedIndex));
			m_ImageHash.remove(id);
			// Shift the stored positions of the images behind the removed one
			for (FacebookGalleryHashData data : m_ImageHash.values()) {
				if (data.index > removedIndex)
					data.index--;
			}
		}
	}
	
	/**
	 * The index is an adapter position, from 0 to getImageCount() - 1, not an image id.
	 */
	public FacebookGalleryImage get(int index) {
		return m_ImageAdapter.getItem(index); 
	}
	
	/**
	 * Membership is by id only. It is used for the duplicate check on add and by markAsValid and
	 * removeImageFromGallery.
	 */
	public boolean hasImage(long id) {
		return m_ImageHash.containsKey(id);
	}
	
	/**
	 * Used with invalidateAll() and markAsValid(): it removes every image that was not marked
	 * again since the last invalidation.
	 */
	public void clearInvalid() {
		// Keys are collected first because removeImageFromGallery changes m_ImageHash. Removing
		// while iterating entrySet would throw ConcurrentModificationException.
		ArrayList<Long> removalList = new ArrayList<Long>();
		
		for (Map.Entry<Long, FacebookGalleryHashData> entry : m_ImageHash.entrySet()) {
			// Collect the invalid keys...
			if (false == entry.getValue().valid)
				removalList.add(entry.getKey());
		}
		
		// ... and remove them
		for (int i = 0; i < removalList.size(); i++)
			removeImageFromGallery(removalList.get(i));
	}
	
	/**
	 * The hash and the adapter are cleared together so the stored indexes cannot point past the
	 * list.
	 */
	public void clearAll() {
		m_ImageHash.clear();
		m_ImageAdapter.clear();
	}
	
	/**
	 * Unknown ids are ignored rather than added. Returns whether the id was known and marked.
	 */
	public boolean markAsValid(long id) {
		if (hasImage(id))
			m_ImageHash.get(id).valid = true;
		
		// This repeats the check above, so the result is true exactly when the id was found and
		// marked.
		return hasImage(id);
	}
	
	/**
	 * Only flags are cleared here and nothing is removed. A later clearInvalid drops every entry
	 * that markAsValid did not set again in the meantime.
	 */
	public void invalidateAll() {
		for (Map.Entry<Long, FacebookGalleryHashData> entry : m_ImageHash.entrySet())
			entry.getValue().valid = false;
	}
	
	public int getImageCount() {
		return m_ImageAdapter.getCount();
	}
	
	/**
	 * getView reads isSelectionEnabled() each time it runs. Call this after selection is switched
	 * so the thumbnails redraw at the new alpha.
	 */
	public void refreshGridView() {
		m_ImageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Entries are changed in place inside the map values by removeImageFromGallery, markAsValid
	 * and invalidateAll. Being static, the class keeps no reference to the fragment.
	 */
	public static class FacebookGalleryHashData {
		/**
		 * index mirrors the adapter position; -1 means the entry has no position.
		 */
		public int index = -1;
		public boolean valid = false;
		
		/**
		 * Gives the same defaults as the field initialisers: no position and not valid.
		 */
		public FacebookGalleryHashData() {
			this.index = -1;
			this.valid = false;
		}
		
		public FacebookGalleryHashData(int index, boolean valid) {
			this.index = index;
			this.valid = valid;
		}
	}
	
	/**
	 * Binds each image to a grid cell. It shows the thumbnail bitmap and hides the name view.
	 */
	private class FacebookGalleryAdapter extends ArrayAdapter<FacebookGalleryImage> {
		Context m_Context = null;
		ArrayList<FacebookGalleryImage> m_ImageList = null;
		int m_Layout = 0;

		public FacebookGalleryAdapter(Context context, int layout, ArrayList<FacebookGalleryImage> objects) {
			super(context, layout, objects);
			this.m_Context = context;
			this.m_ImageList = objects;
			this.m_Layout = layout;
		}
		
		/**
		 * setImageAlpha is only called on API 16 and up; older versions use setAlpha. Thumbnails
		 * show at half alpha (127) while selection is disabled.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled view is reused; a new one is inflated only when none is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(m_Layout, null);
			}

	        // super.getItem and m_ImageList.get read the same list, so item and the entries used
	        // below are the same object.
	        FacebookGalleryImage item = super.getItem(position);
	        if (null != item) {
	        	TextView imageName = (TextView)v.findViewById(R.id.facebook_gallery_item_name);
	        	AutoResizeImageView imageThumb = (AutoResizeImageView)v.findViewById(R.id.facebook_gallery_item_image);
	            // A layout lacking either view leaves a recycled cell showing whatever it held
	            // before.
	            if ((null != imageName) && (null != imageThumb)) {
	                imageName.setText(m_ImageList.get(position).m_Name);
	                // The name is set but hidden, so only the thumbnail shows in the grid.
	                imageName.setVisibility(View.GONE);
	                imageThumb.enableFiltering();
	                imageThumb.setImageBitmap(m_ImageList.get(position).m_ThumbnailBitmap);
	    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    				imageThumb.setAlpha((((FacebookActivity)getActivity()).isSelectionEnabled() ? 255 : 127));
	    			else
	    				imageThumb.setImageAlpha((((FacebookActivity)getActivity()).isSelectionEnabled() ? 255 : 127));
	            }
	        }
			
			return v;
		}
	}

	/**
	 * Downloads the full-size image and re-encodes it as PNG into one fixed file in the external
	 * cache. The file Uri is returned as the activity result.
	 */
	private class ProfileImageDownloader extends AsyncTask<URI, Integer, Uri> {
		/**
		 * Set in onPreExecute on the UI thread. doInBackground and onPostExecute then use it.
		 */
		Activity m_Activity = null;
		ProgressDialog m_ProgressDialog = null;
		/**
		 * This shadows the fragment's m_Tag, so log lines from the task carry their own tag.
		 */
		private String m_Tag = "ProfileImageDownloader";

		@Override
		protected Uri doInBackground(URI... params) {
			Uri result = null;
			URI sourceUri = null;

			if (params.length == 1 && null != params[0]) {
				sourceUri = params[0];
				// Storage is checked first, so a missing or read-only card ends the task with a
				// null result before any file is touched.
				String state = Environment.getExternalStorageState();
				boolean writeable = false, readable = false;
				
				// Writing needs MEDIA_MOUNTED. A read-only mount ends the task with a null result.
				if (Environment.MEDIA_MOUNTED.equals(state))
					readable = writeable = true;
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
					readable = true;
				else
					readable = writeable = false;

				// Check if we have sufficient privileges to store files on external storage 
				if (!readable || !writeable)
					return result;
				
				File cacheDir = new File(m_Activity.getApplicationContext().getExternalCacheDir().getAbsolutePath());
				
				cacheDir.delete();
					
				// An existing path must be a writable directory. A missing one is created with
				// mkdirs, and any failure ends the task with a null result.
				if (cacheDir.exists()) {
					// Check if a directory has been created
					if (!cacheDir.isDirectory()) {
						Logger.w(m_Tag, "doInBackground(): Cache directory is not a directory...");
						return result;
					}
					if (!cacheDir.canWrite()) {
						Logger.w(m_Tag, "doInBackground(): Cache directory is not a writable...");
						return result;
					}
				} else {
					if (!cacheDir.mkdirs()) {
						Logger.w(m_Tag, "doInBackground(): Could not create cache directory...");
						return result;
					}
				}
				
				try {
					// Fixed name, so each download overwrites the file from the previous one.
					final String tempFileName = "sbc_facebook_full.png"; 
					File tempFile = new File(cacheDir, tempFileName);
					FileOutputStream tempFileStream;

					// The file is reused if it exists and created otherwise. Opening a
					// FileOutputStream truncates it, so a shorter image leaves no old bytes at the
					// end.
					if (tempFile.exists() || tempFile.createNewFile()) {
						tempFileStream = new FileOutputStream(tempFile);
					} else {
						Logger.w(m_Tag, "doInBackground(): Could not create facebook profile image...");
						return result;
					}
					
					InputStream in = null;
					try {
						in = sourceUri.toURL().openStream();
						// BitmapFactory reads the whole stream into memory before anything is
						// written to the file.
						Bitmap profileImage = BitmapFactory.decodeStream(in);
						// Data that does not decode as an image ends the task with a null result.
						if (null == profileImage)
							return result;
						// PNG is lossless, so the quality value of 100 has no effect on the output.
						profileImage.compress(Bitmap.CompressFormat.PNG, 100, tempFileStream);
						tempFileStream.flush();
					} finally {
						// This runs on every path out of the inner try, including the early null
						// return. The input stream is closed only if it was opened.
						tempFileStream.close();
						if (null != in)
							in.close();
					}

					try {
						Thread.sleep(512);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					// A task cancelled while working deletes its file, so no result file is left
					// behind.
					if (isCancelled()) {
						if (tempFile.exists())
							tempFile.delete();
						result = null;
					}
					else
						result = Uri.fromFile(tempFile);
				} catch (FileNotFoundException e) {
					// An IO failure is printed and the result stays null. onPostExecute then only
					// dismisses the dialog.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}
		
	     /**
	      * This runs on the UI thread and only for a task that was not cancelled. It clears the
	      * reference, which at this point can only point to this task.
	      */
	     protected void onPostExecute(Uri result) {
	    	 // We're done, remove the inner reference
	    	 m_ProfileImageDownloader = null;

	    	 // Hide the progress dialog
	    	 m_ProgressDialog.dismiss();

	    	 // A null result leaves the activity running with no result set.
	    	 if (null != result) {
	    		 // The file Uri goes back as the data of the Intent that started the activity,
	    		 // with RESULT_OK. With no such Intent the result is RESULT_CANCELED, but the
	    		 // activity still finishes.
	    		 Intent receivedIntent = m_Activity.getIntent();
	    		 if (null != receivedIntent) {
	    			 receivedIntent.setData(result);
	    			 m_Activity.setResult(Activity.RESULT_OK, receivedIntent);
	    		 } else
	    			 m_Activity.setResult(Activity.RESULT_CANCELED);
	    		 
		    	 // finally, quit the activity
		         m_Activity.finish();
	    	 }
	     }
	     
	     /**
	      * This runs instead of onPostExecute after cancel. It closes the dialog and leaves the
	      * activity open with no result.
	      */
	     protected void onCancelled(Uri result) {
	    	 // Hide the progress dialog
	    	 m_ProgressDialog.dismiss();
	    	 super.onCancelled();
	     }
	     
	     protected void onPreExecute() {
	    	 // The activity is captured here on the UI thread. doInBackground uses it to find the
	    	 // cache directory.
	    	 m_Activity = getActivity();
	    	 // The dialog is built from the activity's window context and shown before the
	    	 // background work starts.
	    	 m_ProgressDialog = new ProgressDialog(m_Activity.getWindow().getContext());
	         // A cancelable dialog lets the back key cancel it, which fires the listener below.
	         m_ProgressDialog.setCancelable(true);
	         m_ProgressDialog.setIndeterminate(true);
	         m_ProgressDialog.setTitle(R.string.facebook_dialog_progress_save_title); 
	         m_ProgressDialog.setMessage(getString(R.string.facebook_dialog_progress_save_message));
	         // Cancelling the progress dialog cancels the download with interruption and drops the
	         // fragment's reference to it.
	         m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (null != m_ProfileImageDownloader) {
			   			m_ProfileImageDownloader.cancel(true);
			   			m_ProfileImageDownloader = null;
					}
				}
			 });
	         m_ProgressDialog.show();
	     }
	}
}
