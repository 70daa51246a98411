/*
 * Supplies a ViewPager with one FeaturedFragment per featured post, handing each fragment the
 * whole list and its own index. addPosts swaps in the caller's list and notifies the pager.
 * Because getItemPosition returns POSITION_NONE, each notify makes the pager discard its pages and
 * rebuild them from getItem.
 */
package com.ralsavel.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralsavel.app.fragment.FeaturedFragment;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

public class FeaturedPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Post> featuredPosts = new ArrayList<Post>();

    public FeaturedPagerAdapter(FragmentManager fm) {
        super(fm);

    }

    public void addPosts(ArrayList<Post> posts){
        // Keeps the caller's list object itself, so removeAllPosts later empties that same list.
        featuredPosts=posts;
        notifyDataSetChanged();
    }
    public void removeAllPosts(){
        // Does not notify, so the pager still shows the old pages until the next
        // notifyDataSetChanged.
        featuredPosts.clear();
    }

    @Override
    public int getCount() {
        return featuredPosts.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, which forces every
        // page to be recreated after a data change.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Post post = featuredPosts.get(position);
        return FeaturedFragment.newInstance(post,featuredPosts,position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }
}
