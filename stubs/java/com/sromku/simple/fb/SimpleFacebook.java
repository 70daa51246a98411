// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: signs the local account from /facebook-account.properties in and out, grants the
// permissions asked for, and answers feed posts with ids made here. Every listener is called on
// the UI thread, posted to the main looper.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class SimpleFacebook {

    private static final String TAG = "SimpleFacebook";
    private static final String NOT_LOGGED_IN = "not logged in";
    private static final List<String> DEFAULT_READ = Arrays.asList("public_profile", "email");

    private static final SimpleFacebook INSTANCE = new SimpleFacebook();

    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Properties account;
    private static volatile Session session = new Session(null);
    private static final Set<String> granted = new LinkedHashSet<>();
    private static int postCount;

    private SimpleFacebook() {
    }

    public static SimpleFacebook getInstance(Activity latest) {
        activity = new WeakReference<>(latest);
        return INSTANCE;
    }

    public static SimpleFacebook getInstance() {
        return INSTANCE;
    }

    public void login(final OnLoginListener listener) {
        Properties found = LocalAccount.get();
        if (found == null) {
            post(() -> listener.onFail("no local account: " + LocalAccount.RESOURCE + " not found"));
            return;
        }
        synchronized (SimpleFacebook.class) {
            account = found;
            if (!session.isOpened()) {
                session = new Session(found.getProperty("access_token"));
            }
            granted.addAll(DEFAULT_READ);
        }
        Log.i(TAG, "signed in " + found.getProperty("id") + " (" + activityName() + ")");
        post(listener::onThinking);
        post(listener::onLogin);
    }

    public boolean isLogin() {
        return session.isOpened();
    }

    public void logout(final OnLogoutListener listener) {
        synchronized (SimpleFacebook.class) {
            session.close();
            granted.clear();
        }
        post(listener::onLogout);
    }

    /** The current session; after sign-out (or before sign-in) it is closed and has no token. */
    public Session getSession() {
        return session;
    }

    public void getProfile(final OnProfileListener listener) {
        if (!isLogin()) {
            post(() -> listener.onFail(NOT_LOGGED_IN));
            return;
        }
        final Profile profile = LocalAccount.profile(account);
        post(() -> listener.onComplete(profile));
    }

    /** The Graph names of the permissions granted to the signed-in account. */
    public List<String> getGrantedPermissions() {
        synchronized (SimpleFacebook.class) {
            return isLogin() ? new ArrayList<>(granted) : new ArrayList<String>();
        }
    }

    /** Grants the permissions (no dialog is shown, whatever showPublish says). */
    public void requestNewPermissions(Permission[] permissions, boolean showPublish,
            final OnNewPermissionsListener listener) {
        if (!isLogin()) {
            post(() -> listener.onFail(NOT_LOGGED_IN));
            return;
        }
        List<String> names = new ArrayList<>();
        for (Permission permission : permissions) {
            names.add(permission.getValue());
        }
        synchronized (SimpleFacebook.class) {
            granted.addAll(names);
        }
        final String given = String.join(",", names);
        post(() -> listener.onSuccess(given));
    }

    public void publish(Feed feed, final OnPublishListener listener) {
        if (!isLogin()) {
            post(() -> listener.onFail(NOT_LOGGED_IN));
            return;
        }
        final String postId;
        synchronized (SimpleFacebook.class) {
            postId = account.getProperty("id") + "_" + (++postCount);
        }
        Log.i(TAG, "published " + postId + ": " + feed);
        post(() -> listener.onComplete(postId));
    }

    /** No sign-in screen is ever opened here, so no result is ours: always false. */
    public boolean onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
        activity = new WeakReference<>(from);
        return false;
    }

    private static String activityName() {
        Activity latest = activity.get();
        return latest == null ? "no activity" : latest.getClass().getSimpleName();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
