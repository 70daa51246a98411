/*
 * Feeds a list view with one row per Category followed by a single footer row of site links.
 * getCount adds one to the category count, and getItemViewType marks that extra last position as
 * type 1, so getView inflates the footer layout there and a category layout everywhere else. Each
 * inflated row keeps its looked-up TextViews in a ViewHolder stored as the row's tag. A recycled
 * row therefore skips inflation, font loading and listener setup, and only its category text and
 * separator are bound again.
 */
package com.ralsavel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavel.app.DrawerItemClickedActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Category;

import java.util.ArrayList;

/**
 * The adapter for Menu
 */

public class MenuAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's own list, not a copy, so the adapter reads
     * whatever that list holds at the time it is asked.
     */
    ArrayList<Category> categories = new ArrayList<Category>();
    LayoutInflater inflater;
    /**
     * Used for the inflater, for loading the font assets and for every footer link's startActivity
     * call.
     */
    Context context;

    public MenuAdapter(Context mContext, ArrayList<Category> items) {
        context = mContext;
        categories = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One extra position holds the footer: with 5 categories the count is 6, and position 5 is
        // the footer.
        return categories.size() + 1;
    }

    @Override
    public Category getItem(int position) {
        // Positions index straight into categories, so only positions below categories.size() map
        // to a Category.
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts match the two values getItemViewType returns, so the list only hands getView
        // a recycled row of the same kind.
        return 2;
    }

    //set Type, 0 = category, 1 = footer
    @Override
    public int getItemViewType(int position) {
        // Only the final position, getCount() - 1, is the footer; every earlier position is a
        // category row.
        if (position == getCount() - 1)
            return 1;
        else
            return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 7 alone is reported as disabled; every other row, the footer included, stays
        // enabled.
        if (position == 7)
            return false;
        else
            return true;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Computed once and used both to pick the layout when inflating and to decide whether
        // category binding runs.
        final int theType = getItemViewType(position);
        ViewHolder viewHolder;

        // Inflation, font loading and listener wiring happen only for a new row, because a
        // recycled row already carries them.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            if (theType == 0) {
                convertView = inflater.inflate(R.layout.menu_item_category, null);
                viewHolder.category = (TextView) convertView.findViewById(R.id.category_title);
                viewHolder.separator = (TextView) convertView.findViewById(R.id.separator);
                // The font is loaded from assets each time a category row is inflated, not each
                // time it is rebound.
                Typeface type = Typeface.createFromAsset(context.getAssets(), "PtSansNarrowBold.ttf");
                viewHolder.category.setTypeface(type);

            } else if (theType == 1) {
                convertView = inflater.inflate(R.layout.footer_item, null);
                viewHolder.about_us = (TextView) convertView.findViewById(R.id.about_us);
                viewHolder.advertising = (TextView) convertView.findViewById(R.id.advertising);
                viewHolder.partnerships = (TextView) convertView.findViewById(R.id.partnership);
                viewHolder.careers = (TextView) convertView.findViewById(R.id.careers);
                viewHolder.dmca = (TextView) convertView.findViewById(R.id.dmca);
                viewHolder.terms = (TextView) convertView.findViewById(R.id.terms);
                viewHolder.privacy = (TextView) convertView.findViewById(R.id.privacy);

                Typeface type = Typeface.createFromAsset(context.getAssets(), "OpenSans.ttf");
                viewHolder.about_us.setTypeface(type);
                viewHolder.advertising.setTypeface(type);
                viewHolder.partnerships.setTypeface(type);
                viewHolder.careers.setTypeface(type);
                viewHolder.dmca.setTypeface(type);
                viewHolder.terms.setTypeface(type);
                viewHolder.privacy.setTypeface(type);

                // Each footer link starts DrawerItemClickedActivity with a Token extra that names
                // the page; FLAG_ACTIVITY_NEW_TASK lets the start go through when context is not
                // an Activity.
                viewHolder.about_us.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "about-us");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.advertising.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "advertising");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.partnerships.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "partnerships");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.careers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "careers");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.dmca.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "dmca-removal");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.terms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "terms-of-service");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                viewHolder.privacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, DrawerItemClickedActivity.class);
                        intent.putExtra("Token", "privacy");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });

            }

            // The holder is stored on the row so the else branch can recover it when the list
            // recycles this view.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled category row is bound again to its new position.
        if (theType == 0) {
            // The title is set on every call, because a recycled row still shows the title of the
            // position it last held.
            viewHolder.category.setText(categories.get(position).getCategoryTitle());

            // The separator shows only above the first category. It is hidden explicitly
            // everywhere else because a recycled row may still have it visible.
            if (position == 0) {
                viewHolder.separator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.separator.setVisibility(View.GONE);
            }
        }

        // Footer rows have nothing bound again here; their links and fonts were set when the row
        // was inflated.
        return convertView;

    }

    /**
     * One holder class serves both row kinds: category rows fill category and separator, the
     * footer fills the seven link fields, and the other fields stay null.
     */
    private class ViewHolder {
        TextView category;
        TextView separator;
        TextView about_us, advertising, partnerships, careers, dmca, terms, privacy;
    }
}
