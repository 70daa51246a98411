/*
 * Feeds a ViewPager with one FeaturedFragmentTab per featured post. addPosts swaps in the caller's
 * list and notifies the pager. Because getItemPosition reports every page as gone, the pager then
 * rebuilds its pages from the new list.
 */
package com.ralsavel.app.tablet.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralsavel.app.model.Post;
import com.ralsavel.app.tablet.fragment.FeaturedFragmentTab;

import java.util.ArrayList;

public class FeaturedPagerAdapterTab extends FragmentPagerAdapter {
	private ArrayList<Post> featuredPosts = new ArrayList<Post>();

	public FeaturedPagerAdapterTab(FragmentManager fm) {
		super(fm);
	}

	public void addPosts(ArrayList<Post> featured) {
		// The list is kept by reference, so later changes the caller makes to it show up in
		// getCount and getItem.
		featuredPosts = featured;
		notifyDataSetChanged();
	}

	public void removeAllPosts() {
		// A new empty list, so the caller's list stays as it is; the pager is told of the change.
		featuredPosts = new ArrayList<Post>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return featuredPosts.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate its existing pages on each
		// notifyDataSetChanged, so pages made from the old list are replaced.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		Post post = featuredPosts.get(position);
		return FeaturedFragmentTab.newInstance(post, featuredPosts, position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}
}
