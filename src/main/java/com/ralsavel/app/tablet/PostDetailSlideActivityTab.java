/*
 * Shows a category's posts one per page in a swipeable pager, starting at the position passed in
 * the launching intent along with the post list, category id and title. The title sets the action
 * bar text and also picks which server call fetches more posts when the user reaches the last
 * page. Fetched posts are appended to the same list the pager adapter reads for its count and
 * pages, and then the adapter and options menu are refreshed. The previous and next menu items,
 * swipes and goToNext all move through a shared currentPosition, which onCreateOptionsMenu reads
 * to enable or disable the arrows. The page on screen is kept as mCallbacks so back and home
 * presses reach it before the activity handles them.
 */
package com.ralsavel.app.tablet;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.tablet.fragment.PostDetailFragmentTab;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class PostDetailSlideActivityTab extends FragmentActivity{
   
    /**
     * Shared list behind the pager: the adapter reads it for getCount and getItem, and both load
     * calls append to it. It is never shrunk here, so the positions of pages already seen stay
     * valid.
     */
    private ArrayList<Post> categoryPosts;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Index of the selected page, written by the page listener, the menu arrows and goToNext, and
     * read whenever the menu is rebuilt.
     */
    private int currentPosition;
    public SimpleFacebook mSimpleFacebook;
    private int categoryID;
    private String categoryTitle;
    /**
     * Set by the adapter to the page currently on screen; null until the pager first sets a
     * primary item.
     */
    private Callbacks mCallbacks;
    /**
     * True from the moment a load request is sent until its success or failure callback runs.
     */
    private boolean loadMore = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail_slide);

        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));
        getActionBar().setDisplayShowCustomEnabled(true);  
        // The custom view fills the action bar and carries the logo used as a close button.
        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        cView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        getActionBar().setCustomView(cView);
        
        ImageView logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);
        // Tapping the logo closes this screen, the same as the home item.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    	// The launching intent must supply the list and all three extras, because the title is
    	// dereferenced right away below.
    	categoryPosts = (ArrayList<Post>) getIntent().getSerializableExtra("posts");
        categoryID = getIntent().getExtras().getInt("categoryID");
        currentPosition = getIntent().getExtras().getInt("position");
        categoryTitle = getIntent().getExtras().getString("title");
        
        // Matching ignores case, and the "search=" prefix covers any query after it; for example
        // "Search=cats" shows "SEARCH".
        if (categoryTitle.equalsIgnoreCase("home")) {
            getActionBar().setTitle("BrightNook");
        } else if (categoryTitle.equalsIgnoreCase("bookmark")) {
            getActionBar().setTitle("BOOKMARK");
        } else if (categoryTitle.equalsIgnoreCase("popular")) {
            getActionBar().setTitle("MOST POPULAR");
        } else if (categoryTitle.equalsIgnoreCase("random")) {
            getActionBar().setTitle("RANDOM");
        } else if (categoryTitle.toLowerCase().startsWith("search=")) {
            getActionBar().setTitle("SEARCH");
        } else {
            getActionBar().setTitle(categoryTitle);
        }  

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps two pages on each side of the current one alive, so up to five posts can have
        // fragments at once. That is why the callbacks target comes from setPrimaryItem rather
        // than from getItem.
        mPager.setOffscreenPageLimit(2);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

            }
            
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            public void onPageSelected(int index) {

                Log.d("setOnPageChangeListener", String.valueOf(index));
                Log.d("categories size", String.valueOf(categoryPosts.size()));
                
                // Keeps currentPosition in step with swipes, so the menu arrows and goToNext start
                // from the visible page.
                currentPosition = index;
                
                // Rebuilds the menu so onCreateOptionsMenu re-evaluates both arrows for the new
                // index.
                invalidateOptionsMenu();
                
                // Reaching the last page asks for more posts, from the current count. For example,
                // with 20 posts loaded, selecting index 19 requests offset 20. Bookmarks never load
                // more. While a load runs, loadMore keeps a second one for the same offset away.
                if (index == (categoryPosts.size()-1) && !loadMore) {
                    // CHECK WHICH ONE IT IS
                    Log.d("TUKA SUM", "STIGNAV DO KRAJ");
                    // "newest" loads through the same call as "home", though only "home" gets its
                    // own title. Search titles fall through to the last branch and load by
                    // categoryID.
                    if (categoryTitle.equalsIgnoreCase("home") || categoryTitle.equalsIgnoreCase("newest")) {
                        getPosts("get_home_posts", categoryPosts.size());
                    } else if (categoryTitle.equalsIgnoreCase("bookmark")) {
                        // bookmarks load no further posts
                    } else if (categoryTitle.equalsIgnoreCase("popular")) {
                        getPosts("get_popular_posts", categoryPosts.size());
                    } else if (categoryTitle.equalsIgnoreCase("random")) {
                        getPosts("get_random_posts", categoryPosts.size());
                    } else {
                        getCategoryPosts(categoryID, categoryPosts.size());
                    }
                }
            }
          });
        
        
		// Opens at the post given in the intent, which must be a valid index into the passed list.
		mPager.setCurrentItem(currentPosition);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_slide, menu);
        MenuItem action_previous = menu.findItem(R.id.action_previous);
        MenuItem action_next = menu.findItem(R.id.action_next);
        
        // The arrows are disabled at either end of the posts loaded so far. With 20 posts, index
        // 19 disables next until more posts arrive and the menu is invalidated again.
        if (currentPosition == 0) {
            action_previous.setEnabled(false);
            action_previous.setIcon(R.drawable.menu_previous_disabled);
        } else {
            action_previous.setEnabled(true);
            action_previous.setIcon(R.drawable.menu_previous);
        }
        
        if (currentPosition == (categoryPosts.size()-1)) { // last item
            action_next.setEnabled(false);
            action_next.setIcon(R.drawable.menu_next_disabled);
        } else {
            action_next.setEnabled(true);
            action_next.setIcon(R.drawable.menu_next);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            break;
            case R.id.action_previous:
                // There is no bounds check here; this relies on the item being disabled at index 0
                // by onCreateOptionsMenu.
                currentPosition--;
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();
            break;
            case R.id.action_next:
                currentPosition++;
                // Changing the page also runs onPageSelected, which may start loading more posts
                // once the last page is reached.
                mPager.setCurrentItem(currentPosition);
                invalidateOptionsMenu();
            break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    /**
     * Fetches the next batch of a numbered category starting at myOffset, using the session token,
     * and appends the result to the pager's list.
     */
    public void getCategoryPosts(int myCategoryID, int myOffset) {
        
        Log.d("CATEGORY ID", String.valueOf(myCategoryID));
        Log.d("myOffset", String.valueOf(myOffset));
        
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        // Set before the request so the page listener won't start another load while this one is
        // pending; both callbacks clear it.
        loadMore = true;

        RalsaVel.getInstance().myPetflowApi.getCategoryPosts(token, myCategoryID, myOffset, new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                loadMore = false;
                Timber.i("Tailshop getCategoryPosts %s", jsonObject.toString());

                Timber.i("Tailshop errors %s", jsonObject.get("errors").toString());

                // An "errors" value of 0 means success. Otherwise the first entry of "error
                // messages" is shown as a toast and every entry is logged.
                if (jsonObject.get("errors").getAsInt() == 0) {
                    JsonArray categoryPostsJsonArray = null;
                    categoryPostsJsonArray = jsonObject.getAsJsonObject("result").getAsJsonArray("category_posts");
                    // Appending and then calling notifyDataSetChanged grows getCount. Invalidating
                    // the menu re-enables next on what used to be the last page.
                    categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));
                    mPagerAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                        Timber.i("Tailshop error messages %s", jsonObject.getAsJsonArray("error messages").get(i).toString()); 
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Clearing the flag lets the next arrival at the last page retry the same offset.
                loadMore = false;
                Log.d("Tailshop", error.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });       
    }
   
    
    /**
     * Same flow as getCategoryPosts, but for feeds named by the category string, such as
     * "get_popular_posts", which the page listener picks from the title.
     */
    public void getPosts(String category, int myOffset) {
        Log.d("myOffset", String.valueOf(myOffset));
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        loadMore = true;

        RalsaVel.getInstance().myPetflowApi.getPosts(category, token, myOffset, new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                loadMore = false;
                Timber.i("Tailshop getPosts %s", jsonObject.toString());

                Timber.i("Tailshop errors %s", jsonObject.get("errors").toString());

                if (jsonObject.get("errors").getAsInt() == 0) {
                    JsonArray categoryPostsJsonArray = null;
                    categoryPostsJsonArray = jsonObject.getAsJsonObject("result").getAsJsonArray("category_posts");
                    categoryPosts.addAll(parseJsonPostToList(categoryPostsJsonArray));
                    mPagerAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                        Timber.i("Tailshop error messages %s", jsonObject.getAsJsonArray("error messages").get(i).toString()); 
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadMore = false;
                Log.d("Tailshop", error.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });       
    }
    
        
    /**
     * Builds pages from categoryPosts. FragmentStatePagerAdapter keeps only saved state for pages
     * that leave the offscreen window and recreates them through getItem when they come back.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        
            // Each page gets both the post id and the post itself from the shared list at that
            // position.
            PostDetailFragmentTab fragment = PostDetailFragmentTab.newInstance(categoryPosts.get(position).getPostID(), categoryPosts.get(position));
            if (!(fragment instanceof Callbacks)) {
            throw new IllegalStateException("Fragment must implement the callbacks.");
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The page on screen gets the back and home callbacks, not an offscreen one built
            // ahead of it.
            mCallbacks = (Callbacks) object;
        }
        
        @Override
        public int getCount() {
            // Tracks the list size, so appended posts become pages after notifyDataSetChanged.
            return categoryPosts.size();
        }
        
    }
    
    /**
     * Turns each element of the server's array into a Post holding only id, title and image. Each
     * element must be an object with those three fields or the getAs calls fail. An empty array
     * gives an empty list, which adds no pages.
     */
    public ArrayList<Post> parseJsonPostToList(JsonArray jsonArray) {
        JsonObject jsonObj;
        Post post;

        ArrayList<Post> arrayList = new ArrayList<Post>();

        for (int i = 0; i < jsonArray.size(); i++) {
            post = new Post();
            jsonObj = jsonArray.get(i).getAsJsonObject();

            post.setPostID(jsonObj.get("post_id").getAsInt());
            post.setPostTitle(jsonObj.get("post_title").getAsString());
            post.setPostImage(jsonObj.get("post_image").getAsString());

            arrayList.add(post);
        }

        return arrayList;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to the SimpleFacebook instance for this activity.
        SimpleFacebook.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }
    
    /**
     * The analytics session opened here is closed in onStop, so it spans the time the activity is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Advances one page unless already on the last loaded post. Moving there runs onPageSelected,
     * which can start a load.
     */
    public void goToNext() {
       
        if (currentPosition < (categoryPosts.size()-1)) {
            currentPosition++;
            mPager.setCurrentItem(currentPosition);
            invalidateOptionsMenu();
        } 
    }
    
    @Override
    protected void onUserLeaveHint() {

        // The visible page is told about the home press before the activity goes to the
        // background.
        if (mCallbacks != null) {
            mCallbacks.onHomePressedCallback();
        }
        super.onUserLeaveHint();
    }
    
    // implemented by the detail fragments shown in the pager
    public interface Callbacks {
        public void onBackPressedCallback();
        public void onHomePressedCallback();
      }
    
    @Override
    public void onBackPressed() {
        // The visible page is notified first, then the default back handling finishes the
        // activity.
        if (mCallbacks != null) {
            mCallbacks.onBackPressedCallback();
        }
        super.onBackPressed();
    }
}
