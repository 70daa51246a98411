package com.ralsavel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.ralsavel.app.fragment.SettingsFragment;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.tablet.LoginActivityTab;
import com.ralsavel.app.tablet.MainActivityTab;
import com.ralsavel.app.tablet.PostDetailSlideActivityTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletTest extends AppTest {

    private static MainActivityTab startTablet() {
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
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.grid_view);
        waitFor("the first post in the grid with its image", () -> {
            // drawing the screen is what starts the image loads
            View decor = main.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            View cell = grid.getChildAt(1);
            return cell != null
                    && ((TextView) cell.findViewById(R.id.featuredTextview)).getText().toString().equals("Annual Pet Show Celebrates Rescue Animals")
                    && ((ImageView) cell.findViewById(R.id.featuredImageView)).getDrawable().getIntrinsicWidth() == 160;
        });
        return grid;
    }

    /** A finger down at (x, y0), moved to y1 and lifted: a tap when y1 is y0. */
    private static void touch(View grid, float x, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View waitForPage(PostDetailSlideActivityTab slide, final String title) {
        final ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        final View[] page = new View[1];
        waitFor("the page " + title, () -> {
            page[0] = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            return title.equals(((TextView) page[0].findViewById(R.id.postTitleTextView)).getText().toString());
        });
        return page[0];
    }

    private static TextView userRow(MainActivityTab main) {
        return (TextView) ((ListView) main.findViewById(R.id.drawer)).getChildAt(0).findViewById(R.id.menurow_title);
    }

    @Test
    public void splashOpensTheStaggeredListWhichLoadsMoreAndRefreshes() throws Exception {
        final MainActivityTab main = startTablet();
        // the user row, the header, seven categories, the last row
        assertEquals(10, ((ListView) main.findViewById(R.id.drawer)).getAdapter().getCount());
        final StaggeredGridView grid = waitForGrid(main);
        assertEquals(1, grid.getHeaderViewsCount());
        assertTrue(((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0);
        assertEquals(21, grid.getAdapter().getCount());

        for (int i = 0; i < 3; i++) {
            touch(grid, 500, 700, 100);
        }
        waitFor("the second page", () -> grid.getAdapter().getCount() > 21);

        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(list, main.getSupportFragmentManager().findFragmentById(R.id.container));
        waitForGrid(main);
    }

    @Test
    public void aTappedPostOpensInTheSlideWhereLikeSignsInThenShareNextAndBookmarkWork() {
        MainActivityTab main = startTablet();
        StaggeredGridView grid = waitForGrid(main);
        View cell = grid.getChildAt(1);
        touch(grid, cell.getLeft() + 10, cell.getTop() + 10, cell.getTop() + 10);
        final PostDetailSlideActivityTab slide = follow(main, PostDetailSlideActivityTab.class);
        View page = waitForPage(slide, "Annual Pet Show Celebrates Rescue Animals");
        assertEquals("Ad slot", ((TextView) page.findViewById(R.id.adView)).getText().toString());
        // the post's second part, and only it, below the first
        assertEquals("<html><body><p>The winner was a three-legged greyhound called Pepper.</p></body></html>",
                shadowOf((WebView) page.findViewById(R.id.postContentWebView2)).getLastLoadData().data);
        // the gallery holds the first image's title, then the image
        ((ViewGroup) page.findViewById(R.id.galleryLinearLayout)).getChildAt(1).performClick();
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
        View last = ((ListView) main.findViewById(R.id.drawer)).getChildAt(9);

        last.findViewById(R.id.menu_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(settings instanceof SettingsFragment);
        CheckBox likeOn = (CheckBox) ((ViewGroup) settings.getView()).getChildAt(0);
        likeOn.setChecked(!likeOn.isChecked());
        assertEquals(likeOn.isChecked() ? "yes" : "no", RalsaVel.getInstance().mp.showPreferences("likeON"));

        last.findViewById(R.id.menu_rate_app_button).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("details?id=com.ralsavel.app"));
        last.findViewById(R.id.menu_feedback_button).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());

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
