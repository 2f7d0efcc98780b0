/*
 * Sets a view's layout width and height from values given in dp, converted to pixels for the
 * current display density.
 */
package com.raltavel.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class ViewSize {

    public static void setViewSize(Context c, View iv, int width, int height) {
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // The cast truncates, so 33 dp at density 1.5 gives 49 px; the view must already have
        // layout params.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, c.getResources().getDisplayMetrics());
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, c.getResources().getDisplayMetrics());
        iv.setLayoutParams(lp);
    }
}
