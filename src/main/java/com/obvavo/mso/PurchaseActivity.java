/*
 * Looks up one subscriber by subscriber code or CAF number, shows the subscriber's details and
 * passes them on to SelectPackagesActivity. A search checks the input, switches the screen to its
 * progress panel and runs an UploadMaker GET request. Its Response_string callback parses the JSON
 * and then either fills the details panel or shows a message. The details, progress and message
 * panels are toggled so that one of them is visible at a time. The Next button reads the shown
 * name and code back from their TextViews and sends them with the package ids kept from the last
 * 200 response.
 */
package com.obvavo.mso;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.SelectPackagesActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {

    EditText searchEditText;
    RadioGroup searchOptions;
    /**
     * Set by the radio group. True sends the search text under subscriber_code, false under
     * caf_number, and the choice also picks which not-found message is shown.
     */
    boolean isSubscriberCode = true;
    ScrollView purchaseLayout;
    ConstraintLayout purchaseProgressLayout;
    private RelativeLayout purchaseMessageLayout;
    private TextView purchaseMessageTextView;
    private ImageView mIvCall;
    private common_class cc;
    /**
     * Price package ids from the most recent 200 response, sent to SelectPackagesActivity as
     * ACTIVATEDPACKIDS. The list is empty until such a response arrives.
     */
    private ArrayList<String> idsArrayList = new ArrayList<>();
    /**
     * Holds the latest search request so onDestroy can cancel it. Each search replaces it.
     */
    private UploadMaker getPendingList;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_purchase );
        Toolbar toolbar = findViewById ( R.id.purchase_toolbar );
        toolbar.setTitleTextColor ( Color.WHITE );
        toolbar.setTitle ( "Package Purchase" );
        setSupportActionBar ( toolbar );
        cc = new common_class ( this );
        searchEditText = findViewById ( R.id.edittext_subscriber_details );
        this.purchaseLayout = findViewById ( R.id.purchase_details_layout );
        this.purchaseMessageLayout = findViewById ( R.id.purchase_message_layout );
        this.purchaseMessageTextView = findViewById ( R.id.purchase_message_textView );
        this.mIvCall = findViewById ( R.id.mIvCall );
        Button mBtnNext = findViewById ( R.id.button_next_purchase );
        mBtnNext.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                gotoNextScreen ();
            }
        } );
        this.purchaseProgressLayout = findViewById ( R.id.purchase_progress_layout );
        // Neither the details nor the progress panel is shown before the first search. The message
        // panel keeps the visibility set in the layout.
        purchaseLayout.setVisibility ( View.GONE );
        purchaseProgressLayout.setVisibility ( View.GONE );
        searchOptions = findViewById ( R.id.purchase_radio_options );
        searchOptions.setOnCheckedChangeListener ( new RadioGroup.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                // Switching the option changes only the hint and the flag. The text already typed
                // is kept and is sent under the new key on the next search.
                if (checkedId == R.id.radiobutton_subscriber_code) {
                    isSubscriberCode = true;
                    searchEditText.setHint ( getString ( R.string.subscriber_code_label ) );
                } else if (checkedId == R.id.radiobutton_caf_number) {
                    isSubscriberCode = false;
                    searchEditText.setHint ( getString ( R.string.caf_number ) );
                }
            }
        } );
        findViewById ( R.id.img_search ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                closeKeyBoard ();
                performSearch ();
            }
        } );

        searchEditText.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // Brings back the cursor that closeKeyBoard hides after a search.
                searchEditText.setCursorVisible ( true );
            }
        } );

        mIvCall.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                TextView mTvNumber = findViewById ( R.id.purchase_mobile_no );
                // The number is shown as ": 9876543210", so the colon is removed and the space
                // trimmed to build tel:9876543210. ACTION_DIAL only opens the dialer with the
                // number filled in; it does not place the call.
                String number = mTvNumber.getText ().toString ().replace ( ":", "" ).trim ();
                Uri call = Uri.parse ( "tel:" + number );
                Intent surf = new Intent ( Intent.ACTION_DIAL, call );
                startActivity ( surf );
            }
        } );
    }

    /**
     * Builds the hand-off from what the details panel currently shows, not from the JSON, so it
     * reflects the last search that filled the panel.
     */
    private void gotoNextScreen () {
        try {
            Intent mIntent = new Intent ( this, SelectPackagesActivity.class );
            // If SelectPackagesActivity is already in the back stack, the activities above it are
            // cleared instead of stacking a second copy.
            mIntent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // The name is passed exactly as displayed, including the ": " prefix that
            // populateSubscriberList adds.
            mIntent.putExtra ( "CUSTOMER_NAME", ((TextView) findViewById ( R.id.name_textview )).getText ().toString () );
            mIntent.putStringArrayListExtra ( "ACTIVATEDPACKIDS", idsArrayList );
            String subscriberCode = ((TextView) findViewById ( R.id.subscriber_code )).getText ().toString ();
            // The shown ": AB123" becomes "AB123". Text with no colon is passed unchanged and
            // untrimmed.
            if (subscriberCode.contains ( ":" )) {
                subscriberCode = subscriberCode.replaceAll ( ":", "" );
                subscriberCode = subscriberCode.trim ();
            }
            mIntent.putExtra ( "subscriberCode", subscriberCode );
            startActivity ( mIntent );
        } catch (Exception se) {
            se.printStackTrace ();
        }

    }


    /**
     * Checks the input, shows the progress panel and sends the request. Its callback ends in
     * exactly one of populateSubscriberList or displayNoData.
     */
    private void performSearch () {
        String searchText = "";
        try {
            searchText = this.searchEditText.getText ().toString ();
            // A search text such as "ab" is rejected with a toast and no request is made. Spaces
            // count toward the three characters.
            if (searchText.isEmpty () || searchText.length () < 3) {
                AppUtils.getInstance ().showToast ( this, "Minimum 3 characters required." );
                return;
            }
            showProgressBar ();
            // The request-time choice is captured, so changing the radio option while the request
            // runs does not change which not-found message is shown.
            final boolean isSubscriberCodeFinal = this.isSubscriberCode;
            String url;
            // The session id is part of the request path
            url = APIConst.ipAddr.concat ( cc.getSessionId () )
                    .concat ( "/subscriptionsDetails" );
            Response_string<String> subscriberDetailsResponse = new Response_string<String> () {
                @Override
                public void OnRead_response (String response) {
                    AppUtils.getInstance ().EnableLogs ( "===subscriptionsDetails==>", " : " + response );
                    boolean isSuccess = false;
                    // An empty response, as judged by isnotempty, is shown as an invalid code or
                    // CAF number.
                    if (BaseActivity.APP_UTILS.isnotempty ( response )) {
                        try {
                            JSONObject jobRoot = new JSONObject ( response );
                            // An empty object {} skips this block, and the check after the try
                            // then shows the not-found message.
                            if (jobRoot.length () > 0) {
                                JSONObject responseStatus = jobRoot.getJSONObject ( "responseStatus" );
                                if (responseStatus.optString ( "statusCode", "" ).equals ( "200" )) {
                                    isSuccess = true;
                                    // The ids are taken from every subscription in the response,
                                    // even though only the first subscription is displayed.
                                    idsArrayList = getActivatedPackages ( response );
                                    if (jobRoot.getJSONArray ( "subscriptions" ).length () > 0) {
                                        populateSubscriberList ( jobRoot.getJSONArray ( "subscriptions" ).getJSONObject ( 0 ) );
                                    } else {
                                        // A 200 status with an empty subscriptions array still
                                        // counts as success, so only this message is shown.
                                        if (isSubscriberCodeFinal)
                                            displayNoData ( "Invalid Subscriber code" );
                                        else {
                                            displayNoData ( "Invalid Caf Number" );
                                        }
                                    }
                                }
                                // On a non-200 status the server's statusMessage is shown; it may
                                // be an empty string. The return keeps the generic not-found
                                // message from replacing it.
                                if (!isSuccess) {
                                    displayNoData ( responseStatus.optString ( "statusMessage", "" ) );
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A 200 answer without a usable subscriptions array is shown as not found.
                            isSuccess = false;
                            e.printStackTrace ();
                        }
                        if (!isSuccess) {
                            if (isSubscriberCodeFinal)
                                displayNoData ( "Invalid Subscriber code" );
                            else {
                                displayNoData ( "Invalid Caf Number" );
                            }
                        }
                    } else {
                        if (isSubscriberCodeFinal)
                            displayNoData ( "Invalid Subscriber code" );
                        else {
                            displayNoData ( "Invalid Caf Number" );
                        }
                    }
                }
            };
            // Keys and values are paired by position, five of each, so the order of the add calls
            // on both lists must match.
            ArrayList<String> ent_keys = new ArrayList<String> ();
            ArrayList<String> ent_values = new ArrayList<String> ();
            ent_keys.add ( "session_id" );
            ent_keys.add ( "offset" );
            ent_keys.add ( "max_limit" );
            if (isSubscriberCode) {
                ent_keys.add ( "subscriber_code" );
            } else {
                ent_keys.add ( "caf_number" );
            }
            ent_keys.add ( "service_type" );
            ent_values.add ( cc.getSessionId () );
            // Offset 0 with max_limit Const.limit_c asks for the first page of results.
            ent_values.add ( "0" );
            ent_values.add ( String.valueOf ( Const.limit_c ) );
            ent_values.add ( searchText );
            // service_type is sent as a single space.
            ent_values.add ( " " );
            // When there is no connection, no request is made and only a toast is shown.
            if (BaseActivity.APP_UTILS.isInternetAvialable ( this )) {
                getPendingList = new UploadMaker ( this, url, subscriberDetailsResponse, false, ent_keys, ent_values, "Subscriber Details", "GET" );
                getPendingList.execute ();
            } else {
                displayNoInternet ();
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Hides the details and progress panels and shows the given text in the message panel.
     */
    private void displayNoData (String message) {
        try {
            purchaseLayout.setVisibility ( View.GONE );
            purchaseProgressLayout.setVisibility ( View.GONE );
            purchaseMessageLayout.setVisibility ( View.VISIBLE );
            purchaseMessageTextView.setText ( message );
        } catch (Exception e) {
            e.printStackTrace ();
        }

    }

    /**
     * Hides the message and details panels while a request is in flight.
     */
    private void showProgressBar () {
        try {
            purchaseMessageLayout.setVisibility ( View.GONE );
            purchaseLayout.setVisibility ( View.GONE );
            purchaseProgressLayout.setVisibility ( View.VISIBLE );
        } catch (Exception e) {
            e.printStackTrace ();
        }

    }

    /**
     * Fills the details panel from one subscription object. Every value is shown after a ": "
     * prefix, which gotoNextScreen and the call button strip off again.
     */
    private void populateSubscriberList (JSONObject object) {
        try {
            purchaseLayout.setVisibility ( View.VISIBLE );
            purchaseMessageLayout.setVisibility ( View.GONE );
            purchaseProgressLayout.setVisibility ( View.GONE );
            String firstName = "";
            String lastName = "";
            if (BaseActivity.APP_UTILS.isnotempty ( object.optString ( "firstName", "" ) )) {
                firstName = object.optString ( "firstName", "" );
            }
            if (BaseActivity.APP_UTILS.isnotempty ( object.optString ( "lastName", "" ) )) {
                lastName = object.optString ( "lastName", "" );
            }
            // First name "Ann" with a missing last name gives "Ann ". If both names are missing,
            // the result is a single space.
            String fullName = firstName.concat ( " " ).concat ( lastName );
            String identifier = "";
            // Only the first device's identifier is shown. With no devices the identifier stays
            // empty and is shown as ": ".
            if (object.optJSONArray ( "subscriberDevices" ) != null && object.getJSONArray ( "subscriberDevices" ).length () > 0) {
                // getString throws if the first device has no identifier. The catch then leaves
                // the fields below holding their previous text.
                identifier = object.getJSONArray ( "subscriberDevices" ).getJSONObject ( 0 ).getString ( "identifier" );
            }
            // The call icon is shown only when a contact number exists, so the dialer is never
            // opened for "N/A".
            if (BaseActivity.APP_UTILS.isnotempty ( object.optString ( "contactNo", "" ) )) {
                ((TextView) findViewById ( R.id.purchase_mobile_no )).setText ( ": ".concat ( object.optString ( "contactNo" ) ) );
                mIvCall.setVisibility ( View.VISIBLE );
            } else {
                ((TextView) findViewById ( R.id.purchase_mobile_no )).setText ( ": ".concat ( "N/A" ) );
                mIvCall.setVisibility ( View.GONE );
            }

            ((TextView) findViewById ( R.id.name_textview )).setText ( ": ".concat ( fullName ) );
            // optString without a default returns "" for a missing key, so a missing key shows the
            // not-available text.
            if (AppUtils.getInstance ().isnotempty ( object.optString ( "subscriberCode" ) )) {
                ((TextView) findViewById ( R.id.subscriber_code )).setText ( ": ".concat ( object.optString ( "subscriberCode" ) ) );
            } else {
                ((TextView) findViewById ( R.id.subscriber_code )).setText ( ": ".concat ( getResources ().getString ( R.string.not_available ) ) );
            }
            if (AppUtils.getInstance ().isnotempty ( object.optString ( "cafNumber" ) )) {
                ((TextView) findViewById ( R.id.caf_number )).setText ( ": ".concat ( object.optString ( "cafNumber" ) ) );
            } else {
                ((TextView) findViewById ( R.id.caf_number )).setText ( ": ".concat ( getResources ().getString ( R.string.not_available ) ) );
            }
            ((TextView) findViewById ( R.id.device_identifier )).setText ( ": ".concat ( identifier ) );
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    private void displayNoInternet () {
        try {
            AppUtils.getInstance ().showToast ( this, getString ( R.string.no_Internet ) );
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    @Override
    protected void onDestroy () {
        checkAsyncState ();
        super.onDestroy ();
    }

    /**
     * Cancels the search only while it is still running, with interruption allowed. A finished or
     * never-started request is left alone.
     */
    private void checkAsyncState () {
        if (getPendingList != null) {
            if (getPendingList.getStatus () == AsyncTask.Status.RUNNING) {
                getPendingList.cancel ( true );
            }
        }
    }

    /**
     * Hides the soft keyboard and the cursor before a search. Tapping the field shows the cursor
     * again.
     */
    private void closeKeyBoard () {
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService ( Context.INPUT_METHOD_SERVICE );
        if (imm != null) {
            imm.hideSoftInputFromWindow ( searchEditText.getWindowToken (), 0 );
        }
        searchEditText.setCursorVisible ( false );
    }


    /**
     * Collects every pricePackageId across all subscriptions as strings. For example,
     * [{pricePackagesList:[{pricePackageId:12},{pricePackageId:7}]}] gives ["12","7"].
     */
    private ArrayList<String> getActivatedPackages (String jsonString) {
        ArrayList<String> packIdsList = new ArrayList<> ();
        try {

            JSONObject jobRoot = new JSONObject ( jsonString );
            if (jobRoot.has ( "subscriptions" )) {
                JSONArray jarrayAct = jobRoot.getJSONArray ( "subscriptions" );
                for (int i = 0; i < jarrayAct.length (); i++) {
                    JSONObject jobPack = jarrayAct.getJSONObject ( i );
                    if (jobPack.has ( "pricePackagesList" )) {
                        JSONArray jarrayid = jobPack.getJSONArray ( "pricePackagesList" );
                        for (int j = 0; j < jarrayid.length (); j++) {
                            JSONObject packObject = jarrayid.getJSONObject ( j );
                            // getInt throws if an id is missing or not numeric. The loop then
                            // stops and the ids gathered so far are returned.
                            packIdsList.add ( String.valueOf ( packObject.getInt ( "pricePackageId" ) ) );
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        return packIdsList;
    }
}
