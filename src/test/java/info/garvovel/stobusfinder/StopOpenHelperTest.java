/*
 * Tests StopOpenHelper directly on the application context. One test covers how getFavourites adds
 * automatic entries from lookup counts to the named favourites under the two preferences. The
 * other opens a database left at version 7 and checks that the helper's upgrade reloads the stops,
 * keeps the favourites and adds the counter table.
 */
package info.garvovel.stobusfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopOpenHelperTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void automaticFavouritesFollowTheUsersOwnMostLookedUpFirstUpToTheSetting() {
        StopOpenHelper helper = new StopOpenHelper(context);
        helper.addFavourite("1234", "Home");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Stop 1234 has the top count but is already a named favourite, so with a limit of 2 the
        // automatic entries are 2345 (3) and then 1000 (2). Stop 3456 (1) falls past the limit.
        Object[][] counts = {{"1234", 5}, {"1000", 2}, {"2345", 3}, {"3456", 1}};
        for (Object[] count : counts) {
            db.execSQL("INSERT INTO AUTO_FAVOURITES ( BUS_NUMBER, TIMES_RETRIEVED ) VALUES ( ?, ? )", count);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_auto_populate", true).putString("prefs_num_to_populate", "2").commit();

        assertArrayEquals(new String[]{"Favourites", "1234 - Home", "2345 * River Road / Bridge", "1000 * Main Street / Station"},
                helper.getFavourites());
    }

    @Test
    public void upgradeFromBeforeVersion8ReloadsStopsKeepsFavouritesAndAddsAutoFavourites() {
        // The old file is created under the same name the helper opens, with the old tables and
        // version 7, so the first open goes through the upgrade.
        SQLiteDatabase old = context.openOrCreateDatabase("STO_BUS_FINDER", Context.MODE_PRIVATE, null);
        old.execSQL("create table STO_STOP ( STOP_ID INTEGER PRIMARY KEY AUTOINCREMENT, INFOBUS_NUMBER NUMBER(4) NOT NULL,"
                + " ENGLISH_NAME TEXT NOT NULL, FRENCH_NAME TEXT NOT NULL );");
        old.execSQL("INSERT INTO STO_STOP ( INFOBUS_NUMBER, ENGLISH_NAME, FRENCH_NAME ) VALUES ( 9000, 'Old', 'Vieux' );");
        old.execSQL("create table STO_FAVOURITES ( INFOBUS_NUMBER NUMBER(4) PRIMARY KEY, FAVOURITE_NAME TEXT NOT NULL );");
        old.execSQL("INSERT INTO STO_FAVOURITES VALUES ( 1234, 'Home' );");
        old.setVersion(7);
        old.close();

        StopOpenHelper helper = new StopOpenHelper(context);
        String[] stops = helper.getAllStops();
        // The old stop 9000 is gone, and the six current stops are loaded in its place.
        assertEquals(6, stops.length);
        assertEquals("1000 - Main Street / Station", stops[0]);
        assertArrayEquals(new String[]{"Favourites", "1234 - Home"}, helper.getFavourites());
        // This insert fails if AUTO_FAVOURITES is missing, so its running proves the upgrade
        // created the table.
        helper.getWritableDatabase().execSQL("INSERT INTO AUTO_FAVOURITES ( BUS_NUMBER, TIMES_RETRIEVED ) VALUES ( 1234, 1 )");
    }
}
