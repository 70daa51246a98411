/*
 * Callback for a tap on a grid item, with its position and post id.
 */
package com.ralsavel.app.adapters;

import android.view.View;

public interface GridItemClickListener{
	 public void onGridItemClicked(View view, int position, long postid);
}
