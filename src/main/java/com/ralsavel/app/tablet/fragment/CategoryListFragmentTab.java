/*
 * Shows one list of posts in a staggered grid, with a swipeable header of featured posts, and
 * loads the list page by page from the app's web API. The category title given to newInstance
 * picks the request. Fixed titles such as "home", "popular", "random" and "bookmark" map to their
 * own calls, a "search=" title runs a search, and any other title loads posts for the category ID.
 * Every request ends in parseResponse or a failure handler. Both clear the loadMore flag that
 * keeps scrolling from starting a second request while one is pending, and offset moves on by 20
 * after each successful page. Pull-to-refresh is handed to the host activity through Callbacks.
 */
package com.ralsavel.app.tablet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.customview.CustomViewPager;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.tablet.PostDetailSlideActivityTab;
import com.ralsavel.app.tablet.adapter.FeaturedPagerAdapterTab;
import com.ralsavel.app.tablet.adapter.MainGridAdapterTab;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class CategoryListFragmentTab extends Fragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private static final String ARG_CATEGORY_TITLE = "categoryTitle";
	private static final String ARG_CATEGORY_ID = "categoryID";

	/**
	 * offset is the paging position sent with the next request. At 0, a response also replaces the
	 * featured posts and decides whether the header stays.
	 */
	private int categoryID, offset;
	private View header, mTouchTarget;
	private CustomViewPager mPager;
	private String categoryTitle, searchedString;
	private StaggeredGridView mGridView;
	private PageIndicator mIndicator;
	private FeaturedPagerAdapterTab mFeaturedPostsAdapter;
	private MainGridAdapterTab mGridAdapter;
	private OnFragmentInteractionListener mListener;
	private ArrayList<String> mData;
	private ArrayList<Post> featuredPosts, categoryPosts;
	/**
	 * IDs of every post parsed so far, shared by all responses, so a post seen once is not added
	 * again to either list.
	 */
	private ArrayList postIDS;
	private SwipeRefreshLayout refreshLayout;
    private Callbacks mCallbacks;
    private boolean mHasRequestedMore;
    /**
     * True while a request is pending. It is set before each request and cleared by parseResponse
     * or a failure callback.
     */
    private boolean loadMore = false;
    private boolean isRefreshing = false;

    /**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param categoryID
	 * 
	 * @return A new instance of fragment CategoryListFragmentTab.
	 */
	public static CategoryListFragmentTab newInstance(int categoryID,
			String categoryTitle) {
		// The arguments are read back in onActivityCreated, where the title decides which request
		// runs.
		CategoryListFragmentTab fragment = new CategoryListFragmentTab();
		Bundle args = new Bundle();
		args.putInt(ARG_CATEGORY_ID, categoryID);
		args.putString(ARG_CATEGORY_TITLE, categoryTitle);
		fragment.setArguments(args);
		return fragment;
	}

	public CategoryListFragmentTab() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.activity_sgv, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			categoryID = getArguments().getInt(ARG_CATEGORY_ID);
			categoryTitle = getArguments().getString(ARG_CATEGORY_TITLE);
		}
		mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
		// The host activity must implement Callbacks, or this cast throws ClassCastException.
		mCallbacks = (Callbacks) getActivity();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		categoryPosts = new ArrayList<Post>();
		featuredPosts = new ArrayList<Post>();
		postIDS = new ArrayList();
		mFeaturedPostsAdapter = new FeaturedPagerAdapterTab(
				getChildFragmentManager());
		header = View.inflate(getActivity().getBaseContext(),
				R.layout.featured_header_tab, null);
		mGridView.addHeaderView(header);
		mPager = (CustomViewPager) header.findViewById(R.id.pager);
		// While a finger drags across the featured pager, pull-to-refresh is switched off so a
		// sideways swipe is not taken as a pull. It is turned back on when the finger lifts, and
		// returning false leaves the event to the pager.
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					refreshLayout.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
					refreshLayout.setEnabled(true);
					break;
				}
				return false;
			}
		});
		mPager.setAdapter(mFeaturedPostsAdapter);
		mIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
		mGridAdapter = new MainGridAdapterTab(getActivity(), categoryPosts);
		refreshLayout = (SwipeRefreshLayout) getView().findViewById(
				R.id.swipe_container);
		mIndicator.setViewPager(mPager);
		final float mDistanceToTriggerSync = 450;

		// Writes 450 into the refresh layout's private field of that name by reflection. If the
		// field cannot be found or set, the exception is ignored and the layout keeps its own
		// value.
		try {
			final Field f = SwipeRefreshLayout.class
					.getDeclaredField("mDistanceToTriggerSync");
			f.setAccessible(true);
			f.setFloat(refreshLayout, mDistanceToTriggerSync);
		} catch (Exception e) {
		}
		// A search title starts with "search=". The term is the rest, so "search=cats" searches
		// for "cats".
		if (categoryTitle.toLowerCase().startsWith("search=")) {
			// The limit of 2 keeps any later "=" in the term, so "search=a=b" gives "a=b".
			String[] splitString = categoryTitle.split("=", 2);
			Timber.i("1 = %s 2 = %s", splitString[0], splitString[1]);
			searchedString = splitString[1];
		}
		offset = 0;
		// the first page counts as a load, so scrolling meanwhile asks for no second one
		loadMore = true;
		initSwipeOptions();
		// "home" and "newest" both request get_home_posts. The first request always uses offset 0.
		if (categoryTitle.equalsIgnoreCase("home")) {
			getPosts("get_home_posts", offset, true);
		} else if (categoryTitle.equalsIgnoreCase("newest")) {
			getPosts("get_home_posts", offset, true);
		} else if (categoryTitle.equalsIgnoreCase("bookmark")) {
			getBookmarkedPosts(offset, false);
		} else if (categoryTitle.equalsIgnoreCase("popular")) {
			getPosts("get_popular_posts", offset, true);
		} else if (categoryTitle.equalsIgnoreCase("random")) {
			getPosts("get_random_posts", offset, true);
		} else if (categoryTitle.toLowerCase().startsWith("search=")) {
			postSearchArticles(searchedString, offset, true);
		} else {
			getCategoryPosts(categoryID, offset, true);
		}
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnScrollListener(this);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetches the next page once scrolling stops with the last visible position within 5 of
		// the end. getCount includes the header, so with the header and 40 posts (count 41) it
		// fires once position 36 or later is visible. The dispatch by title is the same as in
		// onActivityCreated, using the current offset.
		if (scrollState == SCROLL_STATE_IDLE
				&& mGridView.getLastVisiblePosition() >= mGridView.getCount() - 5) {
			if (!loadMore) {
				Timber.i("Load more = YES");
				loadMore = true;
				if (categoryTitle.equalsIgnoreCase("home")
						|| categoryTitle.equalsIgnoreCase("newest")) {
					getPosts("get_home_posts", offset, true);
				} else if (categoryTitle.equalsIgnoreCase("popular")) {
					getPosts("get_popular_posts", offset, true);
				} else if (categoryTitle.equalsIgnoreCase("random")) {
					getPosts("get_random_posts", offset, true);
				} else if (categoryTitle.toLowerCase().startsWith("search=")) {
					postSearchArticles(searchedString, offset, true);
				} else if (categoryTitle.equalsIgnoreCase("bookmark")) {
					getBookmarkedPosts(offset, false);
				} else {
					getCategoryPosts(categoryID, offset, true);

				}

			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		boolean enable = false;
		// Pull-to-refresh is allowed only when the grid's first child sits exactly at the top. An
		// empty grid keeps it off.
		if (mGridView != null && mGridView.getChildCount() > 0) {
			// check if the first item of the list is visible
			boolean firstItemVisible = mGridView.getFirstVisiblePosition() == 0;
			// check if the top of the first item is visible
			boolean topOfFirstItemVisible = mGridView.getChildAt(0).getTop() == 0;
			// enabling or disabling the refresh layout
			enable = firstItemVisible && topOfFirstItemVisible;
		}
		refreshLayout.setEnabled(enable);

		final int lastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("posts", categoryPosts);
		bundle.putInt("categoryID", categoryID);
		Intent i = new Intent(getActivity(), PostDetailSlideActivityTab.class);
		i.putExtras(bundle);
		i.putExtra("title", categoryTitle);
		// Grid positions count the header, so with the header present a tap on position 1 opens
		// the first post at index 0. Once the header is removed, the header count is 0 and
		// positions map directly.
		i.putExtra("position", position - mGridView.getHeaderViewsCount());
		startActivity(i);

	}

	private void initSwipeOptions() {
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// For bookmarks the spinner is just hidden. Other lists call the
						// activity's onRefreshStarted.
						if (!categoryTitle.equalsIgnoreCase("bookmark")) {
							Timber.i("Refresh started");
                            mCallbacks.onRefreshStarted();
						} else {
							hideSwipeProgress();
						}
					}
				});
		setAppearance();
	}

	private void setAppearance() {
		// add colors that are appearing in the loader
		refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	public void showSwipeProgress() {
		refreshLayout.setRefreshing(true);
	}

	public void hideSwipeProgress() {
		// The check makes the call do nothing when no spinner is showing.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	public void getPosts(final String category, final int myOffset,
			final boolean showHeader) {
		// Only the first page shows the refresh spinner; later pages load without it.
		if (myOffset == 0) {
			showSwipeProgress();
		}
		Timber.i("featuredPosts %s", String.valueOf(featuredPosts.size()));
		Timber.i("myOffset %s", String.valueOf(myOffset));
		String token = RalsaVel.getInstance().mSession.getKeyToken();
		RalsaVel.getInstance().myPetflowApi.getPosts(category, token,
				myOffset, new Callback<JsonObject>() {
					@Override
					public void success(final JsonObject jsonObject,
							Response response) {
						Timber.i("getPosts %s %s", category,
								jsonObject.toString());
						parseResponse(jsonObject, showHeader);
					}

					@Override
					public void failure(RetrofitError error) {
						// Clearing loadMore lets the next idle scroll near the end ask for the
						// same offset again, since offset only advances on success.
						loadMore = false;
						Log.d("Petflow", error.toString());
						hideSwipeProgress();

						RalsaVel.getInstance().showToast(
								"Sorry, an internet connection is required, please try again later");
					}
				});
	}

	public void getBookmarkedPosts(final int myOffset,
			final boolean showHeader) {
		if (myOffset == 0) {
			showSwipeProgress();
		}
		// The bookmark call sends the session's getFbId value instead of the key token, with an
		// empty string as its third argument.
		String token = RalsaVel.getInstance().mSession.getFbId();
		RalsaVel.getInstance().myPetflowApi.getBookmarks(token, myOffset,
				"", new Callback<JsonObject>() {
					@Override
					public void success(JsonObject jsonObject, Response response) {
						Timber.i("getPosts %s", jsonObject.toString());
						parseResponse(jsonObject, showHeader);
					}

					@Override
					public void failure(RetrofitError error) {
						loadMore = false;
						Log.d("Petflow", error.toString());
						hideSwipeProgress();

						RalsaVel.getInstance().showToast(
								"Sorry, an internet connection is required, please try again later");
					}
				});
	}

	public void getCategoryPosts(final int myCategoryID, final int myOffset,
			final boolean showHeader) {
		Timber.i("My offset %s", String.valueOf(myOffset));
		if (myOffset == 0) {
			showSwipeProgress();
		}
		String token = RalsaVel.getInstance().mSession.getKeyToken();
		RalsaVel.getInstance().myPetflowApi.getCategoryPosts(token,
				myCategoryID, myOffset, new Callback<JsonObject>() {
					@Override
					public void success(final JsonObject jsonObject,
							Response response) {
						Timber.i("getCategoryPosts %s", jsonObject.toString());
						parseResponse(jsonObject, showHeader);
					}

					@Override
					public void failure(RetrofitError error) {
						loadMore = false;
						Log.d("Petflow", error.toString());
						hideSwipeProgress();
						RalsaVel.getInstance().showToast(
								"Sorry, an internet connection is required, please try again later");
					}
				});
	}

	private void postSearchArticles(final String search, final int myOffset,
			final boolean showHeader) {
		// Unlike the other loaders, search shows no spinner, even for the first page.
		String token = RalsaVel.getInstance().mSession.getKeyToken();
		Timber.i("offset %s", myOffset);
		RalsaVel.getInstance().myPetflowApi.postSearchedPosts(token,
				myOffset, search, new Callback<JsonObject>() {
					@Override
					public void success(JsonObject jsonObject, Response response) {
						Timber.i("postSearchArticles %s", jsonObject.toString());
						parseResponse(jsonObject, showHeader);
					}

					@Override
					public void failure(RetrofitError error) {
						loadMore = false;
						Log.d("Petflow", error.toString());
						hideSwipeProgress();
						RalsaVel.getInstance().showToast(
								"Sorry, an internet connection is required, please try again later");
					}
				});
	}

	public void parseResponse(JsonObject jsonObject, boolean showHeader) {
		// Any response, whether success or API error, ends the pending load and hides the spinner.
		hideSwipeProgress();
		loadMore = false;
		// The response must hold an integer "errors". With 0 it carries a "result" object with
		// "featured_posts" and "category_posts" arrays. With any other value it carries an "error
		// messages" array, whose first entry is shown as a toast.
		int errors = jsonObject.get("errors").getAsInt();
		if (errors == 0) {
			JsonObject resultObject = jsonObject.getAsJsonObject("result");
			JsonArray featuredPostsJsonArray = resultObject
					.getAsJsonArray("featured_posts");
			JsonArray categoryPostsJsonArray = resultObject
					.getAsJsonArray("category_posts");
			// Category posts are parsed before featured posts. Through the shared postIDS, a post
			// that appears in both lists of one response stays in the grid and is left out of the
			// header.
			categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));
			// Featured posts are replaced only for the first page; later pages append to them.
			if (offset == 0) {
				featuredPosts.clear();
			}
			featuredPosts.addAll(parseJsonPostToList(featuredPostsJsonArray));
			mGridAdapter.setPosts(categoryPosts);
			if (offset == 0) {
				if (categoryPosts.size() == 0) {
					RalsaVel.getInstance().showToast("No articles found!");
				}
				// At offset 0 the header keeps its pager only when featured posts arrived, and
				// without any the header is removed from the grid. The pager adapter receives this
				// same list object, so later appends reach it as well.
				if (featuredPosts.size() > 0) {
					mFeaturedPostsAdapter.addPosts(featuredPosts);
					mFeaturedPostsAdapter.notifyDataSetChanged();
				} else {
					mGridView.removeHeaderView(header);
				}
			}
			mGridAdapter.notifyDataSetChanged();
			// Each successful page moves offset on by 20, so requests use 0, 20, 40 and so on,
			// whatever number of posts came back.
			offset = offset + 20;
			mPager.setSwipeable(true);
			refreshLayout.setEnabled(true);
		} else {
			hideSwipeProgress();
			RalsaVel.getInstance().showToast(
					jsonObject.getAsJsonArray("error messages").get(0)
							.toString());
			for (int i = 0; i < jsonObject.getAsJsonArray("error messages")
					.size(); i++) {
				Timber.i("error messages %s",
						jsonObject.getAsJsonArray("error messages").get(i)
								.toString());
			}
		}
	}

	public ArrayList<Post> parseJsonPostToList(JsonArray jsonArray) {
		ArrayList<Post> arrayList = new ArrayList<Post>();
		for (int i = 0; i < jsonArray.size(); i++) {
			Post post = new Post();
			JsonObject obj = jsonArray.get(i).getAsJsonObject();
			post.setPostID(obj.get("post_id").getAsInt());
			post.setPostTitle(obj.get("post_title").getAsString());
			post.setPostImage(obj.get("post_image").getAsString());
			// skip posts that were already added
			if (!postIDS.contains(obj.get("post_id").getAsInt())) {
				postIDS.add(obj.get("post_id").getAsInt());
				arrayList.add(post);
			}
		}
		return arrayList;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String data);
	}

    /**
     * Implemented by the host activity, which is cast to it in onActivityCreated. onRefreshStarted
     * is called when the user pulls to refresh any list other than bookmarks.
     */
    public interface Callbacks {
        public void onRefreshStarted();
    }

}
