/*
 * Tests PostDetailActivity and PostDetailSlideActivity against the test server. open builds a
 * detail screen and returns once its title view has text; GalleryTest uses it as well. The tests
 * cover opening a post from the home list, the not-found toast, and the share buttons with and
 * without a loaded post. They also check one Facebook post per tap, video resume with the action
 * bar around full screen, and the slide screen. For the slide screen, list calls are recorded
 * through a dynamic proxy to check which list it fetches next.
 */
package com.ralsavel.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavel.app.customview.CustomListView;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.utils.PetflowAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest extends AppTest {

    /**
     * Package-private and static so other tests can open a post the same way. It returns only
     * after the title is non-empty, so callers can read the loaded views directly.
     */
    static PostDetailActivity open(Intent intent) {
        final PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) post.findViewById(R.id.postTitleTextView)).getText().length() > 0;
            }
        });
        return post;
    }

    @Test
    public void aTapInTheHomeListOpensThePostWithItsContentAndGallery() {
        MainActivity main = startApp();
        final ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        waitFor("the home posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one child means row 1, the one tapped below, has been drawn.
                return list.getChildCount() > 1;
            }
        });
        list.getChildAt(1).findViewById(R.id.item_clicked).performClick();
        // The intent started by the list tap is replayed into a built activity, so the detail
        // screen gets exactly the extras the list sends.
        PostDetailActivity post = open(startedIntent(main, PostDetailActivity.class));

        assertEquals("Annual Pet Show Celebrates Rescue Animals",
                ((TextView) post.findViewById(R.id.postTitleTextView)).getText().toString());
        assertEquals("By Clara Jensen", ((TextView) post.findViewById(R.id.author_name)).getText().toString());
        assertTrue(shadowOf((WebView) post.findViewById(R.id.postContentWebView1))
                .getLastLoadDataWithBaseURL().data.contains("adopted from shelters"));
        assertTrue(shadowOf((WebView) post.findViewById(R.id.postContentWebView2))
                .getLastLoadDataWithBaseURL().data.contains("called Pepper"));
        CustomListView gallery = (CustomListView) post.findViewById(R.id.galleryListView);
        assertTrue(gallery.isShown());
        assertEquals(3, gallery.getAdapter().getCount());
    }

    @Test
    public void anUnknownPostShowsTheServersErrorAsAToast() {
        Intent intent = new Intent().putExtra("post_id", 9999);
        Robolectric.buildActivity(PostDetailActivity.class, intent).setup();
        waitFor("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "post not found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void shareButtonsSendThisScreensPostAndNothingWhileNoPostHasLoaded() throws Exception {
        PostDetailActivity first = open(new Intent().putExtra("post_id", 118).putExtra("post_title", "Slow Cookers"));
        // A second post screen opens before the taps. The subject check below therefore shows that
        // the first screen shares its own post, not the one loaded most recently.
        open(new Intent().putExtra("post_id", 133).putExtra("post_title", "Fireworks"));
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.Send");
        ShadowPackageManager apps = shadowOf(first.getPackageManager());
        apps.addActivityIfNotPresent(mail);
        // This filter uses the type "plain/text", not the "text/plain" used by the other tests'
        // share apps.
        apps.addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "plain/text"));

        // neither those apps nor the store app is on this phone
        first.findViewById(R.id.button_twitter).performClick();
        first.findViewById(R.id.button_pinterest).performClick();
        first.findViewById(R.id.button_mail).performClick();
        // The first started activity is expected to be the mail chooser, which wraps the mail
        // intent in EXTRA_INTENT.
        Intent chooser = shadowOf(first).getNextStartedActivity();
        assertEquals("Slow Cookers Make a Comeback",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

        PostDetailActivity unknown = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("post_id", 9999)).setup().get();
        waitForToast("post not found");
        unknown.findViewById(R.id.button_mail).performClick();
        // With no post loaded, the mail button starts nothing.
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void oneFacebookShareTapPublishesTheStoryOnceWhateverAppsShareText() throws Exception {
        PostDetailActivity post = open(new Intent().putExtra("post_id", 118).putExtra("post_title", "Slow Cookers"));
        ShadowPackageManager apps = shadowOf(post.getPackageManager());
        for (String app : new String[]{"com.example.mail", "com.example.notes"}) {
            ComponentName name = new ComponentName(app, app + ".Send");
            apps.addActivityIfNotPresent(name);
            apps.addIntentFilterForActivity(name, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        }
        // The count is read before the tap. After the expected toast, the loop keeps the main
        // looper running for two seconds of wall time, so a second post from the same tap would
        // appear as an extra toast.
        int toasts = ShadowToast.shownToastCount();
        post.findViewById(R.id.footerShareImageButton).performClick();
        waitForToast("Posted on facebook");
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void theVideoResumesAfterAPauseAndTheActionBarReturnsAfterFullScreen() {
        Intent intent = new Intent().putExtra("post_id", 127).putExtra("post_title", "Dogs");
        ActivityController<PostDetailActivity> controller = Robolectric.buildActivity(PostDetailActivity.class, intent).setup();
        final PostDetailActivity post = controller.get();
        // Same condition as open, but the controller is kept so the screen can be paused and
        // resumed below.
        waitFor("the post", () -> ((TextView) post.findViewById(R.id.postTitleTextView)).getText().length() > 0);
        WebView video = (WebView) post.findViewById(R.id.postVideoWebView);
        controller.pause().resume();
        assertTrue(shadowOf(video).wasOnResumeCalled());

        WebChromeClient chrome = shadowOf(video).getWebChromeClient();
        // Showing a custom full-screen view must hide the action bar, and hiding that view must
        // bring the bar back.
        chrome.onShowCustomView(new View(post), () -> { });
        assertFalse(post.getActionBar().isShowing());
        chrome.onHideCustomView();
        // the bar slides back in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(post.getActionBar().isShowing());
    }

    @Test
    public void theSlideScreenLoadsThePostsAfterItsOwnAndItsFooterTakesTapsWhereItIsDrawn() {
        // the newest list, which is the home list: its first 20 posts, 145 down to 126, at the last of them
        ArrayList<Post> posts = new ArrayList<>();
        // Ids 145 down to 126 make 20 posts. Position 19 is the last of them, id 126.
        for (int id = 145; id > 125; id--) {
            Post post = new Post();
            post.setPostID(id);
            posts.add(post);
        }
        Intent intent = new Intent().putExtra("posts", posts).putExtra("categoryID", 4).putExtra("position", 19).putExtra("title", "newest");
        final List<Object> lists = new ArrayList<>();
        final PetflowAPI api = RalsaVel.getInstance().myPetflowApi;
        // The proxy passes every call on to the saved API. It records each method whose name ends
        // in "Posts": getPosts by its first argument, any other by its name. The recorded list
        // therefore shows which list call the slide screen made.
        RalsaVel.getInstance().myPetflowApi = (PetflowAPI) Proxy.newProxyInstance(PetflowAPI.class.getClassLoader(),
                new Class<?>[]{PetflowAPI.class}, (proxy, method, args) -> {
                    if (method.getName().endsWith("Posts")) {
                        lists.add(method.getName().equals("getPosts") ? args[0] : method.getName());
                    }
                    return method.invoke(api, args);
                });
        final PostDetailSlideActivity slide = Robolectric.buildActivity(PostDetailSlideActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        waitFor("more posts", () -> pager.getAdapter().getCount() > 20);
        // Only get_home_posts was recorded: with categoryID 4 and title "newest", the screen loads
        // more of the home list, not a category list through getPosts.
        assertEquals(Arrays.asList("get_home_posts"), lists);
        // Item 20 is the 21st page, the first post loaded beyond the 20 passed in.
        pager.setCurrentItem(20, false);
        waitFor("the 21st post of the home list", () -> "Aquarium Owners Urged to Test Water Weekly".equals(shownTitle(slide)));

        // A move event must leave the footer's translationY at 0, so the footer stays where it is
        // drawn and its taps land on its buttons.
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(0f, slide.findViewById(R.id.linearLayout_footer).getTranslationY(), 0f);
    }

    /**
     * Returns the title of the first fragment that is present, user-visible and has a view. It
     * returns "" when there is none, so the waitFor above keeps polling.
     */
    private static String shownTitle(PostDetailSlideActivity slide) {
        for (Fragment fragment : slide.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.postTitleTextView)).getText().toString();
            }
        }
        return "";
    }
}
