// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: receives the local account's profile.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener {

    public abstract void onComplete(Profile profile);

    /** Called instead of onComplete when nobody is signed in. */
    public void onFail(String reason) {
    }
}
