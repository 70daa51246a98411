// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: told when the local sign-out is done.
package com.sromku.simple.fb.listeners;

public abstract class OnLogoutListener {

    public abstract void onLogout();

    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
