package com.ralsavel.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralsavel.app.LoginActivity;

import java.util.HashMap;

public class SessionManager {

	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Sharedpref file name
	private static final String PREF_NAME = "Petflow";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// Session token key (public to access from outside)
	public static final String KEY_TOKEN = "token";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(String id) {

        id = id.replace("\"","");

		// Storing token in pref
		editor.putString(KEY_TOKEN, id);

        editor.putBoolean(IS_LOGIN, true);

		// commit changes
		editor.commit();
	}

	/**
	 * Check login method wil check user login status If false it will redirect
	 * user to login page Else won't do anything
	 * */
	public void checkLogin() {
		// Check login status
		if (this.isLoggedIn() == false) {

			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginActivity.class);

			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);
		}

	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();

		// token
		user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));

		// return user
		return user;
	}

	public String getFbId() {
		String user_id = pref.getString(KEY_TOKEN, null);
		if (user_id == null)
			user_id = "guest";
		return user_id;
	}

    public String getKeyToken() {
        String fb_id = pref.getString(KEY_TOKEN, null);
        return "guest";
    }

	/**
	 * Clear session details
	 * */
	public void logoutUser() {

		editor.clear();
		editor.commit();
	}

	/**
	 * Quick check for login *
	 */
	// Get Login State
	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

}
