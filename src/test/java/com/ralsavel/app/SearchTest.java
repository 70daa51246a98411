/*
 * Robolectric tests of searching in MainActivity: the search action view with its history list of
 * earlier queries kept by DatabaseHelper, the keyboard search field, paging of results, and back
 * and home handling. shownTitles scrolls the post list past its header and collects both title
 * views of each visible row; waitForTitles polls it until the list matches exactly. One test swaps
 * RalsaVel's shared PetflowAPI for a dynamic proxy that makes the next page's request fail and
 * then pass it through.
 */
package com.ralsavel.app;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ralsavel.app.fragment.CategoryListFragment;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.utils.PetflowAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    @Test
    public void submittedQueryListsTheFoundPostsAndIsStoredOnce() {
        final MainActivity main = startApp();
        // The shadow gives access to the options menu the activity inflated, including its search
        // action view.
        Menu menu = shadowOf(main).getOptionsMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        ListView history = (ListView) main.findViewById(R.id.search_items);

        // Opening the search item shows the history list, which is empty on a fresh database.
        menu.performIdentifierAction(R.id.search, 0);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(0, history.getAdapter().getCount());
        // Setting the text without submitting only filters the history; the second call submits
        // and runs the search.
        searchView.setQuery("shelter", false);
        searchView.setQuery("shelter", true);
        // Exactly these four titles, in this order, make up the results for "shelter".
        waitForTitles(main, "Annual Pet Show Celebrates Rescue Animals", "Shelter Appeals for Blankets and Towels",
                "Markets Report Strong Demand for Local Honey", "City Shelter Extends Weekend Adoption Hours");
        // Submitting hides the history list.
        assertEquals(View.GONE, history.getVisibility());

        menu.performIdentifierAction(R.id.search, 0);
        // The submitted query is now the first history entry.
        assertEquals("shelter", history.getItemAtPosition(0).toString());
        // Typing filters the history: "xyz" matches nothing, and empty text shows every stored
        // query, here 1.
        searchView.setQuery("xyz", false);
        assertEquals(0, history.getAdapter().getCount());
        searchView.setQuery("", false);
        assertEquals(1, history.getAdapter().getCount());
        // The current results fragment is kept so the test can show that a click on the history
        // replaces it.
        Object results = main.getSupportFragmentManager().findFragmentById(R.id.container);
        history.performItemClick(null, 0, 0);
        // Idling commits the fragment transaction started by re-running the search from the
        // history.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(results, main.getSupportFragmentManager().findFragmentById(R.id.container));
        // The query is stored only once, although it was submitted and then run again from the
        // history.
        assertEquals(Arrays.asList("shelter"), new DatabaseHelper(main).getAllSearches());
    }

    @Test
    public void keyboardSearchWithNoMatchToastsAndCloseRestoresTheMenu() {
        MainActivity main = startApp();
        Menu menu = shadowOf(main).getOptionsMenu();
        EditText field = (EditText) main.findViewById(R.id.edit_search);
        ListView history = (ListView) main.findViewById(R.id.search_items);

        // search_test opens the plain EditText search field and hides the second menu item.
        menu.performIdentifierAction(R.id.search_test, 0);
        assertTrue(field.isShown());
        assertFalse(menu.getItem(1).isVisible());
        field.setText("zebra");
        // The IME search action runs the search for "zebra", which the test server does not match.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the empty search toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No articles found!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A search with no results must not leave the history list showing.
        assertEquals(View.GONE, history.getVisibility());

        // Close hides the field, brings back the second menu item and hides the third.
        menu.performIdentifierAction(R.id.close, 0);
        assertFalse(field.isShown());
        assertTrue(menu.getItem(1).isVisible());
        assertFalse(menu.getItem(2).isVisible());
    }

    @Test
    public void aResultPageThatFailsIsAskedForAgain() {
        final MainActivity main = startApp();
        Menu menu = shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.search, 0);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("shelter", true);
        waitForTitles(main, "Annual Pet Show Celebrates Rescue Animals", "Shelter Appeals for Blankets and Towels",
                "Markets Report Strong Demand for Local Honey", "City Shelter Extends Weekend Adoption Hours");
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous handler read a flag that the test flips later.
        final boolean[] offline = {true};
        // The real API is kept so the proxy can forward calls to it once offline is cleared.
        final PetflowAPI api = RalsaVel.getInstance().myPetflowApi;
        // the next page's request fails as without a connection, while offline is set
        RalsaVel.getInstance().myPetflowApi = (PetflowAPI) Proxy.newProxyInstance(PetflowAPI.class.getClassLoader(),
                new Class<?>[]{PetflowAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        calls.add(method.getName());
                        if (offline[0]) {
                            ((Callback<?>) args[args.length - 1]).failure(RetrofitError.networkError("http://127.0.0.1/", new IOException("offline")));
                            return null;
                        }
                        // Once online, the call is passed unchanged to the real API.
                        return method.invoke(api, args);
                    }
                });
        ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        CategoryListFragment results = (CategoryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        // Reporting an idle scroll state is what asks for the next page; while offline the request
        // fails with the connection toast.
        results.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("Sorry, an internet connection is required, please try again later", ShadowToast.getTextOfLatestToast());
        offline[0] = false;
        // A second idle scroll must ask for the page again, so the proxy records two
        // postSearchedPosts calls in all.
        results.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("postSearchedPosts", "postSearchedPosts"), calls);
    }

    @Test
    public void backHidesTheSuggestionsAndHomeAfterSettingsHasTheSearchAgain() {
        MainActivity main = startApp();
        ListView history = (ListView) main.findViewById(R.id.search_items);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.search, 0);
        assertEquals(View.VISIBLE, history.getVisibility());
        // Back with the history showing only hides it: the activity neither finishes nor starts
        // another.
        main.onBackPressed();
        assertEquals(View.GONE, history.getVisibility());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // After settings replaces the content, going home must bring back the search item; each
        // idle commits a pending fragment transaction.
        main.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        main.goHome();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.search));
    }

    /** Waits until the post list shows just these titles, in this order. */
    private static void waitForTitles(final MainActivity main, final String... titles) {
        // The description names the expected titles, so a timeout shows what was awaited.
        waitFor("the titles " + Arrays.toString(titles), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitles(main).equals(Arrays.asList(titles));
            }
        });
    }

    private static List<String> shownTitles(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        // the rows below the featured header
        list.setSelection(list.getHeaderViewsCount());
        List<String> titles = new ArrayList<>();
        // Child views are read in screen order, so only rows currently laid out are counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds up to two posts, one per title view. Empty or missing titles are
            // skipped, so a half-filled last row adds one title.
            for (int id : new int[]{R.id.grid_post_textview, R.id.grid_post_textview_1}) {
                TextView title = (TextView) list.getChildAt(i).findViewById(id);
                if (title != null && title.getText().length() > 0) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }
}
