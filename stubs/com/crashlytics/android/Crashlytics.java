// Stand-in for Crashlytics, which is not served here: it writes each reported exception to the
// log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
