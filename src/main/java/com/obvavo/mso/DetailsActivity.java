/*
 * Shows one subscriber's details and package list, read from a JSON string in the launching
 * intent, and lets the user select packages and cancel, disconnect or activate them one request at
 * a time. Selection is kept in two places: the checked flags on the package models, and the row
 * positions stored as strings in integerArrayList, which row clicks toggle and which each bind
 * reads. Each button builds the selection and passes an action id, with this activity as onClick,
 * to showApiAlertDialog; click(actionId) then starts the matching chain. Each response callback
 * adds to the success or failure count and to apiFinishedTotalCount, which is also the index of
 * the next selected package. When the finished count equals the batch size, update() shows a
 * summary and resets the counters; otherwise the next request is sent, straight from the callback
 * on success or through displayData() on failure. While the processing overlay is visible, back
 * and toolbar home do nothing.
 */
package com.obvavo.mso;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavo.mso.API.DisconnectMaker;
import com.obvavo.mso.API.PostMaker;
import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Interfaces.onClick;
import com.obvavo.mso.Model.PackageModel;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own onClick listener: the buttons hand this instance and an action id to
 * showApiAlertDialog, and click(int) maps that id back to the cancel, disconnect or activate
 * chain.
 */
public class DetailsActivity extends BaseActivity implements onClick {

    private Context context;
    private Toolbar toolbar;
    private TextView txtSubCode, txtCafNo, txtName, txtCntNo, txtPackName, txtPackPrice, txtStbId;
    private TextView txtCancel, txtDisconnect, txtActivate;
    private ConstraintLayout cons_Packages, cons_processing;
    private LinearLayout linearLayout_Packages, linLay_active;
    private ImageView mIvCall;
    /**
     * Subscriber record parsed from the subObject extra. Its subscriberCode goes into every
     * request, and each PackageModel built in getPackagesList is given this object through
     * setJsonObject.
     */
    private JSONObject subJsonObject;
    /**
     * Select-all toggle. Its drawable is set by hand, and the isSelectAll field, not the box's own
     * checked state, decides what getCheckedPackageList returns.
     */
    private CheckBox cbSelectAll;
    private PackageDetailsAdapter packageDetailsAdapter;
    /**
     * packageModels is created in getPackagesList and stays null if the intent carries no
     * subObject. packageDummy receives the same entries once packages are loaded.
     */
    private ArrayList<PackageModel> packageModels, packageDummy = new ArrayList<>();
    private RecyclerView recyclerView_pac_details;
    private boolean isToggle = true;
    private common_class cc;

    /**
     * Holds this activity as the onClick handed to showApiAlertDialog. It is assigned in onCreate
     * before any button listener is attached.
     */
    private onClick onClick;

    /**
     * Action id of the batch in progress, one of the three ids below or 0. displayData reads it to
     * resume the same action after a failure.
     */
    private int btnClickId = 0;

    /**
     * The three action ids are only compared with one another, so any three distinct values work.
     * getSelectedItemTotalCount is the batch size, and apiFinishedTotalCount equals success plus
     * failure while also indexing selectPackageList. Example: with 3 selected and answers for the
     * first two, finished is 2, so index 2 is sent next.
     */
    private int disConnectPackId = 1002, cancelPackId = 1000, activatePackId = 1001, getSelectedItemTotalCount = 0, apiFinishedTotalCount = 0, apiSuccessTotalCount = 0, apiFailureTotalCount = 0;


    /**
     * Summary dialog title, set by click() for the action in progress and shown by
     * showCompleteDialog.
     */
    private String dialogTitle;
    private Response_string<String> GetCancelSubscriberResponse;
    /**
     * Selected adapter positions stored as strings, such as "0" and "2". Row clicks add and remove
     * them, manageSelectAll rebuilds the whole list, and onBindViewHolder draws check marks from
     * them.
     */
    private ArrayList<String> integerArrayList = new ArrayList<>();
    /**
     * Number of checked models, recounted from zero on each handleDisconnectButton call.
     */
    private int selectItemCount = 0;
    private boolean isSelectAllPackages = false;
    /**
     * isActive comes from the intent and chooses which buttons appear and which date each row
     * shows. A set isAdapterNotify suppresses one setDataToAdapter refresh. isSelectAll follows
     * the select-all toggle.
     */
    private boolean isActive = false, isAdapterNotify = false, isSelectAll = false;
    /**
     * Request tasks are kept in fields so onDestroy can cancel any that are still running.
     */
    private UploadMaker cancelPackApi;
    private DisconnectMaker bssLtvDisconnect, bssVodDisconnect, bssLtvActivate, bssVodActivate;
    private PostMaker mwVodDisconnect, mwVodActivate;
    /**
     * Packages the current action works on, rebuilt by getCheckedPackageList before each request.
     * It must stay the same while a batch runs, because apiFinishedTotalCount indexes into it.
     */
    private ArrayList<PackageModel> selectPackageList = new ArrayList<PackageModel>();
    /**
     * Request values for the package at the current index, filled by getPricePackId.
     * selectionMessage is the confirmation text passed to the dialog.
     */
    private String subscriptionStatus = "", pricePackageCode = "", pricePackageName = "", pricePackValue = "", selectionMessage = "";

    /**
     * Binds the views, loads the subscriber from the intent, then wires the buttons. The three
     * action buttons only build the selection and ask for confirmation; no request is sent until
     * click() runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        context = DetailsActivity.this;
        setActionBarTitle(R.string.details, true);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.details));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_arrow);
        }
        cc = new common_class(DetailsActivity.this);

        mIvCall = findViewById(R.id.cntValueCall);

        txtSubCode = findViewById(R.id.subCodeValue);
        txtCafNo = findViewById(R.id.cafNumberValue);
        txtName = findViewById(R.id.nameValue);
        txtCntNo = findViewById(R.id.cntValue);
        txtPackName = findViewById(R.id.packNameValue);
        txtPackPrice = findViewById(R.id.packPriceValue);
        txtStbId = findViewById(R.id.stbIdValue);
        recyclerView_pac_details = findViewById(R.id.recyclerView_pac_details);
        linearLayout_Packages = findViewById(R.id.linLay_packages);
        cbSelectAll = findViewById(R.id.img_toggle);

        txtDisconnect = findViewById(R.id.btn_disconnect);


        cons_processing = findViewById(R.id.cons_processing);

        txtCancel = findViewById(R.id.btn_cancel);
        txtActivate = findViewById(R.id.btn_active);
        linLay_active = findViewById(R.id.linLay_active);

        recyclerView_pac_details.setLayoutManager(new LinearLayoutManager(DetailsActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView_pac_details.setHasFixedSize(true);

        Intent intent = getIntent();
        // Without extras no subscriber is loaded, packageModels stays null and the detail views
        // keep whatever the layout gives them.
        if (intent != null && intent.getExtras() != null) {
            //getValues Intent
            if (intent.getExtras().containsKey("isActive")) {
                // true makes selected rows show the disconnect button and rows show their start
                // date. false shows the activate layout and the formatted request time instead.
                isActive = intent.getExtras().getBoolean("isActive");
            }
            if (intent.getExtras().containsKey("subObject")) {
                try {
                    // A malformed JSON string throws here; the catch logs it and the screen stays
                    // without subscriber data.
                    String sObj = intent.getStringExtra("subObject");
                    subJsonObject = new JSONObject(sObj);
                    // assignData also builds the package list and adapter, so it must run after
                    // subJsonObject is set.
                    assignData();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        onClick = this;

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel checks connectivity before building the selection, while disconnect and
                // activate build it first. With an empty selection, selectionMessage keeps the
                // text from an earlier click.
                if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
                    // Besides filling selectPackageList, this sets getSelectedItemTotalCount, the
                    // batch size that every response callback compares against.
                    getCheckedPackageList();
                    if (selectPackageList.size() == 1) {
                        selectionMessage = getString(R.string.cancelAlert);
                    } else if (selectPackageList.size() > 1) {
                        selectionMessage = getString(R.string.cancelAlertMultiple);
                    }
                    // The action id travels with the dialog so that click() knows which chain to
                    // start.
                    APP_UTILS.showApiAlertDialog(DetailsActivity.this, selectionMessage, cancelPackId, onClick);
                }
            }
        });

        txtDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCheckedPackageList();
                if (selectPackageList.size() == 1) {
                    selectionMessage = getString(R.string.package_deactivation_Alert);
                } else if (selectPackageList.size() > 1) {
                    selectionMessage = getString(R.string.package_deactivation_Alert_Multiple);
                }
                if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
                    APP_UTILS.showApiAlertDialog(DetailsActivity.this, selectionMessage, disConnectPackId, onClick);
                }
            }
        });

        txtActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCheckedPackageList();
                if (selectPackageList.size() == 1) {
                    selectionMessage = getString(R.string.package_activation_alert);
                } else if (selectPackageList.size() > 1) {
                    selectionMessage = getString(R.string.package_activation_alert_multiple);
                }
                if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
                    APP_UTILS.showApiAlertDialog(DetailsActivity.this, selectionMessage, activatePackId, onClick);
                }
            }
        });

        cbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips isSelectAll, swaps the drawable by hand and applies the new
                // state to every row through manageSelectAll.
                if (isSelectAll) {
                    cbSelectAll.setButtonDrawable(R.drawable.ic_unchecked);
                    isSelectAll = false;
                    manageSelectAll(false);
                } else {
                    cbSelectAll.setButtonDrawable(R.drawable.ic_activated_icon);
                    isSelectAll = true;
                    manageSelectAll(true);
                }
            }
        });

        mIvCall.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The view is looked up again by id. Its text carries the " : " prefix
                        // added by assignColon, so the prefix has to come off before dialing.
                        TextView txtCntNo = findViewById(R.id.cntValue);


                        String mobNumber = txtCntNo.getText().toString().trim();
                        // Example: " : 12345" trims to ": 12345" and becomes " 12345" once the
                        // colon is dropped, and that is what follows tel: in the URI.
                        if (mobNumber.contains(":")) {
                            mobNumber = mobNumber.replace(":", "");
                        }
                        Uri uri = Uri.parse("tel:" + mobNumber);
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);

                    }
                }
        );
    }

    /**
     * Called by a row click with that row's new state and the adapter's list, which is the same
     * list as packageModels. It recounts the checked models and ticks select-all when every one is
     * checked. It hides both buttons only after a deselect that leaves nothing checked; otherwise
     * isActive picks disconnect or the activate layout. Example: 3 rows, rows 0 and 2 checked,
     * then row 2 unchecked: the count is 1 and the buttons stay.
     */
    private void handleDisconnectButton(boolean isChecked, ArrayList<PackageModel> packageModels) {


        try {

            AppUtils.getInstance().EnableLogs("handleDisconnectButton", String.valueOf(isSelectAllPackages));
            boolean isDataAvailable = false;
            selectItemCount = 0;

            AppUtils.getInstance().EnableLogs("handleDisconnectButton 1 ", String.valueOf(isChecked));
            if (isChecked) {

                // Just after a check at least one row is selected, so the buttons show whatever
                // the count is.
                isDataAvailable = true;

                for (int i = 0; i < packageModels.size(); i++) {
                    if (packageModels.get(i).isChecked()) {
                        selectItemCount = selectItemCount + 1;
                    }
                }

                // This compares against the field rather than the parameter; both refer to the
                // adapter's list, so the sizes match.
                if (selectItemCount == this.packageModels.size()) {
                    cbSelectAll.setChecked(true);
                }

            } else {

                for (int i = 0; i < packageModels.size(); i++) {
                    if (packageModels.get(i).isChecked()) {
                        selectItemCount = selectItemCount + 1;
                    }
                }

                AppUtils.getInstance().EnableLogs("selectItemCount", String.valueOf(selectItemCount));
                if (selectItemCount == 0) {
                    isDataAvailable = false;
                    cbSelectAll.setChecked(false);
                } else if (selectItemCount > 0) {
                    isDataAvailable = true;
                }
                if (selectItemCount == this.packageModels.size()) {
                    cbSelectAll.setChecked(true);
                }

            }

            if (isDataAvailable == false && isChecked == false) {
                txtDisconnect.setVisibility(View.GONE);
                linLay_active.setVisibility(View.GONE);
            } else {
                if (isActive) {
                    txtDisconnect.setVisibility(View.VISIBLE);
                    linLay_active.setVisibility(View.GONE);
                } else {
                    txtDisconnect.setVisibility(View.GONE);
                    linLay_active.setVisibility(View.VISIBLE);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home is consumed even while the overlay is visible, so it does nothing until the
            // batch ends.
            case android.R.id.home:
                if (cons_processing.getVisibility() == View.GONE) {
                    onBackPressed();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each detail shows its value from subJsonObject behind the " : " prefix, or the na string
     * when the value is empty. An empty contactNo also hides the call icon, so there is nothing to
     * dial.
     */
    private void assignData() {
        //pass data to views
        if (APP_UTILS.isnotempty(subJsonObject.optString("subscriberCode", "")))
            assignColon(subJsonObject.optString("subscriberCode", ""), txtSubCode);
        else assignColon(getString(R.string.na), txtSubCode);

        if (APP_UTILS.isnotempty(subJsonObject.optString("cafNumber", "")))
            assignColon(subJsonObject.optString("cafNumber", ""), txtCafNo);
        else assignColon(getString(R.string.na), txtCafNo);

        if (APP_UTILS.isnotempty(subJsonObject.optString("contactNo", ""))) {
            assignColon(subJsonObject.optString("contactNo", ""), txtCntNo);
        } else {
            assignColon(getString(R.string.na), txtCntNo);
            mIvCall.setVisibility(View.INVISIBLE);
        }

        if (APP_UTILS.isnotempty(subJsonObject.optString("pricePackageName", "")))
            assignColon(subJsonObject.optString("pricePackageName", ""), txtPackName);
        else assignColon(getString(R.string.na), txtPackName);

        // optInt gives 0 when the key is missing or cannot be read as a number, and 0 passes this
        // test; only a negative value shows the na string. The text itself comes from optString,
        // so a value of 150 shows as the Rs string, a space and 150.
        if (subJsonObject.optInt("pricePackValue", 0) >= 0) {
            String rs = getString(R.string.Rs);
            assignColon(rs.concat(" ").concat(subJsonObject.optString("pricePackValue", "")), txtPackPrice);
        } else assignColon(getString(R.string.na), txtPackPrice);

        // Each part falls back to an empty string, and the join always puts a space between first
        // and last name.
        String fName = "", lName = "", name = "";
        if (APP_UTILS.isnotempty(subJsonObject.optString("firstName", "")))
            fName = subJsonObject.optString("firstName", "");
        if (APP_UTILS.isnotempty(subJsonObject.optString("lastName", "")))
            lName = subJsonObject.optString("lastName", "");
        name = fName.concat(" ").concat(lName);

        if (APP_UTILS.isnotempty(name)) assignColon(name, txtName);
        else assignColon(getString(R.string.na), txtName);

        String id = getMacId();
        if (APP_UTILS.isnotempty(id)) assignColon(id, txtStbId);
        else assignColon(getString(R.string.na), txtStbId);


        // This runs last; it creates packageModels and the adapter that the row clicks and buttons
        // rely on.
        getPackagesList();
    }

    /**
     * Returns the identifier of the first device object that has any keys. It returns an empty
     * string when subscriberDevices is missing, empty or holds only empty objects; getJSONArray
     * throws on a missing key, and the catch turns that into the empty result.
     */
    private String getMacId() {
        String id = "";
        try {
            if (subJsonObject != null) {
                JSONArray jsonArray = subJsonObject.getJSONArray("subscriberDevices");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject device = jsonArray.getJSONObject(i);
                        if (device.length() > 0) {
                            // optString gives "" when this device has no identifier, and later
                            // devices are not examined.
                            return device.optString("identifier", "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Builds one unchecked PackageModel for each entry of pricePackagesList, in array order, so
     * list position i matches array index i. If the key is missing, optJSONArray returns null and
     * length() throws. The catch logs it, the list stays empty and no adapter is set.
     */
    private void getPackagesList() {

        packageModels = new ArrayList<>();
        try {
            if (subJsonObject != null && subJsonObject.length() > 0) {
                JSONArray jsonPackArray = subJsonObject.optJSONArray("pricePackagesList");


                for (int i = 0; i < jsonPackArray.length(); i++) {

                    double pr = jsonPackArray.optJSONObject(i).optDouble("pricePackValue");
                    // Always two decimals: 150.5 becomes "150.50" and 99 becomes "99.00". This
                    // string is the price shown on the row and the pricePackValue sent on
                    // activation.
                    DecimalFormat df = new DecimalFormat("0.00");
                    String pricePackValue = df.format(pr);


                    String pricePackageId = jsonPackArray.optJSONObject(i).optString("pricePackageId");
                    String subscriptionStatus = jsonPackArray.optJSONObject(i).optString("subscriptionStatus");
                    String pricePackageCode = jsonPackArray.optJSONObject(i).optString("pricePackageCode");
                    String pricePackageName = jsonPackArray.optJSONObject(i).optString("pricePackageName");
                    long timeStamp = jsonPackArray.optJSONObject(i).optLong("requestReceivedTime");
                    // The startDate value is stored as the start date that rows show when isActive
                    // is true.
                    String cancelledDate = jsonPackArray.optJSONObject(i).optString("startDate", "");

                    PackageModel packageModel = new PackageModel();
                    packageModel.setPricePackValue(pricePackValue);
                    packageModel.setPricePackageId(pricePackageId);
                    packageModel.setSubscriptionStatus(subscriptionStatus);
                    packageModel.setPricePackageCode(pricePackageCode);
                    packageModel.setPackageName(pricePackageName);
                    // The same value goes into both name fields; rows display getPackageName, and
                    // requests read getPricePackageName.
                    packageModel.setPricePackageName(pricePackageName);
                    packageModel.setChecked(false);
                    packageModel.setTimeStamp(timeStamp);
                    packageModel.setJsonObject(subJsonObject);
                    // AppUtils derives the service type from the raw entry; disconnectPackage and
                    // activatePackage compare it with "LTV".
                    packageModel.setServiceType(AppUtils.getInstance().getPricePackServiceType(jsonPackArray.getJSONObject(i)));
                    packageModel.setStartDate(cancelledDate);

                    packageModels.add(packageModel);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a non-empty list gets an adapter. The adapter is given packageModels itself, so
        // checked flags set through either name land on the same models.
        if (packageModels.size() > 0) {
            packageDummy.clear();
            packageDummy.addAll(packageModels);

            packageDetailsAdapter = new PackageDetailsAdapter(context, packageModels);
            recyclerView_pac_details.setAdapter(packageDetailsAdapter);

        }

    }

    /**
     * Refreshes the rows unless isAdapterNotify is set. The flag is cleared afterwards either way,
     * so setting it skips exactly one refresh.
     */
    private void setDataToAdapter() {

        try {
            if (isAdapterNotify == false && packageDetailsAdapter != null) {
                AppUtils.getInstance().EnableLogs("setDataToAdapter", "setDataToAdapter");
                packageDetailsAdapter.notifyDataSetChanged();
            }

            isAdapterNotify = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With select-all on, every model is taken; otherwise only the checked ones. Both keep list
     * order. Example: rows 0 and 2 checked give a two-item list whose index 1 is row 2. Clearing
     * first stops earlier results from piling up. getSelectedItemTotalCount is updated only for a
     * non-empty result, so an empty selection leaves the previous batch size.
     */
    public void getCheckedPackageList() {
        selectPackageList.clear();

        if (isSelectAll) {
            selectPackageList.addAll(packageModels);
        } else {

            for (int i = 0; i < packageModels.size(); i++) {
                if (packageModels.get(i).isChecked()) {
                    selectPackageList.add(packageModels.get(i));
                }
            }
        }

        if (selectPackageList.size() > 0) {
            getSelectedItemTotalCount = selectPackageList.size();
        }

    }

    /**
     * Points subJsonObject at the object stored in the package at the current index. When nothing
     * is selected or the index is past the end, it leaves a new empty object instead.
     */
    private void getSubJsonObject() {
        subJsonObject = new JSONObject();
        getCheckedPackageList();
        if (apiFinishedTotalCount < selectPackageList.size()) {
            if (selectPackageList.size() > 0) {
                subJsonObject = selectPackageList.get(apiFinishedTotalCount).getJsonObject();
            }
        }
    }

    /**
     * Clears linearLayout_Packages and inflates one numbered row per package, so repeated calls do
     * not duplicate rows. Only the first row shows its button area. Example: names Basic and
     * Sports give "1. Basic" and "2. Sports".
     */
    private void loadPackageList(ArrayList<PackageModel> packageModels) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        linearLayout_Packages.removeAllViews();

        for (int i = 0; i < packageModels.size(); i++) {
            View v = inflater.inflate(R.layout.package_layout, null);

            ConstraintLayout buttons = v.findViewById(R.id.cons_Buttons);
            if (i == 0) {
                buttons.setVisibility(View.VISIBLE);
            }

            TextView txtPNameValue = v.findViewById(R.id.txtPackNameValue);
            TextView txtSTypeValue = v.findViewById(R.id.txtServiceTypeValue);

            String strPackName = String.valueOf(i + 1).concat(". ").concat(packageModels.get(i).getPackageName());

            txtPNameValue.setText(strPackName);
            txtSTypeValue.setText(packageModels.get(i).getServiceType());

            linearLayout_Packages.addView(v);
        }
    }

    /**
     * Sends the cancel request for the package at apiFinishedTotalCount. Through its callback it
     * then moves to the next package or ends the batch. A statusCode of "200" under responseStatus
     * counts as success. Any other code, an empty JSON object, an empty body or a parse error
     * counts as failure and goes through displayData, which resumes or ends the batch in the same
     * way.
     */
    private void cancelSubscription() {

        // Rebuilt on each step so that the callback compares against the current batch size.
        getCheckedPackageList();

        AppUtils.getInstance().EnableLogs("===select-item-count=>", " : " + getSelectedItemTotalCount);

        GetCancelSubscriberResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===cancelSubscription=>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);
                        if (job.length() > 0) {

                            JSONObject responseStatus = job.getJSONObject("responseStatus");
                            String status = responseStatus.optString("statusCode", "");
                            if (status.equals("200")) {

                                apiSuccessTotalCount = apiSuccessTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;

                                // Example: with 3 selected, a success that brings finished to 3
                                // calls update() for the summary; at 1 or 2 the next package is
                                // sent instead.
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    cancelSubscription();
                                }

                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount = apiFailureTotalCount + 1;
                            apiFinishedTotalCount = apiFinishedTotalCount + 1;
                            displayData();
                        }

                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }

                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        try {

            ArrayList<String> nameKeys = new ArrayList<>();
            ArrayList<String> nameValues = new ArrayList<>();


            // Keys and values are paired by position, so both lists must be built in the same
            // order.
            nameKeys.add("session_id"); //1
            nameKeys.add("subscriber_code"); //2// Using String
            nameKeys.add("price_package_id"); //3 //String
            nameKeys.add("subscription_status"); //4  //String

            nameValues.add(cc.getSessionId()); //1
            nameValues.add(subJsonObject.optString("subscriberCode", "")); //2
            // getPricePackId runs here and fills subscriptionStatus for the current package. It
            // must stay ahead of the next add, which reads that field.
            nameValues.add(String.valueOf(getPricePackId())); //3
            nameValues.add(subscriptionStatus); //4


            // the session id is left out of the log
            AppUtils.getInstance().EnableLogs("===nameValues==>", " : " + nameValues.subList(1, nameValues.size()));

            if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
                // The session value appears both in the URL path and as a request parameter.
                cancelPackApi = new UploadMaker(DetailsActivity.this, APIConst.ipAddr.concat(cc.getSessionId()).concat("/cancelStagingSubscriptions"), GetCancelSubscriberResponse, false, nameKeys, nameValues, "Cancel Pack API ", "GET");
                cancelPackApi.execute();
            } else {
                // Offline, the package counts as failed and the batch moves on.
                GetCancelSubscriberResponse.OnRead_response("");
            }


        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }
    }

    /**
     * Sends the disconnect for the package at apiFinishedTotalCount. getPricePackId is called for
     * its side effect of setting pricePackageCode, which callFinalDisconnectApi reads; its return
     * value is not needed here.
     */
    private void disconnectPackage() {
        getCheckedPackageList();

        getPricePackId();

        // Nothing is sent when the selection is empty.
        if (selectPackageList.size() > 0) {

            AppUtils.getInstance().EnableLogs("===ServiceType=>", " : " + selectPackageList.get(apiFinishedTotalCount).getServiceType());

            boolean isLTV = selectPackageList.get(apiFinishedTotalCount).getServiceType().equals("LTV");

            // Either service type takes the same path: the overlay is shown and the iptv
            // disconnect is posted.
            if (isLTV) {
                showProgress();
                callFinalDisconnectApi();
            } else {
                showProgress();
                callFinalDisconnectApi();
            }
        }

    }


    /**
     * Posts a BSS LTV disconnect with the subscriber code and the given package codes, and counts
     * the reply toward the disconnect batch. BSS replies are read under "Response Status" and
     * "Status Code", key names with spaces unlike the iptv replies. "200" counts as success. The
     * overlay is hidden as soon as any reply arrives.
     */
    private void checkDisconnectLTVApi(String packageCodes) {

        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                hideProgress();
                AppUtils.getInstance().EnableLogs("===checkDisconnectLTVApi=>", packageCodes + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);

                        if (job.length() > 0) {

                            JSONObject responseStatus = job.getJSONObject("Response Status");
                            String status = responseStatus.optString("Status Code", "");

                            if (status.equals("200")) {

                                apiSuccessTotalCount = apiSuccessTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;

                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    disconnectPackage();
                                }

                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount = apiFailureTotalCount + 1;
                            apiFinishedTotalCount = apiFinishedTotalCount + 1;
                            displayData();
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        JSONObject job = new JSONObject();
        try {

            job.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            job.put("Package Codes", packageCodes);

        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }

        // There is no offline branch here: without a connection no request is made, the callback
        // is not invoked and the counters do not move.
        if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
            bssLtvDisconnect = new DisconnectMaker(Const.LTV_PACKAGE_DEACTIVATION_API, callback, job.toString(), "Disconnect BSS LTV API");
            bssLtvDisconnect.execute();
        }
    }

    /**
     * Posts a BSS VOD disconnect with the package name, the price and three tax amounts. A "200"
     * reply does not count the package; it chains to callFinalDisconnectApi, whose reply does.
     * Every other outcome counts a failure here.
     */
    private void checkDisconnectVODApi(String packageName) {

        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                hideProgress();
                AppUtils.getInstance().EnableLogs("==checkDisconnectVODApi=>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);
                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("Response Status");
                            String status = responseStatus.optString("Status Code", "");

                            if (status.equals("200")) {
                                callFinalDisconnectApi();
                            } else {

                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount = apiFailureTotalCount + 1;
                            apiFinishedTotalCount = apiFinishedTotalCount + 1;
                            displayData();
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        JSONObject job = new JSONObject();
        try {

            job.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            job.put("Package Name", packageName);
            job.put("Price", pricePackValue);
            // Each tax is getTaxForPrice applied to the price parsed as an int and the matching
            // Const percentage.
            job.put("Service Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.SERVICE_TAX_PERCENT));
            job.put("Swatcha Bharat Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.SWB_TAX_PERCENT));
            job.put("kisan Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.KISAN_TAX_PERCENT));

        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }
        if (APP_UTILS.isInternetAvialable(context)) {
            bssVodDisconnect = new DisconnectMaker(Const.VOD_PACKAGE_DEACTIVATION_API, callback, job.toString(), "Disconnect BSS VOD API");
            bssVodDisconnect.execute();
        }
    }

    /**
     * Posts the disconnect for pricePackageCode to the iptv/package/disconnect path, with session
     * and subscriber code as parameters. Success here is statusCode "202", not the "200" used by
     * the cancel and activate calls. On success the batch ends or disconnectPackage sends the next
     * package; other outcomes count a failure through displayData. Offline, the callback is fed an
     * empty string and counts a failure.
     */
    private void callFinalDisconnectApi() {
        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {

                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);
                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("responseStatus");
                            String status = responseStatus.optString("statusCode", "");

                            if (status.equals("202")) {
                                apiSuccessTotalCount = apiSuccessTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    disconnectPackage();
                                }

                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount = apiFailureTotalCount + 1;
                            apiFinishedTotalCount = apiFinishedTotalCount + 1;
                            displayData();
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        try {

            ArrayList<String> nameKeys = new ArrayList<>();
            ArrayList<String> nameValues = new ArrayList<>();


            nameKeys.add("session_id");
            nameKeys.add("subscriber_code");

            nameValues.add(cc.getSessionId());
            nameValues.add(subJsonObject.optString("subscriberCode", ""));


            if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {

                // Body example for code P10: {"pricePack":[{"pricePackCode":"P10"}]}.
                mwVodDisconnect = new PostMaker(APIConst.ipAddr.concat("iptv").concat("/package/disconnect"), callback,
                        DetailsActivity.getPricePackageObject(String.valueOf(pricePackageCode)), nameKeys, nameValues, "Disconnect VOD API");
                mwVodDisconnect.execute();
            } else {
                callback.OnRead_response("");
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }


    }

    /**
     * Ends a batch once every selected package has an answer. showCompleteDialog reads the
     * counters, so it must run before resetApiCountValues sets them to zero. checkAsyncState runs
     * whether or not the batch ended.
     */
    public void update() {

        AppUtils.getInstance().EnableLogs("===update-count=>", getSelectedItemTotalCount + " : "
                + apiSuccessTotalCount + " : " + apiFailureTotalCount);

        if (getSelectedItemTotalCount == apiFinishedTotalCount) {

            showCompleteDialog();
            resetApiCountValues();

            cons_processing.setVisibility(View.GONE);
        }

        checkAsyncState();
    }

    /**
     * Example message for 3 selected with 2 successes: "Total selected items : 3", "Success : 2"
     * and "Failure : 1" on three lines. The dialog cannot be cancelled. OK starts NewHomeActivity
     * with NEW_TASK and CLEAR_TASK, which clears the existing task, so this screen does not stay
     * in the back stack.
     */
    private void showCompleteDialog() {
        try {
            String mMessage = "Total selected items : " + getSelectedItemTotalCount
                    + "\n" + "Success : " + apiSuccessTotalCount
                    + "\n" + "Failure : " + apiFailureTotalCount;

            AlertDialog completeDialog = new AlertDialog.Builder(context)
                    .setTitle(dialogTitle)
                    .setMessage(mMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(context, NewHomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            dialog.dismiss();

                        }
                    })
                    .create();

            completeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels bssLtvDisconnect if it is still running; the other tasks are left to onDestroy.
     */
    private void checkAsyncState() {


        if (bssLtvDisconnect != null && bssLtvDisconnect.getStatus() == AsyncTask.Status.RUNNING) {
            bssLtvDisconnect.cancel(true);
        }
    }

    /**
     * Zeroes the batch counters, so the next action starts again at index 0 with an empty tally.
     */
    private void resetApiCountValues() {
        apiFailureTotalCount = 0;
        apiFinishedTotalCount = 0;
        apiSuccessTotalCount = 0;
        getSelectedItemTotalCount = 0;
    }

    /**
     * Wraps one code in the pricePack array shape that the iptv disconnect expects. The result is
     * serialized as a string, so a failing put still returns at least an empty object.
     */
    public static String getPricePackageObject(String pack) {
        JSONObject JOB = new JSONObject();
        try {

            JSONArray jsonArray = new JSONArray();

            JSONObject job = new JSONObject();
            job.put("pricePackCode", pack);
            jsonArray.put(job);

            JOB.put("pricePack", jsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return JOB.toString();
    }

    /**
     * The overlay's visibility also serves as the busy flag: back and home are ignored while it is
     * VISIBLE.
     */
    private void showProgress() {
        cons_processing.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        cons_processing.setVisibility(View.GONE);
    }

    /**
     * Continues a batch after a failure. When the failed package was the last one, the overlay is
     * hidden and update() shows the summary; otherwise the chain recorded in btnClickId sends the
     * next package. Example: 3 selected and the second fails, so finished becomes 2 and index 2
     * goes out next. Only one id can match, so at most one chain resumes.
     */
    private void displayData() {

        AppUtils.getInstance().EnableLogs("===displayData-count=>", getSelectedItemTotalCount + " : " + apiFinishedTotalCount);

        if (getSelectedItemTotalCount == apiFinishedTotalCount) {
            cons_processing.setVisibility(View.GONE);
            update();
        } else {

            AppUtils.getInstance().EnableLogs("===btnClickId=>", " : " + btnClickId);

            if (btnClickId == cancelPackId) {
                cancelSubscription();
            }
            if (btnClickId == activatePackId) {
                activatePackage();
            }
            if (btnClickId == disConnectPackId) {
                disconnectPackage();
            }
        }


    }

    /**
     * Activation counterpart of disconnectPackage. getPricePackId fills pricePackageCode and
     * pricePackValue for the current index, then callFinalActivateVODApi posts them. Either
     * service type takes that path. Any exception is logged and nothing is sent.
     */
    private void activatePackage() {


        getCheckedPackageList();

        getPricePackId();

        try {
            if (selectPackageList.size() > 0) {
                boolean isLTV = selectPackageList.get(apiFinishedTotalCount).getServiceType().equals("LTV");
                AppUtils.getInstance().EnableLogs("===ServiceType=>", " : " + selectPackageList.get(apiFinishedTotalCount).getServiceType());
                if (isLTV) {
                    showProgress();
                    callFinalActivateVODApi();
                } else {
                    showProgress();
                    callFinalActivateVODApi();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a BSS LTV activation with the subscriber code, pricePackageName of the current
     * package, the given codes and empty strings for the other keys. A "200" reply counts a
     * success and ends or continues the activate batch. Another status, an empty body or a parse
     * error counts a failure. Offline, nothing is sent.
     */
    private void checkActivateLTVApi(String packageCode) {

        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===checkActivateLTVApi=>", packageCode + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);

                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("Response Status");
                            String status = responseStatus.optString("Status Code", "");

                            if (status.equals("200")) {
                                apiSuccessTotalCount = apiSuccessTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    activatePackage();
                                }
                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        JSONObject job = new JSONObject();
        try {

            job.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            job.put("Package Name", pricePackageName);
            job.put("Package Codes", packageCode);
            job.put("Coprus Activated Date", "");
            job.put("Price", "");
            job.put("Service Tax Amount", "");
            job.put("Swatcha Bharat Tax Amount", "");
            job.put("kisan Tax Amount", "");
            job.put("ReferenceId", "");

        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }

        if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
            bssLtvActivate = new DisconnectMaker(Const.LTV_PACKAGE_ACTIVATION_API, callback, job.toString(), "Activate BSS LTV API");
            bssLtvActivate.execute();
        }
    }

    /**
     * Posts a BSS VOD activation with the name, price and taxes. A "200" reply hands over to
     * callFinalActivateVODApi, which does the counting. Another status, an empty body or a parse
     * error counts a failure here.
     */
    private void checkActivateVODApi(String packageName) {
        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===checkActivateVODApi=>", packageName + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);
                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("Response Status");
                            String status = responseStatus.optString("Status Code", "");

                            if (status.equals("200")) {
                                callFinalActivateVODApi();
                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        JSONObject job = new JSONObject();
        try {

            job.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            job.put("Package Name", packageName);
            job.put("Package Codes", "");
            job.put("Coprus Activated Date", "");
            job.put("Price", pricePackValue);
            job.put("Service Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.SERVICE_TAX_PERCENT));
            job.put("Swatcha Bharat Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.SWB_TAX_PERCENT));
            job.put("kisan Tax Amount", APP_UTILS.getTaxForPrice(Integer.parseInt(pricePackValue), Const.KISAN_TAX_PERCENT));
            job.put("ReferenceId", "");

        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }
        if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
            bssVodActivate = new DisconnectMaker(Const.VOD_PACKAGE_ACTIVATION_API, callback, job.toString(), "Activate BSS VOD API");
            bssVodActivate.execute();
        }
    }

    /**
     * Posts pricePackageCode and pricePackValue to the iptv/package/purchased path. statusCode
     * "200" counts a success and then ends the batch or calls activatePackage for the next index.
     * Other outcomes, including the empty reply fed in when offline, count a failure and go
     * through displayData.
     */
    private void callFinalActivateVODApi() {
        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===callFinalActivateVODApi=>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject job = new JSONObject(response);

                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("responseStatus");
                            String status = responseStatus.optString("statusCode", "");

                            if (status.equals("200")) {
                                apiSuccessTotalCount = apiSuccessTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    activatePackage();
                                }
                            } else {
                                apiFailureTotalCount = apiFailureTotalCount + 1;
                                apiFinishedTotalCount = apiFinishedTotalCount + 1;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount = apiFailureTotalCount + 1;
                            apiFinishedTotalCount = apiFinishedTotalCount + 1;
                            displayData();
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount = apiFailureTotalCount + 1;
                        apiFinishedTotalCount = apiFinishedTotalCount + 1;
                        displayData();
                        e.printStackTrace();
                    }
                } else {
                    apiFailureTotalCount = apiFailureTotalCount + 1;
                    apiFinishedTotalCount = apiFinishedTotalCount + 1;
                    displayData();
                }
            }
        };

        try {
            JSONArray jsonArray = new JSONArray();

            JSONObject job = new JSONObject();
            // Body example: {"pricePack":[{"pricePackCode":"P10","pricePackValue":"150.50"}]},
            // where the value is the two-decimal string built in getPackagesList.
            job.put("pricePackCode", pricePackageCode);
            job.put("pricePackValue", pricePackValue);
            jsonArray.put(job);

            JSONObject requestBody = new JSONObject();
            requestBody.put("pricePack", jsonArray);

            ArrayList<String> nameKeys = new ArrayList<>();
            ArrayList<String> nameValues = new ArrayList<>();


            nameKeys.add("session_id");
            nameKeys.add("subscriber_code");

            nameValues.add(cc.getSessionId());
            nameValues.add(subJsonObject.optString("subscriberCode", ""));

            if (APP_UTILS.isInternetAvialable(context)) {
                mwVodActivate = new PostMaker(APIConst.ipAddr.concat("iptv").concat("/package/purchased"), callback, requestBody.toString(), nameKeys, nameValues, "Activate VOD API");
                mwVodActivate.execute();
            } else {
                callback.OnRead_response("");
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }


    }

    /**
     * Activates with the subscriber-level pricePackageCode and pricePackValue rather than a
     * selected package. getString throws if either key is missing, which hides the overlay and
     * shows a toast. The batch counters are not touched: "200" shows a toast and closes the
     * screen, and other replies call displayData and show an alert or a toast. Offline, no request
     * is made.
     */
    private void callFinalActivateApi() {

        Response_string callback = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                if (APP_UTILS.isnotempty(response)) {
                    boolean isFailed = false;
                    try {
                        JSONObject job = new JSONObject(response);

                        if (job.length() > 0) {
                            JSONObject responseStatus = job.getJSONObject("responseStatus");
                            String status = responseStatus.optString("statusCode", "");

                            try {
                                if (status.equals("200")) {
                                    APP_UTILS.showToast(DetailsActivity.this, getString(R.string.package_activated_successfully));
                                    DetailsActivity.this.finish();
                                } else {
                                    displayData();
                                    String strMsg = responseStatus.optString("statusCode", "").concat("_ ")
                                            .concat(responseStatus.optString("statusMessage", ""));
                                    APP_UTILS.showAlertDialog(DetailsActivity.this, getString(R.string.package_activation_failed), "M/W ".concat("_ ").concat(strMsg));
                                }
                            } catch (Exception e) {
                                displayData();
                                APP_UTILS.showToast(DetailsActivity.this, getString(R.string.package_activated_Exception));
                                e.printStackTrace();
                            }
                        } else {
                            isFailed = true;
                        }

                    } catch (Exception e) {
                        isFailed = true;
                        displayData();
                        APP_UTILS.showToast(DetailsActivity.this, getString(R.string.package_activated_Exception));
                        e.printStackTrace();
                    }

                    if (isFailed) {
                        displayData();
                        APP_UTILS.showToast(DetailsActivity.this, getString(R.string.package_activated_Exception));
                    }
                } else {
                    displayData();
                    APP_UTILS.showToast(DetailsActivity.this, getString(R.string.package_activated_Exception));
                }
            }
        };

        try {

            JSONArray jsonArray = new JSONArray();

            JSONObject job = new JSONObject();
            job.put("pricePackCode", subJsonObject.getString("pricePackageCode"));
            job.put("pricePackValue", subJsonObject.getString("pricePackValue"));

            jsonArray.put(job);

            JSONObject requestBody = new JSONObject();
            requestBody.put("pricePack", jsonArray);

            ArrayList<String> nameKeys = new ArrayList<>();
            ArrayList<String> nameValues = new ArrayList<>();


            nameKeys.add("session_id");
            nameKeys.add("subscriber_code");

            nameValues.add(cc.getSessionId());
            nameValues.add(subJsonObject.optString("subscriberCode", ""));


            if (APP_UTILS.isInternetAvialable(DetailsActivity.this)) {
                mwVodActivate = new PostMaker(APIConst.ipAddr.concat("iptv").concat("/package/purchased"), callback, requestBody.toString(), nameKeys, nameValues, "Activate VOD API");
                mwVodActivate.execute();
            }


        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
        }

    }

    /**
     * Ignored while the overlay is visible, so the screen cannot be closed in the middle of a
     * batch.
     */
    @Override
    public void onBackPressed() {
        if (cons_processing.getVisibility() == View.GONE) {
            super.onBackPressed();
        }

    }

    /**
     * Cancels each request task that is still running, with cancel(true) allowing an interrupt.
     * Tasks that have finished or never started are left as they are.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cancelPackApi != null && cancelPackApi.getStatus() == AsyncTask.Status.RUNNING) {
            cancelPackApi.cancel(true);
        }

        if (bssLtvDisconnect != null && bssLtvDisconnect.getStatus() == AsyncTask.Status.RUNNING) {
            bssLtvDisconnect.cancel(true);
        }

        if (bssVodDisconnect != null && bssVodDisconnect.getStatus() == AsyncTask.Status.RUNNING) {
            bssVodDisconnect.cancel(true);
        }

        if (bssLtvActivate != null && bssLtvActivate.getStatus() == AsyncTask.Status.RUNNING) {
            bssLtvActivate.cancel(true);
        }

        if (bssVodActivate != null && bssVodActivate.getStatus() == AsyncTask.Status.RUNNING) {
            bssVodActivate.cancel(true);
        }

        if (mwVodDisconnect != null && mwVodDisconnect.getStatus() == AsyncTask.Status.RUNNING) {
            mwVodDisconnect.cancel(true);
        }

        if (mwVodActivate != null && mwVodActivate.getStatus() == AsyncTask.Status.RUNNING) {
            mwVodActivate.cancel(true);
        }
    }

    /**
     * Example: "12345" is shown as " : 12345". An empty tag or a null view leaves the view
     * unchanged, which is why callers pass the na string instead of an empty value.
     */
    private void assignColon(String tag, TextView textView) {
        if (APP_UTILS.isnotempty(tag) && textView != null) {
            textView.setText(" : ".concat(tag));
        }
    }

    /**
     * Entry point for a confirmed action. The overlay is shown first, so back and home are blocked
     * from the first request. btnClickId and dialogTitle are reset and then set for a known id;
     * any other id starts no chain.
     */
    @Override
    public void click(int actionId) {

        cons_processing.setVisibility(View.VISIBLE);

        btnClickId = 0;
        dialogTitle = "";
        if (actionId == cancelPackId) {
            dialogTitle = "Cancel Status";
            btnClickId = actionId;
            cancelSubscription();
        } else if (actionId == disConnectPackId) {
            dialogTitle = "Disconnect Status";
            btnClickId = actionId;
            disconnectPackage();
        } else if (actionId == activatePackId) {
            dialogTitle = "Active Status";
            btnClickId = actionId;
            activatePackage();
        }
    }

    /**
     * Returns the price package id for the current index. As a side effect it sets
     * subscriptionStatus, pricePackageCode, pricePackageName and pricePackValue from that entry of
     * selectPackageList. The id read from pricePackagesList is replaced by the selected package's
     * id, so the result follows the selection. On an exception the error is logged, and fields not
     * yet set keep their earlier values.
     */
    private String getPricePackId() {

        String priceId = "";
        try {
            if (subJsonObject != null && subJsonObject.length() > 0) {

                if (subJsonObject.has("pricePackagesList")) {

                    JSONArray arrayPricePackList = subJsonObject.optJSONArray("pricePackagesList");

                    if (arrayPricePackList.length() > 0) {
                        // The array is indexed with the batch position too, and this entry must
                        // exist for the selected-package fields below to be read.
                        JSONObject arrayPricePackListItem = arrayPricePackList.getJSONObject(apiFinishedTotalCount);

                        if (arrayPricePackListItem.has("pricePackageId")) {
                            priceId = String.valueOf(arrayPricePackListItem.optInt("pricePackageId", 0));
                        }
                        subscriptionStatus = selectPackageList.get(apiFinishedTotalCount).getSubscriptionStatus();
                        pricePackageCode = selectPackageList.get(apiFinishedTotalCount).getPricePackageCode();
                        pricePackageName = selectPackageList.get(apiFinishedTotalCount).getPricePackageName();
                        pricePackValue = selectPackageList.get(apiFinishedTotalCount).getPricePackValue();
                        priceId = selectPackageList.get(apiFinishedTotalCount).getPricePackageId();
                    }


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priceId;
    }


    /**
     * Turning select-all on fills integerArrayList with every position from 0 to n-1. Turning it
     * off leaves the list empty, which deselects every row. Every model's checked flag is set to
     * match, and the refresh redraws the rows. With a package list, the buttons are switched
     * first, based only on the requested state.
     */
    private void manageSelectAll(boolean status) {

        // A subscriber without packages has no adapter and nothing to act on.
        if (packageDetailsAdapter == null) {
            return;
        }
        showHideButton(status);
        integerArrayList = new ArrayList<>();
        if (packageDetailsAdapter.List.size() > 0) {
            for (int k = 0; k < packageDetailsAdapter.List.size(); k++) {
                // The adapter's List is packageModels itself, so this flag is what
                // getCheckedPackageList reads on the next action.
                packageDetailsAdapter.List.get(k).setChecked(status);
                if (status) {
                    integerArrayList.add(String.valueOf(k));
                }
            }
            packageDetailsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps select-all in step after a row click. Positions are added only when absent, so
     * integerArrayList never holds more entries than the list, and any smaller count clears
     * select-all. Example: with 3 rows, positions 0, 1 and 2 set it; removing 1 clears it.
     */
    private void checkIfAllSelected() {

        if (packageDetailsAdapter.List.size() == integerArrayList.size()) {
            isSelectAll = true;
            cbSelectAll.setChecked(true);
            cbSelectAll.setButtonDrawable(R.drawable.ic_activated_icon);
        } else if (integerArrayList.size() <= packageDetailsAdapter.List.size()) {
            isSelectAll = false;
            cbSelectAll.setChecked(false);
            cbSelectAll.setButtonDrawable(R.drawable.ic_unchecked);
        }
    }

    /**
     * Same button rule as handleDisconnectButton, but driven only by the requested state. On shows
     * disconnect for active subscribers and the activate layout otherwise; off hides both.
     */
    private void showHideButton(boolean status) {
        if (status) {
            if (isActive) {
                txtDisconnect.setVisibility(View.VISIBLE);
                linLay_active.setVisibility(View.GONE);
            } else {
                txtDisconnect.setVisibility(View.GONE);
                linLay_active.setVisibility(View.VISIBLE);
            }
        } else {
            txtDisconnect.setVisibility(View.GONE);
            linLay_active.setVisibility(View.GONE);
        }
    }

    /**
     * Rows for packageModels; List is that same ArrayList, so the adapter and the activity change
     * the same checked flags. Row selection itself is kept in the outer integerArrayList.
     */
    private class PackageDetailsAdapter extends RecyclerView.Adapter<PackageDetailsAdapter.PackageDetailsHolder> {
        private Context context;
        private ArrayList<PackageModel> List;

        public PackageDetailsAdapter(Context context, ArrayList<PackageModel> list) {
            this.context = context;
            List = list;

        }


        @NonNull
        @Override
        public PackageDetailsHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new PackageDetailsHolder(
                    LayoutInflater.from(viewGroup.getContext()).
                            inflate(R.layout.package_detail_items, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final PackageDetailsHolder holder, final int i) {
            // Any exception while binding, such as a position outside the list, is caught and
            // logged.
            try {
                final int pos = holder.getAdapterPosition();
                final PackageModel model = List.get(pos);
                holder.txt_package_name.setText(model.getPackageName());

                String serviceType = List.get(pos).getServiceType();

                AppUtils.getInstance().EnableLogs("===service-type", " : " + serviceType);

                holder.txt_pricepack_value.setVisibility(View.VISIBLE);
                holder.txt_pricepack_value.setText(serviceType);

                // A null price shows the rupee symbol string followed by " 00".
                if (model.getPricePackValue() != null)
                    holder.txt_package_Price.setText(context.getString(R.string.rupee_symbol).concat(" ").concat(model.getPricePackValue()));
                else
                    holder.txt_package_Price.setText(context.getString(R.string.rupee_symbol).concat(" 00"));

                // Inactive subscribers see the formatted request time; active ones see the stored
                // start date as it came.
                if (isActive == false) {
                    holder.txt_time_stamp.setText(AppUtils.getInstance().getTimeInFormat(model.getTimeStamp()));
                    holder.txt_time_stamp.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_time_stamp.setText(model.getStartDate());
                    holder.txt_time_stamp.setVisibility(View.VISIBLE);
                }

                AppUtils.getInstance().EnableLogs("isSelectAllPackages bind ", String.valueOf(isSelectAllPackages));

                // Selection is read from integerArrayList here. A notifyDataSetChanged() after
                // changing that list, as manageSelectAll() does, redraws the rows from it.
                if (integerArrayList.contains(String.valueOf(pos))) {
                    holder.cb_package_details.setButtonDrawable(R.drawable.ic_activated_icon);
                    // packageModels and List are the same list, so both calls set the same model.
                    // Every bind rewrites the flag from integerArrayList.
                    packageModels.get(pos).setChecked(true);
                    List.get(pos).setChecked(true);
                } else {
                    holder.cb_package_details.setButtonDrawable(R.drawable.ic_unchecked);
                    packageModels.get(pos).setChecked(false);
                    List.get(pos).setChecked(false);
                }

                // The tag keeps the bound position, and the click listeners read it back from the
                // view.
                holder.cb_package_details.setTag(pos);


                holder.cb_package_details.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A click toggles the position's string in integerArrayList and the model
                        // flag, then updates the buttons and the select-all state.
                        int pos = (int) v.getTag();
                        if (!integerArrayList.contains(String.valueOf(pos))) {
                            integerArrayList.add(String.valueOf(pos));
                            holder.cb_package_details.setButtonDrawable(R.drawable.ic_activated_icon);
                            List.get(pos).setChecked(true);
                            packageModels.get(pos).setChecked(true);
                            handleDisconnectButton(true, List);

                        } else {
                            // remove(Object) is chosen because the argument is a String, so the
                            // entry "2" is removed by value, not the element at index 2.
                            integerArrayList.remove(String.valueOf(pos));
                            holder.cb_package_details.setButtonDrawable(R.drawable.ic_unchecked);
                            List.get(pos).setChecked(false);
                            packageModels.get(pos).setChecked(false);
                            // Unchecking any row clears the select-all box; checkIfAllSelected
                            // then sets its drawable and isSelectAll to match.
                            cbSelectAll.setChecked(false);
                            handleDisconnectButton(false, List);
                        }

                        checkIfAllSelected();
                    }
                });

                holder.card_view.setTag(pos);
                // Tapping anywhere on the card toggles selection exactly as the checkbox does.
                holder.card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int pos = (int) v.getTag();
                        if (!integerArrayList.contains(String.valueOf(pos))) {
                            integerArrayList.add(String.valueOf(pos));
                            holder.cb_package_details.setButtonDrawable(R.drawable.ic_activated_icon);
                            List.get(pos).setChecked(true);
                            packageModels.get(pos).setChecked(true);
                            handleDisconnectButton(true, List);

                        } else {
                            integerArrayList.remove(String.valueOf(pos));
                            holder.cb_package_details.setButtonDrawable(R.drawable.ic_unchecked);
                            List.get(pos).setChecked(false);
                            packageModels.get(pos).setChecked(false);
                            cbSelectAll.setChecked(false);
                            handleDisconnectButton(false, List);
                        }

                        checkIfAllSelected();

                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }


        }


        @Override
        public int getItemCount() {
            return List.size();
        }

        class PackageDetailsHolder extends RecyclerView.ViewHolder {
            private CardView card_view;
            private TextView txt_pricepack_value, txt_package_Price, txt_package_name, txt_time_stamp;
            private CheckBox cb_package_details;

            public PackageDetailsHolder(@NonNull View itemView) {
                super(itemView);

                txt_package_name = itemView.findViewById(R.id.txt_package_name);
                txt_pricepack_value = itemView.findViewById(R.id.txt_pricepack_value);
                txt_time_stamp = itemView.findViewById(R.id.txt_time_stamp);
                cb_package_details = itemView.findViewById(R.id.cb_package_details);
                txt_package_Price = itemView.findViewById(R.id.txt_package_Price);
                card_view = itemView.findViewById(R.id.card_view);

                // Applies the font using the adapter's context.
                AppUtils.getInstance().setFontCenturyGothicBold(context, txt_package_name);
            }
        }

        /**
         * Returns the whole backing list, checked and unchecked alike; getCheckedPackageList does
         * the filtering.
         */
        public ArrayList<PackageModel> getSelectPackageList() {
            return List;
        }

    }

}
