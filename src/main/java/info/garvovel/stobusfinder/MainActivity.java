/*
 * Lets a user enter or pick a bus stop, sends the stop's four-character code by SMS to a fixed
 * number, and leaves replies to a TimeReceiver registered for incoming SMS broadcasts. The field's
 * autocomplete lists all stops and the spinner lists favourites; loadSuggestions reads both from
 * StopOpenHelper and runs again after every favourite change. The fetch button, the keyboard
 * action and the spinner all call fetchTimes. If any of three SMS permissions is missing,
 * fetchTimes requests them under TEXT_MESSAGING_ALLOWED so that EasyPermissions can call it again
 * once they are granted. currentStop links a sent request to the later add, edit and remove
 * dialogs, and it is saved and restored with the screen state.
 */
package info.garvovel.stobusfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends Activity {
    static final int TEXT_MESSAGING_ALLOWED = 15486;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while this activity
     * exists. fetchTimes and onRestoreInstanceState tell it which stop was requested.
     */
    private TimeReceiver timeReceiver;
    private StopOpenHelper dbOpenHelper;
    /**
     * Position 0 acts as a resting entry: the listener ignores it and returns the spinner to it
     * after each pick.
     */
    private Spinner ddlFavourites;
    private ClearableAutoCompleteTextView txtStop;
    /**
     * Set in fetchTimes, from an entry of at least four characters, and kept across a recreation.
     * It stays null until then, and the favourite dialogs act on it, not on the text field.
     */
    private String currentStop;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        dbOpenHelper = new StopOpenHelper(this.getBaseContext());
        txtStop = findViewById(R.id.txtStop);
        ddlFavourites = findViewById(R.id.ddlFavourites);
        // The receiver gets the same times view, add button and edit layout that fetchTimes hides
        // and fills, plus the shared database helper.
        timeReceiver = new TimeReceiver(findViewById(R.id.txtTimes), findViewById(R.id.btnAddFavourite), findViewById(R.id.lytEditFavourite), dbOpenHelper);
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // High priority so the reply SMS reaches this receiver early
        timeFilter.setPriority(1001);
        this.registerReceiver(timeReceiver, timeFilter);
        // Must come after txtStop and ddlFavourites are bound, since it installs the adapters on
        // both.
        loadSuggestions();
        ddlFavourites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos > 0) {
                    // The text is set before fetchTimes because fetchTimes reads the stop from
                    // txtStop and sends only its first four characters. An entry "1234 - Home"
                    // sends "1234".
                    txtStop.setText(parent.getItemAtPosition(pos).toString());
                    fetchTimes();
                    // Returning to 0 means that choosing the same favourite again is still a
                    // change and fires this listener.
                    ddlFavourites.setSelection(0);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, parent.getItemAtPosition(pos).toString());
                    mFirebaseAnalytics.logEvent("favourite_selected", bundle);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        txtStop.setImeActionLabel(this.getString(R.string.fetch_times), KeyEvent.KEYCODE_ENTER);
        txtStop.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any editor action fetches, whatever its id or key event. Returning true consumes
                // the action.
                fetchTimes();
                txtStop.clearFocus();
                return true;
            }
        });
        txtStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping opens the full suggestion list without typing; showSuggestions catches
                // any failure.
                showSuggestions(view);
            }
        });
        // Starts hidden; the watcher below shows the clear button only while the field holds text.
        txtStop.hideClearButton();
        txtStop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(txtStop.getText().length() > 0) {
                    txtStop.showClearButton();
                } else {
                    txtStop.hideClearButton();
                }
            }
        });
        loadAds();
    }

    /**
     * The ad view is hidden when loading fails and shown when an ad arrives, so a failed load
     * leaves no blank space.
     */
    private void loadAds() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                mAdView.setVisibility(View.GONE);
                super.onAdFailedToLoad(error);
                Bundle bundle = new Bundle();
                // The numeric error code is logged as a string parameter.
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, error + "");
                mFirebaseAnalytics.logEvent("ad_load_failed", bundle);
            }
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("ad_load_success", bundle);
            }
        });
    }

    /**
     * Builds fresh adapters from the database on every call and replaces the old ones. This is how
     * added, renamed or removed favourites and stops reach both widgets.
     */
    private void loadSuggestions() {
        ArrayAdapter<String> ddlAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ddlAdapter.addAll(dbOpenHelper.getFavourites());
        ddlFavourites.setAdapter(ddlAdapter);
        ArrayAdapter<String> txtAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        txtAdapter.addAll(dbOpenHelper.getAllStops());
        // AutoCompleteTextView treats a threshold at or below zero as one character, so typing one
        // character is enough to filter.
        txtStop.setThreshold(0);
        txtStop.setAdapter(txtAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Opens the settings screen with request code 1.
                this.startActivityForResult(settingsIntent, 1);
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("settings_opened", bundle);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing the results to EasyPermissions is what lets it call the @AfterPermissionGranted
        // method for the matching code, so fetchTimes resumes after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Click handler for the fetch button; the source view is not used.
     */
    public void fetchClickedHandler(View source) {
        fetchTimes();
    }

    /**
     * Sends nothing until all three permissions are held. Without them it only requests them and
     * logs the request. With them, an entry of at least four characters is sent as its first four;
     * a shorter entry only shows a toast.
     */
    @AfterPermissionGranted(TEXT_MESSAGING_ALLOWED)
    public void fetchTimes() {
        String[] permissions = {android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS, android.Manifest.permission.SEND_SMS};
        if (EasyPermissions.hasPermissions(this, permissions) == false) {
            EasyPermissions.requestPermissions(this, this.getString(R.string.justification_sms_permissions), TEXT_MESSAGING_ALLOWED, permissions);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("permissions_requested", bundle);
        } else {
            String searchText = txtStop.getText().toString();
            // For example, "123" shows the toast, while "12345" sends "1234".
            if (searchText.length() >= 4) {
                // The stop code is the first four characters of the entry
                String stop = searchText.substring(0, 4);
                // Set before sending, so even if sending throws, the favourite dialogs act on this
                // new code.
                currentStop = stop;
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // The four-character code is the whole message body. No sent or delivery
                    // intents are passed, so reaching the next line shows only that no exception
                    // was thrown.
                    smsManager.sendTextMessage("819778", null, stop, null, null);
                    // Both favourite controls are hidden and a fetching message is shown until the
                    // reply is handled.
                    findViewById(R.id.lytEditFavourite).setVisibility(View.GONE);
                    findViewById(R.id.btnAddFavourite).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtTimes)).setText(this.getString(R.string.fetching_times));
                    timeReceiver.setStop(stop);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stop);
                    mFirebaseAnalytics.logEvent("get_times_sms_sent", bundle);
                } catch (Exception e) {
                    ((TextView) findViewById(R.id.txtTimes)).setText(R.string.error_fetching_generic);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stop);
                    bundle.putString("error", e.getMessage());
                    mFirebaseAnalytics.logEvent("get_times_failed_sending", bundle);
                    Crashlytics.logException(e);
                }
            } else {
                Toast.makeText(getBaseContext(), this.getString(R.string.stop_contain_4_characters),
                        Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, searchText);
                mFirebaseAnalytics.logEvent("get_times_failed_less_than_4", bundle);
            }
        }
    }

    /**
     * Asks for a name and, on OK, stores it against currentStop, not against the current field
     * text. It then reloads both lists and swaps the add button for the edit layout. The name is
     * trimmed, and an empty name is passed on as it is. Cancel does nothing.
     */
    public void addFavourite(View source) {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_favourite))
                .setMessage(getString(R.string.enter_fav_name))
                .setView(input)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString().trim();
                        dbOpenHelper.addFavourite(currentStop, value);
                        loadSuggestions();
                        findViewById(R.id.lytEditFavourite).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnAddFavourite).setVisibility(View.GONE);
                        // Rewrites the field only if it still begins with the saved code. For
                        // example, "1234" with the name "Home" becomes "1234 - Home"; a field
                        // changed to another stop is left untouched.
                        if(txtStop.getText().toString().startsWith(currentStop)) {
                            txtStop.setText(currentStop + " - " + value);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, currentStop + " - " + value);
                        mFirebaseAnalytics.logEvent("favourite_added", bundle);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Pre-fills the dialog with the stored name for currentStop. On OK it saves the trimmed text
     * and reloads the lists.
     */
    public void editFavourite(View source) {
        final EditText input = new EditText(this);
        input.setText(dbOpenHelper.getFavouriteName(currentStop));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.edit_favourite))
                .setMessage(getString(R.string.enter_fav_name))
                .setView(input)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name shown and logged below is the value updateFavourite returns,
                        // not the raw typed text.
                        String value = dbOpenHelper.updateFavourite(currentStop, input.getText().toString().trim());
                        loadSuggestions();
                        if(txtStop.getText().toString().startsWith(currentStop)) {
                            txtStop.setText(currentStop + " - " + value);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, currentStop + " - " + value);
                        mFirebaseAnalytics.logEvent("favourite_changed", bundle);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * After confirmation, deletes the favourite for currentStop, reloads the lists and shows the
     * add button again in place of the edit layout. The field text is not changed.
     */
    public void removeFavourite(View source) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_favourite))
                .setMessage(getString(R.string.remove_prompt))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dbOpenHelper.deleteFavourite(currentStop);
                        loadSuggestions();
                        findViewById(R.id.lytEditFavourite).setVisibility(View.GONE);
                        findViewById(R.id.btnAddFavourite).setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, currentStop);
                        mFirebaseAnalytics.logEvent("favourite_removed", bundle);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    public void showSuggestions(View source) {
        try {
            // Any exception from opening the drop-down is printed and swallowed, so a tap never
            // crashes the screen.
            txtStop.showDropDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(timeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Times", ((TextView) findViewById(R.id.txtTimes)).getText().toString());
        outState.putString("Stop", txtStop.getText().toString());
        outState.putString("CurrentStop", currentStop);
        outState.putInt("AddFav", this.findViewById(R.id.btnAddFavourite).getVisibility());
        outState.putInt("EditFav", this.findViewById(R.id.lytEditFavourite).getVisibility());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores what onSaveInstanceState saved. Setting the field text fires the TextWatcher,
        // which brings the clear button into line.
        super.onRestoreInstanceState(savedInstanceState);
        String times = savedInstanceState.getString("Times");
        ((TextView) findViewById(R.id.txtTimes)).setText(times);
        String stop = savedInstanceState.getString("Stop");
        txtStop.setText(stop);
        currentStop = savedInstanceState.getString("CurrentStop");
        // Points the recreated receiver back at the stop awaiting a reply. This is null if no
        // fetch had happened.
        timeReceiver.setStop(currentStop);
        int vis = savedInstanceState.getInt("EditFav");
        // Any saved value other than VISIBLE, INVISIBLE included, is restored as GONE.
        if (vis == View.VISIBLE) {
            this.findViewById(R.id.lytEditFavourite).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.lytEditFavourite).setVisibility(View.GONE);
        }
        vis = savedInstanceState.getInt("AddFav");
        if (vis == View.VISIBLE) {
            this.findViewById(R.id.btnAddFavourite).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.btnAddFavourite).setVisibility(View.GONE);
        }
        // Rebuilds both suggestion lists from the database after the restore.
        this.loadSuggestions();
    }

}
