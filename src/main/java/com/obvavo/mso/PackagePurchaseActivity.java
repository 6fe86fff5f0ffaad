/*
 * Shows the packages passed in the launching intent as a JSON array, lets the user drop rows, and
 * then activates the remaining ones one request at a time. getPackages parses the array, sums the
 * prices and hands the same array object to the inner adapter, so a row removed there also
 * shortens packages, which the button and click read. The button opens a confirmation dialog whose
 * callback is this activity's click. activatePackage, callFinalActivateVODApi and its response
 * handler then loop over the array, using apiFinishedTotalCount as the index. When every selected
 * package has answered, update shows a success/failure summary and resets the counters.
 */
package com.obvavo.mso;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavo.mso.API.PostMaker;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Interfaces.onClick;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackagePurchaseActivity extends AppCompatActivity
                        implements onClick {

    RecyclerView packagesRecyclerView;
    ConstraintLayout cons_processing, mConsDataLayout, mConsExceptionLayout;
    TextView mTxt_exception;
    Button button_select_packages;
    common_class common_class;
    RecyclerView.LayoutManager layoutManager;
    Toolbar toolbar;
    private ProgressBar progressBar;
    PurchasePackagesAdapter packagesAdapter;
    private String selectionMessage = "";
    private onClick onClick;
    /**
     * Id handed to the confirmation dialog and compared in click and displayData; only this id
     * starts an activation run.
     */
    private int activatePackId = 1001;
    /**
     * Progress of one activation run. The selected count is fixed when the run starts, and
     * apiFinishedTotalCount doubles as the index of the next package to send. Every response
     * branch raises finished together with either success or failure, so success plus failure
     * equals finished during a run.
     */
    private int btnClickId = 0, getSelectedItemTotalCount = 0, apiFinishedTotalCount = 0, apiSuccessTotalCount = 0, apiFailureTotalCount = 0;
    private String dialogTitle;
    private PostMaker mwVodActivate;
    /**
     * Parsed from the intent extra and shared with packagesAdapter, so removals in the list change
     * its length here too.
     */
    private JSONArray packages;

    /**
     * Code and value of the package currently being sent, filled by getPricePackId just before
     * each request.
     */
    private String pricePackageCode = "";
    private String pricePackValue = "";

    private boolean isSubscriberCode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_purchase);
        packagesRecyclerView = findViewById(R.id.packages_recyclerView);
        cons_processing = findViewById(R.id.cons_processing);
        toolbar = findViewById(R.id.tool_bar_select_packages);

        View view = findViewById(R.id.include);
        mConsDataLayout = findViewById(R.id.mConsDataLayout);
        mConsExceptionLayout = findViewById(R.id.mConsExceptionLayout);
        mTxt_exception = findViewById(R.id.mTxt_exception);

        button_select_packages = findViewById(R.id.button_select_packages);
        progressBar = findViewById(R.id.progressBar);
        CheckBox checkBox = view.findViewById(R.id.select_all_packages_tool_bar_checkbox);
        checkBox.setVisibility(View.GONE);
        TextView packagesTitle = findViewById(R.id.select_packages_textView);
        common_class = new common_class(this);
        packagesTitle.setText(getString(R.string.confirm_purchase));
        layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        setSupportActionBar(toolbar);
        // Both read the intent; getPackages also fills the list and the total, or switches to the
        // exception layout when the JSON cannot be parsed.
        setName();
        getPackages();
        // Kept so the anonymous button listener can pass this activity to the dialog as its
        // onClick callback.
        onClick = this;
        button_select_packages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // packages is the shared array, so this counts the rows still left after removals.
                // With zero rows neither branch runs and the message keeps its previous value.
                if (packages.length() == 1) {
                    selectionMessage = getString(R.string.package_activation_alert);
                } else if (packages.length() > 1) {
                    selectionMessage = getString(R.string.package_activation_alert_multiple);
                }
                // Without a connection the tap does nothing. With one, the dialog receives
                // activatePackId and this activity as its callback.
                if (BaseActivity.APP_UTILS.isInternetAvialable(PackagePurchaseActivity.this)) {
                    BaseActivity.APP_UTILS.showApiAlertDialog(PackagePurchaseActivity.this, selectionMessage, activatePackId, onClick);
                }
            }
        });
    }


    /**
     * An empty array leaves every layout as it is, so neither the list nor the exception view is
     * switched on here.
     */
    private void populatePackages(JSONArray packages) {
        try {
            if (packages.length() > 0) {
                packagesAdapter = new PurchasePackagesAdapter(packages);
                layoutManager = new LinearLayoutManager(this);
                packagesRecyclerView.setLayoutManager(layoutManager);
                packagesRecyclerView.setAdapter(packagesAdapter);
                displayDefaultData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayNoData();
        }
    }

    private void displayNoData() {
        progressBar.setVisibility(View.GONE);
        mConsDataLayout.setVisibility(View.GONE);
        mConsExceptionLayout.setVisibility(View.VISIBLE);
    }

    private void displayDefaultData() {
        progressBar.setVisibility(View.GONE);
        mConsDataLayout.setVisibility(View.VISIBLE);
        mConsExceptionLayout.setVisibility(View.GONE);
    }


    /**
     * Called after a failed response. If that failure was the last package, the run ends through
     * update; otherwise, during an activation run, the next package is sent. Example: with 3
     * selected, the second fails, finished becomes 2, 3 != 2, so activatePackage sends index 2.
     */
    private void displayData() {

        AppUtils.getInstance().EnableLogs("===displayData-count=>", getSelectedItemTotalCount + " : " + apiFinishedTotalCount);
        if (getSelectedItemTotalCount == apiFinishedTotalCount) {
            cons_processing.setVisibility(View.GONE);
            update();
        } else if (btnClickId == activatePackId) {
            activatePackage();
        }
    }


    private void displayNoInternet() {
        displayNoData();
        mTxt_exception.setText(getString(R.string.no_Internet));
        mTxt_exception.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a task that is still running is cancelled; a finished or not yet started one is
        // left alone.
        if (mwVodActivate != null) {
            if (mwVodActivate.getStatus() == AsyncTask.Status.RUNNING) {
                mwVodActivate.cancel(true);
            }
        }
    }

    private void setName() {
        TextView nameTxt = findViewById(R.id.name_textview);
        nameTxt.setText(getName());
    }

    /**
     * Recomputes the total from the adapter's current rows after a removal; getTotalPrice closes
     * the activity when none are left.
     */
    private void setPrice() {
        TextView mTxt_TotalPrice = findViewById(R.id.mTxt_TotalPrice);
        mTxt_TotalPrice.setText(" ₹ ".concat(AppUtils.getInstance().getDecimalFormat(getTotalPrice())));
    }


    /**
     * Returns an empty string when the extra is absent.
     */
    private String getName() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("CUSTOMER_NAME")) {
                return getIntent().getStringExtra("CUSTOMER_NAME");
            }
        }
        return "";
    }


    private void getPackages() {
        packages = new JSONArray();
        try {
            if (getIntent() != null) {
                if (getIntent().hasExtra("SELECTED_PACKAGES_PURCHASE"))
                    packages = new JSONArray(getIntent().getStringExtra("SELECTED_PACKAGES_PURCHASE"));
                // Example: prices "99" and "149.5" sum to 248.5, which getDecimalFormat formats
                // after the rupee sign.
                if (packages.length() > 0) {
                    float totalPrice = 0f;
                    for (int i = 0; i < packages.length(); i++) {
                        totalPrice = totalPrice + Float.parseFloat(packages.getJSONObject(i).getString("pricePackValue"));
                    }
                    TextView mTxt_TotalPrice = findViewById(R.id.mTxt_TotalPrice);
                    mTxt_TotalPrice.setText(" ₹ ".concat(AppUtils.getInstance().getDecimalFormat(totalPrice)));
                    populatePackages(packages);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            displayNoData();
        }
    }

    /**
     * Same sum as in getPackages, but over the adapter's array, which is the shared packages
     * array. An empty list calls finish and returns 0, so removing the last row closes the screen.
     */
    private float getTotalPrice() {
        float totalPrice = 0f;
        try {
            if (packagesAdapter.packagesArray.length() > 0) {
                for (int i = 0; i < packagesAdapter.packagesArray.length(); i++) {
                    totalPrice = totalPrice + Float.parseFloat(packagesAdapter.packagesArray.getJSONObject(i).getString("pricePackValue"));
                }
            } else {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return totalPrice;
    }

    /**
     * Entry point from the confirmation dialog. It turns the processing overlay on and clears the
     * run state, and only activatePackId goes on to fix the selected count and send the first
     * package.
     */
    @Override
    public void click(int id) {
        cons_processing.setVisibility(View.VISIBLE);
        btnClickId = 0;
        dialogTitle = "";

        if (id == activatePackId) {
            dialogTitle = "Active Status";
            btnClickId = id;
            // Counted at confirmation time, so rows removed before this are not sent.
            getSelectedItemTotalCount = packages.length();
            activatePackage();
        }
    }


    /**
     * Sends the package at index apiFinishedTotalCount, so each call made after a response moves
     * on to the next row. Exceptions, such as an index past the end, are only logged.
     */
    private void activatePackage() {
        getPricePackId();
        try {
            if (packages.length() > 0) {
                if (AppUtils.getInstance().getServiceTypePurchase(packages.getJSONObject(apiFinishedTotalCount)).equals("LTV")) {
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


    private void getPricePackId() {
        try {
            // A missing key throws before its assignment, so that field keeps the value from the
            // previous package.
            pricePackageCode = packages.getJSONObject(apiFinishedTotalCount).getString("pricePackCode");
            pricePackValue = packages.getJSONObject(apiFinishedTotalCount).getString("pricePackValue");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void callFinalActivateVODApi() {

        // Handles one package's reply. Only a responseStatus.statusCode of "200" counts as
        // success; empty output, an empty object, any other code or a parse error counts as
        // failure. Success either ends the run or sends the next package directly, while failure
        // goes through displayData, which makes the same check.
        Response_string mResponse_string = new Response_string<String>() {
            @Override
            public void OnRead_response(String output) {
                AppUtils.getInstance().EnableLogs("===callFinalActivateVODApi=>", " : " + output);
                if (BaseActivity.APP_UTILS.isnotempty(output)) {
                    try {
                        JSONObject result = new JSONObject(output);
                        if (result.length() > 0) {
                            // A missing responseStatus throws and is counted as a failure in the
                            // catch below.
                            JSONObject responseStatus = result.getJSONObject("responseStatus");
                            String status_code = responseStatus.optString("statusCode", "");
                            if (status_code.equals("200")) {
                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
                                // packages are activated one after another until all selected ones are done
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    activatePackage();
                                }
                            } else {
                                apiFailureTotalCount++;
                                apiFinishedTotalCount++;
                                displayData();
                            }
                        } else {
                            apiFailureTotalCount++;
                            apiFinishedTotalCount++;

                            displayData();
                        }
                    } catch (Exception e) {
                        apiFailureTotalCount++;
                        apiFinishedTotalCount++;

                        displayData();
                        e.printStackTrace();
                    }

                } else {
                    apiFailureTotalCount++;
                    apiFinishedTotalCount++;
                    displayData();
                }
            }
        };


        try {

            common_class common_class = new common_class(this);
            // Each request carries a single package: {"pricePack":[{"pricePackCode":...,
            // "pricePackValue":...}]}.
            JSONArray pricePackArray = new JSONArray();

            JSONObject pricePackObj = new JSONObject();
            pricePackObj.put("pricePackCode", pricePackageCode);
            pricePackObj.put("pricePackValue", pricePackValue);
            pricePackArray.put(pricePackObj);

            JSONObject postDatas = new JSONObject();
            postDatas.put("pricePack", pricePackArray);

            // The two lists are paired by position: session_id with the stored session id, and
            // subscriber_code with the intent's subscriber code (empty if absent).
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();

            value.add(common_class.getSessionId());
            value.add(getSubscriberCode());

            key.add("session_id");
            key.add("subscriber_code");

            // Without a connection no request is sent, and the package counts as a failure so the
            // chain moves on.
            if (BaseActivity.APP_UTILS.isInternetAvialable(PackagePurchaseActivity.this)) {

                // The URL is the base address followed by "iptv/package/purchased". The task is
                // stored so onDestroy can cancel it.
                mwVodActivate = new PostMaker(
                        APIConst.ipAddr.concat("iptv").concat("/package/purchased")
                        , mResponse_string, postDatas.toString(),
                        key,
                        value, "Activate VOD API");
                mwVodActivate.execute();

            } else {
                mResponse_string.OnRead_response("");
            }


        } catch (Exception e) {
            // A failure while building the request hides the overlay and shows the message, but no
            // counter is advanced and no further package is sent, so no summary appears.
            e.printStackTrace();
            hideProgress();
            AppUtils.getInstance().showToast(PackagePurchaseActivity.this, "" + e.getMessage());
        }
    }


    private void showProgress() {
        cons_processing.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        cons_processing.setVisibility(View.GONE);
    }

    /**
     * Acts only once every selected package has answered. The dialog is built before the reset, so
     * it shows the final counts.
     */
    public void update() {
        AppUtils.getInstance().EnableLogs("===update-count=>", getSelectedItemTotalCount + " : " + apiSuccessTotalCount + " : " + apiFailureTotalCount);
        if (getSelectedItemTotalCount == apiFinishedTotalCount) {
            showCompleteDialog();
            resetApiCountValues();
            cons_processing.setVisibility(View.GONE);
        }
    }

    private void showCompleteDialog() {
        try {

            // Example: 3 selected with one failure gives 3, 2 and 1.
            String message = "Total selected items : " + String.valueOf(getSelectedItemTotalCount) + "\n"
                    + "Success : " + String.valueOf(apiSuccessTotalCount) + "\n"
                    + "Failure : " + String.valueOf(apiFailureTotalCount);

            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(PackagePurchaseActivity.this, NewHomeActivity.class);
                            // Clearing the task means that back navigation from the home screen
                            // does not return to this screen or the ones under it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            dialog.dismiss();

                        }
                    }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Zeroes the counters after the summary, so a new run would start again from index 0.
     */
    private void resetApiCountValues() {
        apiFailureTotalCount = 0;
        apiFinishedTotalCount = 0;
        apiSuccessTotalCount = 0;
        getSelectedItemTotalCount = 0;
    }


    /**
     * Also sets isSubscriberCode when the extra exists; otherwise it returns an empty string.
     */
    private String getSubscriberCode() {
        String subId = "";
        if (getIntent() != null) {
            if (getIntent().hasExtra("subscriberCode")) {
                isSubscriberCode = true;
                subId = getIntent().getStringExtra("subscriberCode");
            }
        }
        return subId;
    }

    /**
     * Lists the packages to buy with a title, a price and a cancel icon. It holds the activity's
     * own packages array, so cancelling a row also removes it from activation.
     */
    public class PurchasePackagesAdapter extends RecyclerView.Adapter<PurchasePackagesAdapter.ViewHolder> {

        private JSONArray packagesArray;

        PurchasePackagesAdapter(final JSONArray packagesArray) {
            this.packagesArray = packagesArray;
        }

        @NonNull
        @Override
        public PurchasePackagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView;
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.package_purchase_select_list_item, viewGroup, false);
            return new PurchasePackagesAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PurchasePackagesAdapter.ViewHolder viewHolder, int i) {
            try {
                viewHolder.mTxtPackageTitle.setText(packagesArray.getJSONObject(i).optString("pricePackDesc", ""));
                viewHolder.mTxtPackagePrice.setText("₹ ".concat(packagesArray.getJSONObject(i).optString("pricePackValue", "")));

                // The tag holds the position at bind time; notifyDataSetChanged after each removal
                // rebinds every row, so the tags match the shortened array again.
                viewHolder.mIv_Cancel.setTag(i);
                viewHolder.mIv_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag is cleared on the JSON object before the object leaves the
                            // array, so anything else holding that object sees it as unselected.
                            packagesArray.getJSONObject((int) v.getTag()).put("IS_PACKAGE_SELECTED", false);
                            packagesArray.remove((int) v.getTag());
                            notifyDataSetChanged();
                            // Updates the total; once the last row is gone, getTotalPrice closes
                            // the activity.
                            setPrice();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return packagesArray.length();
        }


        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mTxtPackageTitle, mTxtPackagePrice;
            private ImageView mIv_Cancel;


            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                mTxtPackageTitle = itemView.findViewById(R.id.mTxtPackageTitle);
                mTxtPackagePrice = itemView.findViewById(R.id.mTxtPackagePrice);
                mIv_Cancel = itemView.findViewById(R.id.mIv_Cancel);
            }
        }
    }
}
