package com.ralsavel.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Lays the items of a subclass out in rows of numColumns for a ListView. With one column a row
 * is the item view itself, recycled by the subclass's view types; with more, a row is a
 * horizontal LinearLayout of item views whose children are recycled along with it.
 */
public abstract class GridBaseAdapter extends BaseAdapter {

    private final Context mContext;
    private int mNumColumns = 1;

    public GridBaseAdapter(Context context) {
        mContext = context;
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        notifyDataSetChanged();
    }

    public abstract int getItemCount();

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return (getItemCount() + mNumColumns - 1) / mNumColumns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mNumColumns == 1) {
            return getItemView(position, convertView, parent);
        }
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(mContext);
        for (int column = 0; column < mNumColumns; column++) {
            int item = position * mNumColumns + column;
            View old = row.getChildAt(column);
            if (item < getItemCount()) {
                View view = getItemView(item, old, row);
                if (view != old) {
                    if (old != null) {
                        row.removeViewAt(column);
                    }
                    row.addView(view, column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                view.setVisibility(View.VISIBLE);
            } else if (old != null) {
                old.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }
}
