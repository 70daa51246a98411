// Stand-in for the GCM helper base service: the messaging service can't be reached here,
// so this only turns registration and message intents into calls on the subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Sends each registration or message intent to one subclass callback, picked by its action and
 * extras; unlike the library, this stub holds no wake lock while it works.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** Returns true to ask for a retry; this stand-in never retries, it only logs the answer. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = this;
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            handleMessage(context, intent);
        } else {
            Log.w(TAG, "ignoring intent with action " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String unregistered = intent.getStringExtra("unregistered");
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            // The library saves the id through GCMRegistrar before this call, and clears it before
            // onUnregistered; this stub stores nothing.
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            onUnregistered(context, unregistered);
        } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            boolean retry = onRecoverableError(context, error);
            Log.d(TAG, "recoverable error " + error + ", retry wanted: " + retry);
        } else if (error != null) {
            onError(context, error);
        } else {
            Log.w(TAG, "registration intent without id, unregistered or error extra");
        }
    }

    private void handleMessage(Context context, Intent intent) {
        if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDeletedMessages(context, parseTotal(intent.getStringExtra("total_deleted")));
        } else {
            onMessage(context, intent);
        }
    }

    private static int parseTotal(String totalDeleted) {
        if (totalDeleted == null) {
            return 0;
        }
        try {
            return Integer.parseInt(totalDeleted.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "total_deleted is not a number: " + totalDeleted);
            return 0;
        }
    }
}
