package com.ralsavel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavel.app.fragment.CategoryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    private static void waitForFirstTitle(final MainActivity main, final String title) {
        waitFor("a list starting with " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.fragmentListView);
                return list != null && list.getChildCount() > list.getHeaderViewsCount() && title.equals(
                        ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.grid_post_textview)).getText().toString());
            }
        });
    }

    @Test
    public void aDrawerCategoryOpensItsList() {
        MainActivity main = startApp();
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        ListView drawer = (ListView) main.findViewById(R.id.drawer);

        drawer.performItemClick(null, 6, 6);
        waitForFirstTitle(main, "Growing Tomatoes on a Balcony");
        assertEquals("Food", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.actionBarTitle)).getText().toString());

        drawer.performItemClick(null, 1, 1);
        waitForFirstTitle(main, "Microchip Checks Reunite Lost Dog With Family");
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingRefreshes() throws Exception {
        final MainActivity main = startApp();
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        final CategoryListFragment fragment = (CategoryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        final ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        // 20 posts fill 12 rows, below the featured header
        assertEquals(13, list.getAdapter().getCount());

        list.setSelection(11);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 13;
            }
        });

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment reloaded = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotSame(fragment, reloaded);
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        assertEquals(13, ((ListView) main.findViewById(R.id.fragmentListView)).getAdapter().getCount());
    }

    @Test
    public void recycledDrawerRowsShowTheirOwnCategory() {
        MainActivity main = startApp();
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        ListAdapter adapter = drawer.getAdapter();
        View row = adapter.getView(0, null, drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.separator).getVisibility());

        row = adapter.getView(1, row, drawer);
        assertEquals("Popular", ((TextView) row.findViewById(R.id.category_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.separator).getVisibility());
    }

    @Test
    public void afterEnoughLaunchesTheRatePromptOpensTheStorePage() {
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        MainActivity main = startApp();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("details?id=com.ralsavel.app"));
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }
}
