// Stand-in for the ad service's AdListener, which is not served here: the callbacks AdView makes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
