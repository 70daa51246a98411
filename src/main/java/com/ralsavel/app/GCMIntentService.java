/*
 * Receives GCM callbacks for the sender id given to the base service and passes each event's text
 * to CommonUtilities.displayMessage. Incoming and deleted messages also raise a status bar
 * notification through generateNotification. An incoming message carries a "message" text and a
 * "post_id" string; tapping its notification opens PostDetailActivity with that id converted to an
 * int. Every notification uses id 1 and PendingIntent request code 1, so each new one replaces the
 * last and carries only the latest extras.
 */
package com.ralsavel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralsavel.app.utils.CommonUtilities;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The annotation silences the compiler warning about this field hiding an inherited field of
     * the same name.
     */
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        Log.d("NAME","Name");

    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_unregistered),"");

    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // Both extras are read as strings. When post_id is absent it is null, and
        // generateNotification then adds no post id.
        String title = intent.getExtras().getString("message");
        String post_id = intent.getExtras().getString("post_id");
        CommonUtilities.displayMessage(context, title,post_id);
        // notifies user
        generateNotification(context, title, post_id);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // total is the deleted-message count that the gcm_deleted string is formatted with.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message,"");
        // notifies user
        generateNotification(context, message,"");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_error, errorId),"");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_recoverable_error,
                        errorId),"");
        // Returns the superclass result, so its default retry decision stands.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message, String postID) {
        int icon = R.drawable.petflow_default_image;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The text given here becomes the ticker shown when the notification arrives.
        Notification notification = new Notification(icon, message, when);

        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, PostDetailActivity.class);
        // notifications without a post (e.g. deleted messages) carry no post id
        if (postID != null && !postID.isEmpty()) {
            // Integer.valueOf throws NumberFormatException for a non-numeric id. "42" is stored as
            // the int extra 42, not as a string.
            int id = Integer.valueOf(postID);
            notificationIntent.putExtra("post_id", id);
        }
        notificationIntent.putExtra("post_title", message);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // With request code 1 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are replaced by the newest ones. FLAG_ONE_SHOT lets that PendingIntent be
        // sent only once.
        PendingIntent intent =
                PendingIntent.getActivity(context, 1, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context, title, message, intent);
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Vibrate if vibrate is enabled
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The fixed id 1 means a new notification replaces the one already shown rather than
        // adding another.
        notificationManager.notify(1, notification);
    }

}
