/*
 * Layout helpers: one converts dp to whole pixels using the display metrics, and two sum a view's
 * top or left offsets up its parent chain to the content root.
 */
package com.ralsavel.app.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class Utils {

    /**
     * The cast truncates, so 10 dp at density 1.5 gives 15, while 1.5 dp gives 2 (from 2.25).
     */
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    public static int getRelativeTop(View myView) {
        if (myView.getId() == android.R.id.content) {
            return myView.getTop();
        }
        else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    public static int getRelativeLeft(View myView) {
        if (myView.getId() == android.R.id.content) {
            return myView.getLeft();
        }
        else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

}
