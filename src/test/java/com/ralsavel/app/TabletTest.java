/*
 * Robolectric tests of the tablet screens at a large landscape configuration with native graphics:
 * the staggered home grid with paging and refresh, switching categories from the drawer, posts in
 * PostDetailSlideActivityTab, login, and drawer actions. The helpers act as a user would: touch
 * sends synthetic drags and taps, openTablet and openSlide build activities from intents, and
 * waitForGrid and waitForPage poll until content has loaded. interceptApi wraps the shared
 * PetflowAPI on RalsaVel with a recording proxy that can rewrite or hold back one method's calls.
 * That lets a test keep a callback and complete it after the screen that asked for it has gone.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.ralsavel.app.fragment.SettingsFragment;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.tablet.LoginActivityTab;
import com.ralsavel.app.tablet.MainActivityTab;
import com.ralsavel.app.tablet.PostDetailSlideActivityTab;
import com.ralsavel.app.tablet.adapter.FeaturedPagerAdapterTab;
import com.ralsavel.app.tablet.fragment.CategoryListFragmentTab;
import com.ralsavel.app.utils.PetflowAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletTest extends AppTest {

    private static MainActivityTab startTablet() {
        // The splash finishes only after it has started the next screen, so its started intent can
        // be followed once isFinishing is true.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to open the tablet screen", splash::isFinishing);
        return openTablet(splash);
    }

    /** Follows into MainActivityTab, its window focused as on a device: the grid takes taps only then. */
    private static MainActivityTab openTablet(Activity from) {
        return Robolectric.buildActivity(MainActivityTab.class, startedIntent(from, MainActivityTab.class))
                .setup().windowFocusChanged(true).get();
    }

    private static StaggeredGridView waitForGrid(final MainActivityTab main) {
        // The poll draws the whole decor into a bitmap each time, since drawing starts the image
        // loads; the grid is returned for later touches.
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.grid_view);
        waitFor("the first post in the grid with its image", () -> {
            // drawing the screen is what starts the image loads
            View decor = main.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            // Child 1 is the first post cell, after the grid's single header.
            View cell = grid.getChildAt(1);
            return cell != null
                    && ((TextView) cell.findViewById(R.id.featuredTextview)).getText().toString().equals("Annual Pet Show Celebrates Rescue Animals")
                    && ((ImageView) cell.findViewById(R.id.featuredImageView)).getDrawable().getIntrinsicWidth() == 160;
        });
        return grid;
    }

    /** A finger down at (x, y0), moved to y1 and lifted: a tap when y1 is y0. */
    private static void touch(View grid, float x, float y0, float y1) {
        // Everything is timed from one base: down at t, ten moves 100 ms apart, each covering a
        // tenth of the distance, and up at t+1100 ms. From 700 to 100 the finger moves 60 px per
        // step, a slow upward drag that scrolls the grid on.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y1, 0));
        // Idling runs whatever the gesture posted, such as a click or a page load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View waitForPage(PostDetailSlideActivityTab slide, final String title) {
        final ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        // A one-element array lets the polling lambda hand the current page's view back to the
        // caller.
        final View[] page = new View[1];
        waitFor("the page " + title, () -> {
            // The adapter is asked on each poll for the item at the current position, so a page
            // change during the wait is followed.
            page[0] = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            return title.equals(((TextView) page[0].findViewById(R.id.postTitleTextView)).getText().toString());
        });
        return page[0];
    }

    private static TextView userRow(MainActivityTab main) {
        // The first drawer child is the user row; the tests expect it to show the signed-in name,
        // or the app name for a guest.
        return (TextView) ((ListView) main.findViewById(R.id.drawer)).getChildAt(0).findViewById(R.id.menurow_title);
    }

    /**
     * From now on each API call is noted (name and arguments before the callback); `method` goes with the arguments
     * that `change` makes of them, or is held back when it makes null.
     */
    private static List<String> interceptApi(final String method, final UnaryOperator<Object[]> change) {
        // The API is captured at call time, so a second interceptApi wraps the earlier proxy and
        // both stay in effect.
        final PetflowAPI api = RalsaVel.getInstance().myPetflowApi;
        final List<String> calls = new ArrayList<>();
        RalsaVel.getInstance().myPetflowApi = (PetflowAPI) Proxy.newProxyInstance(PetflowAPI.class.getClassLoader(),
                new Class<?>[]{PetflowAPI.class}, (proxy, m, args) -> {
                    // Each entry is the method name followed by every argument except the last,
                    // the callback, for example "getPosts[get_home_posts, guest, 20]".
                    calls.add(m.getName() + Arrays.asList(args).subList(0, args.length - 1));
                    Object[] changed = m.getName().equals(method) ? change.apply(args) : args;
                    // When change returns null the real call never happens and its callback is
                    // never invoked; the test keeps the arguments and completes them by hand.
                    return changed == null ? null : m.invoke(api, changed);
                });
        return calls;
    }

    /** The slide of these posts of the list `title`, opened at `position`. */
    private static ActivityController<PostDetailSlideActivityTab> openSlide(String title, int position, int... ids) {
        ArrayList<Post> posts = new ArrayList<>();
        // The posts carry only their ids, and the tests wait for titles, so content appears only
        // once the slide has loaded it.
        for (int id : ids) {
            Post post = new Post();
            post.setPostID(id);
            posts.add(post);
        }
        // The categoryID and title extras name the list the slide pages through, and position
        // selects the first page shown.
        return Robolectric.buildActivity(PostDetailSlideActivityTab.class, new Intent().putExtra("posts", posts)
                .putExtra("categoryID", 1).putExtra("position", position).putExtra("title", title)).setup();
    }

    @Test
    public void splashOpensTheStaggeredListWhichLoadsMoreAndRefreshes() throws Exception {
        final MainActivityTab main = startTablet();
        // the user row, the header, seven categories, the last row
        assertEquals(10, ((ListView) main.findViewById(R.id.drawer)).getAdapter().getCount());
        final StaggeredGridView grid = waitForGrid(main);
        assertEquals(1, grid.getHeaderViewsCount());
        assertTrue(((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0);
        // The first page holds 21 adapter items; any larger count means a second page has arrived.
        assertEquals(21, grid.getAdapter().getCount());

        // Three upward drags reach the end of the grid, which makes it ask for the next page.
        for (int i = 0; i < 3; i++) {
            touch(grid, 500, 700, 100);
        }
        waitFor("the second page", () -> grid.getAdapter().getCount() > 21);

        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // calls onRefresh as a pull would; the content fragment must then be replaced by a new
        // one.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(list, main.getSupportFragmentManager().findFragmentById(R.id.container));
        waitForGrid(main);

        // emptied, the featured pager lays out with no page, and the list keeps its featured posts
        list = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ((FeaturedPagerAdapterTab) pager.getAdapter()).removeAllPosts();
        pager.requestLayout();
        pager.measure(MeasureSpec.makeMeasureSpec(pager.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pager.getHeight(), MeasureSpec.EXACTLY));
        assertEquals(0, pager.getChildCount());
        // featuredPosts is private in CategoryListFragmentTab; emptying the pager's adapter must
        // leave the fragment's own list intact.
        Field featured = CategoryListFragmentTab.class.getDeclaredField("featuredPosts");
        featured.setAccessible(true);
        assertFalse(((List<?>) featured.get(list)).isEmpty());
    }

    @Test
    public void newestLoadsMoreOfTheHomeListAndATitleWithSearchInItIsACategory() {
        ArrayList<Category> categories = new ArrayList<>();
        // Newest gets id 4 and Pet Research id 21; passed as the categories extra they appear at
        // drawer positions 2 and 3.
        for (String title : new String[]{"Newest", "Pet Research"}) {
            Category category = new Category();
            category.setCategoryID(title.equals("Newest") ? 4 : 21);
            category.setCategoryTitle(title);
            categories.add(category);
        }
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class, new Intent().putExtra("categories", categories))
                .setup().windowFocusChanged(true).get();
        waitForGrid(main);
        // An empty method name matches no method, so every call is recorded and forwarded
        // unchanged.
        List<String> calls = interceptApi("", args -> args);
        ListView drawer = (ListView) main.findViewById(R.id.drawer);

        drawer.performItemClick(drawer.getChildAt(2), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final StaggeredGridView grid = waitForGrid(main);
        for (int i = 0; i < 3; i++) {
            touch(grid, 500, 700, 100);
        }
        waitFor("the second page", () -> grid.getAdapter().getCount() > 21);
        // Newest must page through the home posts, with no category request at all.
        assertTrue(calls.toString(), calls.contains("getPosts[get_home_posts, guest, 20]"));
        assertFalse(calls.toString(), calls.toString().contains("getCategoryPosts"));

        drawer.performItemClick(drawer.getChildAt(3), 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final StaggeredGridView pets = (StaggeredGridView) main.findViewById(R.id.grid_view);
        waitFor("the category's posts", () -> pets.getAdapter().getCount() > 0);
        // A title containing "Search" still loads as category 21, starting at offset 0.
        assertTrue(calls.toString(), calls.contains("getCategoryPosts[guest, 21, 0]"));
    }

    @Test
    public void aLoadEndingAfterItsListOrPageIsGoneCrashesNothing() {
        ArrayList<Category> categories = new ArrayList<>();
        Category pets = new Category();
        // The single category Pets, id 21, sits at drawer position 2.
        pets.setCategoryID(21);
        pets.setCategoryTitle("Pets");
        categories.add(pets);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class, new Intent().putExtra("categories", categories))
                .setup().windowFocusChanged(true).get();
        waitForGrid(main);
        // The unwrapped API, kept for a direct call later in the test.
        PetflowAPI api = RalsaVel.getInstance().myPetflowApi;
        final List<Object[]> held = new ArrayList<>();
        // Every getCategoryPosts call is held, so its callback can be failed once the list is
        // gone.
        interceptApi("getCategoryPosts", args -> {
            held.add(args);
            return null;
        });
        // a category still loading when the user goes home again
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getChildAt(2), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going home replaces the category list while its load is pending; failing the held
        // callback afterwards, at argument index 3, must only toast.
        main.goHome();
        shadowOf(Looper.getMainLooper()).idle();
        ((Callback<?>) held.get(0)[3]).failure(RetrofitError.networkError("http://127.0.0.1/", new IOException("timeout")));
        waitForToast("Sorry, an internet connection is required, please try again later");

        // a post still loading when the user has swiped three pages on
        held.clear();
        // The new proxy wraps the previous one, so getCategoryPosts calls stay held as well.
        interceptApi("getPostById", args -> {
            held.add(args);
            return null;
        });
        ViewPager pager = (ViewPager) openSlide("home", 0, 145, 144, 143, 142).get().findViewById(R.id.pager);
        // Jumping to the last of four pages leaves the first page's load pending; its callback is
        // argument index 2.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing earlier toasts makes the wait below depend on this failure's toast alone.
        ShadowToast.reset();
        ((Callback<?>) held.get(0)[2]).failure(RetrofitError.networkError("http://127.0.0.1/", new IOException("timeout")));
        waitForToast("Sorry, an internet connection is required, please try again later");

        // or whose post comes then: the page that is gone asks nothing, e.g. whether to like the post
        held.clear();
        pager = (ViewPager) openSlide("home", 0, 145, 144, 143, 142).get().findViewById(R.id.pager);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The held callback for post 145 is completed with a real response fetched through the
        // unwrapped API; came records that the late success ran through without throwing.
        final Callback<JsonObject> late = (Callback<JsonObject>) held.get(0)[2];
        final boolean[] came = new boolean[1];
        api.getPostById("guest", 145, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject post, retrofit.client.Response response) {
                late.success(post, response);
                came[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        waitFor("the post", () -> came[0]);
        // The page that is gone must not raise any dialog, such as the offer to like the post.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedServerLoginHidesTheSpinner() throws Exception {
        final LoginActivityTab signIn = Robolectric.buildActivity(LoginActivityTab.class).setup().get();
        // The login button becomes enabled once the categories have loaded.
        waitFor("the categories", () -> signIn.findViewById(R.id.fbLoginButton).isEnabled());
        View spinner = signIn.findViewById(R.id.progressBar);

        // the server turns down a login without the Facebook id
        interceptApi("fbLogin", args -> {
            // Blanking the second argument makes the server reject the login; its message is
            // toasted verbatim, quotes included.
            args[1] = "";
            return args;
        });
        signIn.findViewById(R.id.fbLoginButton).performClick();
        waitForToast("\"missing fbId\"");
        assertEquals(View.GONE, spinner.getVisibility());

        // no server
        signOutOfFacebook();
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // login request cannot connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        RalsaVel.getInstance().myPetflowApi = new RestAdapter.Builder()
                .setEndpoint("http://127.0.0.1:" + socket.getLocalPort() + "/API/v2.0/").build().create(PetflowAPI.class);
        signIn.findViewById(R.id.fbLoginButton).performClick();
        waitForToast("Sorry, an internet connection is required, please try again later");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aPageShownAgainKeepsOneGalleryAndBackAndHomeStopTheVideoOnScreen() {
        ActivityController<PostDetailSlideActivityTab> controller = openSlide("home", 0, 145, 144, 143, 142);
        PostDetailSlideActivityTab slide = controller.get();
        ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        View page = waitForPage(slide, "Annual Pet Show Celebrates Rescue Animals");
        ViewGroup gallery = (ViewGroup) page.findViewById(R.id.galleryLinearLayout);
        // The gallery's child count is kept so the test can check that showing the page again adds
        // no second gallery.
        int views = gallery.getChildCount();
        ((TextView) page.findViewById(R.id.postTitleTextView)).setText("");
        pager.setCurrentItem(1, false);
        waitForPage(slide, "Growing Tomatoes on a Balcony");
        pager.setCurrentItem(0, false);
        assertSame(page, waitForPage(slide, "Annual Pet Show Celebrates Rescue Animals"));
        assertEquals(views, gallery.getChildCount());

        // back and home reach the page on screen, which holds the audio focus with one listener
        slide.onBackPressed();
        // Back must pause the video WebView of the page on screen.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.postVideoWebView)).wasOnPauseCalled());
        AudioManager audio = (AudioManager) slide.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the latest audio focus request; leaving must not request focus again
        // with a different listener.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        controller.userLeaving();
        assertSame(listener, shadowOf(audio).getLastAudioFocusRequest().listener);
        // and gives it back at the end
        controller.pause();
        // After pause, the listener of the latest request is the one that must be abandoned when
        // the slide is destroyed.
        listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        controller.stop().destroy();
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theSlideLoadsTheNextPostsOnceHoweverOftenItsLastPageIsShown() throws Exception {
        // With two posts the last page is reached twice, but only one batch of further posts may
        // be appended.
        final ViewPager pager = (ViewPager) openSlide("home", 0, 145, 144).get().findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        waitFor("the next posts", () -> pager.getAdapter().getCount() > 2);
        // The pause and idle give a second load time to finish, so a duplicate batch would show in
        // the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // 22 means the two posts plus exactly one appended batch.
        assertEquals(22, pager.getAdapter().getCount());
    }

    @Test
    public void aTappedPostOpensInTheSlideWhereLikeSignsInThenShareNextAndBookmarkWork() {
        MainActivityTab main = startTablet();
        StaggeredGridView grid = waitForGrid(main);
        View cell = grid.getChildAt(1);
        // Equal start and end heights make this a tap 10 px inside the first cell's top-left
        // corner.
        touch(grid, cell.getLeft() + 10, cell.getTop() + 10, cell.getTop() + 10);
        final PostDetailSlideActivityTab slide = follow(main, PostDetailSlideActivityTab.class);
        View page = waitForPage(slide, "Annual Pet Show Celebrates Rescue Animals");
        // The expected ad view shows the text "Ad slot".
        assertEquals("Ad slot", ((TextView) page.findViewById(R.id.adView)).getText().toString());
        // the post's second part, and only it, below the first
        assertEquals("<html><body><p>The winner was a three-legged greyhound called Pepper.</p></body></html>",
                shadowOf((WebView) page.findViewById(R.id.postContentWebView2)).getLastLoadData().data);
        // the gallery holds the first image's title, then the image
        ((ViewGroup) page.findViewById(R.id.galleryLinearLayout)).getChildAt(1).performClick();
        // Clicking the gallery image opens the fullscreen image viewer.
        follow(slide, FullscreenImageViewActivity.class);

        // "Do you want to Like this story on Facebook?" -> Yes, "You are not logged in!" -> Login
        confirmLatestDialog();
        confirmLatestDialog();
        waitForToast("Article liked on Facebook");
        page.findViewById(R.id.footerShareImageButton).performClick();
        waitForToast("Posted on facebook");

        // the next story is liked as chosen, without asking
        page.findViewById(R.id.button_next).performClick();
        page = waitForPage(slide, "Growing Tomatoes on a Balcony");
        // The liked state is stored in the local database under post 144.
        waitFor("the next story liked", () -> new DatabaseHelper(slide).isLiked(144));
        page.findViewById(R.id.button_bookmark).performClick();
        waitForToast("Bookmarked");

        // a token the server no longer knows leads to the tablet's login
        RalsaVel.getInstance().mSession.createLoginSession("\"stale-token\"");
        page.findViewById(R.id.button_bookmark).performClick();
        waitFor("the wrong-token alert", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirmLatestDialog();
        startedIntent(slide, LoginActivityTab.class);
    }

    @Test
    public void drawerOpensSettingsRateFeedbackAndTheTabletLogin() {
        MainActivityTab main = startTablet();
        // Child 9 is the drawer's last row, which holds the settings, rate, feedback and logout
        // buttons.
        View last = ((ListView) main.findViewById(R.id.drawer)).getChildAt(9);

        last.findViewById(R.id.menu_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(settings instanceof SettingsFragment);
        // The settings view's first child is the like-on checkbox; toggling it must save "yes" or
        // "no" under likeON.
        CheckBox likeOn = (CheckBox) ((ViewGroup) settings.getView()).getChildAt(0);
        likeOn.setChecked(!likeOn.isChecked());
        assertEquals(likeOn.isChecked() ? "yes" : "no", RalsaVel.getInstance().mp.showPreferences("likeON"));

        last.findViewById(R.id.menu_rate_app_button).performClick();
        // Rate opens a link whose data ends with details?id= and the package name.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("details?id=com.ralsavel.app"));
        last.findViewById(R.id.menu_feedback_button).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());

        // Logging out leads to the tablet login; signing in there must show "Test Reader" in the
        // user row.
        last.findViewById(R.id.menu_logout_button).performClick();
        final LoginActivityTab signIn = follow(main, LoginActivityTab.class);
        waitFor("the categories", () -> signIn.findViewById(R.id.fbLoginButton).isEnabled());
        signIn.findViewById(R.id.fbLoginButton).performClick();
        waitFor("the tablet screen after sign-in", signIn::isFinishing);
        main = openTablet(signIn);
        assertEquals("Test Reader", userRow(main).getText().toString());

        ((ListView) main.findViewById(R.id.drawer)).getChildAt(9).findViewById(R.id.menu_logout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final LoginActivityTab guest = follow(main, LoginActivityTab.class);
        waitFor("the categories", () -> guest.findViewById(R.id.continueButton).isEnabled());
        guest.findViewById(R.id.continueButton).performClick();
        assertEquals("RalsaVel", userRow(openTablet(guest)).getText().toString());
    }
}
