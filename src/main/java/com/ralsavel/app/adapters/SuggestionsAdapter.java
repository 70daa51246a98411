package com.ralsavel.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The search history shown under the search field, one stored query a row.
 */
public class SuggestionsAdapter extends ArrayAdapter<String> {

    public SuggestionsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void setItems(ArrayList<String> items) {
        clear();
        addAll(items);
    }
}
