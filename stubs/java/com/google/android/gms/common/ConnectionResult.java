// Stand-in for the Play services connection result codes: Play services can't be reached here,
// so only the code the app compares against is defined.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
