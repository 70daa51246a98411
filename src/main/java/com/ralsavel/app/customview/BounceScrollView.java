/*
 * A ScrollView whose vertical overscroll limit is fixed at 100dp, converted to pixels once at
 * construction, instead of the limit the framework passes in.
 */
package com.ralsavel.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that lets the content be pulled a little past its ends and springs back.
 */
public class BounceScrollView extends ScrollView {

    private static final int MAX_OVERSCROLL_DP = 100;

    private int mMaxOverscroll;

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels with the screen density; for example, 100dp at density 2.0 gives
        // 200px.
        mMaxOverscroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced; the horizontal limit and every other argument pass
        // through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverscroll, isTouchEvent);
    }
}
