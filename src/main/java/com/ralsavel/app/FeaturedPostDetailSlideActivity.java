/*
 * Pages sideways through the posts of one category, starting at the position passed in the intent,
 * with one PostDetailFragment per post. The inner adapter builds these fragments from
 * categoryPosts. The previous and next action items move currentPosition and the pager together.
 * onCreateOptionsMenu enables or disables them by comparing currentPosition with the list size,
 * which is why each position change calls invalidateOptionsMenu. When the last loaded page is
 * selected, getCategoryPosts fetches the next batch, appends it to the shared categoryPosts and
 * notifies the adapter; loadingMore stops a second request from starting while one is pending.
 */
package com.ralsavel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.fragment.PostDetailFragment;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeaturedPostDetailSlideActivity extends FragmentActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Backs the adapter and the bounds checks in onCreateOptionsMenu. It only grows, as fetched
     * batches are appended to its end.
     */
    private ArrayList<Post> categoryPosts;
    private Post post;
    /**
     * Index of the page on screen. The page listener and the menu handlers keep it in step with
     * the pager.
     */
    private int currentPosition;
    private int categoryID;
    /**
     * True from the moment a batch is requested until its success or failure callback runs.
     */
    private boolean loadingMore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_detail_slide);
        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));
        getActionBar().setDisplayShowCustomEnabled(true);

        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        cView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        getActionBar().setCustomView(cView);
        ImageView logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);
        // Tapping the logo in the custom action bar closes this screen.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        post = (Post) getIntent().getSerializableExtra("post");
        // The adapter reads from this list, so it has to be set before the adapter is attached
        // below.
        categoryPosts = (ArrayList<Post>) getIntent().getSerializableExtra("posts");
        currentPosition = getIntent().getExtras().getInt("position");
        categoryID = getIntent().getExtras().getInt("categoryID");
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side alive, so neighbouring fragments are built before they are
        // swiped to.
        mPager.setOffscreenPageLimit(1);
        // Set before the page listener is attached, so the starting page does not run the
        // load-more check.
        mPager.setCurrentItem(getIntent().getExtras().getInt("position"));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When changing pages, reset the action bar actions since they are dependent
                // on which page is currently active.
                Log.d("setOnPageChangeListener", String.valueOf(position));
                Log.d("categories size", String.valueOf(categoryPosts.size()));

                // Swipes and menu taps both end up here, so currentPosition follows the pager
                // however the page changed.
                currentPosition = position;
                invalidateOptionsMenu();

                // Reaching the last loaded page requests more, once the previous answer has
                // arrived. The offset is the count, so with 10 posts loaded it is 10.
                if(position == categoryPosts.size() -1 && !loadingMore){
                    loadingMore = true;
                    Log.d("TUKA SUM","STIGNAV DO KRAJ");
                    getCategoryPosts(categoryID, categoryPosts.size());
                }
                invalidateOptionsMenu();
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_slide, menu);

        MenuItem previous = menu.findItem(R.id.action_previous);
        MenuItem next = menu.findItem(R.id.action_next);

        // At index 0 there is nothing before, so previous is disabled and shows its greyed icon.
        if(currentPosition == 0){
            previous.setEnabled(false);
            previous.setIcon(R.drawable.menu_previous_disabled);

        }else{
            previous.setEnabled(true);
            previous.setIcon(R.drawable.menu_previous);
        }

        // With 10 posts loaded, index 9 disables next. Once a fetched batch is appended, the
        // success callback redraws the menu and next is enabled again.
        if(currentPosition == categoryPosts.size()-1){
            next.setEnabled(false);
            next.setIcon(R.drawable.menu_next_disabled);
        }else{
            next.setEnabled(true);
            next.setIcon(R.drawable.menu_next);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_previous:

                // Moving the pager also fires onPageSelected, which sets currentPosition to the
                // same value and can start a load on the last page.
                currentPosition--;
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();

                break;
            case R.id.action_next:

                currentPosition++;
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Requests one batch of the category's posts with the session token. On success only the
     * category_posts array is parsed and appended to categoryPosts.
     */
    public void getCategoryPosts(int myCategoryID, int myOffset){

        Log.d("CATEGORY ID", String.valueOf(myCategoryID));
        Log.d("myOffset", String.valueOf(myOffset));
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getCategoryPosts(token, myCategoryID,myOffset, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Cleared on every answer, before parsing, so reaching the last page again can
                // start a new request even when this answer reported errors.
                loadingMore = false;
                Log.d("Furbox getCategoryPosts", jsonObject.toString());
                Log.d("Furbox errors", jsonObject.get("errors").toString());

                // An "errors" value of 0 means success. Any other value only logs each entry of
                // "error messages".
                if(jsonObject.get("errors").getAsInt() == 0) {
                    JsonObject resultObject = jsonObject.getAsJsonObject("result");
                    JsonArray featuredPostsJsonArray = resultObject.getAsJsonArray("featured_posts");
                    JsonArray categoryPostsJsonArray = resultObject.getAsJsonArray("category_posts");
                    categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));
                    // Needed after categoryPosts grows, so the pager reads the new count from
                    // getCount.
                    mPagerAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();

                }else {

                    for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                        Log.d("Furbox error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                loadingMore = false;
                Log.d("Furbox", error.toString());
            }
        });
    }

    /**
     * Builds one Post from post_id, post_title and post_image of each element, in array order. An
     * empty array gives an empty list.
     */
    public ArrayList<Post> parseJsonPostToList(JsonArray jsonArray){
        ArrayList<Post> arrayList = new ArrayList<Post>();

        for(int i = 0; i < jsonArray.size(); i++) {
            Post post = new Post();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();

            post.setPostID(obj.get("post_id").getAsInt());
            post.setPostTitle(obj.get("post_title").getAsString());
            post.setPostImage(obj.get("post_image").getAsString());

            arrayList.add(post);
        }

        return arrayList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }



    /**
     * Creates each page's fragment on demand from the post at that index. The page count is the
     * current list size, so appended posts become new pages after notifyDataSetChanged.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PostDetailFragment.newInstance(categoryPosts.get(position).getPostID(), categoryPosts.get(position));

        }

        @Override
        public int getCount() {
            return categoryPosts.size();
        }

    }

    /**
     * Moves forward one page in the same way as the next action item, keeping currentPosition, the
     * pager and the menu state together.
     */
    public void goToNext(){

        currentPosition++;
        mPager.setCurrentItem(currentPosition);
        invalidateOptionsMenu();
    }
}
