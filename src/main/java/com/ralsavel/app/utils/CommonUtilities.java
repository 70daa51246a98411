package com.ralsavel.app.utils;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	// give your server registration url here
	static final String SERVER_URL = "http://10.0.2.2/gcm_server_php/register.php";

	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "NewsFeed.example";

	public static final String EXTRA_MESSAGE = "message";
	public static final String POST_ID = "post_id";

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.ralsavel.app.DISPLAY_MESSAGE";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 * @param post_id id of the related post.
	 */
    public static void displayMessage(Context context, String message, String post_id) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(POST_ID, post_id);
		context.sendBroadcast(intent);
	}

}
