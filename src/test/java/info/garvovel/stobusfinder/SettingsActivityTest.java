/*
 * Tests SettingsActivity as reached from MainActivity's menu. Setup stores a lookup count of 2 for
 * stop 2345, clicks the settings item, checks that the started intent targets SettingsActivity and
 * builds it from that intent. tap(position) clicks a row of the preference list by index, as a
 * user would. Position 0 turns on automatic favourites and position 2 opens the reset dialog.
 * Results are checked through a fresh MainActivity or the counter table.
 */
package info.garvovel.stobusfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    MainActivity main;
    SettingsActivity settings;

    /** Counts some lookups, then opens the settings from MainActivity's menu. */
    @Before
    public void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stop has a count but is not a named favourite, so it can only appear as an automatic
        // entry.
        new StopOpenHelper(main).getWritableDatabase().execSQL(
                "INSERT INTO AUTO_FAVOURITES ( BUS_NUMBER, TIMES_RETRIEVED ) VALUES ( ?, ? )", new Object[]{"2345", 2});
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    void tap(int position) {
        // Clicking by list position goes through the same path as a user's tap. Idling lets the
        // preference's own work finish.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void automaticFavouritesJoinTheDropdownOnceTurnedOn() {
        tap(0);
        // A new MainActivity is built because the dropdown is filled when the activity is created.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Spinner ddlFavourites = main.findViewById(R.id.ddlFavourites);
        assertEquals(2, ddlFavourites.getCount());
        // Automatic entries use " * " in place of the " - " used by named favourites.
        assertEquals("2345 * River Road / Bridge", ddlFavourites.getItemAtPosition(1));
    }

    @Test
    public void resetEmptiesAutomaticFavourites() {
        tap(2);
        // tap(2) has opened the reset dialog. Its OK button clears the counts, and timesRetrieved
        // reads 0 once the row is gone.
        ResetAutoFavouritesPreference reset = (ResetAutoFavouritesPreference) settings.findPreference("pref_reset_auto_favourites");
        ((AlertDialog) reset.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, MainActivityTest.timesRetrieved(main, "2345"));
    }
}
