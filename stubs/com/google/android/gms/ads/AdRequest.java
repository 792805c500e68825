// Stand-in for the ad service's AdRequest, which is not served here: a request with no options.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
