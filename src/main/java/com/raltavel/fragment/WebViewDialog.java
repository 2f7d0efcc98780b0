/*
 * Shows a dialog with a title, an OK button and a WebView that loads the address passed to
 * newInstance. After setup it calls a page script function with the theme's primary text color so
 * the page text matches the dialog's theme.
 */
package com.raltavel.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;

public class WebViewDialog extends SherlockDialogFragment {
    private static final String FILE_TO_READ = "file_to_read";
    private static final String TITLE = "title";
    /**
     * Empty defaults that stay in place only when the fragment has no arguments.
     */
    private String mFile = "";
    private String mTitle = "";
    
    public static WebViewDialog newInstance(String file, String title) {
        WebViewDialog frag = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString(FILE_TO_READ, file);
        args.putString(TITLE, title);
        frag.setArguments(args);
        
        return frag;
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
            mFile = args.getString(FILE_TO_READ);
            mTitle = args.getString(TITLE);
        }
    }
    
    @SuppressLint({ "NewApi", "InlinedApi" })
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View webViewLayout = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.webview_dialog, null);
        
        // The empty OK listener still lets AlertDialog dismiss the dialog when the button is
        // pressed.
        Dialog dialog = new AlertDialog.Builder(getSherlockActivity()).setTitle(mTitle)
            .setView(webViewLayout)
            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
                    }).create();

        // text color fetch from theme
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's primary text color attribute to a resource id, which getColor then
        // turns into an ARGB int.
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        final int textColor = getResources().getColor(typedValue.resourceId);

        WebView wv = (WebView) webViewLayout.findViewById(R.id.webView);
        // JavaScript is enabled so that the injected setColorToRoot call can run; the loaded page
        // must define that function.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(mFile);			
        // to enable text color
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:setColorToRoot(" + textColor + ")");
        }
        });
        // Transparent so the dialog's own background shows behind the page.
        wv.setBackgroundColor(Color.TRANSPARENT);
        // Use a software layer for the webview on API 11 and above
        if(android.os.Build.VERSION.SDK_INT > 10)
            wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        return dialog;
    }
}
