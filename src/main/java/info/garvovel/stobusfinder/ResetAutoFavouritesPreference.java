/*
 * A settings dialog preference that, on a positive close, deletes every row of the AUTO_FAVOURITES
 * table and logs an analytics event.
 */
package info.garvovel.stobusfinder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ResetAutoFavouritesPreference extends DialogPreference {

    public ResetAutoFavouritesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.reset_auto_favourites);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Opens its own helper and closes the database straight after the delete. A negative
            // close touches nothing.
            StopOpenHelper dbOpenHelper = new StopOpenHelper(getContext());
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.execSQL("DELETE FROM AUTO_FAVOURITES;");
            db.close();
            Bundle bundle = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            mFirebaseAnalytics.logEvent("settings_clear_auto_favourites", bundle);
        }
        // The parent call always receives false, whichever button was pressed.
        super.onDialogClosed(false);
    }
}
