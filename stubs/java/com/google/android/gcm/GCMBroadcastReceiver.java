// Stand-in for the GCM helper receiver: the messaging service can't be reached here,
// so this only forwards registration and message broadcasts to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GCMBaseIntentService.ACTION_REGISTRATION.equals(action)
                || GCMBaseIntentService.ACTION_RECEIVE.equals(action)) {
            Intent service = new Intent(intent)
                    .setClassName(context, context.getPackageName() + ".GCMIntentService");
            context.startService(service);
        }
    }
}
