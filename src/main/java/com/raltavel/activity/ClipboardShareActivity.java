/*
 * Copies a shared vCard to the clipboard as plain text and closes at once, with no layout of its
 * own. onCreate reads the EXTRA_STREAM uri, through the content resolver for content URIs or as a
 * file otherwise, and rejoins the lines. vCardToClipboard converts the text with
 * VCardToText.process, and a toast reports success or failure. An intent with no extras, or
 * without EXTRA_STREAM, just finishes with no toast.
 */
package com.raltavel.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.VCardToText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ClipboardManager and ClipData in android.content need API 11 (Honeycomb); the annotation tells
 * lint this code targets that level.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClipboardShareActivity extends SherlockFragmentActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState){
       super.onCreate(savedInstanceState);
       
       Intent intent = getIntent();     
       
       Bundle extras = intent.getExtras();
       
       if (extras != null) {
    	   if (extras.containsKey(Intent.EXTRA_STREAM)) {
    		   
    		   String vCardString = new String();
    		   
    		   Uri vCardUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
    		   
    		   // A null uri skips the read, so vCardToClipboard still runs but receives empty
    		   // text.
    		   if (vCardUri != null){   
		        	StringBuilder sb = new StringBuilder();
		        
			        BufferedReader br = null;
			        try
			        {
			        	// Contact apps share a content stream; a file stream is read only outside this app's data
			            String temp;
			            br = new BufferedReader(new InputStreamReader(ContentResolver.SCHEME_CONTENT.equals(vCardUri.getScheme())
			            		? getContentResolver().openInputStream(vCardUri) : new FileInputStream(resolveSharedFile(vCardUri))));
			            // readLine strips line endings, so CRLF, the line ending vCard text uses,
			            // is appended after each line.
			            while ((temp = br.readLine()) != null)
			                sb.append(temp).append("\r\n");
			        }
			        catch (FileNotFoundException e)
			        {
			            // A path refused by resolveSharedFile also lands here as
			            // FileNotFoundException, leaving the builder empty.
			            Log.e("Clipboard", "Exception: " + e.getMessage(), e);
			        }
			        catch (IOException e)
			        {
			        	Log.e("Clipboard", "Exception: " + e.getMessage(), e);
			        }
			        finally
			        {
			            if (br != null)
			            {
			                try
			                {
			                    br.close();
			                }
			                catch (IOException e)
			                {
			                    Log.e("Clipboard", "Exception: " + e.getMessage(), e);
			                }
			            }
			        }
			        // Use whatever was read, even after a read error
			        vCardString = sb.toString();
    	   	} 
    		   
    		   Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
    		   // Add the clipboard "store"
    		   if (vCardToClipboard(vCardString)){
            	   toast.setText(R.string.clipboard_success);
            	   toast.show();
            	       		
               } else{
            	   toast.setText(R.string.clipboard_fail);
            	   toast.show();
               }
    	   } 
    	   
    	   
    	}
		
		// Close the activity so it does not stay in the task stack
		finish();
	}

	/**
	 * Resolves the shared stream to a file outside this application's data directory
	 */
	private File resolveSharedFile(Uri uri) throws IOException {
		// getCanonicalFile resolves symlinks and ".." first, so the comparison uses the real path.
		// The separator suffix stops a sibling directory from matching: with data dir
		// /data/data/app, /data/data/app/files/c.vcf is refused but /data/data/app2/c.vcf is not.
		File file = new File(uri.getPath()).getCanonicalFile();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		if (file.getPath().equals(dataDir)
				|| file.getPath().startsWith(dataDir + File.separator)) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}

	/**
	 * Put the vCard text into the clipboard
	 * @param vCard
	 * @return true if the text was put into the clipboard
	 */
	public boolean vCardToClipboard(String vCard) {
		boolean vCardAdded = false;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		// A null result from VCardToText.process leaves the clipboard untouched and makes this
		// method return false.
		String vCardText = VCardToText.process(vCard);
		// We will put a simplified version of the vCard in the clipboard.
		if (vCardText != null) {
			ClipData clip = ClipData.newPlainText(
					"Share Business Card", vCardText);
			clipboard.setPrimaryClip(clip);
			vCardAdded = true;
		}
		return vCardAdded;
			
		
	}

/*
 * (non-Javadoc)
 * @see android.app.Activity#onStart()
 */
@Override
protected void onStart() {
	super.onStart();
	
	// The analytics session opened here is closed in onStop.
	FlurryHelper.startSession(this);
	FlurryHelper.logEvent("Share to clipboard");
	FlurryHelper.addTimeForegroundArrayList();
}
/*
 * (non-Javadoc)
 * @see android.app.Activity#onStop()
 */
@Override
public void onStop() {
	super.onStop(); 
	FlurryHelper.endSession(this);
}

/*
 * (non-Javadoc)
 * @see android.app.Activity#onPause()
 */
@Override
protected void onPause() {
	super.onPause();
	FlurryHelper.addTimeStoppedArrayList();
}
}
