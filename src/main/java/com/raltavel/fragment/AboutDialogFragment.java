package com.raltavel.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

public class AboutDialogFragment extends SherlockDialogFragment {
    /**
     * Stays empty when the fragment has no arguments, so the dialog then shows an empty title.
     */
    private String mTitle = "";
    private static final String TITLE_DIALOG = "title";

    public static AboutDialogFragment newInstance(String title) {
        AboutDialogFragment frag = new AboutDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_DIALOG, title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(TITLE_DIALOG);
        }
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ScrollView v = (ScrollView) LayoutInflater.from(getSherlockActivity()).inflate(R.layout.about_dialog, null);

        // Fallback shown when the package lookup throws, so the title always gets some version
        // text.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = getSherlockActivity().getPackageManager().getPackageInfo(
                    getSherlockActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String licenseType = (Verify.isPremiumEnabled(getSherlockActivity()) ? "premium" : "free");

        // Created before the colors are resolved because the text color is looked up in the theme
        // of this dialog's context.
        final Dialog d = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(v)
                .setPositiveButton(R.string.dialog_button_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        }
                ).create();

        TypedValue tv = new TypedValue();
        d.getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        // The color is a packed ARGB int that is written into the javascript: URL as a signed
        // decimal, so opaque black 0xFF000000 becomes -16777216.
        final int textColor = getResources().getColor(tv.resourceId);

        TextView title = (TextView) v.findViewById(R.id.about_title);
        title.setTextColor(textColor);
        // Appended rather than set, so the layout's title text is kept and followed by a space and
        // the version name.
        title.append(" " + version);

        TextView license = (TextView)v.findViewById(R.id.about_license);
        license.setTextColor(textColor);
        license.append(" " + licenseType);

        TextView copyright = (TextView)v.findViewById(R.id.about_copyright);
        copyright.setTextColor(textColor);

        final WebView webView = (WebView)v.findViewById(R.id.about_webView);
        // JavaScript must be on for the javascript: URL loaded in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/about.html");
        // Run once the page has finished loading, so that setColorToRoot() exists and the page
        // load no longer replaces what the script sets.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:" + "setColorToRoot(" + textColor + ")");
            }
        });

        // Transparent so the dialog background shows behind the page instead of the WebView's own
        // fill.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // setLayerType exists only from API level 11, so older devices skip it.
        if (Build.VERSION.SDK_INT > 10) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        return d;
    }
}
