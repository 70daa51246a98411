/*
 * Runs the app's main screen: a drawer of categories, a search bar with saved-search suggestions,
 * and a CategoryListFragment in R.id.container that is replaced whenever the user picks a
 * category, searches, refreshes, goes home or opens settings. The fields selectedSection,
 * selectedCategory and selectedTitle record what the current list was loaded with, so that
 * onRefreshStarted can reload the same list. onCreate must build the drawer toggle through
 * createMenu before onPostCreate syncs it. The menu items and searchView exist only once
 * onCreateOptionsMenu has run with showSearch true. The activity also registers for GCM in the
 * background, caching the registration ID per app version, and handles SimpleFacebook login and
 * logout.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.ralsavel.app.adapters.MenuAdapter;
import com.ralsavel.app.adapters.NsMenuAdapter;
import com.ralsavel.app.adapters.SuggestionsAdapter;
import com.ralsavel.app.fragment.CategoryListFragment;
import com.ralsavel.app.fragment.SettingsFragment;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.utils.AppRater;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * onQueryTextChange and onQueryTextSubmit come from the SearchView listener; onRefreshStarted is
 * the callback from the hosted CategoryListFragment.
 */
public class MainActivity extends FragmentActivity implements SearchView.OnQueryTextListener, CategoryListFragment.Callbacks {
    protected RalsaVel app;

    private Menu menu;
    Context context;

    /**
     * Read by onCreateOptionsMenu: when it is false, no menu items or searchView are created.
     * showSettingsFragment clears it, and drawer clicks and goHome set it again.
     */
    public boolean showSearch = true;
    public LinearLayout search_layout;
    public EditText search_edit;
    public ListView searched_items;
    private DrawerLayout mDrawer;
    private ListView mDrawerList;
    private NsMenuAdapter menuAdapter;
    private ArrayList<Category> categories;
    private MenuAdapter adapter;
    private SearchView searchView;

    /**
     * search is set when either search entry point opens, and lets empty search text bring back
     * the full history. drawerIsOpen and drawerResource are not read anywhere in this class.
     */
    private boolean drawerIsOpen, search;
    private int drawerResource;
    public SimpleFacebook mSimpleFacebook;
    private ImageView logoImageView;
    private TextView actionBarTitle;

    private DatabaseHelper databaseHelper;
    private SuggestionsAdapter searchAdapter;
    /**
     * These defaults match the "home" fragment with category 1 that onCreate loads first, so a
     * refresh before any other selection reloads the home list.
     */
    private String selectedSection = "home";
    private String selectedTitle = "RalsaVel";
    /**
     * suggestions holds the stored searches that match the current text; allSearches holds the
     * whole history, which is shown when the text is empty.
     */
    private ArrayList<String> suggestions = new ArrayList<>(), allSearches = new ArrayList<>();

    private CustomActionBarDrawerToggle mDrawerToggle;
    private int selectedCategory = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because createMenu and the findViewById calls below look
        // up views inside it.
        setContentView(R.layout.activity_main);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setTitle("RalsaVel");

        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));

        // The Application object is cast to RalsaVel to reach its analytics trackers.
        app = (RalsaVel) getApplication();

        // A "Home" screen view is sent each time the activity is created, not when later fragments
        // are shown.
        Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
        t.setScreenName("Home");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The custom action bar view holds a title TextView and a logo ImageView; drawer clicks
        // switch between showing one or the other.
        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        cView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        getActionBar().setCustomView(cView);

        actionBarTitle = (TextView) cView.findViewById(R.id.actionBarTitle);
        logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);

        getActionBar().setIcon(R.drawable.actionbar_logo);

        databaseHelper = new DatabaseHelper(getApplicationContext());

        // The launching intent must supply the "categories" list. Drawer positions index straight
        // into it, and the adapter is built from it.
        categories = (ArrayList<Category>) getIntent().getSerializableExtra("categories");
        mSimpleFacebook = SimpleFacebook.getInstance(this);

        // mDrawerToggle must exist before onPostCreate calls syncState on it.
        createMenu();

        Timber.i("KEY TOKEN present: %s", RalsaVel.getInstance().mSession.getKeyToken() != null);

        // The first fragment is added only on a fresh start. After a restore, the fragment manager
        // brings back the earlier fragment, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(1, "home")).commit();
        }

        // The application context is kept for the background GCM registration and for loading the
        // typeface in the drawer listener.
        context = getApplicationContext();

        searched_items = (ListView) findViewById(R.id.search_items);

        search_edit = (EditText) findViewById(R.id.edit_search);

        Typeface type = Typeface.createFromAsset(getAssets(), "OpenSans.ttf");
        search_edit.setTypeface(type);

        search_layout = (LinearLayout) findViewById(R.id.search_edit_bar);

        // Tapping a suggestion passes it to searchView.setQuery with submit true, which runs
        // onQueryTextSubmit and loads the results. The same text is copied into search_edit, and
        // the keyboard and list are hidden.
        searched_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String item = searched_items.getItemAtPosition(i).toString();
                searchView.setQuery(searched_items.getItemAtPosition(i).toString(), true);
                search_edit.setText(item);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);

                searched_items.setVisibility(View.GONE);

                // Hides menu index 1 and shows index 2, the same state the search_test case sets
                // and the close case reverses.
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(true);
            }
        });

        // The keyboard's search action on search_edit repeats the onQueryTextSubmit steps. It also
        // hides the keyboard, but it sends no analytics event.
        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = search_edit.getText().toString();
                    searchView.clearFocus();
                    Log.d("MyActivity", "Searching for: " + query + "...");
                    selectedSection = "search=" + query;
                    selectedCategory = 1;
                    selectedTitle = "Search";
                    getActionBar().setTitle("Search");
                    // If the list that getSearches returns already contains the exact query, the
                    // query is not stored again. Searching the same text twice therefore adds a
                    // single history entry.
                    suggestions = databaseHelper.getSearches(query);
                    if (!suggestions.contains(query)) {
                        databaseHelper.addSearch(query);
                    }

                    getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(1, "search=" + query)).commit();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
                    searched_items.setVisibility(View.GONE);

                    return true;
                }
                // Returning false leaves other IME actions to the default handling.
                return false;
            }
        });

        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // An empty stored ID means either that none was saved or that the app version changed
            // since it was saved; in both cases a new registration runs in the background.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        AppRater.app_launched(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The menu is kept so that click handlers can toggle items by index. invalidateOptionsMenu
        // calls rebuild it.
        this.menu = menu;

        // menu's items and searchView exist only after this runs with showSearch true. The menu.getItem
        // and searchView calls elsewhere rely on that.
        if (showSearch) {
            inflater.inflate(R.menu.main, menu);
            SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            // The searchable configuration is looked up for this activity's component, so the
            // SearchView uses the search settings declared for MainActivity.
            searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState lines the drawer indicator up with the restored open or closed state. It
        // depends on mDrawerToggle, which createMenu built in onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button and opens or closes the drawer. Any visible search
        // edit, suggestions list and keyboard are cleared, so the search bar does not stay over
        // the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            if (search_edit.getVisibility() == View.VISIBLE) {
                Log.d("EDIT_VISIBLE", "true");
                search_edit.setVisibility(View.GONE);
                searched_items.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
            } else {
                Log.d("EDIT_NOT_VISIBLE", "false");
                searched_items.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        switch (item.getItemId()) {
            // Opens the custom search bar: it closes the drawer, swaps the menu items, shows and
            // focuses the edit field, shows the keyboard and fills the list with every stored
            // search.
            case R.id.search_test:
                // close the drawer
                mDrawer.closeDrawer(mDrawerList);

                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(true);

                search_layout.setVisibility(View.VISIBLE);

                search_edit.setVisibility(View.VISIBLE);
                search_edit.requestFocus();

                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput with no flags brings up the keyboard for the newly focused field
                // when it is hidden.
                inputMgr.toggleSoftInput(0, 0);

                search = true;

                allSearches = databaseHelper.getAllSearches();

                searchAdapter = new SuggestionsAdapter(getApplicationContext());
                searchAdapter.setItems(allSearches);
                searched_items.setAdapter(searchAdapter);
                searched_items.setVisibility(View.VISIBLE);

                // Mirrors onQueryTextChange for search_edit. Any non-empty text shows the stored
                // searches that getSearches returns for it, and empty text brings back the full
                // history because search is already true.
                search_edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        if (charSequence.length() > 0) {
                            if (searched_items.getVisibility() == View.GONE) {
                                searched_items.setVisibility(View.VISIBLE);
                            }

                            suggestions = databaseHelper.getSearches(charSequence.toString());

                            searchAdapter.setItems(suggestions);
                            searched_items.setAdapter(searchAdapter);
                        } else {
                            if (search) {
                                Log.d("NEMA SUGESTII", "NO");
                                searchAdapter.setItems(allSearches);
                                searched_items.setAdapter(searchAdapter);
                            }
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                break;

            // The SearchView action item only loads the full history into the suggestions list;
            // the SearchView itself handles typing and submitting.
            case R.id.search:

                search = true;

                // Get all strings from db
                allSearches = databaseHelper.getAllSearches();

                // searchAdapter is created here and in the search_test case, and onQueryTextChange
                // relies on one of them having run first.
                searchAdapter = new SuggestionsAdapter(getApplicationContext());
                searchAdapter.setItems(allSearches);
                searched_items.setAdapter(searchAdapter);
                searched_items.setVisibility(View.VISIBLE);

                break;

            // Hides the search edit, the list and the keyboard, then restores menu index 1 and
            // hides index 2.
            case R.id.close:
                search_edit.setVisibility(View.GONE);
                searched_items.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);

                menu.getItem(1).setVisible(true);
                menu.getItem(2).setVisible(false);

                break;
            default:
                // Items not handled above are passed to the default handling; handled items fall
                // through to return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing "do", for example, calls getSearches("do") and shows its results, making the list
        // visible again if it was GONE. Clearing the text back to "" shows allSearches once a
        // search entry point has set search.
        if (newText.length() > 0) {
            if (searched_items.getVisibility() == View.GONE) {
                searched_items.setVisibility(View.VISIBLE);
            }
            suggestions = databaseHelper.getSearches(newText);
            searchAdapter.setItems(suggestions);
            searched_items.setAdapter(searchAdapter);
        } else {
            if (search) {
                Log.d("NEMA SUGESTII", "NO");
                searchAdapter.setItems(allSearches);
                searched_items.setAdapter(searchAdapter);
            }
        }

        // Returning true marks the change as handled, so the SearchView does not show its own
        // suggestions.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        Log.d("MyActivity", "Searching for: " + query + "...");
        // Submitting "shoes", for example, stores section "search=shoes", category 1 and title
        // "Search", so that a later refresh reloads the same search.
        selectedSection = "search=" + query;
        selectedCategory = 1;
        selectedTitle = "Search";
        getActionBar().setTitle("Search");

        suggestions = databaseHelper.getSearches(query);

        if (!suggestions.contains(query)) {
            databaseHelper.addSearch(query);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(1, "search=" + query)).commit();

        Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);

        // Build and send general Event.
        t.send(new HitBuilders.EventBuilder().setCategory("General").setAction("Search conducted on android").setLabel("Searched = " + query).build());

        searched_items.setVisibility(View.GONE);

        // Returning true tells the SearchView that the query was handled, so it does not start its
        // own search intent.
        return true;
    }

    private void printValues() {
        for (Category category : categories) {
            Log.d("MAIN ACTIVITY category ", category.getCategoryTitle());
        }
    }

    /**
     * Runs from both onCreate and onResume, so each resume builds a new menu adapter and a new
     * drawer toggle and installs that toggle as the drawer listener.
     */
    private void createMenu() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList = (ListView) findViewById(R.id.drawer);
        initMenu(categories);
        mDrawerToggle = new CustomActionBarDrawerToggle(this, mDrawer);
        mDrawer.setDrawerListener(mDrawerToggle);
    }

    /**
     * Builds the drawer adapter from the given categories and sets the click listener that loads
     * the chosen category.
     */
    private void initMenu(ArrayList<Category> categories) {
        adapter = new MenuAdapter(getApplicationContext(), categories);

        if (mDrawerList != null) {
            mDrawerList.setAdapter(adapter);
        }
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * The clicked position indexes categories. Position 0 shows the logo in place of a title.
     * Position 1 loads the "popular" section and gives the title the PtSansNarrowBold typeface.
     * Every other position uses the category's own title as its section. For position 3, for
     * example, the fragment receives categories.get(3)'s ID and title.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After settings has cleared showSearch, setting it here means the menu rebuilt when
            // the drawer closes has its search items again.
            showSearch = true;
            // selectedSection stores the section the fragment below is loaded with: "popular" for
            // position 1, the category title otherwise. A refresh reloads with it.
            selectedSection = position == 1 ? "popular" : categories.get(position).getCategoryTitle();
            // The category ID and title are stored along with the section, so onRefreshStarted
            // rebuilds exactly this fragment.
            selectedCategory = categories.get(position).getCategoryID();
            selectedTitle = categories.get(position).getCategoryTitle();
            getActionBar().setTitle(selectedTitle);

            if (position == 1) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(categories.get(position).getCategoryID(), "popular")).commit();
                actionBarTitle.setText(categories.get(position).getCategoryTitle());
                Typeface type = Typeface.createFromAsset(context.getAssets(), "PtSansNarrowBold.ttf");
                actionBarTitle.setTypeface(type);
                actionBarTitle.setVisibility(View.VISIBLE);
                logoImageView.setVisibility(View.GONE);
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(categories.get(position).getCategoryID(), categories.get(position).getCategoryTitle())).commit();

                if (position != 0) {
                    actionBarTitle.setText(categories.get(position).getCategoryTitle());
                    actionBarTitle.setVisibility(View.VISIBLE);
                    logoImageView.setVisibility(View.GONE);
                } else {
                    actionBarTitle.setVisibility(View.GONE);
                    logoImageView.setVisibility(View.VISIBLE);
                }
            }

            // Closing the drawer triggers onDrawerClosed, which rebuilds the options menu.
            mDrawer.closeDrawer(mDrawerList);
        }
    }

    /**
     * Extends the default ActionBarDrawerToggle
     */
    private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {
        public CustomActionBarDrawerToggle(Activity mActivity, DrawerLayout mDrawerLayout) {
            // The arguments are a transparent color used as the drawer indicator image and two
            // string resources used as the open and close content descriptions.
            super(
                    mActivity,
                    mDrawerLayout,
                    android.R.color.transparent,
                    R.string.ns_menu_open,
                    R.string.ns_menu_close
            );
        }

        @Override
        public void onDrawerClosed(View view) {
            // invalidateOptionsMenu reruns onCreateOptionsMenu, so a changed showSearch takes
            // effect. The icon switches back to the normal logo.
            invalidateOptionsMenu();
            getActionBar().setIcon(R.drawable.actionbar_logo);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // While the drawer is open, the icon shows the close variant, and the keyboard, search
            // edit and suggestions are hidden so they do not sit over it.
            invalidateOptionsMenu();
            getActionBar().setIcon(R.drawable.actionbar_logo_close);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
            searched_items.setVisibility(View.INVISIBLE);
            search_edit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible suggestions list; only then does the default handling run.
        if (searched_items.getVisibility() == View.VISIBLE) {
            searched_items.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefreshStarted() {
        Timber.i("Title %s", selectedTitle);
        getActionBar().setTitle(selectedTitle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(selectedCategory, selectedSection)).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to SimpleFacebook so that its login flow can finish.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * After login, this fetches the profile, saves the user's name and profile image address in
     * preferences, and sends the access token and profile fields to the backend through fbLogin.
     */
    final OnLoginListener onLoginListener = new OnLoginListener() {
        @Override
        public void onLogin() {
            Log.w("", "Logged in");

            OnProfileListener onProfileListener = new OnProfileListener() {
                @Override
                public void onComplete(Profile user) {
                    Log.i("", "My profile id = " + user.getId());

                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
                    RalsaVel.getInstance().showToast("Logged in as " + user.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), user.getId(), user.getEmail(), user.getFirstName(), user.getLastName(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            Log.d("success", jsonObject.toString());
                            // The backend reply counts as success when its "errors" field reads as
                            // 0. The "result" JSON then becomes the login session; otherwise the
                            // first entry of "error messages" is shown and every entry is logged.
                            if (jsonObject.get("errors").getAsInt() == 0) {
                                Log.d("result", jsonObject.get("result").toString());
                                RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());
                                if (menuAdapter != null) {
                                    menuAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).getAsString(), Toast.LENGTH_SHORT).show();
                                for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                                    Log.d("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");
                }
            };
            mSimpleFacebook.getProfile(onProfileListener);
        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {

        }

        @Override
        public void onThinking() {
            Log.w("", "Thinking...");
        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void onFail(String reason) {

        }
    };

    /**
     * On logout, this ends the app session through mSession.logoutUser and refreshes the menu
     * adapter when one is set.
     */
    OnLogoutListener onLogoutListener = new OnLogoutListener() {
        @Override
        public void onLogout() {
            Log.i("", "You are logged out");
            RalsaVel.getInstance().mSession.logoutUser();
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onThinking() {

        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void onFail(String s) {

        }
    };

    /**
     * Both branches finish this activity and open LoginActivity. When a user is logged in, they
     * are first logged out, all stored preferences are cleared and a toast confirms it.
     */
    public void loginPressed() {

        if (!mSimpleFacebook.isLogin()) {
            finish();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            Timber.i("Already logged in!!!");

            mSimpleFacebook.logout(onLogoutListener);
            RalsaVel.getInstance().mp.clearAllPreferences();
            RalsaVel.getInstance().showToast("Logged out");

            finish();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer adapter and toggle are rebuilt on each resume.
        createMenu();

        // reload the bookmarks list when returning to it
        if (getActionBar().getTitle().toString().equalsIgnoreCase("bookmark")) {
            Timber.i("onResume title = %s", getActionBar().getTitle());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(15, "bookmark")).commit();
        }

        // Checking again on resume can show the recovery dialog or finish the activity, but the
        // result does not start a registration here.
        checkPlayServices();
    }

    public void showSettingsFragment() {
        // With showSearch false, the rebuilt menu inflates no items. A drawer item click or goHome
        // sets it back to true.
        showSearch = false;
        mDrawer.closeDrawer(mDrawerList);

        getActionBar().setTitle("Settings");

        // The settings fragment replaces the current list, and the menu rebuilt next has no items
        // because showSearch is false.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();

        invalidateOptionsMenu();
    }

    public void goHome() {
        showSearch = true;
        mDrawer.closeDrawer(mDrawerList);

        getActionBar().setTitle("RalsaVel");

        // This loads the same home fragment, with category 1 and "home", that onCreate shows
        // first.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragment.newInstance(1, "home")).commit();

        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts in onStart and ends in onStop, so it covers exactly the
        // time the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public static final String EXTRA_MESSAGE = "message";
    /**
     * These are the keys under which the GCM registration ID and the app version it was saved with
     * are stored in the preferences from getGcmPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * This request code is passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    GoogleCloudMessaging gcm;
    String regid;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    TextView mDisplay;
    AtomicInteger msgId = new AtomicInteger();

    static final String TAG = "RalsaVel";

    /**
     * Reads versionCode from the PackageManager for the app's own package. A NameNotFoundException
     * is turned into a RuntimeException rather than returning a default version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Uses the activity's own preferences file, named after the simple class name "MainActivity",
     * in private mode.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Sends the registration ID, the session key token and the platform string "Android" to the
     * backend. A failure only shows a toast, and the ID is still stored locally by the caller.
     */
    private void sendRegistrationIdToBackend(String regid) {

        String token = RalsaVel.getInstance().mSession.getKeyToken();

        RalsaVel.getInstance().myPetflowApi.registerForGCM(token, regid, "Android",  new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("registerForGCM %s", jsonObject.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Petflow", error.toString());
                Toast.makeText(MainActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An AsyncTask keeps the blocking gcm.register call off the main thread. The order is:
     * register, send the ID to the backend, then store it locally. If register throws an
     * IOException, nothing is stored, so getRegistrationId returns "" and the next onCreate tries
     * again. The returned message is not used by onPostExecute.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend(regid);

                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * A recoverable problem shows the Play Services dialog with request code 9000; an unsupported
     * device finishes the activity. Both return false, so onCreate skips GCM registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes the ID and version synchronously on the calling thread, which is the
        // background task when called from registerInBackground.
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        // A missing ID reads as "", which tells onCreate to register.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A stored registration ID is discarded when the app version changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The Login button calls loginPressed, which finishes this activity and opens LoginActivity.
     * Cancel only dismisses the dialog.
     */
    public void showAlertForLogin() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("You are not logged in!");
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to add/list bookmarks.");
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginPressed();
            }
        });

        // Setting negative "Cancel" button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }
}
