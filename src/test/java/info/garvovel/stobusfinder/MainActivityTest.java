/*
 * Robolectric tests that drive MainActivity through its views: typing a stop, tapping fetch,
 * delivering the SMS reply as a real SMS_RECEIVED broadcast and answering the favourites dialogs.
 * The helpers build on each other. fetch grants the permissions and clicks, fetchAndReceive adds
 * the reply, and addFavourite adds the dialog. Every test starts from a freshly set-up activity
 * and a cleared last-sent SMS. Tests that recreate the activity reassign `activity` from the
 * controller, so later helpers find views on the new instance. Dialogs, posted work and broadcasts
 * only take effect once the main looper is idled, which several helpers do before a result is
 * read.
 */
package info.garvovel.stobusfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the three permissions the lookup needs. grant() gives all of them to the shadow
     * application, and the permission test expects a request of exactly three.
     */
    static final String[] SMS_PERMISSIONS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
    /**
     * This reply uses the service's own wording. replyBecomesTimesAndIsNotPassedOn shows how the
     * activity rewrites it: "Stop number" becomes "Stop", "Ligne" becomes "Bus" and "Terminus"
     * becomes "ended".
     */
    static final String REPLY = "Stop number 1234\nLigne 33: 12:05 12:35\nLigne 57: Terminus";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // Clearing the shadow SmsManager's last message means lastSms() stays null until this test
        // itself sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        start();
    }

    void start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its listeners are set before a test touches them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void grant() {
        // A click only sees permissions granted before it, so helpers call this first. The
        // permission test instead calls it between the request and the result.
        shadowOf(activity.getApplication()).grantPermissions(SMS_PERMISSIONS);
    }

    /** Types the entry and taps the fetch button, with the SMS permissions granted. */
    void fetch(String entry) {
        grant();
        txtStop().setText(entry);
        activity.findViewById(R.id.btnFetch).performClick();
    }

    ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    ClearableAutoCompleteTextView txtStop() {
        return activity.findViewById(R.id.txtStop);
    }

    String times() {
        return ((TextView) activity.findViewById(R.id.txtTimes)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String[] favourites() {
        Spinner spinner = activity.findViewById(R.id.ddlFavourites);
        // Position 0 holds the dropdown's heading ("Favourites" in StopOpenHelperTest), so the
        // first real favourite is at index 1.
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = spinner.getItemAtPosition(i).toString();
        }
        return items;
    }

    static int timesRetrieved(Context context, String stop) {
        // The counter is read straight from the table. A stop that was never counted has no row,
        // and 0 is returned for it.
        Cursor c = new StopOpenHelper(context).getReadableDatabase().rawQuery(
                "SELECT TIMES_RETRIEVED FROM AUTO_FAVOURITES WHERE BUS_NUMBER = ?", new String[]{stop});
        return c.moveToFirst() ? c.getInt(0) : 0;
    }

    /** An SMS-DELIVER PDU with a UCS2 body, as the radio hands it to the system. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x04); // SMS-DELIVER, no more messages to send
        // The address length counts digits, not bytes, so "819778" gives 6, followed by three
        // bytes of digits.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte, with the first in the low nibble and the second in the
        // high nibble. An odd count pads the last high nibble with 0xF. For example, "819778"
        // gives 0x18, 0x79, 0x87, and the last byte of "5551234" is 0xF4.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS2
        out.write(new byte[]{0x62, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // 2026-01-01 00:00:00
        // The UCS2 body is big-endian UTF-16, so each character adds 2 to the length. The length
        // is a single byte, so a body must stay within 127 characters.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /**
     * Delivers the parts as one ordered SMS_RECEIVED broadcast and tells whether a receiver of
     * lower priority still got it.
     */
    boolean receive(String from, String... parts) {
        // Each part becomes its own PDU in the "pdus" extra, as a multi-part message arrives, so
        // the activity has to join them in order.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        // The flag is a one-element array so the anonymous receiver can set it from inside.
        final boolean[] passedOn = {false};
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // A receiver at priority 0 runs after those with higher priority. If the activity aborts
        // the ordered broadcast, this receiver never runs, and passedOn stays false.
        filter.setPriority(0);
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        }, filter);
        // The broadcast is sent ordered so that an abort by the activity's receiver has an effect.
        activity.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus), null);
        // Delivery is queued on the main looper. Idling runs every receiver before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return passedOn[0];
    }

    AlertDialog latestDialog() {
        // Dialogs are shown from posted work, so the looper is idled before asking for the latest
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the latest dialog: types the name, if it has a field, and taps OK. */
    void confirm(String name) {
        AlertDialog dialog = latestDialog();
        // A null name skips typing, for dialogs with no text field such as the removal
        // confirmation.
        if (name != null) {
            ((EditText) shadowOf(dialog).getView()).setText(name);
        }
        // After OK, the looper is idled so the dialog's work, such as saving and refreshing the
        // dropdown, finishes before any assertion.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stop fetched and its reply received: the add button shows. */
    void fetchAndReceive() {
        fetch("1234");
        // The reply comes from the lookup number. A reply from any other number is ignored (see
        // replyFromAnotherNumberChangesNothing).
        receive("819778", REPLY);
    }

    /** Adds the fetched stop 1234 as a favourite through the add button's dialog. */
    void addFavourite(String name) {
        fetchAndReceive();
        activity.findViewById(R.id.btnAddFavourite).performClick();
        confirm(name);
    }

    @Test
    public void lookupTextsTheFirstFourCharactersTo819778() {
        fetchAndReceive();
        // The second fetch uses favourite-style text. Only its first four characters are sent, and
        // the earlier reply's times and add button are reset.
        fetch("1234 - Home");

        assertEquals("819778", lastSms().getDestinationAddress());
        assertEquals("1234", lastSms().getText());
        assertEquals(activity.getString(R.string.fetching_times), times());
        assertEquals(View.GONE, visibility(R.id.btnAddFavourite));
        assertEquals(View.GONE, visibility(R.id.lytEditFavourite));
    }

    @Test
    public void keyboardActionLooksUpTimes() {
        grant();
        txtStop().setText("2345");
        // IME_ACTION_GO on the field starts the same lookup as the fetch button.
        txtStop().onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals("2345", lastSms().getText());
    }

    @Test
    public void shortEntryShowsToastAndSendsNothing() {
        // Three characters fail the length check, so a toast shows and nothing is sent.
        fetch("123");

        assertEquals(activity.getString(R.string.stop_contain_4_characters), ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheLookupRunsOnceGranted() {
        txtStop().setText("1234");
        // No grant() is called here, so the click only requests the permissions and holds the
        // lookup back.
        activity.findViewById(R.id.btnFetch).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.TEXT_MESSAGING_ALLOWED, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertNull(lastSms());

        grant();
        // new int[3] is three zeros, which equal PERMISSION_GRANTED, so the result reads as all
        // granted and the pending lookup of "1234" runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

        assertEquals("1234", lastSms().getText());
    }

    @Implements(SmsManager.class)
    public static class FailingSmsManager {
        @Implementation
        protected void sendTextMessage(String destination, String centre, String text, PendingIntent sent, PendingIntent delivered) {
            throw new IllegalStateException("no radio");
        }
    }

    @Test
    @Config(shadows = FailingSmsManager.class)
    public void failedSendShowsTheGenericError() {
        fetch("1234");

        // The thrown send is reported as the generic error in the times field, not as a crash.
        assertEquals(activity.getString(R.string.error_fetching_generic), times());
    }

    @Test
    public void replyBecomesTimesAndIsNotPassedOn() {
        fetch("1234");
        boolean passedOn = receive("819778", REPLY);

        // Two lines are rewritten into the app's wording, and the third shows "ended" in place of
        // "Terminus".
        assertEquals("Stop 1234\nBus 33: 12:05 12:35\nBus 57: ended", times());
        assertEquals(View.VISIBLE, visibility(R.id.btnAddFavourite));
        assertEquals(View.GONE, visibility(R.id.lytEditFavourite));
        // One valid reply creates the stop's counter row with a count of 1.
        assertEquals(1, timesRetrieved(activity, "1234"));
        assertFalse(passedOn);
    }

    @Test
    public void replyInTwoPartsIsJoinedAndEachLookupCounts() {
        fetchAndReceive();
        fetch("1234");
        // The reply is split inside a time. The joined parts give "12:05", and this second lookup
        // raises the count to 2.
        receive("819778", "Stop number 1234\nLigne 33: 12", ":05");

        assertEquals("Stop 1234\nBus 33: 12:05", times());
        assertEquals(2, timesRetrieved(activity, "1234"));
    }

    @Test
    public void invalidStopShowsTheInvalidNumberText() {
        fetch("9999");
        // "Stop-invalid" shows the invalid-number text, hides the add button and leaves no counter
        // row.
        receive("819778", "Stop-invalid");

        assertEquals(activity.getString(R.string.invalid_number), times());
        assertEquals(View.GONE, visibility(R.id.btnAddFavourite));
        assertEquals(0, timesRetrieved(activity, "9999"));
    }

    @Test
    public void replyFromAnotherNumberChangesNothing() {
        fetch("1234");
        // A reply from another number leaves the fetching text in place, and the broadcast reaches
        // the lower-priority receiver.
        boolean passedOn = receive("5551234", REPLY);

        assertEquals(activity.getString(R.string.fetching_times), times());
        assertEquals(View.GONE, visibility(R.id.btnAddFavourite));
        assertTrue(passedOn);
    }

    @Test
    public void addFavouriteWithAName() {
        addFavourite("Home");

        // The new favourite also replaces the field's text, and the edit controls take the add
        // button's place.
        assertEquals("1234 - Home", favourites()[1]);
        assertEquals("1234 - Home", txtStop().getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.lytEditFavourite));
        assertEquals(View.GONE, visibility(R.id.btnAddFavourite));
    }

    @Test
    public void favouriteWithoutANameTakesTheStopsNameAndItsReplyShowsEditControls() {
        // An empty name falls back to the stop's own name. A later lookup of a favourite stop
        // shows the edit controls rather than the add button.
        addFavourite("");
        assertEquals("1234 - Park Avenue / Library", favourites()[1]);

        fetchAndReceive();
        assertEquals(View.VISIBLE, visibility(R.id.lytEditFavourite));
        assertEquals(View.GONE, visibility(R.id.btnAddFavourite));
    }

    @Test
    public void renameFavouriteStartsFromItsName() {
        addFavourite("Home");
        activity.findViewById(R.id.btnEditFavourite).performClick();

        // The rename dialog opens with the favourite's current name already typed.
        assertEquals("Home", ((EditText) shadowOf(latestDialog()).getView()).getText().toString());
        confirm("Work");
        assertEquals("1234 - Work", favourites()[1]);
        assertEquals("1234 - Work", txtStop().getText().toString());
    }

    @Test
    public void removeFavouriteAfterConfirmation() {
        addFavourite("Home");
        activity.findViewById(R.id.btnRemoveFavourite).performClick();
        confirm(null);

        // Only the heading is left, and the stop can be added again.
        assertEquals(1, favourites().length);
        assertEquals(View.VISIBLE, visibility(R.id.btnAddFavourite));
        assertEquals(View.GONE, visibility(R.id.lytEditFavourite));
    }

    @Test
    public void pickingAFavouriteLooksItUp() {
        // The favourite is written before start() so the new activity's dropdown loads it.
        new StopOpenHelper(activity).addFavourite("2345", "Bridge");
        start();
        grant();
        Spinner ddlFavourites = activity.findViewById(R.id.ddlFavourites);
        // Picking the entry sends the lookup, and the dropdown goes back to the heading
        // afterwards.
        ddlFavourites.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2345", lastSms().getText());
        assertEquals(0, ddlFavourites.getSelectedItemPosition());
    }

    @Test
    public void suggestionsListEveryStopAndOpenOnATap() {
        ClearableAutoCompleteTextView txtStop = txtStop();
        // The adapter holds all six stops, each as number, " - " and English name.
        assertEquals(6, txtStop.getAdapter().getCount());
        assertEquals("1000 - Main Street / Station", txtStop.getAdapter().getItem(0));

        // A tap opens the suggestions even with an empty field.
        txtStop.performClick();
        assertTrue(txtStop.isPopupShowing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchLocaleGivesFrenchStopNames() {
        assertEquals("1000 - Rue Principale / Gare", txtStop().getAdapter().getItem(0));
    }

    @Test
    public void clearButtonFollowsTheTextAndEmptiesTheField() {
        ClearableAutoCompleteTextView txtStop = txtStop();
        // Index 2 is the end drawable, which is where the clear button sits. It is absent while
        // the field is empty and appears once there is text.
        assertNull(txtStop.getCompoundDrawables()[2]);
        txtStop.setText("12");
        assertNotNull(txtStop.getCompoundDrawables()[2]);

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at width - 1 lies in the button area, which starts at width minus right
        // padding minus the drawable's width. The field empties, and the button hides again.
        txtStop.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, txtStop.getWidth() - 1, 1, 0));

        assertEquals("", txtStop.getText().toString());
        assertNull(txtStop.getCompoundDrawables()[2]);
    }

    @Test
    public void turningTheDeviceKeepsTimesStopAndControls() {
        fetchAndReceive();
        txtStop().setText("1234 - Park");
        // recreate() destroys and rebuilds the activity from its saved state, so `activity` must
        // be fetched again.
        controller.recreate();
        activity = controller.get();

        assertEquals("Stop 1234\nBus 33: 12:05 12:35\nBus 57: ended", times());
        assertEquals("1234 - Park", txtStop().getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.btnAddFavourite));
        assertEquals(View.GONE, visibility(R.id.lytEditFavourite));

        // The add button still works, so the fetched stop number survived the rebuild as well as
        // the text.
        activity.findViewById(R.id.btnAddFavourite).performClick();
        confirm("Home");
        assertEquals("1234 - Home", favourites()[1]);
    }

    @Test
    public void replyAfterTurningTheDeviceIsStillShown() {
        fetch("9999");
        // The activity is rebuilt between the send and the reply, yet the reply must still reach
        // the new instance.
        controller.recreate();
        activity = controller.get();
        receive("819778", "Stop-invalid");

        assertEquals(activity.getString(R.string.invalid_number), times());
    }

    @Test
    public void bannerIsHiddenWhenNoAdLoads() {
        // Idling runs the ad view's posted load failure, after which the banner is gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, visibility(R.id.adView));
    }
}
