/*
 * Tests the featured carousel on the main screen and the slide screen it opens, whose pages load
 * their posts by id. holdPosts swaps the app's PetflowAPI for a proxy that keeps getPostById calls
 * while holding. answer(i) reissues a kept call on the real API, forwards the result to the page's
 * own callback and waits on the answered counter, so each test chooses the order and timing of the
 * answers. slideOver builds the slide screen directly from bare Post objects.
 */
package com.ralsavel.app;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralsavel.app.fragment.PostDetailFragment;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.utils.PetflowAPI;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeaturedTest extends AppTest {

    /**
     * Returns an empty string when the page or the view is missing, so polling conditions can
     * compare without null checks.
     */
    private static String text(View page, int id) {
        TextView view = page == null ? null : (TextView) page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The title on the slide screen's shown page. */
    private static String shownTitle(FeaturedPostDetailSlideActivity slide) {
        // The shown page is the fragment whose user-visible hint is set; null entries in the
        // fragment list are skipped.
        for (Fragment fragment : slide.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                return text(fragment.getView(), R.id.postTitleTextView);
            }
        }
        return "";
    }

    @Test
    public void theCarouselOpensTheSlideScreenThatMovesToTheNextPostAndLoadsMore() throws Exception {
        MainActivity main = startApp();
        final ViewPager carousel = (ViewPager) main.findViewById(R.id.pager);
        // 145, 140 and 131 are on the list's first page, so only 120 and 108 reach the carousel
        waitFor("the featured posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the image loader replaces the 16px placeholder with the post's 160px image
                ImageView image = carousel.getChildCount() == 2 ? (ImageView) carousel.getChildAt(0).findViewById(R.id.featuredImageView) : null;
                // Two laid-out pages and a first image 160 pixels wide mean the post's own image
                // has replaced the placeholder.
                return carousel.getAdapter().getCount() == 2 && image != null
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160;
            }
        });
        assertEquals("A Week of Meals From One Roast Chicken", text(carousel.getChildAt(0), R.id.featuredTextview));

        // The false argument jumps straight to page 1 without a smooth scroll, and the idle
        // applies the change.
        carousel.setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CirclePageIndicator indicator = (CirclePageIndicator) main.findViewById(R.id.indicator);
        // The indicator's current page is private, so it is read by reflection to check that the
        // indicator followed the pager to page 1.
        Field page = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        page.setAccessible(true);
        assertEquals(1, page.getInt(indicator));
        assertEquals("Seasonal Soups That Freeze Well", text(carousel.getChildAt(1), R.id.featuredTextview));

        carousel.getChildAt(0).findViewById(R.id.featuredImageView).performClick();
        // follow builds the activity the main screen started when the image was clicked.
        final FeaturedPostDetailSlideActivity slide = follow(main, FeaturedPostDetailSlideActivity.class);
        final ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        waitFor("the first featured post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("A Week of Meals From One Roast Chicken");
            }
        });

        // Moves to the second and last featured post.
        shadowOf(slide).clickMenuItem(R.id.action_next);
        // the last featured post asks the home list for more posts
        waitFor("the next post and more posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("Seasonal Soups That Freeze Well") && pager.getAdapter().getCount() > 2;
            }
        });

        // the home list's next posts follow, from the one after the first two (145 and 144)
        shadowOf(slide).clickMenuItem(R.id.action_next);
        waitFor("the first post loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("Shelter Appeals for Blankets and Towels");
            }
        });

        // The up button finishes the slide screen.
        shadowOf(slide).clickMenuItem(android.R.id.home);
        assertTrue(slide.isFinishing());
    }

    @Test
    public void eachPageKeepsItsOwnPostAndVideoOverAPause() {
        holdPosts();
        // A slide screen over posts 127 and 144, starting at 127; its request becomes held index
        // 0.
        ActivityController<FeaturedPostDetailSlideActivity> controller = slideOver(127, 144);
        FeaturedPostDetailSlideActivity slide = controller.get();
        // Moving on makes the 144 page's request held index 1.
        shadowOf(slide).clickMenuItem(R.id.action_next);
        // the second post comes first, the first one late
        answer(1);
        answer(0);
        // Both answers are in, so later requests go straight through.
        holding = false;
        shadowOf(slide).clickMenuItem(R.id.action_previous);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The 144 page's web view must hold its own video even though its answer arrived before
        // the first page's.
        assertTrue(shadowOf(page(slide, 144).contentVideoWebView).getLastLoadData().data.contains("bN7kWc3Hy0d"));

        // After a pause and resume, the 127 page's web view must have been resumed and still hold
        // its own video.
        controller.pause().resume();
        WebView video = page(slide, 127).contentVideoWebView;
        assertTrue(shadowOf(video).wasOnResumeCalled());
        assertTrue(shadowOf(video).getLastLoadData().data.contains("Q4xRm2Lp8Zt"));
    }

    @Test
    public void aPostThatComesAfterTheSlideScreenIsLeftIsDropped() {
        holdPosts();
        // The screen is torn down before any answer; the late answer must then reach the page's
        // callback without throwing, because waitFor turns a looper exception into a failure.
        slideOver(127).pause().stop().destroy();
        answer(0);
    }

    /** The slide screen over these posts, at the first. */
    private static ActivityController<FeaturedPostDetailSlideActivity> slideOver(int... ids) {
        // Titles and images are empty, so each page gets everything else from its own request by
        // id.
        ArrayList<Post> posts = new ArrayList<>();
        for (int id : ids) {
            Post post = new Post();
            post.setPostID(id);
            post.setPostTitle("");
            post.setPostImage("");
            posts.add(post);
        }
        // The intent carries the first post, the whole list, start position 0 and category 1.
        return Robolectric.buildActivity(FeaturedPostDetailSlideActivity.class, new Intent().putExtra("post", posts.get(0))
                .putExtra("posts", posts).putExtra("position", 0).putExtra("categoryID", 1)).setup();
    }

    private static PostDetailFragment page(FeaturedPostDetailSlideActivity slide, int postID) {
        for (Fragment fragment : slide.getSupportFragmentManager().getFragments()) {
            // Pages are found by post id, not by pager position, because the order of answers is
            // reversed.
            if (fragment instanceof PostDetailFragment && ((PostDetailFragment) fragment).getPostID() == postID) {
                return (PostDetailFragment) fragment;
            }
        }
        throw new AssertionError("no page for post " + postID);
    }

    /** Post requests the pages make while holding (their arguments), for the test to answer. */
    private final List<Object[]> held = new ArrayList<>();
    private boolean holding;
    private PetflowAPI api;
    /**
     * Counts forwarded answers, successes and failures alike.
     */
    private int answered;

    private void holdPosts() {
        api = RalsaVel.getInstance().myPetflowApi;
        holding = true;
        RalsaVel.getInstance().myPetflowApi = (PetflowAPI) Proxy.newProxyInstance(PetflowAPI.class.getClassLoader(),
                new Class<?>[]{PetflowAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (holding && method.getName().equals("getPostById")) {
                            held.add(args);
                            return null;
                        }
                        return method.invoke(api, args);
                    }
                });
    }

    /** Sends the held request on and waits until its page has had the answer. */
    private void answer(int request) {
        // answered increases only on the looper, so the wait ends once the value passes this
        // snapshot.
        final int before = answered;
        // Index 2 of the held arguments is the page's callback; the first two are the String and
        // the Integer the request was made with.
        final Callback<JsonObject> page = (Callback<JsonObject>) held.get(request)[2];
        // Sent to the real API directly, so the proxy does not hold it again.
        api.getPostById((String) held.get(request)[0], (Integer) held.get(request)[1], new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                page.success(jsonObject, response);
                answered++;
            }

            @Override
            public void failure(RetrofitError error) {
                page.failure(error);
                answered++;
            }
        });
        waitFor("the post's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered > before;
            }
        });
    }
}
