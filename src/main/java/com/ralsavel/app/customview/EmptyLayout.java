package com.ralsavel.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stands over a list whose posts could not be loaded and says so; hidden until showError().
 */
public class EmptyLayout extends TextView {

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText("The articles could not be loaded. Pull down to try again.");
        setVisibility(GONE);
    }

    public void showError() {
        setVisibility(VISIBLE);
    }
}
