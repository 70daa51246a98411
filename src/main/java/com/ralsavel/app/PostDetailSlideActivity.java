/*
 * Shows a horizontally swipeable run of post detail pages for one list of posts, which the intent
 * passes in with a category ID, a start position and a title. A FragmentStatePagerAdapter builds
 * one PostDetailFragment for each entry of categoryPosts. Reaching the last page requests the next
 * batch from an endpoint chosen by the title, appends it to the same list and notifies the
 * adapter, so the page count grows. currentPosition is updated by page selection, the menu arrows
 * and goToNext, and it drives the arrows' enabled state through invalidateOptionsMenu. The
 * fragment on screen is held as mCallbacks and is told about Back and Home presses before the
 * default handling runs.
 */
package com.ralsavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.fragment.PostDetailFragment;
import com.ralsavel.app.model.Post;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class PostDetailSlideActivity extends FragmentActivity {
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next posts.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    public SimpleFacebook mSimpleFacebook;

    /**
     * The single list behind the adapter, the menu arrows and the end-of-list check; loads append
     * to it in place, so existing pages keep their positions.
     */
    private ArrayList<Post> categoryPosts;

    /**
     * Used only when more posts are requested from the category endpoint.
     */
    private int categoryID;
    private int currentPosition;
    /**
     * Chooses both the action bar title and the endpoint that supplies more posts.
     */
    private String categoryTitle;

    private Button shareFb;
    private LinearLayout shareFooter;

    /**
     * Counts ACTION_MOVE events that reach the activity; it is never reset, so the footer slides
     * up once per instance.
     */
    private int count = 0;
    /**
     * True from the start of a load until either callback of that request runs, so repeated
     * selection of the last page sends one request at a time.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_detail_slide);

        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.action_bar));

        getActionBar().setDisplayShowCustomEnabled(true);

        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        // FILL_PARENT makes the custom view span the whole action bar.
        cView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        getActionBar().setCustomView(cView);

        ImageView logoImageView = (ImageView)cView.findViewById(R.id.logoImageView);
        // Tapping the logo closes this screen, like the home item.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        categoryPosts = (ArrayList<Post>) getIntent().getSerializableExtra("posts");
        // The intent must carry extras and a title. A missing int key reads as 0, but a missing
        // title fails at the first comparison below.
        categoryID = getIntent().getExtras().getInt("categoryID");
        currentPosition = getIntent().getExtras().getInt("position");
        categoryTitle = getIntent().getExtras().getString("title");

        // set the title
        if(categoryTitle.equalsIgnoreCase("home")) {
            getActionBar().setTitle("RalsaVel");
        }
        else if(categoryTitle.equalsIgnoreCase("bookmark")) {
            getActionBar().setTitle("BOOKMARK");
        }
        else if(categoryTitle.equalsIgnoreCase("popular")) {
            getActionBar().setTitle("MOST POPULAR");
        }
        else if(categoryTitle.equalsIgnoreCase("random")) {
            getActionBar().setTitle("RANDOM");
        }
        else if(categoryTitle.toLowerCase().startsWith("search=")) {
            getActionBar().setTitle("SEARCH");
        }
        else {
            getActionBar().setTitle(categoryTitle);
        }

        mPager = (ViewPager) findViewById(R.id.pager);

        // Share footer
        shareFooter = (LinearLayout)findViewById(R.id.linearLayout_footer);
        // The footer starts 195 px below its layout position. slideToTop moves it to offset 0,
        // animating from where it was drawn.
        shareFooter.setTranslationY(195);

        shareFb = (Button) findViewById(R.id.button_fb);

        shareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // The pager adapter, which provides the pages to the view pager widget.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Two pages on each side stay built; mCallbacks follows the visible page.
        mPager.setOffscreenPageLimit(2);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Check if this is the last page
                Log.d("setOnPageChangeListener", String.valueOf(i));
                Log.d("categories size", String.valueOf(categoryPosts.size()));

                // Page changes from swipes, the arrows and goToNext all pass through here.
                currentPosition = i; // save the current position

                // Rebuilding the menu refreshes the enabled state of both arrows for the new
                // position.
                invalidateOptionsMenu();


                // Landing on the last page asks for more posts, from the count loaded. For example,
                // with 20 loaded the offset sent is 20. This fires again each time the last page is
                // re-selected once the previous answer has arrived, and bookmark lists never grow.
                if(i == categoryPosts.size()-1 && !loadingMore){
                    loadingMore = true;
                    Log.d("TUKA SUM", "STIGNAV DO KRAJ");

                    // Newest shares the home endpoint; search titles and plain category names fall
                    // through to the category endpoint with categoryID.
                    if(categoryTitle.equalsIgnoreCase("home") || categoryTitle.equalsIgnoreCase("newest")) {
                        getPosts("get_home_posts", categoryPosts.size());
                    }
                    else if (categoryTitle.equalsIgnoreCase("bookmark")) {
                        // no more bookmark posts are loaded
                    }
                    else if (categoryTitle.equalsIgnoreCase("popular")) {
                        getPosts("get_popular_posts", categoryPosts.size());
                    }
                    else if (categoryTitle.equalsIgnoreCase("random")) {
                        getPosts("get_random_posts", categoryPosts.size());
                    }
                    else {
                        getCategoryPosts(categoryID, categoryPosts.size());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Opens on the post the caller chose; position 5 shows the sixth entry.
        mPager.setCurrentItem(currentPosition);
    }

    /**
     * Activity.onTouchEvent receives only events that no view handled, so drags consumed by the
     * pager may not reach this count.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {

        switch(touchEvent.getAction()){
            case MotionEvent.ACTION_MOVE :
                count++;
                // show the share footer on the first move only
                if(count == 1){
                    slideToTop(shareFooter);
                }
                break;
        }
        return super.onTouchEvent(touchEvent);
    }

    // Slides the share footer up into view
    public void slideToTop(View v){
        // The arguments run x from 0 to 0 and y from 195 to 0, so only a vertical move is drawn.
        TranslateAnimation animate = new TranslateAnimation(0,0,195,0);
        animate.setDuration(1000);
        // The footer itself moves to offset 0, so its buttons take taps where they are drawn; the
        // animation only draws the way up from 195 px.
        animate.setFillAfter(true);
        v.setTranslationY(0);
        v.startAnimation(animate);
        v.setVisibility(View.VISIBLE);
    }

    public void share(){
        // The share button reaches here, and this method only logs.
        Log.d("POST**", "post");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_slide, menu);

        MenuItem previousButton = menu.findItem(R.id.action_previous);
        MenuItem nextButton = menu.findItem(R.id.action_next);

        // On the first page, the previous arrow is disabled and shows its disabled icon.
        if(currentPosition == 0){
            previousButton.setEnabled(false);
            previousButton.setIcon(R.drawable.menu_previous_disabled);
        }
        else {
            previousButton.setEnabled(true);
            previousButton.setIcon(R.drawable.menu_previous);
        }

        // With 20 posts at position 19, next is disabled; a completed load calls
        // invalidateOptionsMenu, and once position 19 is no longer last, next is enabled again.
        if(currentPosition == (categoryPosts.size() - 1)){
            nextButton.setEnabled(false);
            nextButton.setIcon(R.drawable.menu_next_disabled);
        }
        else {
            nextButton.setEnabled(true);
            nextButton.setIcon(R.drawable.menu_next);

        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:{
                finish();
                return true;
            }
            case R.id.action_previous:{
                // This arrow is disabled at position 0, which keeps the index from going below the
                // first page.
                currentPosition = currentPosition - 1;
                // For a changed page, setCurrentItem fires onPageSelected, which records the same
                // position and can start a load on the last page.
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();

                return true;
            }
            case R.id.action_next:{
                // This arrow is disabled on the last page, so the index stays within the list.
                currentPosition = currentPosition + 1;
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();

                return true;

            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }



    // Request new posts based on selected category
    public void getCategoryPosts(int myCategoryID, int myOffset){
        // The offset is the number of posts already held, and it is sent so that the reply
        // continues after them.
        Log.d("CATEGORY ID", String.valueOf(myCategoryID));
        Log.d("myOffset", String.valueOf(myOffset));

        // The token of the stored login session is sent with the request.
        final String token = RalsaVel.getInstance().mSession.getKeyToken();

        RalsaVel.getInstance().myPetflowApi.getCategoryPosts(token, myCategoryID, myOffset, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Clearing the flag first lets a later arrival on the last page request again,
                // even after an error reply.
                loadingMore = false;
                Timber.i("Petflow getCategoryPosts", jsonObject.toString());
                Timber.i("Petflow errors", jsonObject.get("errors").toString());
                if(jsonObject.get("errors").getAsInt() == 0) {
                    // A successful reply nests the posts under result.category_posts.
                    JsonArray categoryPostsJsonArray = jsonObject.getAsJsonObject("result").getAsJsonArray("category_posts");
                    // An empty batch adds nothing, so the next arrival on the last page sends the
                    // same offset again.
                    categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));

                    // ViewPager checks that the adapter count matches the count it last saw, so
                    // notifying after every change to the list is required; the pager then rereads
                    // getCount and builds the new pages.
                    mPagerAdapter.notifyDataSetChanged();
                    // The next arrow is enabled again once the current page is no longer last.
                    invalidateOptionsMenu();
                }
                else {
                    // On an error reply the list is unchanged; the first message is shown and all
                    // of them are logged.
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).getAsString(), Toast.LENGTH_SHORT).show();

                    for (int i=0; i < jsonObject.getAsJsonArray("error messages").size(); i++){
                        Timber.i("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingMore = false;
                Log.d("Petflow", retrofitError.toString());
                // A network failure leaves the list unchanged and only informs the user.
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the same flow as getCategoryPosts, but the endpoint is named by the category
     * argument, such as get_home_posts, and no category ID is sent.
     */
    public void getPosts(String category, int myOffset){
        Log.d("myOffset", String.valueOf(myOffset));

        final String token = RalsaVel.getInstance().mSession.getKeyToken();

        RalsaVel.getInstance().myPetflowApi.getPosts(category, token, myOffset, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                loadingMore = false;
                Timber.i("Petflow getPosts", jsonObject.toString());
                Timber.i("Petflow errors", jsonObject.get("errors").toString());
                if(jsonObject.get("errors").getAsInt() == 0) {
                    JsonArray categoryPostsJsonArray = jsonObject.getAsJsonObject("result").getAsJsonArray("category_posts");
                    categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));

                    mPagerAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }
                else {
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).getAsString(), Toast.LENGTH_SHORT).show();

                    for (int i=0; i < jsonObject.getAsJsonArray("error messages").size(); i++){
                        Timber.i("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingMore = false;
                Log.d("Petflow", retrofitError.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // used for parsing JsonArray into ArrayList
    public ArrayList<Post> parseJsonPostToList(JsonArray jsonArray){

        // Each element must hold post_id as an int and post_title and post_image as strings; for
        // example, an element with post_id 7 gives one Post with id 7. Order follows the array,
        // and an empty array gives an empty list.
        ArrayList<Post> uberArrayList = new ArrayList<>();

        for(int i=0; i< jsonArray.size(); i++){

            Post post = new Post();
            JsonObject childJSONObject = jsonArray.get(i).getAsJsonObject();

            post.setPostID(childJSONObject.get("post_id").getAsInt());
            post.setPostTitle(childJSONObject.get("post_title").getAsString());
            post.setPostImage(childJSONObject.get("post_image").getAsString());

            uberArrayList.add(post);
        }

        return uberArrayList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to the SimpleFacebook instance obtained for this activity.
        SimpleFacebook.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * A simple pager adapter that represents PostDetailFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter drops fragments of pages outside the kept range and saves
         * their state, so getItem can run again for the same position.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter calls getItem whenever a page is built; setPrimaryItem then points
            // mCallbacks at the visible page's fragment.
            PostDetailFragment fragment = PostDetailFragment.newInstance(categoryPosts.get(position).getPostID(), categoryPosts.get(position));
            // Checking here fails as soon as a page is built, before setPrimaryItem casts the page
            // object to Callbacks.
            if (!(fragment instanceof Callbacks)) {
                throw new IllegalStateException(
                        "Fragment must implement the callbacks.");
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this for the page it settles on, so mCallbacks names the fragment
            // that was last made primary.
            mCallbacks = (Callbacks) object;
        }

        @Override
        public int getCount() {
            // Tied to the list, so appended posts become new pages after notifyDataSetChanged.
            return categoryPosts.size();
        }
    }

    /**
     * Handle callbacks from the fragment
     */
    public interface Callbacks {

        /**
         * Triggered when this fragment's Back button is pressed.
         */
        void onBackPressedCallback();

        /**
         * Triggered when user goes to home screen while this fragment is visible
         */
        void onHomePressedCallback();
    }

    /**
     * Null until the pager first makes a page primary; both forwarding methods check for this.
     */
    private Callbacks mCallbacks;

    /**
     * Moves one page forward unless the current page is the last, in which case it does nothing;
     * with 10 posts, it stops at position 9.
     */
    public void goToNext(){
        if(currentPosition < (categoryPosts.size() - 1)) {
            currentPosition = currentPosition + 1;
            mPager.setCurrentItem(currentPosition);
            invalidateOptionsMenu();
        }
    }

    /**
     * Detect when user clicks the Home button
     */
    @Override
    protected void onUserLeaveHint() {
        // The visible fragment is told before the activity's default handling of leaving runs.
        if (mCallbacks != null) {
            mCallbacks.onHomePressedCallback();
        }
        super.onUserLeaveHint();
    }

    /**
     * Detect when user clicks the Back button
     */
    @Override
    public void onBackPressed() {
        // The visible fragment gets the Back press first, and then the default Back handling runs.
        if (mCallbacks != null) {
            mCallbacks.onBackPressedCallback();
        }
        super.onBackPressed();
    }
}
