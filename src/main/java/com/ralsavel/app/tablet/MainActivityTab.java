/*
 * The tablet home screen. It builds a navigation drawer from the Category list passed in the
 * launch Intent and shows the chosen category as a CategoryListFragmentTab in the container.
 * showCategory is the switching path used by drawer clicks, refresh and goHome: it records the
 * chosen id and title, sets the action-bar title, closes the drawer and replaces the fragment.
 * selectedCategory and selectedTitle hold the current choice, so a refresh reloads the same list.
 * The activity also owns the SimpleFacebook handle used for login results and logout, and opens a
 * Flurry session for each visible period.
 */
package com.ralsavel.app.tablet;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.ralsavel.app.R;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.fragment.SettingsFragment;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.model.NsMenuItemModel;
import com.ralsavel.app.tablet.adapter.NsMenuAdapterTab;
import com.ralsavel.app.tablet.fragment.CategoryListFragmentTab;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.util.ArrayList;

/**
 * The tablet's main screen, as MainActivity is the phone's: a drawer of the user row, the
 * categories and the settings/rate/feedback/login row, over the staggered list of the chosen
 * category.
 */
public class MainActivityTab extends FragmentActivity implements CategoryListFragmentTab.Callbacks {

    /**
     * Public so that code holding this activity can reach it; re-fetched in onResume and used by
     * onActivityResult and loginPressed.
     */
    public SimpleFacebook mSimpleFacebook;

    private DrawerLayout mDrawer;
    private ListView mDrawerList;
    private NsMenuAdapterTab menuAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The defaults match the first list shown, category 1 titled "home", so a refresh before any
     * drawer choice reloads home.
     */
    private int selectedCategory = 1;
    private String selectedTitle = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle("RalsaVel");
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        getActionBar().setIcon(R.drawable.actionbar_logo);

        mSimpleFacebook = SimpleFacebook.getInstance(this);

        // The launching Intent must carry an ArrayList of Category under "categories"; the loop
        // below iterates it directly.
        ArrayList<Category> categories = (ArrayList<Category>) getIntent().getSerializableExtra("categories");
        menuAdapter = new NsMenuAdapterTab(this);
        // Rows in order: the user row, a "Categories" header, one row per category with its id,
        // then the last row.
        menuAdapter.addFirstRow(getString(R.string.app_name), R.drawable.petflow_default_image);
        menuAdapter.addHeader("Categories");
        for (Category category : categories) {
            menuAdapter.addItem(category.getCategoryTitle(), category.getCategoryID(), R.drawable.actionbar_logo);
        }
        menuAdapter.addLastRow("", 0);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList = (ListView) findViewById(R.id.drawer);
        mDrawerList.setAdapter(menuAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No check of the row type is made here: the tapped row's categoryID and title are
                // passed on as they are.
                NsMenuItemModel item = menuAdapter.getItem(position);
                showCategory(item.categoryID, item.title);
            }
        });
        // The toggle links the drawer to the action bar's home button; it needs syncState in
        // onPostCreate and the configuration and menu callbacks below to stay in step.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, android.R.color.transparent,
                R.string.ns_menu_open, R.string.ns_menu_close);
        mDrawer.setDrawerListener(mDrawerToggle);

        // On recreation the fragment manager restores the shown fragment itself, so the home list
        // is added only on a first start.
        if (savedInstanceState == null) {
            showCategory(1, "home");
        }
    }

    private void showCategory(int categoryID, String title) {
        selectedCategory = categoryID;
        selectedTitle = title;
        // For example, showCategory(1, "home") titles the bar "RalsaVel", while any other title,
        // such as "Dogs", is shown as given.
        getActionBar().setTitle(title.equalsIgnoreCase("home") ? "RalsaVel" : title);
        mDrawer.closeDrawer(mDrawerList);
        // Committed without addToBackStack, so Back leaves the activity instead of returning to
        // the previous category.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, CategoryListFragmentTab.newInstance(categoryID, title)).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button press to open or close the drawer; any other item
        // falls through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetched because the activity may come back from the login screen with a new session.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        // the user row and the Login/Logout label follow the login state
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook library so that its login flow can complete.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRefreshStarted() {
        // Replacing the fragment with a new instance for the same id and title reloads the list
        // from scratch.
        showCategory(selectedCategory, selectedTitle);
    }

    public void goHome() {
        showCategory(1, "home");
    }

    /**
     * Bypasses showCategory, so selectedCategory and selectedTitle still name the last category
     * shown.
     */
    public void showSettingsFragment() {
        mDrawer.closeDrawer(mDrawerList);
        getActionBar().setTitle("Settings");
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();
    }

    /**
     * As MainActivity.loginPressed(): opens the login screen, after logging out when a session
     * exists.
     */
    public void loginPressed() {
        if (mSimpleFacebook.isLogin()) {
            // The session is cleared only in the logout callback, while the preferences are
            // cleared and the toast is shown right away, without waiting for that callback.
            mSimpleFacebook.logout(new OnLogoutListener() {
                @Override
                public void onLogout() {
                    RalsaVel.getInstance().mSession.logoutUser();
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
            });
            RalsaVel.getInstance().mp.clearAllPreferences();
            RalsaVel.getInstance().showToast("Logged out");
        }
        // The activity finishes in either case, so the login screen takes its place whether or not
        // a session existed.
        finish();
        startActivity(new Intent(this, LoginActivityTab.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session begins in onStart and ends in onStop, so it spans the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
