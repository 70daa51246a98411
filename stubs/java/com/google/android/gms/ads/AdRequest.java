// Stand-in for an ad request: the ad service can't be reached here,
// so a request carries no data and only marks that an ad was asked for.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
