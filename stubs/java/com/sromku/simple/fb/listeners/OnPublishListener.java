// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: told the id of a feed post recorded locally, or why it was not.
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener {

    public abstract void onComplete(String postId);

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
