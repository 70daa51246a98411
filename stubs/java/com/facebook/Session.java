// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the local account's session, open from sign-in until sign-out.
package com.facebook;

public class Session {

    private final String accessToken;
    private volatile boolean opened;

    /** An open session for the given token; a null token gives a session that is never open. */
    public Session(String accessToken) {
        this.accessToken = accessToken;
        this.opened = accessToken != null;
    }

    /** The account's token while the session is open, else null. */
    public String getAccessToken() {
        return opened ? accessToken : null;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }
}
