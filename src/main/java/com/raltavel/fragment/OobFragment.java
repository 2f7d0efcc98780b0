/*
 * Shows one of four fixed layout pages. The page is chosen by a frame number that newInstance
 * stores in the arguments and onCreate reads back before the view is inflated.
 */
package com.raltavel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.raltavel.activity.R;

public class OobFragment extends SherlockFragment {
    /**
     * Layout resource picked in onCreate. onCreateView inflates it, so it must be set before the
     * view is built.
     */
    private int mOobLayoutId;
    
    private static final String OOB_FRAME = "oob_frame";

    public static OobFragment newInstance(int oobFrame) {
        OobFragment fragment = new OobFragment();

        Bundle args = new Bundle();
        args.putInt(OOB_FRAME, oobFrame);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Bundle args = getArguments();
        // Frame numbers 1 to 4 map to their own layouts. Any other value falls back to the first
        // layout, including the 0 that getInt returns when the argument is absent.
        switch (args.getInt(OOB_FRAME)) {
            case 1:
                mOobLayoutId = R.layout.oob_frame_1;
                break;
            case 2:
                mOobLayoutId = R.layout.oob_frame_2;
                break;
            case 3:
                mOobLayoutId = R.layout.oob_frame_3;
                break;
            case 4:
                mOobLayoutId = R.layout.oob_frame_4;
                break;
            default:
                mOobLayoutId = R.layout.oob_frame_1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mOobLayoutId, container, false);
    }
}
