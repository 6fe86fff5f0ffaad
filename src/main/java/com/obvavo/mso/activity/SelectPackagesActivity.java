/*
 * Shows the price packs returned by the server as a checkable list and sends the chosen packs'
 * JSON to PackagePurchaseActivity, together with customer details copied from the starting intent.
 * onCreate reads the already-activated pack ids from the intent, then starts an UploadMaker
 * request; its listener parses "pricePack" into PackageModel rows and binds them through the inner
 * adapter. Selection state is split across integerArrayList (adapter positions as strings), each
 * PackageModel's checked flag, and isSelectAll together with the toolbar checkbox. Packs whose
 * pricePackId is in the activated ids are drawn disabled and are left out when the Next button
 * builds the result. onResume rebuilds the list from the cached response and clears the selection,
 * and onDestroy cancels a request that is still running.
 */
package com.obvavo.mso.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.APIConst;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Model.PackageModel;
import com.obvavo.mso.PackagePurchaseActivity;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPackagesActivity extends AppCompatActivity {

    RecyclerView packagesRecyclerView;

    /**
     * Raw "pricePack" array from the last successful response. It stays null until that response
     * arrives, and is kept so onResume can rebuild the rows without fetching again.
     */
    private JSONArray packagesList;

    //Adapter
    private PackageDetailsAdapter packageDetailsAdapter;
    /**
     * Created in onCreate but attached to the RecyclerView only when populatePackages has at least
     * one pack.
     */
    private LinearLayoutManager layoutManager;

    private CheckBox selectAllPackages;
    /**
     * Field named like its own type; here it supplies the session id used both in the URL and as a
     * request parameter.
     */
    common_class common_class;

    /**
     * Checked rows as adapter positions in string form, e.g. ["0","3"]. It is replaced rather than
     * cleared on reset, and binding also adds the positions of activated packs, so its size can
     * include disabled rows.
     */
    private ArrayList<String> integerArrayList = new ArrayList<>();
    /**
     * Mirrors the toolbar checkbox. When true, getSelectedArray takes every non-activated pack and
     * ignores the per-row flags.
     */
    private boolean isSelectAll = false;
    /**
     * Last request started, kept so checkAsyncState can cancel it when the screen is destroyed.
     */
    private UploadMaker getPendingList;
    private ConstraintLayout mConsDataLayout, mConsExceptionLayout;
    private TextView mTxt_exception;
    private ProgressBar progressBar;
    /**
     * The same list object is handed to the adapter as List, so writes through either reference
     * change the same models.
     */
    private ArrayList<PackageModel> packageModels;

    //Activated Packs
    private ArrayList<String> idsArrayList = new ArrayList<>();

    /**
     * Wires the views, loads the activated ids, then starts the pack request; the list area stays
     * on the progress bar until the response listener switches layouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_packages);
        packagesRecyclerView = findViewById(R.id.packages_recyclerView);
        Toolbar toolBar = findViewById(R.id.tool_bar_select_packages);

        TextView selectPackagesTitle = findViewById(R.id.select_packages_textView);
        Button nextButton = findViewById(R.id.button_next_purchase);

        mConsDataLayout = findViewById(R.id.mConsDataLayout);
        mConsExceptionLayout = findViewById(R.id.mConsExceptionLayout);
        mTxt_exception = findViewById(R.id.mTxt_exception);

        progressBar = findViewById(R.id.progressBar);

        common_class = new common_class(this);

        selectPackagesTitle.setText(R.string.select_packages);

        LinearLayout searchLayout = findViewById(R.id.ll_search);
        searchLayout.setVisibility(View.GONE);

        selectAllPackages = findViewById(R.id.select_all_packages_tool_bar_checkbox);
        // The toggle follows isSelectAll rather than the checkbox's own checked state, so the two
        // must be kept in step; checkIfAllSelected and onResume do that.
        selectAllPackages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectAll) {
                    isSelectAll = false;
                    manageSelectAll(false);
                } else {
                    isSelectAll = true;
                    manageSelectAll(true);
                }
            }
        });

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setSupportActionBar(toolBar);

        // The ids must be loaded before any row binds, because onBindViewHolder reads idsArrayList
        // to disable activated packs.
        getActivatePackIds();

        getPackagesList();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSelectedArray();
            }
        });
    }

    private void getPackagesList() {
        try {
            // A statusCode of 200 leads to populatePackages. An empty body, any other status, or a
            // parse failure (including a missing "responseStatus" object) shows the exception
            // layout instead.
            Response_string responseListener = new Response_string<String>() {
                @Override
                public void OnRead_response(String response) {
                    try {
                        AppUtils.getInstance().EnableLogs("===ALL_PACKAGES_LIST_API==>", " : " + response);
                        if (AppUtils.getInstance().isnotempty(response)) {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.getJSONObject("responseStatus").getInt("statusCode") == 200) {
                                packagesList = responseObject.getJSONArray("pricePack");
                                populatePackages(packagesList);
                            } else {
                                displayNoData();
                            }
                        } else {
                            displayNoData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SelectPackagesActivity.this.displayNoData();
                    }
                }
            };

            // key and val are parallel lists where entry i of val belongs to entry i of key, so
            // the add order of both must match.
            ArrayList<String> key = new ArrayList<String>();
            ArrayList<String> val = new ArrayList<String>();

            key.add("session_id");
            key.add("offset");
            key.add("max_limit");
            key.add("service_type");

            val.add(common_class.getSessionId());
            val.add("0");
            // Offset 0 with Const.limit_c as max_limit requests only the first page; there is no
            // further paging here.
            val.add(String.valueOf(Const.limit_c));
            // service_type is sent as a single space rather than left out.
            val.add(" ");

            if (AppUtils.getInstance().isInternetAvialable(SelectPackagesActivity.this)) {
                // The session id sits between the base address and the endpoint path, in addition
                // to being sent as a parameter.
                String urlString = APIConst.ipAddr.concat(common_class.getSessionId()).concat(Const.ALL_PACKAGES_LIST_API);
                getPendingList = new UploadMaker(SelectPackagesActivity.this, urlString, responseListener, false, key, val, "All Packages API ", "GET");
                getPendingList.execute();
            } else {
                // Without connectivity no request is made, and the exception text is replaced with
                // the no-internet message.
                SelectPackagesActivity.this.displayNoInternet();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh, unchecked PackageModel for every entry and a new adapter on each call, which
     * is why onResume can reset all row state by calling it again. An empty array shows the
     * no-data view.
     */
    private void populatePackages(JSONArray packagesArray) {

        try {

            if (packagesArray.length() > 0) {
                packageModels = new ArrayList<>();
                for (int i = 0; i < packagesArray.length(); i++) {
                    JSONObject jsonObject = packagesArray.getJSONObject(i);
                    PackageModel packageModel = new PackageModel();
                    packageModel.setChecked(false);
                    packageModel.setJsonObject(jsonObject);
                    packageModels.add(packageModel);
                }
                packageDetailsAdapter = new PackageDetailsAdapter(packageModels);
                packagesRecyclerView.setAdapter(packageDetailsAdapter);
                packagesRecyclerView.setLayoutManager(layoutManager);
                SelectPackagesActivity.this.displayData();
            } else {
                SelectPackagesActivity.this.displayNoData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SelectPackagesActivity.this.displayNoData();
        }
    }

    /**
     * Leaves mTxt_exception as it is; displayNoInternet sets its text after calling this.
     */
    private void displayNoData() {
        progressBar.setVisibility(View.GONE);
        mConsDataLayout.setVisibility(View.GONE);
        mConsExceptionLayout.setVisibility(View.VISIBLE);
    }

    private void displayData() {
        progressBar.setVisibility(View.GONE);
        mConsDataLayout.setVisibility(View.VISIBLE);
        mConsExceptionLayout.setVisibility(View.GONE);
    }

    private void displayNoInternet() {
        SelectPackagesActivity.this.displayNoData();
        mTxt_exception.setText(SelectPackagesActivity.this.getString(R.string.no_Internet));
        mTxt_exception.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy stops a pending response from touching views of a
        // finished activity.
        checkAsyncState();
        super.onDestroy();
    }

    /**
     * Only a task in the RUNNING state is cancelled; a task that has finished or not yet started
     * is left alone.
     */
    private void checkAsyncState() {
        // if getPendingList != null & its Status is RUNNING
        if (getPendingList != null && getPendingList.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel the getPendingList
            getPendingList.cancel(true);
        }
    }

    //Getting Customer Name from Intent
    private String getName() {
        // Falls back to an empty string when the extra is absent, so the next screen always
        // receives a CUSTOMER_NAME value.
        String name = "";
        if (getIntent() != null && getIntent().hasExtra("CUSTOMER_NAME")) {
            name = getIntent().getStringExtra("CUSTOMER_NAME");
        }
        return name;
    }

    //Getting Pack Ids from Intent
    private void getActivatePackIds() {
        // Reset first so the list is empty when the extra is missing. Later readers still check
        // for null, because the extra's value is taken as it is.
        idsArrayList = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("ACTIVATEDPACKIDS")) {
            idsArrayList = getIntent().getStringArrayListExtra("ACTIVATEDPACKIDS");
        }
    }

    //Getting SubscriberCode from Intent
    private String getSubscriberCode() {
        String subscriberCode = "";
        if (getIntent() != null && getIntent().hasExtra("subscriberCode")) {
            subscriberCode = getIntent().getStringExtra("subscriberCode");
        }
        return subscriberCode;
    }

    //Getting cafNumber from Intent
    private String getcafNumber() {
        String cafNumber = "";
        if (getIntent() != null && getIntent().hasExtra("cafNumber")) {
            cafNumber = getIntent().getStringExtra("cafNumber");
        }
        return cafNumber;
    }

    /**
     * Selects or clears all packages to purchase.
     *
     * @param status true to select all packages, false to clear the selection
     */
    private void manageSelectAll(boolean status) {
        // A new list is made on each call and stays empty when status is false. With 4 packs and
        // status true it becomes ["0","1","2","3"]. isSelectAll is set by the caller, and when no
        // adapter exists yet only that flag changes.
        integerArrayList = new ArrayList<>();
        if (packageDetailsAdapter != null && packageDetailsAdapter.List.size() > 0) {
            for (int i = 0; i < packageDetailsAdapter.List.size(); i++) {
                packageDetailsAdapter.List.get(i).setChecked(status);
                if (status) {
                    integerArrayList.add(String.valueOf(i));
                }
            }
            // Rebinding every row redraws each checkbox from integerArrayList; activated rows put
            // their position back during binding.
            packageDetailsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares counts only. For example, 5 rows with 5 stored positions turns select-all on, and
     * any smaller count turns it off. Activated rows count towards the stored positions once they
     * have been bound.
     */
    private void checkIfAllSelected() {
        if (packageDetailsAdapter.List.size() == integerArrayList.size()) {
            isSelectAll = true;
            selectAllPackages.setChecked(true);
        } else if (integerArrayList.size() <= packageDetailsAdapter.List.size()) {
            isSelectAll = false;
            selectAllPackages.setChecked(false);
        }
    }

    //Passing selected Packages to PackagePurchaseActivity
    private void  getSelectedArray() {
        JSONArray selectedPackagesArray = new JSONArray();

        // In select-all mode the per-row checked flags are ignored. optInt returns -1 for a
        // missing pricePackId, and such a pack is excluded only if "-1" is among the activated
        // ids.
        if (isSelectAll) {
            selectedPackagesArray = new JSONArray();

            if (packageDetailsAdapter != null && packageDetailsAdapter.List.size() > 0) {
                for (int i = 0; i < packageDetailsAdapter.List.size(); i++) {
                    if (!isPackageDisabled((packageDetailsAdapter.List.get(i).getJsonObject().optInt("pricePackId", -1)))) {
                        selectedPackagesArray.put(packageDetailsAdapter.List.get(i).getJsonObject());
                    }
                }
            }

        } else {
            if (packageDetailsAdapter != null && packageDetailsAdapter.List.size() > 0) {
                for (int i = 0; i < packageDetailsAdapter.List.size(); i++) {
                    if (packageDetailsAdapter.List.get(i).isChecked()) {
                        if (!isPackageDisabled((packageDetailsAdapter.List.get(i).getJsonObject().optInt("pricePackId", -1)))) {
                            selectedPackagesArray.put(packageDetailsAdapter.List.get(i).getJsonObject());
                        }
                    }
                }
            }

        }
        // When nothing qualifies, for example when every ticked pack is already activated, a
        // validation toast is shown instead of navigating.
        if (selectedPackagesArray.length() > 0) {

            try {
                Intent intent = new Intent(SelectPackagesActivity.this, PackagePurchaseActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing PackagePurchaseActivity in the task,
                // closing the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SELECTED_PACKAGES_PURCHASE", selectedPackagesArray.toString());
                intent.putExtra("CUSTOMER_NAME", getName());
                // subscriberCode takes priority; cafNumber is forwarded only when subscriberCode
                // is absent.
                if (getIntent().hasExtra("subscriberCode")) {
                    intent.putExtra("subscriberCode", getSubscriberCode());
                } else if (getIntent().hasExtra("cafNumber")) {
                    intent.putExtra("cafNumber", getcafNumber());
                }
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            AppUtils.getInstance().showToast(SelectPackagesActivity.this, getResources().getString(R.string.select_package_validation_msg));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume packagesList is still null because the request has not returned, so
        // this runs only when coming back to the screen. It then clears the selection and rebinds
        // from the cached array.
        if (packagesList != null) {
            if (packagesList.length() > 0) {

                selectAllPackages.setChecked(false);
                isSelectAll = false;
                integerArrayList = new ArrayList<>();
                populatePackages(packagesList);
            }
        }
    }

    //Packages Adapter
    private class PackageDetailsAdapter extends RecyclerView.Adapter<PackageDetailsAdapter.PackageDetailsHolder> {

        /**
         * Same ArrayList as the activity's packageModels.
         */
        private ArrayList<PackageModel> List;

        PackageDetailsAdapter(ArrayList<PackageModel> packageModels) {
            this.List = packageModels;
        }


        @Override
        @NonNull
        public PackageDetailsAdapter.PackageDetailsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_view_item, parent, false);
            return new PackageDetailsHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PackageDetailsHolder holder, int position) {

            try {

                // pos is captured as final by both click listeners below and is also stored as the
                // views' tag.
                final int pos = holder.getAdapterPosition();
                PackageModel packageModel = List.get(pos);

                holder.packageName.setText(packageModel.getJsonObject().optString("pricePackDesc", ""));

                // A missing pricePackValue leaves just the rupee sign.
                holder.packagePrice.setText("₹ ".concat(packageModel.getJsonObject().optString("pricePackValue", "")));

                // Selection is keyed by adapter position as a string, not by pack id. Binding
                // copies that state into the row's checked flag; select-all sets every flag.
                if (integerArrayList.contains(String.valueOf(pos))) {
                    holder.packageCheckBox.setButtonDrawable(R.drawable.ic_activated_icon);
                    List.get(pos).setChecked(true);
                } else {
                    holder.packageCheckBox.setButtonDrawable(R.drawable.ic_unchecked);
                    List.get(pos).setChecked(false);

                }

                // The listeners test membership using the tag but add or remove using the captured
                // pos; both hold the position from this bind.
                holder.packageCheckBox.setTag(pos);
                holder.packageCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding marks the row checked; removing also unticks the toolbar
                        // checkbox. checkIfAllSelected then recomputes the select-all state from
                        // the new count.
                        if (!integerArrayList.contains(String.valueOf((int) v.getTag()))) {
                            integerArrayList.add(String.valueOf(pos));
                            holder.packageCheckBox.setButtonDrawable(R.drawable.ic_activated_icon);
                            List.get(pos).setChecked(true);
                            // packageModels and List are the same list, so this repeats the write
                            // just above it.
                            packageModels.get(pos).setChecked(true);
                        } else {
                            integerArrayList.remove(String.valueOf(pos));
                            holder.packageCheckBox.setButtonDrawable(R.drawable.ic_unchecked);
                            List.get(pos).setChecked(false);
                            packageModels.get(pos).setChecked(false);
                            selectAllPackages.setChecked(false);
                        }

                        checkIfAllSelected();
                    }
                });

                holder.mConsDataLayout.setTag(pos);
                // Tapping anywhere on the row toggles it exactly like the checkbox.
                holder.mConsDataLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!integerArrayList.contains(String.valueOf((int) v.getTag()))) {
                            integerArrayList.add(String.valueOf(pos));
                            holder.packageCheckBox.setButtonDrawable(R.drawable.ic_activated_icon);
                            List.get(pos).setChecked(true);
                            packageModels.get(pos).setChecked(true);
                        } else {
                            integerArrayList.remove(String.valueOf(pos));
                            holder.packageCheckBox.setButtonDrawable(R.drawable.ic_unchecked);
                            List.get(pos).setChecked(false);
                            packageModels.get(pos).setChecked(false);
                            selectAllPackages.setChecked(false);
                        }

                        checkIfAllSelected();
                    }
                });

                //Already activated packs are shown as disabled
                if (idsArrayList != null && idsArrayList.size() > 0) {
                    // getInt throws when pricePackId is missing; the catch below then skips the
                    // rest of this row's binding. Removing before adding keeps exactly one entry
                    // for the position, and the disabled drawable overrides the one set earlier.
                    if (idsArrayList.contains(String.valueOf(List.get(pos).getJsonObject().getInt("pricePackId")))) {
                        integerArrayList.remove(String.valueOf(pos));
                        integerArrayList.add(String.valueOf(pos));
                        holder.packageCheckBox.setButtonDrawable(R.drawable.ic_noactivate);
                        holder.packageCheckBox.setEnabled(false);
                        holder.mConsDataLayout.setEnabled(false);
                    } else {
                        // Enabled state is set only when activated ids exist; otherwise the row
                        // keeps whatever state its views already have.
                        holder.packageCheckBox.setEnabled(true);
                        holder.mConsDataLayout.setEnabled(true);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so a row can show partial data without any message to
                // the user.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return List.size();
        }

        /**
         * Caches the row's views once per inflated layout so rebinding does not repeat
         * findViewById.
         */
        class PackageDetailsHolder extends RecyclerView.ViewHolder {

            private TextView packageName, packagePrice;
            private CheckBox packageCheckBox;
            private ConstraintLayout mConsDataLayout;


            PackageDetailsHolder(@NonNull View itemView) {
                super(itemView);
                packageName = itemView.findViewById(R.id.textView);
                packagePrice = itemView.findViewById(R.id.textView2);
                packageCheckBox = itemView.findViewById(R.id.checkBox);
                mConsDataLayout = itemView.findViewById(R.id.mConsDataLayout);
            }
        }

    }


    /**
     * Matches the id's decimal string against the intent's id strings; for example, 12 matches
     * only "12". A null or empty id list means nothing is disabled.
     */
    private boolean isPackageDisabled(int packID) {
        if (idsArrayList != null && idsArrayList.size() > 0 && idsArrayList.contains(String.valueOf(packID))) {
            return true;
        } else {
            return false;
        }
    }

}
