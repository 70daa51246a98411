/*
 * A BaseAdapter over a list of Post. It inflates the fragment_featured_tab cell, sets the title
 * and has Ion load the post image behind a gray placeholder, while setPosts swaps the backing list
 * and redraws.
 */
package com.ralsavel.app.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

/**
 * The tablet's staggered grid: one cell a post, its image under its title.
 */
public class MainGridAdapterTab extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference and not copied, so changes the caller makes to this list show up after the
     * next notifyDataSetChanged.
     */
    private ArrayList<Post> posts;

    public MainGridAdapterTab(Context context, ArrayList<Post> posts) {
        mContext = context;
        this.posts = posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow its post when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their views, and the title and image are bound anew for every
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_featured_tab, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.featuredTextview);
        ImageView image = (ImageView) convertView.findViewById(R.id.featuredImageView);

        title.setText(posts.get(position).getPostTitle());
        // The gray placeholder is set before the load, so a recycled cell does not keep showing
        // its previous post's image while the new one downloads.
        Ion.with(image)
                .placeholder(R.drawable.gray)
                .load(posts.get(position).getPostImage());
        return convertView;
    }
}
