package info.garvovel.stobusfinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

// Open helper for the app database
class StopOpenHelper extends SQLiteOpenHelper {
    // Name and version number for the database
    private static final String DATABASE_NAME = "STO_BUS_FINDER";
    /**
     * Raising this number makes existing installs run onUpgrade, which is the only path that
     * reloads STO_STOP from bus_stops.txt after the first install.
     */
    private static final int DATABASE_VERSION = 10;

    // Table names for the stops and favourites tables
    private static final String STOP_TABLE_NAME = "STO_STOP";
    /**
     * Package-visible because TimeReceiver queries the favourites table by this name.
     */
    static final String FAVOURITE_TABLE_NAME = "STO_FAVOURITES";


    // Context variable to hold information about the application environment
    private Context localContext;

    StopOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Kept because onCreate and onUpgrade read the assets file through it, and the lookups
        // below read the language string through it.
        localContext = context;
    }

    // Called when the database is first created
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Everything below shares one try, and any failure, including a bad line in the assets
        // file, is thrown on, so SQLiteOpenHelper rolls the whole creation back.
        try {
            // Create the tables as follows:
            //
            // +------------------------------------------------------+
            // |                  STO_BUS_FINDER                      |
            // +------------------------------------------------------+
            // Table STO_STOP holds all information about stops:
            // STOP_ID is an arbitrary integer key
            // INFOBUS_NUMBER is the actual 4-digit number identifying the stop
            // ENGLISH_NAME and FRENCH_NAME hold information about the name of the stop
            db.execSQL("create table " + STOP_TABLE_NAME
                + " ( STOP_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " INFOBUS_NUMBER NUMBER(4) NOT NULL,"
                + " ENGLISH_NAME TEXT NOT NULL,"
                + " FRENCH_NAME TEXT NOT NULL );");

            // Table STO_FAVOURITES holds information about user-defined favourites:
            // INFOBUS_NUMBER is a 4-digit number identifying the stop
            // FAVOURITE_NAME is the user-defined name of the bus stop (can be empty)
            db.execSQL("create table " + FAVOURITE_TABLE_NAME
                    + " ( INFOBUS_NUMBER NUMBER(4) PRIMARY KEY,"
                    + " FAVOURITE_NAME TEXT NOT NULL );");

            // Read the "~"-separated bus stops file holding all the stops from the assets directory
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(localContext.getResources().getAssets().open("bus_stops.txt")));

            // Loop round and insert into the stops table as appropriate
            String mLine = reader.readLine();
            while (mLine != null) {
                // Each line must split into exactly three fields (number, English name, French
                // name) to match the three placeholders. String.split drops trailing empty fields,
                // so "1234~Name~" yields only two.
                db.execSQL("INSERT INTO " + STOP_TABLE_NAME +
                        " ( INFOBUS_NUMBER, ENGLISH_NAME, FRENCH_NAME )" +
                        " VALUES ( ?, ?, ? );", mLine.split("~"));

                mLine = reader.readLine();
            }
            reader.close();

            // Table AUTO_FAVOURITES holds information that determines which stops will
            // be automatically added to the user's favourites.
            // When the user searches for a particular bus stop, this is incremented to indicate
            // the number of times that stop has been searched (and thus whether it should be
            // "favourited" using this algorithm or not).
            // BUS_NUMBER is a 4-digit number identifying the stop
            // TIMES_RETRIEVED starts at 1 and is incremented when a new time is retrieved for
            // that particular bus stop
            db.execSQL("CREATE TABLE AUTO_FAVOURITES (" +
                    " BUS_NUMBER NUMBER(4) PRIMARY KEY," +
                    " TIMES_RETRIEVED NUMBER (4) NOT NULL " +
                    ");");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // If the database has been upgraded then this is called - it removes all previous information
    // and replaces it with up to date information.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop has its own try so that the recreate below still runs if the table is absent.
        try {
            // Drop the stops table
            db.execSQL("drop table " + STOP_TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only STO_STOP is rebuilt. STO_FAVOURITES is never touched here, so user favourites
        // survive upgrades, and AUTO_FAVOURITES counts survive from version 8 onwards.
        try {
            // Replace the stops table
            db.execSQL("create table " + STOP_TABLE_NAME
                    + " ( STOP_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " INFOBUS_NUMBER NUMBER(4) NOT NULL,"
                    + " ENGLISH_NAME TEXT NOT NULL,"
                    + " FRENCH_NAME TEXT NOT NULL );");

            // Repopulate the stops table with the latest stops
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(localContext.getResources().getAssets().open("bus_stops.txt")));

            String mLine = reader.readLine();
            while (mLine != null) {
                db.execSQL("INSERT INTO " + STOP_TABLE_NAME +
                        " ( INFOBUS_NUMBER, ENGLISH_NAME, FRENCH_NAME )" +
                        " VALUES ( ?, ?, ? );", mLine.split("~"));
                mLine = reader.readLine();
            }
            reader.close();

            // If the version is below 8 then create the auto favourites table which didn't exist previously
            if (oldVersion < 8) {
                // Drop the auto_favs table
                try {
                    // A failure here is only logged, and the create below still runs.
                    db.execSQL("DROP TABLE AUTO_FAVOURITES;");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                db.execSQL("CREATE TABLE AUTO_FAVOURITES (" +
                        " BUS_NUMBER NUMBER(4) PRIMARY KEY," +
                        " TIMES_RETRIEVED NUMBER (4) NOT NULL " +
                        ");");
            }
        } catch (Exception e) {
            // Thrown on so that the upgrade is rolled back and not marked done.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // Retrieves the favourites from the favourites table
    String[] getFavourites() {
        // Create empty string list to hold the favourites
        List<String> favouriteStops = new LinkedList<>();

        // Find out whether the locale is English or French - allows the app to get the appropriate
        // translation of text to show to the user
        boolean english = localContext.getString(R.string.language).equals("E");

        // Any failure is printed and whatever was collected so far is returned, so the result may
        // be empty or hold only the title.
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Cursor to loop through the results of the query to retrieve favourites
            Cursor res = db.rawQuery(
                    "SELECT INFOBUS_NUMBER, FAVOURITE_NAME FROM STO_FAVOURITES;", null );

            // Add a non-selectable title to the list of favourites
            favouriteStops.add(localContext.getString(R.string.favourites));

            // Loop through the results of the query, adding stops to the list of favourites for
            // listViewStops in the Activity
            if (res.moveToFirst()) {
                do {
                    // User favourites put " - " between number and name and automatic ones use " *
                    // ", so the two kinds stay distinguishable in the list.
                    favouriteStops.add(res.getString(0) + " - " + res.getString(1));
                } while( res.moveToNext() );
            }
            res.close();

            // If the user has requested that we should populate favourites automatically,
            // then fill in the list of favourites with their most-used stops.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(localContext);
            // Automatic entries are appended after the user's own, so they always follow them in
            // the list.
            if (preferences.getBoolean("pref_auto_populate", false)) {
                // Get all of the stop numbers provided by the algorithm that are not already
                // favourites, most retrieved first
                res = db.rawQuery(
                        "SELECT BUS_NUMBER FROM AUTO_FAVOURITES" +
                        " WHERE BUS_NUMBER NOT IN ( SELECT INFOBUS_NUMBER FROM STO_FAVOURITES )" +
                        "ORDER BY TIMES_RETRIEVED DESC;", null);

                // Only try to add the correct number of the user favouites, since this should be
                // configurable.
                int numToPopulate = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(localContext)
                                .getString("prefs_num_to_populate", "1"));

                // After retrieving results determine if there are any to display
                // If there are, add them to the list of favourites.
                if (res.moveToFirst()) {
                    // This counts only stops that have a name in STO_STOP, so numbers missing
                    // there are skipped without using up the quota. Example: with the setting at
                    // "2" and auto stops A, B, C in that order, where B has no name, A and C are
                    // shown.
                    int popCounter = 0;
                    do {
                        // Create a second cursor that will help to lookup the stop name as well as the number
                        Cursor inner_res = english ?
                                db.rawQuery("SELECT ENGLISH_NAME FROM STO_STOP" +
                                        " WHERE INFOBUS_NUMBER = ?;",
                                    new String[]{res.getString(0)}) :
                                db.rawQuery("SELECT FRENCH_NAME FROM STO_STOP" +
                                        " WHERE INFOBUS_NUMBER = ?;",
                                    new String[]{res.getString(0)});

                        // After retrieving results determine if there are any to display
                        // If there are, add them to the list of favourites.
                        if (inner_res.moveToFirst()) {
                            favouriteStops.add(res.getString(0) + " * " + inner_res.getString(0));
                            popCounter++;
                        }
                        inner_res.close();
                    } while (res.moveToNext() && (popCounter < numToPopulate));
                }
                res.close();
            }

            // Close the database, now that the query has finished & the results have been retrieved
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first element is the title unless opening the database or the first query failed.
        return favouriteStops.toArray(new String[favouriteStops.size()]);
    }

    // Gets all bus stops, used to fill listViewStops with all the stops (no user favourites in this case)
    String[] getAllStops() {
        // Create empty string list to hold the stops
        List<String> busStops = new LinkedList<>();

        try {
            // Get a readable database
            SQLiteDatabase db = this.getReadableDatabase();
            // Cursor to loop through the result of the query
            Cursor res = db.rawQuery(
                    "SELECT INFOBUS_NUMBER, ENGLISH_NAME, FRENCH_NAME FROM STO_STOP;", null );

            // Get the locale to act appropriately
            boolean english = localContext.getString(R.string.language).equals("E");

            // Loop through all of the results of the query recording the stop in English or French
            // as appropriate
            while( res.moveToNext() ) {
                // Column 1 is ENGLISH_NAME and column 2 is FRENCH_NAME. Any language string other
                // than "E" gives French.
                if( english ) {
                    busStops.add(res.getString(0) + " - " + res.getString(1));
                } else {
                    busStops.add(res.getString(0) + " - " + res.getString(2));
                }
            }

            res.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure this returns the rows read so far, possibly none.
        return busStops.toArray(new String[busStops.size()]);
    }

    // Get the name of a favourite stop
    String getFavouriteName(String stopId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor result = db.rawQuery(
                "SELECT FAVOURITE_NAME FROM " +
                FAVOURITE_TABLE_NAME +
                " WHERE INFOBUS_NUMBER = ?;", new String[]{stopId} );

        // Default favourite to an empty string if there are no stops assigned to it in the
        // favourites database.  Otherwise, set the favourite name to the result of the query.
        String favName = "";
        // An empty result is ambiguous: either no favourite exists, or one was stored with an
        // empty name. addFavourite stores "" when the stop number is not in STO_STOP.
        if( result.moveToFirst() ) {
            favName = result.getString(0);
        }

        result.close();
        db.close();

        return favName;
    }

    // Get the appropriate stop name in the current locale from the database,
    // for the given stop number.
    private String getStopName(String stopId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;

        // Initially default name to empty string and later set it to the result of the
        // query for the stop name.
        String stopName = "";

        // Get the English name if appropriate, otherwise give French name
        if( localContext.getString( R.string.language ).equals( "E" ) ) {
            result = db.rawQuery(
                    "SELECT ENGLISH_NAME FROM " +
                    STOP_TABLE_NAME +
                    " WHERE INFOBUS_NUMBER = ?;", new String[] {stopId} );
        } else {
            result = db.rawQuery(
                    "SELECT FRENCH_NAME FROM " +
                    STOP_TABLE_NAME +
                    " WHERE INFOBUS_NUMBER = ?;", new String[] {stopId} );
        }

        if( result.moveToFirst() ) {
            stopName = result.getString(0);
        }
        result.close();

        // This closes the database object the helper hands out, so callers must finish this lookup
        // before calling getWritableDatabase themselves.
        db.close();

        return stopName;
    }

    // Add a stop to a user's favourites with the given name.
    void addFavourite( String stopId, String favName_orig ) {
        String favName = favName_orig;
        // If they haven't given us a name, get the stop name from the database
        if( favName.isEmpty() ) {
            // The name is looked up before the database is opened below, because getStopName
            // closes it on the way out. For a number not in STO_STOP this returns "", and that
            // empty name is what gets stored.
            favName = getStopName( stopId );
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // INFOBUS_NUMBER is the primary key, so adding a stop that is already a favourite throws
        // an SQLException to the caller.
        db.execSQL( "INSERT INTO " + FAVOURITE_TABLE_NAME +
                " ( INFOBUS_NUMBER, FAVOURITE_NAME )" +
                " VALUES ( ?, ? );", new String[] {stopId, favName} );

        db.close();
    }

    // Function to update the name of a user's favourite stop.
    String updateFavourite( String stopId, String favName_orig ) {
        String favName = favName_orig;

        // If they haven't given us a name, get the stop name from the formal name
        if( favName.isEmpty() ) {
            // The same ordering as in addFavourite applies: the name lookup must finish before the
            // database is opened below.
            favName = getStopName( stopId );
        }

        // Create or open a database for writing.
        // Then overwrite the old stop name with the new stop name.
        SQLiteDatabase db = this.getWritableDatabase();
        // Updating a stop that is not a favourite changes no rows and raises no error.
        db.execSQL("UPDATE " + FAVOURITE_TABLE_NAME +
                " SET FAVOURITE_NAME = ?" +
                " WHERE INFOBUS_NUMBER = ?;", new String[] {favName, stopId} );

        db.close();

        // Returns the name actually stored, which is the looked-up stop name when the given one
        // was empty.
        return favName;
    }

    /**
     * Deleting a stop that is not a favourite does nothing.
     */
    void deleteFavourite( String stopId ) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete the specified favourite from the database
        db.execSQL(
            "DELETE FROM " + FAVOURITE_TABLE_NAME +
                " WHERE INFOBUS_NUMBER = ?;", new String[] {stopId} );

        db.close();
    }
}
