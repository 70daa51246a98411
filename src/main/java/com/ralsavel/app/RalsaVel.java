/*
 * Builds the app-wide services once in onCreate and hands them out through the static
 * getInstance(): the Retrofit API client, the session and preference stores, and the image loader
 * with its shared display options. Activities and fragments read these public fields through
 * getInstance(), so the fields are null until onCreate has run. getTracker creates one analytics
 * Tracker per TrackerName on first request and caches it. showAlertForWrongToken ties together the
 * Facebook logout, the clearing of the session and preferences, and a restart at the phone or
 * tablet login screen.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralsavel.app.tablet.LoginActivityTab;
import com.ralsavel.app.utils.MyConstants;
import com.ralsavel.app.utils.MyPreferences;
import com.ralsavel.app.utils.PetflowAPI;
import com.ralsavel.app.utils.SessionManager;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.util.HashMap;

import retrofit.RestAdapter;
import timber.log.Timber;

public class RalsaVel extends Application {

    /**
     * The system property that points the app at another API server (e.g. a local one); the
     * published server MyConstants.url is used when it is not set.
     */
    public static final String API_URL_PROPERTY = "ralsavel.api.url";

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in onCreate; getInstance() returns null before the application object has been created.
     */
    private static RalsaVel instance;

    public PetflowAPI myPetflowApi;
    public SessionManager mSession;
    public MyPreferences mp;
    public ImageLoader imageLoader;
    public DisplayImageOptions options;

    /**
     * Holds one Tracker per TrackerName; every access goes through the synchronized getTracker.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public static RalsaVel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the services below are built; callers then read those services as public
        // fields of this instance.
        instance = this;

        // A debug tree is planted on every launch; Timber log calls made before this point go to
        // no tree.
        Timber.plant(new Timber.DebugTree());

        // The endpoint is the system property when it is set, else MyConstants.url; create then
        // builds the PetflowAPI implementation bound to that endpoint.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(API_URL_PROPERTY, MyConstants.url))
                .build();
        myPetflowApi = restAdapter.create(PetflowAPI.class);

        mSession = new SessionManager(this);
        mp = new MyPreferences(this);

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton and must be initialised before any display call;
        // the options show the gray drawable while loading and cache both in memory and on disk.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Synchronized, so two threads asking for the same id at once share one cached Tracker instead
     * of creating two. Example: the first call with APP_TRACKER creates a Tracker from the name
     * "APP_TRACKER", and every later call returns that same object.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, new Tracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The server no longer knows the session's token: the user is logged out here and led to
     * the login screen.
     */
    public void showAlertForWrongToken(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Warning");
        alertDialog.setMessage("Dear user, you were logged out from another device. Please log in again for full app experiance.");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The Facebook logout runs only when the library reports a session; its listener
                // callbacks are empty, so the steps below go on without waiting for the logout to
                // finish.
                SimpleFacebook simpleFacebook = SimpleFacebook.getInstance(activity);
                if (simpleFacebook.isLogin()) {
                    simpleFacebook.logout(new OnLogoutListener() {
                        @Override
                        public void onLogout() {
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
                }
                // The session and preferences are cleared whether or not Facebook was logged in.
                mSession.logoutUser();
                mp.clearAllPreferences();

                // The caller is finished first, then CLEAR_TASK with NEW_TASK makes the login
                // screen the only activity in a fresh task, so Back cannot return to the
                // logged-out screens; the R.bool.isTablet resource picks the tablet or the phone
                // login activity.
                activity.finish();
                Intent i = new Intent(activity, getResources().getBoolean(R.bool.isTablet) ? LoginActivityTab.class : LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        });
        alertDialog.show();
    }
}
