// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: told when extra permissions have been granted to the local account.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public abstract class OnNewPermissionsListener {

    /** Receives the Graph names of the permissions that were asked for, comma-separated. */
    public abstract void onSuccess(String permissions);

    public void onNotAcceptingPermissions(Permission.Type type) {
    }

    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
