/*
 * Shows one paged list of posts, with a featured carousel header above a one-column grid, and
 * picks the data source from the category title. Home, newest, popular and random go to getPosts
 * with a listing name, bookmark goes to getBookmarkedPosts, a "search=" title goes to
 * postSearchArticles, and anything else goes to getCategoryPosts by ID. Each request's success
 * callback hands an error-free JSON response to parseResponse, which appends new posts, recomputes
 * the adapter's visible and hidden counts, fills the carousel and advances offset by 20. Scrolling
 * near the end requests the next page under the loadMore guard. Pull-to-refresh clears offset,
 * both lists and the seen IDs before it reloads the first page, and the host activity must
 * implement Callbacks.
 */
package com.ralsavel.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.PostDetailActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.adapters.FeaturedPagerAdapter;
import com.ralsavel.app.adapters.GridItemClickListener;
import com.ralsavel.app.adapters.MainGridAdapter;
import com.ralsavel.app.customview.EmptyLayout;
import com.ralsavel.app.model.Post;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class CategoryListFragment extends Fragment implements AbsListView.OnScrollListener, GridItemClickListener {


    private static final String ARG_CATEGORY_ID = "categoryID";

    /**
     * IDs of every post already added to either list, checked by parseJsonPostToList so that a
     * post repeated across pages, or present in both the featured and category arrays, appears
     * only once; this raw list holds boxed ints.
     */
    private ArrayList postIDS;
    private ArrayList<Post> featuredPosts;
    private ListView mListView;
    private PageIndicator mIndicator;
    private ArrayList<Post> categoryPosts;
    private OnFragmentInteractionListener mListener;
    private View header;
    private static final String ARG_CATEGORY_TITLE = "categoryTitle";
    private int categoryID;
    private String categoryTitle;
    private MainGridAdapter mGridAdapter;
    /**
     * Offset of the next page to request: it starts at 0 in onCreateView, grows by 20 for each
     * parsed page and returns to 0 on refresh. The request methods take it as a parameter, so
     * callers pass its current value.
     */
    private int offset;
    private FeaturedPagerAdapter mFeaturedPostsAdapter;
    /**
     * True while a next-page request started by scrolling is outstanding, so further
     * scroll-triggered requests are blocked; parseResponse and the failure callbacks clear it.
     */
    private boolean loadMore = false;
    public boolean isRefreshing = false;
    private SwipeRefreshLayout refreshLayout;
    private EmptyLayout mEmptyLayout;
    private Callbacks mCallbacks;
    public static boolean clicked = false;
    private String searchedString;
    protected RalsaVel app;

    /**
     * Stores the ID and title as arguments so they survive recreation. The title alone chooses the
     * data source, and the ID is used only for plain category listings.
     */
    public static CategoryListFragment newInstance(int categoryID, String categoryTitle) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryID);
        args.putString(ARG_CATEGORY_TITLE, categoryTitle);

        fragment.setArguments(args);
        return fragment;
    }

    public CategoryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an attached activity whose application is RalsaVel, otherwise this cast throws.
        app = (RalsaVel) getActivity().getApplication();
        if (getArguments() != null) {
            categoryID = getArguments().getInt(ARG_CATEGORY_ID);
            categoryTitle = getArguments().getString(ARG_CATEGORY_TITLE);
            // This is an exact, case-sensitive match: "HOME" reports the screen Home, while any
            // other title, e.g. "popular", reports "popular Category".
            if (categoryTitle.equals("HOME")) {
                Tracker t_home = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                t_home.setScreenName("Home");
                t_home.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                Tracker t = app.getTracker(
                        RalsaVel.TrackerName.APP_TRACKER);
                t.setScreenName(categoryTitle + " Category");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post_list, container, false);

        // The lists are created fresh each time the view is created, so a recreated view reloads
        // from offset 0 and keeps no old posts.
        categoryPosts = new ArrayList<>();
        featuredPosts = new ArrayList<>();
        postIDS = new ArrayList<>();
        mFeaturedPostsAdapter = new FeaturedPagerAdapter(getChildFragmentManager());
        mListView = (ListView) view.findViewById(R.id.fragmentListView);
        header = View.inflate(getActivity().getBaseContext(), R.layout.featured_header, null);
        // The carousel header is added before the list gets its adapter; parseResponse removes it
        // again if a page brings no featured posts.
        mListView.addHeaderView(header);
        ((ViewPager) header.findViewById(R.id.pager)).setAdapter(mFeaturedPostsAdapter);
        mIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
        mIndicator.setViewPager((ViewPager) header.findViewById(R.id.pager));

        mGridAdapter = new MainGridAdapter(getActivity());
        mGridAdapter.setNumColumns(1);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mEmptyLayout = (EmptyLayout) view.findViewById(R.id.empty_layout);

        // The adapter holds the same categoryPosts list that parseResponse appends to, and
        // parseResponse calls setPosts again after each append.
        mGridAdapter.setPosts(categoryPosts);
        mListView.setAdapter(mGridAdapter);
        mListView.setOnScrollListener(this);
        isRefreshing = false;
        // Override the pull distance needed to trigger a refresh via reflection
        float mDistanceToTriggerSync = 450;
        try {
            // If the field lookup or the write throws, the catch below discards the exception and
            // the library's default pull distance remains.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            field.setFloat(refreshLayout, mDistanceToTriggerSync);
        } catch (Exception e) {
        }


        // A search title starts with "search=" and carries its query after it, e.g. "search=cats"
        // gives searchedString "cats". A category title with "search" in it is no search.
        if (categoryTitle.toLowerCase().startsWith("search=")) {
            String[] array = categoryTitle.split("=", 2);
            Timber.i("1 = %s 2 = %s", array[0], array[1]);
            searchedString = array[1];
        }

        offset = 0;
        // The refresh listener and colors are set before the first request, which may show the
        // spinner at once.
        initSwipeOptions();
        if (categoryTitle.equalsIgnoreCase("home")) {
            getPosts("get_home_posts", offset, true);
        } else if (categoryTitle.equalsIgnoreCase("newest")) {
            getPosts("get_home_posts", offset, true);
        } else if(categoryTitle.equalsIgnoreCase("bookmark")) {
            getBookmarkedPosts(offset,false);
        } else if (categoryTitle.equalsIgnoreCase("popular")) {
            getPosts("get_popular_posts", offset, true);
        } else if (categoryTitle.equalsIgnoreCase("random")) {
            getPosts("get_random_posts", offset, true);
        } else if (categoryTitle.toLowerCase().startsWith("search=")) {
            postSearchArticles(searchedString, offset, true);
        } else {
            // Any title not matched above, compared case-insensitively, loads its posts by
            // categoryID.
            getCategoryPosts(categoryID, offset, true);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks or this cast throws ClassCastException; the
        // reference is used when a pull-to-refresh starts.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When idle within 8 rows of the end (e.g. count 40, last visible
        // >= 32), the next page is requested.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (mListView.getLastVisiblePosition() >= mListView.getCount() - 8) {
                if (!loadMore) {
                    Timber.i("Load more = YES");

                    loadMore = true;

                    // Routes the same way as the first load, with the current offset, so the
                    // request asks for the page after those already parsed.
                    if (categoryTitle.equalsIgnoreCase("home") || categoryTitle.equalsIgnoreCase("newest")) {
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
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        boolean firstItemVisible = false;
        boolean topOfFirstItemVisible = false;
        // Refresh is allowed only when the list sits at its very top, with the first row visible
        // and its top edge at 0, so a pull in mid-list scrolls instead of refreshing; a list with
        // no child views also disables it.
        if (mListView != null && mListView.getChildCount() > 0) {
            // check if the first item of the list is visible
            firstItemVisible = mListView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        refreshLayout.setEnabled(enable);

        int lastInScreen = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onGridItemClicked(View v, int position, long itemId) {
        Intent i = new Intent(getActivity(), PostDetailActivity.class);
        // Only positions divisible by 3 carry post extras, and they map to categoryPosts index
        // position / 3 * 2 + position, e.g. 3 gives 5 and 6 gives 10. Any other position starts
        // the activity with no extras.
        if (position % 3 == 0) {
            i.putExtra("title", categoryTitle);
            i.putExtra("post_id", categoryPosts.get(position / 3 * 2 + position).getPostID());
            i.putExtra("post_title", categoryPosts.get(position / 3 * 2 + position).getPostTitle());
        }


        Log.d("POS***", "" + position);
        startActivity(i);
    }

    /**
     * Requests one page of a category by ID with the session token, showing the spinner only for
     * the first page so that paging loads stay silent. A response with errors 0 goes to
     * parseResponse; otherwise the first entry of "error messages" is shown, except "wrong token",
     * which raises the token alert.
     */
    public void getCategoryPosts(int categoryID, int offset, final boolean showHeader) {
        Timber.i("My offset %s", String.valueOf(offset));
        if (offset == 0) {
            showSwipeProgress();
        }
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getCategoryPosts(token, categoryID, offset, new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("getCategoryPosts %s", jsonObject.toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    parseResponse(jsonObject, showHeader);
                } else {
                    loadMore = false;
                    hideSwipeProgress();
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Clearing loadMore lets a later scroll retry the same offset, because offset only
                // advances in parseResponse.
                loadMore = false;
                Log.d("Petflow", error.toString());
                hideSwipeProgress();
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });

    }

    /**
     * Follows the same flow as getCategoryPosts for named listings such as get_home_posts, with
     * category as the listing name sent to the API. On a failure, and on an error response other
     * than "wrong token", the empty layout also shows its error state if it exists.
     */
    public void getPosts(final String category, int offset, final boolean showHeader) {
        if (offset == 0) {
            showSwipeProgress();
        }
        Timber.i("featuredPosts %s", String.valueOf(featuredPosts.size()));
        Timber.i("myOffset %s", String.valueOf(offset));
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getPosts(category, token, offset, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("getPosts %s %s", category, jsonObject.toString());

                if (jsonObject.get("errors").getAsInt() == 0) {
                    parseResponse(jsonObject, showHeader);
                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                    } else {
                        RalsaVel.getInstance().showToast(error);
                        if (mEmptyLayout != null) {
                            mEmptyLayout.showError();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadMore = false;
                Log.d("Petflow", error.toString());
                hideSwipeProgress();
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
                if (mEmptyLayout != null) {
                    mEmptyLayout.showError();
                }
            }
        });

    }

    /**
     * Bookmarks are requested with mSession.getFbId() as the token in place of getKeyToken(), and
     * with an empty string as the third argument.
     */
    public void getBookmarkedPosts(int offset, final boolean showHeader) {
        if (offset == 0) {
            showSwipeProgress();
        }
        String token = RalsaVel.getInstance().mSession.getFbId();
        RalsaVel.getInstance().myPetflowApi.getBookmarks(token, offset, "", new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("getPosts %s", jsonObject.toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    parseResponse(jsonObject, showHeader);
                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadMore = false;
                Log.d("Petflow", error.toString());
                hideSwipeProgress();
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    /**
     * Applies one page of results; the success callback of each loader calls it only when errors
     * is 0.
     */
    public void parseResponse(JsonObject jsonObject, boolean showHeader) {
        // A list left before its page came shows it nowhere, and its carousel can change no more.
        if (!isAdded()) {
            return;
        }
        // The spinner and loadMore are reset before the errors check, so both are cleared for any
        // response that reaches this point.
        hideSwipeProgress();
        loadMore = false;
        if (jsonObject.get("errors").getAsInt() == 0) {

            JsonObject resultObject = jsonObject.getAsJsonObject("result");
            JsonArray featuredPostsJsonArray = resultObject.getAsJsonArray("featured_posts");
            JsonArray categoryPostsJsonArray = resultObject.getAsJsonArray("category_posts");
            // Category posts are parsed before featured ones, so a post present in both arrays
            // stays in the grid and is dropped from the carousel by the shared postIDS check.
            categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));
            int size = categoryPosts.size();
            Log.d("SIZE_***", "" + size);
            // The counts come from the accumulated total. Below 20, x = size / 5, and the
            // remainder mod 5 adds 0, 1, 2, 2 or 3 to x * 3; hidden becomes 20 minus that. For
            // example, size 12 gives x 2, remainder 2, i 8 and hidden 12.
            if (size < 20) {
                int x = size / 5;
                if (size % 5 == 0) {
                    int i = x * 3;

                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (size % 5 == 1) {
                    int i = x * 3 + 1;

                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (size % 5 == 2 || size % 5 == 3) {
                    int i = x * 3 + 2;

                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (size % 5 == 4) {
                    int i = x * 3 + 3;

                    mGridAdapter.setHiddenPosts(20 - i);
                }

            } else if (size > 20) {
                Log.d(">20", "true");
                int multiply = (size / 20);
                int remainder = size % 20;
                int x = remainder / 5;
                if (remainder % 5 == 0) {
                    int i = x * 3;
                    mGridAdapter.setVisiblePosts(multiply * 12);
                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (remainder % 5 == 1) {
                    int i = x * 3 + 1;
                    mGridAdapter.setVisiblePosts(multiply * 12);
                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (remainder % 5 == 2 || remainder % 5 == 3) {
                    int i = x * 3 + 2;
                    mGridAdapter.setVisiblePosts(multiply * 12);
                    mGridAdapter.setHiddenPosts(20 - i);
                } else if (remainder % 5 == 4) {
                    int i = x * 3 + 3;
                    mGridAdapter.setVisiblePosts(multiply * 12);
                    mGridAdapter.setHiddenPosts(20 - i);
                }
            } else {
                // Exactly 20 sets hidden to 8 and does not call setVisiblePosts.
                mGridAdapter.setHiddenPosts(8);
            }
            // offset is the field here, so the featured list is reset only when a first page is
            // parsed.
            if (offset == 0) {
                featuredPosts.clear();
            }
            featuredPosts.addAll(parseJsonPostToList(featuredPostsJsonArray));
            mGridAdapter.setPosts(categoryPosts);
            // The empty-result toast is suppressed while a pull-to-refresh is in progress; its
            // first page ends the refresh and shows the list again.
            if (categoryPosts.size() == 0 && !isRefreshing) {
                RalsaVel.getInstance().showToast("No articles found!");
            }
            isRefreshing = false;
            mListView.setVisibility(View.VISIBLE);
            if (featuredPosts.size() > 0) {
                // The whole accumulated featured list is passed to the adapter on every page, not
                // just the new posts.
                mFeaturedPostsAdapter.addPosts(featuredPosts);
                mFeaturedPostsAdapter.notifyDataSetChanged();

            } else {
                // as on the tablet, a list without featured posts shows no carousel
                mListView.removeHeaderView(header);
            }

            mGridAdapter.notifyDataSetChanged();
            // Advancing only after the page is applied makes the next scroll request the following
            // page, while a failed request leaves offset unchanged.
            offset = offset + 20;

            // Re-enables the refresh that onRefresh disabled; onScroll turns it off again once the
            // list leaves its top.
            refreshLayout.setEnabled(true);
        } else {
            // No loader's success callback reaches this branch, since each calls parseResponse
            // only when errors is 0; it shows the first message and logs every one.
            hideSwipeProgress();
            Toast.makeText(getActivity(), jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
            for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                Timber.i("error messages %s", jsonObject.getAsJsonArray("error messages").get(i).toString());
            }
        }

    }

    /**
     * Turns each object's post_id, post_title and post_image into a Post, skips any ID already in
     * postIDS and records the new ones, so the returned list holds only unseen posts in response
     * order. If a field is missing, Gson's get returns null and the call throws.
     */
    public ArrayList<Post> parseJsonPostToList(JsonArray jsonArray) {
        ArrayList<Post> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            Post post = new Post();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            post.setPostID(obj.get("post_id").getAsInt());
            post.setPostTitle(obj.get("post_title").getAsString());
            post.setPostImage(obj.get("post_image").getAsString());
            if (!postIDS.contains(obj.get("post_id").getAsInt())) {
                postIDS.add(obj.get("post_id").getAsInt());
                arrayList.add(post);
            }

        }
        return arrayList;
    }

    private void initSwipeOptions() {
        // Bookmark lists never refresh, so a pull there only hides the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (!categoryTitle.equalsIgnoreCase("bookmark")) {

                    Timber.i("Refresh started");
                    mCallbacks.onRefreshStarted();
                    isRefreshing = true;
                    // offset, both lists and the IDs already shown are reset before the request
                    // so the response is handled as a first page. The list stays invisible and
                    // refresh stays disabled until then.
                    offset = 0;
                    categoryPosts.clear();
                    featuredPosts.clear();
                    postIDS.clear();
                    mListView.setVisibility(View.INVISIBLE);
                    refreshLayout.setEnabled(false);
                    Log.d("TITLE***", categoryTitle);
                    // Named titles such as pets, food or diy refresh through get_home_posts, and
                    // other non-search titles refresh by categoryID.
                    if (categoryTitle.equalsIgnoreCase("home")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("popular")) {
                        getPosts("get_popular_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("pets")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("food")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("parenting")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("lifestyle")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("diy")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("newest")) {
                        getPosts("get_home_posts", offset, false);
                    } else if (categoryTitle.equalsIgnoreCase("random")) {
                        getPosts("get_random_posts", offset, false);
                    } else if (categoryTitle.toLowerCase().startsWith("search=")) {
                        postSearchArticles(searchedString, offset, false);
                    } else {

                        getCategoryPosts(categoryID, offset, false);
                    }
                } else {
                    hideSwipeProgress();
                }

            }
        });


        setAppearance();
    }

    private void setAppearance() {
        // The refresh spinner cycles through these four colors.
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

    }

    public void showSwipeProgress() {
        refreshLayout.setRefreshing(true);
    }

    public void hideSwipeProgress() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    /**
     * Unlike the other loaders, this one does not show the spinner for the first page. It sends
     * searchedString with the token and offset and handles responses as getCategoryPosts does,
     * apart from loadMore on an error response.
     */
    private void postSearchArticles(String searchedString, int offset, final boolean showHeader) {
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        Timber.i("offset %s", offset);
        RalsaVel.getInstance().myPetflowApi.postSearchedPosts(token, offset, searchedString, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("postSearchArticles %s", jsonObject.toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    parseResponse(jsonObject, showHeader);
                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadMore = false;
                Log.d("Petflow", error.toString());
                hideSwipeProgress();
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    /**
     * Implemented by the host activity, as onAttach requires; onRefreshStarted fires before the
     * lists are cleared on each non-bookmark refresh.
     */
    public interface Callbacks {

        public void onRefreshStarted();

    }
}
