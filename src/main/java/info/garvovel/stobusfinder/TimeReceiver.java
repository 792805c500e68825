package info.garvovel.stobusfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

// BroadcastReceiver to receive and process SMS replies containing bus times
public class TimeReceiver extends BroadcastReceiver {
    // Stores information about the Activity that created the receiver
    private TextView txtTimes;
    private Button btnAddFavourite;
    private LinearLayout lytEditFavourite;
    private StopOpenHelper dbOpenHelper;

    // Holds information about Intent events (e.g. SMS has been received)
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    // Holds the stop number that the user requested
    private String stop;

    // Firebase analytics, to monitor use of the app & determine the usual operation of the app
    private FirebaseAnalytics mFirebaseAnalytics;

    // Constructor: pass in variables required to access to the user interface,
    // and also the database of stops.
    public TimeReceiver(TextView txtTimes_in, Button btnAddFav_in,
                        LinearLayout lytEditFav_in, StopOpenHelper dbOpenHelper_in) {
        // Call the constructor in the parent class to ensure correct functionality
        // of the BroadcastReceiver.
        super();

        txtTimes = txtTimes_in;
        btnAddFavourite = btnAddFav_in;
        lytEditFavourite = lytEditFav_in;
        dbOpenHelper = dbOpenHelper_in;

        // This uses the TextView's context, so txtTimes must be non-null when the receiver is
        // constructed.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( txtTimes.getContext() );
    }

    // Allows setting of the stop externally, e.g. if the stop is entered programatically
    public void setStop(String _stop) {
        // Each valid stop line in a received reply also overwrites this, so it holds whichever of
        // the two came last.
        stop = _stop;
    }

    // Called when a broadcast/event is issued and we must respond
    // appropriately.
    @Override
    public void onReceive( Context context, Intent intent ) {
        // If there is no intent to the call, nothing needs to happen!
        if (intent.getAction() == null) {
            return;
        }

        // If an SMS has been received then we will look through the
        // PDUs to figure out who it is from and what it contains.
        if( intent.getAction().equals( SMS_RECEIVED ) ) {
            // Pass all received arguments from SMS into a Bundle in the variable args
            Bundle args = intent.getExtras();
            if (args == null) {
                return;
            }

            // The "pdus" extra holds one raw PDU per message part, and a long reply can arrive as
            // several parts.
            Object[] smsArray = (Object[]) args.get("pdus");
            if( smsArray == null || smsArray.length == 0 ) {
                return;
            }

            // Build up a new SMS message array using the appropriate length
            SmsMessage[] smsMessage = new SmsMessage[smsArray.length];

            // Use a StringBuilder for efficient string concatenation
            StringBuilder sb = new StringBuilder();

            // For each of the SMS messages generated, add their contents to the string builder
            // so that they can be stored in a single String
            for( int i = 0; i < smsArray.length; i++ ) {
                // Parts are appended in array order to rebuild the full reply text. The sender is
                // taken from the first part only.
                smsMessage[i] = SmsMessage.createFromPdu((byte[]) smsArray[i]);

                sb.append( smsMessage[i].getMessageBody() );
            }

            // Get the sender of the SMS (will be the MobiliseWeb number)
            String address = smsMessage[0].getOriginatingAddress();

            // Store the whole SMS body
            String completeMessage = sb.toString();

            // Using the values that we stored into completeMessage and address,
            // only continue if we got a valid SMS from the MobiliseWeb SMS number.
            if( PhoneNumberUtils.compare("819778", address) ||
                    PhoneNumberUtils.compare("+819778", address) ) {
                // The MobiliseWeb SMS text is presented as lines starting L for line,
                // T for time, S for Stop.  In order to extract useful information from the
                // text we split the whole SMS into individual lines
                String[] lines = completeMessage.split("\n");

                // Keep track of whether we find a valid stop
                boolean foundStop = false;

                // StringBuilder to concatenate the bus times extracted from the SMS.
                // We maintain the code of the bus and display the times until the bus is terminated.
                sb = new StringBuilder();

                // Loop through each line to extract any useful information
                for (String line : lines) {
                    // Empty lines are skipped because charAt(0) would throw on them. Lines
                    // starting with any letter other than L or S match no case and are ignored.
                    if (line.length() > 0) {
                        switch (line.charAt(0)) {
                            // Case L encompasses lines that tell of bus times
                            case 'L':
                                // Bus number will expand from column 7 to the first occurrence of :
                                // If : doesn't occur after 7 the line doesn't hold useful info
                                if (line.indexOf(":") > 6) {

                                    // Append the bus code up to and including the first :
                                    sb.append("\n")
                                            .append(context.getString(R.string.bus))
                                            .append(" ")
                                            .append(line.substring(6, line.indexOf(":") + 1));

                                    // If the bus is terminated then say it's terminated instead of showing time
                                    if( line.charAt( line.indexOf( ":" ) + 2 ) == 'T' ) {
                                        // Reached when the character two past the colon is 'T'.
                                        // The check needs at least two characters after the colon;
                                        // otherwise charAt throws out of onReceive.
                                        sb.append(" ").append(context.getString(R.string.ended));
                                    } else {
                                        // Everything after the colon is appended as is, including
                                        // the character right after it.
                                        sb.append(line.substring( line.indexOf( ":" ) + 1 ));
                                    }
                                }

                                break;

                            // Case S retrieves information about the stop including name and number
                            case 'S':
                                // The line needs at least five characters. A '-' at index 4 marks
                                // an invalid stop number, and no stop is recorded.
                                if( line.charAt( 4 ) == '-' ) {
                                    sb.append( context.getString( R.string.invalid_number ) );
                                } else {
                                    sb.append( context.getString( R.string.stop ) )
                                            .append( " " )
                                            .append( line.substring( 12 ) );

                                    foundStop = true;

                                    // The text from index 12 on becomes the key for the favourite
                                    // check and the counter, so it has to match the stop numbers
                                    // stored in the database.
                                    stop = line.substring( 12 );
                                }
                                break;
                        }
                    }
                }

                // Update the text box displaying the bus times to show the relevant information
                // extracted from the SMS.
                txtTimes.setText( sb.toString() );

                // Make a query to the database to find out whether the favourite already exists in
                // the database
                Cursor res = dbOpenHelper.getWritableDatabase().rawQuery(
                        "SELECT COUNT(FAVOURITE_NAME) FROM " +
                                StopOpenHelper.FAVOURITE_TABLE_NAME +
                                " WHERE INFOBUS_NUMBER = ?;", new String[]{stop});

                // If a valid stop was found, display a button to add or edit the favourite
                if( foundStop ) {
                    // If the stop already exists in the database then give them a button to edit it,
                    // else give them a button to add a new favourite.
                    if( res.moveToNext() && (res.getInt(0) > 0) ) {
                        lytEditFavourite.setVisibility(View.VISIBLE);
                    } else {
                        btnAddFavourite.setVisibility(View.VISIBLE);
                    }

                    // A counter failure is reported to Crashlytics and does not stop the analytics
                    // event. The times are already on screen by this point.
                    try {
                        incrementCounter(stop);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString( FirebaseAnalytics.Param.ITEM_NAME, completeMessage );
                    mFirebaseAnalytics.logEvent( "get_times_success", bundle );
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString( FirebaseAnalytics.Param.ITEM_NAME, completeMessage );
                    mFirebaseAnalytics.logEvent( "get_times_invalid_stop", bundle );
                }
                res.close();

                // Abort the broadcast as we have received the SMS containing the times, and
                // no other app needs to know about this.
                abortBroadcast();
            }
        }
    }

    // Adds one lookup to the 'auto_favourites' count.  If the stop name has not been previously
    // looked up then creates an entry in the table, otherwise increments the appropriate records.
    private void incrementCounter(String stop) {
        // The count is checked first so that a second INSERT for the same stop cannot break the
        // BUS_NUMBER primary key. Example: the first lookup of a stop inserts 1, and the third
        // lookup leaves TIMES_RETRIEVED at 3.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        // Get the current number of times that this stop has been looked up
        Cursor res = db.rawQuery(
                "SELECT COUNT(*) FROM AUTO_FAVOURITES WHERE BUS_NUMBER = ?;",
                new String[] {stop} );

        // If it is non-zero then it already exists, so increase the appropriate records,
        // else create a new record with times_retrieved set to 1.
        if( res.moveToNext() && (res.getInt(0) > 0) ) {
            db.execSQL("UPDATE AUTO_FAVOURITES SET TIMES_RETRIEVED = TIMES_RETRIEVED + 1 WHERE BUS_NUMBER = ?;",
                    new String[] {stop} );
        } else {
            db.execSQL("INSERT INTO AUTO_FAVOURITES ( BUS_NUMBER, TIMES_RETRIEVED ) VALUES ( ?, 1 );",
                    new String[] {stop} );
        }

        res.close();
        db.close();
    }
}
