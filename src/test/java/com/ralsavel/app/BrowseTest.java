/*
 * Drives the main screen's lists under Robolectric through the drawer, scrolling to the end, pull
 * to refresh, search and the rate prompt. recordCalls swaps the application's PetflowAPI for a
 * reflection proxy. The proxy logs every call by method name, tagging getPosts with its list name,
 * and while holding it keeps calls so the test can answer them later. assertRefreshAsks uses the
 * log to check that a refresh asks for the same list twice, once for the old list and once for its
 * replacement. A list is recognised by the first row after its header views, through
 * waitForFirstTitle and waitForRows, both of which poll with AppTest.waitFor.
 */
package com.ralsavel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralsavel.app.fragment.CategoryListFragment;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.utils.PetflowAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    /**
     * Polls until the fragment's list exists and the row after its headers shows the title; the
     * null check covers moments when no list view is found.
     */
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

        // Entry 6 is the Food category, so both its first post and the action bar title change.
        drawer.performItemClick(null, 6, 6);
        waitForFirstTitle(main, "Growing Tomatoes on a Balcony");
        // The screen title lives in the action bar's custom view, not in its standard title.
        assertEquals("Food", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.actionBarTitle)).getText().toString());

        // Entry 1 is the popular list, which has a different first post from the home list.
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

        // Selecting row 11 of the 13 entries moves to the end. The idle lays out the selection
        // before the fragment's scroll listener is called directly with SCROLL_STATE_IDLE, which
        // is what asks for the next page here.
        list.setSelection(11);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than 13 entries means the second page was appended to the first.
                return list.getAdapter().getCount() > 13;
            }
        });

        // After the refresh the container holds a new fragment, which loads only the first page
        // again, so the count returns to 13.
        refresh(main);
        Fragment reloaded = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotSame(fragment, reloaded);
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        assertEquals(13, ((ListView) main.findViewById(R.id.fragmentListView)).getAdapter().getCount());
    }

    @Test
    public void eachScreenPagesOnAndRefreshesFromTheListItFirstLoaded() throws Exception {
        // Starts the splash by hand rather than with startApp, so the categories extra can be
        // edited before MainActivity is built.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to open the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // a server may give the popular entry a longer title
        Intent intent = startedIntent(splash, MainActivity.class);
        // The categories travel in the intent as a serialized ArrayList; the edited list is put
        // back under the same key.
        ArrayList<Category> categories = (ArrayList<Category>) intent.getSerializableExtra("categories");
        // The entry keeps position 1 under a longer title, so the popular request must still
        // follow from the entry, not from an exact title match.
        categories.get(1).setCategoryTitle("Most Popular");
        // "Food Research" contains "search", which the category check at entry 6 below depends on.
        categories.get(6).setCategoryTitle("Food Research");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.putExtra("categories", categories)).setup().get();
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // The proxy goes in only after the home list has loaded, so the first load is never
        // logged.
        recordCalls();

        drawer.performItemClick(null, 1, 1);
        waitForFirstTitle(main, "Microchip Checks Reunite Lost Dog With Family");
        assertRefreshAsks(main, "getPosts get_popular_posts");

        drawer.performItemClick(null, 2, 2);
        // The random list has no fixed first title, so only rows are awaited.
        waitForRows(main);
        assertRefreshAsks(main, "getPosts get_random_posts");

        drawer.performItemClick(null, 3, 3);
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        // Clearing first leaves the end-of-list page request as the only logged call.
        calls.clear();
        ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        ((CategoryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The call is logged the moment the fragment makes it, so no wait is needed: the next page
        // comes from the home list the screen first loaded.
        assertEquals(Arrays.asList("getPosts get_home_posts"), calls);
        assertRefreshAsks(main, "getPosts get_home_posts");

        // Opens the search action, then submits "shelter" (the true argument), so a search list
        // replaces the home list.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.search, 0);
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("shelter", true);
        waitForRows(main);
        // postSearchedPosts is logged by its bare name, with no list argument.
        assertRefreshAsks(main, "postSearchedPosts");

        // a category with "search" in its title is still a category
        drawer.performItemClick(null, 6, 6);
        waitForFirstTitle(main, "Growing Tomatoes on a Balcony");
        assertRefreshAsks(main, "getCategoryPosts");
    }

    @Test
    public void aPageThatComesOrFailsAfterItsListIsLeftIsDropped() {
        // Leaves the home list with its next-page call held, then delivers that page after the
        // Food list has replaced it.
        MainActivity main = startApp();
        waitForFirstTitle(main, "Annual Pet Show Celebrates Rescue Animals");
        recordCalls();
        askForTheNextPageAndLeave(main, 6);
        waitForFirstTitle(main, "Growing Tomatoes on a Balcony");
        // A one-element array lets the anonymous callback set a flag that the polling condition
        // can read.
        final boolean[] answered = {false};
        // The held arguments are the list name, two more values and, at index 3, the list's own
        // page callback.
        final Callback<JsonObject> page = (Callback<JsonObject>) held.get(0)[3];
        // Reissued on the saved real API, so the proxy neither logs nor holds it again; either
        // outcome goes on to the left list's callback.
        api.getPosts((String) held.get(0)[0], (String) held.get(0)[1], (Integer) held.get(0)[2], new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                page.success(jsonObject, response);
                answered[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                page.failure(error);
                answered[0] = true;
            }
        });
        waitFor("the left list's page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });

        // A second held request, from the list at entry 6, becomes held index 1 when leaving for
        // entry 5.
        askForTheNextPageAndLeave(main, 5);
        waitForRows(main);
        ((Callback<JsonObject>) held.get(1)[3]).failure(RetrofitError.networkError("http://127.0.0.1/", new IOException("offline")));
        assertEquals("Sorry, an internet connection is required, please try again later", ShadowToast.getTextOfLatestToast());
    }

    /** Scrolls the shown list to its end, holds the page it asks for, and opens another drawer entry. */
    private void askForTheNextPageAndLeave(MainActivity main, int entry) {
        // Holding covers only the scroll, so only the page request is kept; the drawer click after
        // it reaches the real API.
        ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        holding = true;
        // Selecting the last entry, count minus one, puts the list at its end.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((CategoryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        holding = false;
        ((ListView) main.findViewById(R.id.drawer)).performItemClick(null, entry, entry);
    }

    /** The app's calls to the API since recordCalls, as a method name, with the list that getPosts names. */
    private final List<String> calls = new ArrayList<>();
    /** While holding, calls go no further than held (their arguments), where the test answers them. */
    private final List<Object[]> held = new ArrayList<>();
    /**
     * Read by the proxy on every call.
     */
    private boolean holding;
    /**
     * The real API saved before the swap; unheld and reissued calls go to it.
     */
    private PetflowAPI api;

    private void recordCalls() {
        api = RalsaVel.getInstance().myPetflowApi;
        // Replaces the field on the application singleton, so every later call from any screen
        // passes through the proxy.
        RalsaVel.getInstance().myPetflowApi = (PetflowAPI) Proxy.newProxyInstance(PetflowAPI.class.getClassLoader(),
                new Class<?>[]{PetflowAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // For getPosts, args[0] is the list name, for example get_home_posts.
                        calls.add(method.getName().equals("getPosts") ? "getPosts " + args[0] : method.getName());
                        if (holding) {
                            held.add(args);
                            // A held call returns null and its callback is never run, so the app
                            // waits until the test calls it.
                            return null;
                        }
                        // Unheld calls go straight to the real API; an exception thrown there
                        // reaches the caller wrapped by Method.invoke.
                        return method.invoke(api, args);
                    }
                });
    }

    /** A pull to refresh: the list's own reload and the list that replaces it ask for the same posts. */
    private void assertRefreshAsks(MainActivity main, String call) throws Exception {
        calls.clear();
        refresh(main);
        // Exact list equality also means no other call happened during the refresh.
        assertEquals(Arrays.asList(call, call), calls);
        waitForRows(main);
    }

    private static void refresh(MainActivity main) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        // The listener is read from SwipeRefreshLayout's private mListener field; calling its
        // onRefresh does what a pull would, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForRows(final MainActivity main) {
        waitFor("a list with rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.fragmentListView);
                // Any row past the headers counts, for lists whose first title is not fixed.
                return list != null && list.getChildCount() > list.getHeaderViewsCount();
            }
        });
    }

    @Test
    public void recycledDrawerRowsShowTheirOwnCategory() {
        MainActivity main = startApp();
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        ListAdapter adapter = drawer.getAdapter();
        // Position 0 shows a visible separator; that same view is then passed back as the recycled
        // row for position 1.
        View row = adapter.getView(0, null, drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.separator).getVisibility());

        row = adapter.getView(1, row, drawer);
        assertEquals("Popular", ((TextView) row.findViewById(R.id.category_title)).getText().toString());
        // The adapter must both set the title and hide the separator on a recycled row.
        assertEquals(View.GONE, row.findViewById(R.id.separator).getVisibility());
    }

    @Test
    public void afterEnoughLaunchesTheRatePromptOpensTheStorePage() {
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // A launch count of 6 and a first launch 4 days earlier (4 × 86,400,000 = 345,600,000 ms)
        // are written before the start, so the prompt shows on this launch.
        prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        MainActivity main = startApp();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button starts an activity whose data ends in the app's store details query.
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("details?id=com.ralsavel.app"));
        // Accepting also sets dontshowagain, so the prompt stays off afterwards.
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }
}
