// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: told how the local sign-in went.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public abstract class OnLoginListener {

    public abstract void onLogin();

    public void onNotAcceptingPermissions(Permission.Type type) {
    }

    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
