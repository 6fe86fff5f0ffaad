/*
 * Searches subscriptions by subscriber code in a pending or an active mode, lists the results with
 * check boxes, and runs cancel, activate or disconnect over the checked rows. A search runs
 * searchApiCall, then getSubscriberList, then populateSubscriberList, which replaces
 * subscriberLists and builds the adapter for the current mode. The adapters and the select-all box
 * share each row's checked flag. A confirmed action enters click, which counts the selection and
 * handles one subscriber per request chain, picked by apiFinishedTotalCount. Responses bump the
 * counters and start the next subscriber, or call update to reload once finished equals selected.
 */
package com.obvavo.mso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.API.DisconnectMaker;
import com.obvavo.mso.API.PostMaker;
import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Interfaces.onClick;
import com.obvavo.mso.Model.PackageModel;
import com.obvavo.mso.Model.SubscriberList;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the onClick passed to the confirmation dialogs. click compares its argument
 * with the same pack ids that buttonClick hands to showApiAlertDialog.
 */
public class SearchActivity extends BaseActivity implements onClick {
    /**
     * subscriberLists holds the rows of the latest search. populateSubscriberList replaces it
     * rather than clearing it, and the adapter built then holds the same list, so a checked flag
     * set through either reference is seen by both. selectedLists is the snapshot of checked rows
     * that a batch walks through.
     */
    private ArrayList<SubscriberList> subscriberLists = new ArrayList<>(), selectedLists;
    /**
     * Request objects from the latest BSS disconnect and activate calls. Each new call replaces
     * the one stored before it.
     */
    private DisconnectMaker bssLtvDisconnect, bssLtvActivate, bssVodDisconnect, bssVodActivate;
    private Context context;
    private JSONObject subJsonObject;
    /**
     * isPendingDisplay picks the endpoint, adapter and button set. isSelectAll mirrors the
     * select-all box and drives row binding. isAdapterNotify, when true, makes the next
     * adapterNotify call skip resetting every row, once.
     */
    private boolean isPendingDisplay = true, isSelectAll = false, isAdapterNotify = false;
    /**
     * The three pack ids are only compared for equality between buttonClick and click.
     * getSelectedItemTotalCount is the batch size. apiFinishedTotalCount counts subscribers done,
     * whether they succeeded or failed, and also indexes the next one in selectedLists. The batch
     * ends when the two are equal.
     */
    private int cancelPackId = 1000, activatePackId = 1001, disConnectPackId = 1002, btnClickId = 0, getSelectedItemTotalCount = 0, apiFinishedTotalCount = 0, apiSuccessTotalCount = 0, apiFailureTotalCount = 0;
    private ConstraintLayout cons_RadioGroup, cons_RecyclerView, cons_Records, cons_Btns, cons_processing;
    private TextView txtCancel, txtDisconnect, txtActivate, txtProgress;
    private UploadMaker getPendingList, cancelPackApi;
    private RecyclerView RecyclerView_pending, RecyclerView_Active;
    private CustomEventsAdapter adapter;
    private CustomEventsActiveAdapter activeAdapter;
    private common_class cc;
    private LinearLayout linLay_active;
    private ProgressBar pastRecLoading;
    /**
     * subscriber_Code is the text of the last accepted search. getPricePackId writes
     * subscriptionStatus as a side effect, and cancelSubscription reads it straight after that
     * call.
     */
    private String subscriber_Code = "", subscriptionStatus = "";
    private RelativeLayout relExceptionRecords;
    private ArrayList<PackageModel> packageModels;
    private ImageView img_search;
    private PostMaker mwVodDisconnect, mwVodActivate;
    private TextView txtException, txtExceptionRecords;
    private Response_string<String> GetCancelSubscriberResponse;
    private RelativeLayout rel_Exception;
    private onClick onClick;
    private CheckBox checkBoxSelectAll;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        context = this;
        setActionBarTitle(R.string.search, true);

        editText = findViewById(R.id.edt);
        img_search = findViewById(R.id.img_search);
        txtProgress = findViewById(R.id.txtProgress);
        cons_RadioGroup = findViewById(R.id.cons_records_radio_group);
        cons_RecyclerView = findViewById(R.id.cons_RecyclerView);
        cons_Records = findViewById(R.id.cons_records);
        cons_Btns = findViewById(R.id.cons_Btns);
        cons_processing = findViewById(R.id.cons_processing);
        relExceptionRecords = findViewById(R.id.Rel_exception_records);
        pastRecLoading = findViewById(R.id.loadingProgressbar);
        txtException = findViewById(R.id.Txt_exception);
        txtExceptionRecords = findViewById(R.id.Txt_exception_records);
        RecyclerView_pending = findViewById(R.id.RecyclerView_pending);
        RecyclerView_Active = findViewById(R.id.RecyclerView_Active);
        cc = new common_class(SearchActivity.this);
        RadioGroup rdGroup = findViewById(R.id.radioGroup);
        RadioButton radBtnPending = findViewById(R.id.radBtnPending);
        txtDisconnect = findViewById(R.id.btn_disconnect);
        txtCancel = findViewById(R.id.btn_cancel);
        txtActivate = findViewById(R.id.btn_active);
        linLay_active = findViewById(R.id.linLay_active);
        rel_Exception = findViewById(R.id.rel_exception);
        checkBoxSelectAll = findViewById(R.id.cbx_selectAll);
        // Starts empty so that disconnectPackage and activatePackage can read its size before any
        // subscriber has been loaded.
        packageModels = new ArrayList<>();
        // This is checked before the radio group listener is attached at the end of onCreate, so
        // opening the screen does not start a search.
        radBtnPending.setChecked(true);
        // Both methods attach listeners to views found above, so they must run after the
        // findViewById calls.
        initViewsSearch();
        buttonClick();

        // Switching modes sets isPendingDisplay before searching. That way searchApiCall picks the
        // matching endpoint and populateSubscriberList builds the matching adapter.
        rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // find which radio button is selected
                if (radioGroup.getCheckedRadioButtonId() == R.id.radBtnPending) {
                    isPendingDisplay = true;
                    searchApiCall();
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.radBtnActive) {
                    isPendingDisplay = false;
                    searchApiCall();
                }
            }
        });
    }

    /**
     * Wires the three ways the list is driven from the top bar: the keyboard search action, the
     * select-all box and the search icon.
     */
    private void initViewsSearch() {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Returning false for any other action leaves
                // it to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchApiCall();
                    return true;
                }
                return false;
            }
        });

        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking passes the whole list, so displayButtons shows the action buttons.
                // Unchecking passes an empty list, which hides them. adapterNotify then copies
                // isSelectAll onto every row, unless a single row's uncheck asked it to skip.
                if (isChecked) {
                    isSelectAll = true;
                    displayButtons(isSelectAll, subscriberLists);
                } else {
                    isSelectAll = false;
                    displayButtons(isSelectAll, new ArrayList<>());
                }
                adapterNotify();
            }
        });

        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the cursor that closeKeyBoard hid during the previous search.
                editText.setCursorVisible(true);
                searchApiCall();
            }
        });
    }

    /**
     * Pending mode shows linLay_active and hides the disconnect button. Active mode does the
     * reverse.
     */
    private void displayActivateCancel(boolean isPending) {
        if (!isPending) {
            txtDisconnect.setVisibility(View.VISIBLE);
            linLay_active.setVisibility(View.GONE);
        } else {
            txtDisconnect.setVisibility(View.GONE);
            linLay_active.setVisibility(View.VISIBLE);
        }
    }

    private void searchApiCall() {
        // Clearing isAdapterNotify first matters. Unchecking select-all just below fires its
        // listener when it was checked, and with the flag clear that listener does reset every row
        // of the old list and hide the buttons.
        isAdapterNotify = false;
        checkBoxSelectAll.setChecked(false);

        // When APP_UTILS.isInternetAvialable reports no connection, only the rel_Exception panel
        // is shown and nothing is sent. An empty search box only shows a toast.
        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            rel_Exception.setVisibility(View.GONE);
            if (APP_UTILS.isnotempty(editText.getText().toString()) && editText.getText().toString().length() > 0) {
                // closeKeyBoard also calls resetViews, so the old results and buttons disappear
                // before the new request shows its loader.
                closeKeyBoard();
                subscriber_Code = editText.getText().toString();
                if (isPendingDisplay) {
                    // Both modes use the same call. Only the endpoint path, the log label and the
                    // JSON array key read from the reply differ, and serviceType is sent empty in
                    // both.
                    getSubscriberList("", APIConst.ipAddr.concat(cc.getSessionId()).concat("/fetchStagingSubscriptions"), "Pending Pack API ", "stagingSubscriptions");
                } else {
                    getSubscriberList("", APIConst.ipAddr.concat(cc.getSessionId()).concat("/subscriptionsDetails"), "Active Pack API ", "subscriptions");
                }
            } else {
                APP_UTILS.showToast(SearchActivity.this, getResources().getString(R.string.enter_subscriber_code_to_search));
            }
        } else {
            rel_Exception.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends one list request to url and renders the reply. arrayMsg names the array in the reply
     * that holds the rows.
     */
    private void getSubscriberList(String serviceType, String url, String msg, String arrayMsg) {
        pastRecLoading.setVisibility(View.VISIBLE);

        // A statusCode of 200 with rows goes to populateSubscriberList. A 200 with an empty array
        // shows the empty message through displayData(0). Any other status toasts statusMessage
        // and then calls displayNoData. An empty reply, or one that throws before the status
        // check, also ends in displayNoData.
        Response_string response_subscriber_list = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===getSubscriberList==>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    boolean isResponse = false;
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("responseStatus");
                            String statusCode = jResponse.optString("statusCode", "");
                            String statusMessage = jResponse.optString("statusMessage", "");
                            if (statusCode.equals("200")) {
                                isResponse = true;
                                // A present but empty array counts as a good reply with no rows. A
                                // missing array key throws into the catch instead.
                                if (jObject.getJSONArray(arrayMsg).length() > 0) {
                                    populateSubscriberList(jObject.getJSONArray(arrayMsg));
                                } else {
                                    displayData(0);
                                }
                            }
                            if (!isResponse) {
                                APP_UTILS.showToast(SearchActivity.this, statusMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isResponse) {
                        displayNoData();
                    }
                } else {
                    displayNoData();
                }
            }
        };

        // postParameter and postValues are parallel lists matched by index, so every conditional
        // entry is added to both at the same position. subscriber_code is left out of both when no
        // code is set. offset is fixed at 0, with max_limit taken from Const.limit_c.
        ArrayList<String> postParameter = new ArrayList<>();
        ArrayList<String> postValues = new ArrayList<>();

        postParameter.add("session_id");
        postParameter.add("offset");
        postParameter.add("max_limit");
        if (APP_UTILS.isnotempty(subscriber_Code)) {
            postParameter.add("subscriber_code");
        }
        postParameter.add("service_type");

        postValues.add(cc.getSessionId());
        postValues.add("0");
        postValues.add(String.valueOf(Const.limit_c));
        if (APP_UTILS.isnotempty(subscriber_Code)) {
            postValues.add(subscriber_Code);
        }
        postValues.add(serviceType);

        // The request is kept in getPendingList so that checkAsyncState can cancel it while its
        // status is RUNNING.
        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            getPendingList = new UploadMaker(SearchActivity.this, url, response_subscriber_list, false, postParameter, postValues, msg, "GET");
            getPendingList.execute();
        } else {
            displayNoInternet();
        }

    }

    /**
     * Turns the reply array into SubscriberList rows, each keeping its full JSON object for the
     * action calls and for DetailsActivity. Missing text fields become empty strings. An empty
     * array does nothing here, because getSubscriberList routes that case to displayData(0).
     */
    private void populateSubscriberList(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            try {
                // Each search gets a fresh list, while a previous adapter keeps the old one. If
                // parsing throws partway, the rows read so far stay in subscriberLists and
                // displayData(0) shows the empty message.
                subscriberLists = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SubscriberList subscriberList = new SubscriberList();
                    subscriberList.setSubscriberCode(jsonObject.optString("subscriberCode", ""));
                    subscriberList.setFirstName(jsonObject.optString("firstName", ""));
                    subscriberList.setLastName(jsonObject.optString("lastName", ""));
                    subscriberList.setPackName(jsonObject.optString("pricePackageName", ""));
                    subscriberList.setServiceType(APP_UTILS.getServiceType(jsonObject));
                    subscriberList.setJsonObject(jsonObject);
                    subscriberList.setChecked(false);
                    subscriberLists.add(subscriberList);
                }

                if (subscriberLists.size() > 0) {
                    // Only the adapter for the current mode is rebuilt. displayData(1) then
                    // attaches it to the matching RecyclerView.
                    if (isPendingDisplay) {
                        adapter = new CustomEventsAdapter(subscriberLists);
                    } else {
                        activeAdapter = new CustomEventsActiveAdapter(subscriberLists);
                    }
                    displayData(1);
                } else {
                    displayData(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                displayData(0);
            }
        }
    }

    /**
     * Shows the records panel with the noPending text and stops the loader. getSubscriberList uses
     * it when it gets no usable reply.
     */
    private void displayNoData() {
        checkBoxSelectAll.setVisibility(View.GONE);
        cons_RecyclerView.setVisibility(View.VISIBLE);
        relExceptionRecords.setVisibility(View.VISIBLE);
        txtExceptionRecords.setText(getResources().getString(R.string.noPending));
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * Used when the connection check fails at request time. It only changes the top-level
     * exception panel and the loader, not the records area.
     */
    private void displayNoInternet() {
        rel_Exception.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.no_Internet));
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * flag 0 shows the current mode's empty-list message and flag 1 shows the rows. Any other
     * value only runs the shared hiding at the top. The select-all box is shown only in the flag 1
     * case, when there are rows to select.
     */
    private void displayData(int flag) {
        checkBoxSelectAll.setVisibility(View.GONE);
        rel_Exception.setVisibility(View.GONE);
        pastRecLoading.setVisibility(View.GONE);
        cons_Records.setVisibility(View.VISIBLE);
        if (flag == 0) {
            cons_RecyclerView.setVisibility(View.VISIBLE);
            if (isPendingDisplay) {
                txtExceptionRecords.setText(getResources().getString(R.string.noPending));
            } else {
                txtExceptionRecords.setText(getResources().getString(R.string.noRec));
            }
            cons_RadioGroup.setVisibility(View.VISIBLE);
            relExceptionRecords.setVisibility(View.VISIBLE);
        } else if (flag == 1) {
            // A new LinearLayoutManager is made on each call, because one manager instance can be
            // attached to only one RecyclerView at a time.
            LinearLayoutManager llm = new LinearLayoutManager(this);
            if (isPendingDisplay) {
                RecyclerView_pending.setLayoutManager(llm);
                RecyclerView_pending.setAdapter(adapter);
                RecyclerView_Active.setVisibility(View.GONE);
                RecyclerView_pending.setVisibility(View.VISIBLE);
            } else {
                RecyclerView_Active.setLayoutManager(llm);
                RecyclerView_Active.setAdapter(activeAdapter);
                RecyclerView_Active.setVisibility(View.VISIBLE);
                RecyclerView_pending.setVisibility(View.GONE);
            }
            checkBoxSelectAll.setVisibility(View.VISIBLE);
            cons_RadioGroup.setVisibility(View.VISIBLE);
            cons_RecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a batch and reloads the list. When the counts match it resets the counters and hides
     * the processing overlay. It then stops a running list request, clears the screen and reruns
     * the current search. Success handlers call it directly, and displayData() calls it once the
     * last subscriber is done.
     */
    public void update() {
        if (getSelectedItemTotalCount == apiFinishedTotalCount) {
            resetApiCountValues();
            cons_processing.setVisibility(View.GONE);
        }
        // Cancels a list request that is still running before searchApiCall starts another and
        // overwrites getPendingList.
        checkAsyncState();
        rel_Exception.setVisibility(View.GONE);
        resetViews();
        pastRecLoading.setVisibility(View.VISIBLE);
        searchApiCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A list request still running when the screen is destroyed is cancelled through
        // getPendingList.
        checkAsyncState();
    }

    private void checkAsyncState() {
        if (getPendingList != null && getPendingList.getStatus() == AsyncTask.Status.RUNNING) {
            getPendingList.cancel(true);
        }
    }

    /**
     * resetViews runs here, so every accepted search starts from a cleared screen. The null check
     * covers getSystemService returning no manager.
     */
    private void closeKeyBoard() {
        resetViews();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.setCursorVisible(false);
    }

    /**
     * Decides whether cons_Btns shows. If flag is true it shows outright. If flag is false it
     * shows only when the current mode's adapter has rows and some row in subList is checked. A
     * null or empty subList leaves the answer to flag. For example, unchecking one of three rows
     * while another stays checked keeps the buttons.
     */
    private void displayButtons(boolean flag, ArrayList<SubscriberList> subList) {
        AppUtils.getInstance().EnableLogs("===select-list==>", " : " + subList.size());
        boolean isPresent = flag;
        if (subList != null && subList.size() > 0) {
            if (flag) {
                isPresent = true;
            } else {
                if (isPendingDisplay) {
                    if (adapter != null && adapter.getItemCount() > 0 && subList.size() > 0) {
                        for (int i = 0; i < subList.size(); i++) {
                            if (subList.get(i).isChecked()) {
                                isPresent = true;
                                break;
                            }
                        }
                    } else {
                        isPresent = false;
                    }
                } else {
                    if (activeAdapter != null && activeAdapter.getItemCount() > 0 && subList.size() > 0) {
                        for (int i = 0; i < subList.size(); i++) {
                            if (subList.get(i).isChecked()) {
                                isPresent = true;
                                break;
                            }
                        }
                    } else {
                        isPresent = false;
                    }
                }
            }
        }

        // The pending or active button set is chosen on both branches. That way, the next time
        // cons_Btns becomes visible, it already holds the right buttons for the mode.
        if (isPresent) {
            if (isPendingDisplay) {
                displayActivateCancel(true);
            } else {
                displayActivateCancel(false);
            }
            cons_Btns.setVisibility(View.VISIBLE);
        } else {
            if (isPendingDisplay) {
                displayActivateCancel(true);
            } else {
                displayActivateCancel(false);
            }
            cons_Btns.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation is ignored while the list loader is visible, but the event is
                // still reported as handled.
                if (pastRecLoading.getVisibility() == View.GONE) {
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the results, buttons, both exception panels and the loader. Callers show what they
     * need afterwards.
     */
    private void resetViews() {
        cons_Btns.setVisibility(View.GONE);
        checkBoxSelectAll.setVisibility(View.GONE);
        cons_RecyclerView.setVisibility(View.GONE);
        cons_Records.setVisibility(View.GONE);
        relExceptionRecords.setVisibility(View.GONE);
        rel_Exception.setVisibility(View.GONE);
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * Hides the same set of views as resetViews.
     */
    private void resetViewsUpdate() {
        cons_Btns.setVisibility(View.GONE);
        checkBoxSelectAll.setVisibility(View.GONE);
        cons_RecyclerView.setVisibility(View.GONE);
        cons_Records.setVisibility(View.GONE);
        relExceptionRecords.setVisibility(View.GONE);
        rel_Exception.setVisibility(View.GONE);
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * Applies isSelectAll to every row and refreshes the current mode's adapter. It skips this
     * when a row's own uncheck set isAdapterNotify, so the other rows keep their flags. The flag
     * is cleared afterwards either way, so the skip lasts for one call.
     */
    private void adapterNotify() {
        if (!isAdapterNotify) {
            // Rows that are not on screen are not rebound, so every row's flag is set here.
            for (SubscriberList row : subscriberLists) {
                row.setChecked(isSelectAll);
            }
            if (isPendingDisplay) {
                if (adapter != null && adapter.getItemCount() > 0) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (activeAdapter != null && activeAdapter.getItemCount() > 0) {
                    activeAdapter.notifyDataSetChanged();
                }
            }
        }
        isAdapterNotify = false;
    }

    /**
     * Each action button opens a confirmation dialog only when a connection is reported, passing
     * its own pack id along with this activity.
     */
    private void buttonClick() {
        onClick = this;
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                    APP_UTILS.showApiAlertDialog(SearchActivity.this, getString(R.string.cancelAlert), cancelPackId, onClick);
                }
            }
        });

        txtDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                    APP_UTILS.showApiAlertDialog(SearchActivity.this, getString(R.string.package_deactivation_Alert), disConnectPackId, onClick);
                }
            }
        });

        txtActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                    APP_UTILS.showApiAlertDialog(SearchActivity.this, getString(R.string.package_activation_alert), activatePackId, onClick);
                }
            }
        });
    }

    /**
     * Starts a batch for the confirmed action: it counts the selection, shows the overlay and
     * dispatches on the id. btnClickId remembers the action so that displayData() can continue
     * after a failed subscriber. It is zeroed first, so an id matching none of the three gives
     * displayData() nothing to continue.
     */
    @Override
    public void click(final int btn_click_id) {
        // start each batch from the current selection
        selectedLists = null;
        // getSelectedItemCount resets every counter before counting, so numbers left from an
        // earlier batch cannot end this one early.
        getSelectedItemCount();
        showProgress();
        AppUtils.getInstance().EnableLogs("==>dialog-onclick==>", " : " + btn_click_id);
        btnClickId = 0;
        if (btn_click_id == cancelPackId) {
            btnClickId = btn_click_id;
            cancelSubscription();
        } else if (btn_click_id == disConnectPackId) {
            btnClickId = btn_click_id;
            disconnectPackage();
        } else if (btn_click_id == activatePackId) {
            btnClickId = btn_click_id;
            activatePackage();
        }
    }

    /**
     * Cancels the staging subscription of the subscriber at index apiFinishedTotalCount, then
     * calls itself for the next one until the batch is done.
     */
    private void cancelSubscription() {
        getSubJsonObject();
        // A statusCode of 200 counts a success, then either ends the batch through update or
        // cancels the next subscriber. Every other outcome, including an empty or unparsable
        // reply, counts a failure and hands over to displayData().
        GetCancelSubscriberResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("responseStatus");
                            String statusCode = jResponse.optString("statusCode", "");
                            if (statusCode.equals("200")) {
                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    // Not done yet. The recursive call loads the following
                                    // subscriber because apiFinishedTotalCount has just grown by
                                    // one.
                                    cancelSubscription();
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
            ArrayList<String> postParameter = new ArrayList<>();
            ArrayList<String> postValues = new ArrayList<>();
            postParameter.add("session_id");
            postParameter.add("subscriber_code");
            postParameter.add("price_package_id");
            postParameter.add("subscription_status");

            postValues.add(cc.getSessionId());
            postValues.add(subJsonObject.optString("subscriberCode", ""));
            // getPricePackId has to run before subscriptionStatus is added, because it sets that
            // field from the first pricePackagesList entry. The order of these adds is what fills
            // it in time.
            postValues.add(String.valueOf(getPricePackId()));
            postValues.add(subscriptionStatus);

            // When offline nothing is sent and the subscriber counts as a failure.
            if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                // Shows the position of the subscriber about to be sent. For example, with one of
                // three finished, it reads 2 of 3.
                updateProgress();
                cancelPackApi = new UploadMaker(SearchActivity.this, APIConst.ipAddr.concat(cc.getSessionId()).concat("/cancelStagingSubscriptions"), GetCancelSubscriberResponse, false, postParameter, postValues, "Cancel Pack API ", "GET");
                cancelPackApi.execute();
            } else {
                GetCancelSubscriberResponse.OnRead_response("");
            }
        } catch (Exception e) {
            // A failure while building the request stops the chain. The overlay is hidden and the
            // message is toasted, but no counter moves.
            hideProgress();
            AppUtils.getInstance().showToast(context, "" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void showProgress() {
        cons_processing.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        cons_processing.setVisibility(View.GONE);
    }

    /**
     * Continues or ends a batch after a failed subscriber. Example with three selected: if the
     * second fails, finished becomes 2, the counts differ, and the action named by btnClickId runs
     * for index 2. When finished reaches 3, the counters reset and update reloads the list.
     */
    private void displayData() {
        AppUtils.getInstance().EnableLogs("===count=>", getSelectedItemTotalCount + " : " + apiFinishedTotalCount);
        if (getSelectedItemTotalCount == apiFinishedTotalCount) {
            // update then finds both counts at 0 and resets them once more.
            resetApiCountValues();
            cons_processing.setVisibility(View.GONE);
            update();
        } else {
            AppUtils.getInstance().EnableLogs("===displayData=>", " : " + btnClickId);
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
     * Disconnects the current subscriber's packages. If any package is LTV, all codes go in one
     * LTV request. Otherwise the VOD path runs a BSS request followed by the middleware call.
     */
    private void disconnectPackage() {
        getSubJsonObject();
        updateProgress();
        // A subscriber with no package codes sends no request and counts as a failure.
        if (packageModels.size() > 0) {
            String packageCode = "";
            boolean isLTV = false;
            // Joins every package code with a trailing comma and notes whether any package is LTV.
            // For example, LTV P1 and VOD P2 give "P1,P2," with isLTV true.
            for (int i = 0; i < packageModels.size(); i++) {
                if (packageModels.get(i).getServiceType().equals("LTV")) {
                    isLTV = true;
                }
                packageCode = packageCode.concat(packageModels.get(i).getPackageCode()).concat(",");
            }

            // The loop leaves a trailing comma after the last code. This strips it, e.g. "P1,P2,"
            // becomes "P1,P2".
            if (APP_UTILS.isnotempty(packageCode)) {
                packageCode = packageCode.substring(0, packageCode.length() - 1);
            }

            if (isLTV && (APP_UTILS.isnotempty(packageCode))) {
                showProgress();
                checkDisconnectLTVApi(packageCode);
            } else {
                // Reached only when no package is LTV. If the joined string is empty after
                // stripping, for example a single package with an empty code giving "," and then
                // "", the subscriber counts as a failure.
                if (APP_UTILS.isnotempty(packageCode)) {
                    showProgress();
                    checkDisconnectVODApi(packageCode);
                } else {
                    apiFailureTotalCount++;
                    apiFinishedTotalCount++;
                    displayData();
                }
            }
        } else {
            apiFailureTotalCount++;
            apiFinishedTotalCount++;
            displayData();
        }
    }

    /**
     * Sends the BSS LTV disconnect with the subscriber code and the joined codes, such as "P1,P2".
     * A Status Code of 200 counts a success and finishes the subscriber. Any other result counts a
     * failure and goes to displayData().
     */
    private void checkDisconnectLTVApi(final String packageCode) {
        Response_string disconnectResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                // The overlay is hidden on every reply. disconnectPackage shows it again for the
                // next subscriber.
                hideProgress();
                AppUtils.getInstance().EnableLogs("===checkDisconnectLTVApi=>", packageCode + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            // The BSS replies use the spaced keys "Response Status" and "Status
                            // Code", unlike the "responseStatus" and "statusCode" read from the
                            // other endpoints.
                            JSONObject jResponse = jObject.getJSONObject("Response Status");
                            String statusCode = jResponse.optString("Status Code", "");
                            if (statusCode.equals("200")) {
                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    disconnectPackage();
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

        JSONObject object = new JSONObject();
        try {
            object.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            object.put("Package Codes", packageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            bssLtvDisconnect = new DisconnectMaker(Const.LTV_PACKAGE_DEACTIVATION_API, disconnectResponse, object.toString(), "Disconnect BSS LTV API");
            bssLtvDisconnect.execute();
        } else {
            // Offline is handled by feeding an empty reply to the handler, so it lands in the
            // failure count and the batch moves on.
            disconnectResponse.OnRead_response("");
        }
    }

    /**
     * First step of the VOD disconnect: a BSS request with the joined codes in "Package Name",
     * plus the price and three tax amounts from getTaxForPrice. A 200 here counts nothing yet. It
     * leads to callFinalDisconnectApi, which decides success or failure for the subscriber.
     */
    private void checkDisconnectVODApi(final String packageName) {
        Response_string disconnectPackResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                hideProgress();
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        AppUtils.getInstance().EnableLogs("==checkDisconnectVODApi=>", " : " + response);
                        JSONObject apiObject = new JSONObject(response);
                        if (apiObject.length() > 0) {
                            JSONObject apiJson = apiObject.getJSONObject("Response Status");
                            String apiStatusCode = apiJson.optString("Status Code", "");
                            if (apiStatusCode.equals("200")) {
                                // No counter moves here, so the subscriber is counted exactly
                                // once, by the final call.
                                callFinalDisconnectApi();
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

        JSONObject obj = new JSONObject();
        try {
            obj.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            obj.put("Package Name", packageName);
            // getInt throws if pricePackValue is missing or not numeric. The catch then hides the
            // overlay, and the request still goes out with the fields put before the failure.
            obj.put("Price", subJsonObject.getInt("pricePackValue"));
            obj.put("Service Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.SERVICE_TAX_PERCENT));
            obj.put("Swatcha Bharat Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.SWB_TAX_PERCENT));
            obj.put("kisan Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.KISAN_TAX_PERCENT));
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
        }

        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            bssVodDisconnect = new DisconnectMaker(Const.VOD_PACKAGE_DEACTIVATION_API, disconnectPackResponse, obj.toString(), "Disconnect BSS VOD API");
            bssVodDisconnect.execute();
        } else {
            disconnectPackResponse.OnRead_response("");
        }
    }

    /**
     * Second step of the VOD disconnect: a middleware request whose body getPricePackageObject
     * builds from the subscriber's pricePackageCode. Success here is statusCode 202. A success
     * either ends the batch or moves to the next subscriber through disconnectPackage.
     */
    private void callFinalDisconnectApi() {
        Response_string disconnectFinalMwResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("==callFinalDisconnectApi=>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("responseStatus");
                            String statusCode = jResponse.optString("statusCode", "");
                            if (statusCode.equals("202")) {
                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
                                if (getSelectedItemTotalCount == apiFinishedTotalCount) {
                                    update();
                                } else {
                                    disconnectPackage();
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

        // If pricePackageCode is absent, getString throws before the request is built, and the
        // catch only prints the trace.
        try {
            ArrayList<String> postParameter = new ArrayList<>();
            ArrayList<String> postValues = new ArrayList<>();
            postParameter.add("session_id");
            postParameter.add("subscriber_code");

            postValues.add(cc.getSessionId());
            postValues.add(subJsonObject.optString("subscriberCode", ""));

            if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                mwVodDisconnect = new PostMaker(APIConst.ipAddr.concat("iptv").concat("/package/disconnect"), disconnectFinalMwResponse, getPricePackageObject(String.valueOf(subJsonObject.getString("pricePackageCode"))), postParameter, postValues, "Disconnect VOD API");
                mwVodDisconnect.execute();
            } else {
                disconnectFinalMwResponse.OnRead_response("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one code in the pricePack array shape. For example, "PK1" gives
     * {"pricePack":[{"pricePackCode":"PK1"}]}. It is static because it uses no activity state.
     */
    public static String getPricePackageObject(String pricePackageCode) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            object.put("pricePackCode", pricePackageCode);

            JSONArray array = new JSONArray();
            array.put(object);

            obj.put("pricePack", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Activates the current subscriber. If an LTV package is found, the subscriber's
     * pricePackageCode goes to the LTV activation. Otherwise pkgCode goes to the two-step VOD
     * activation.
     */
    private void activatePackage() {
        getSubJsonObject();
        updateProgress();
        String polProfileId = "";
        try {
            if (packageModels.size() > 0) {

                boolean isLTV = false;
                String pkgCode = "";

                // The loop stops at the first LTV package. Before that, each pass replaces pkgCode
                // with that model's code, adding and then stripping a comma. For example, VOD
                // codes V1 then V2 leave pkgCode as "V2".
                for (int i = 0; i < packageModels.size(); i++) {
                    if (packageModels.get(i).getServiceType().equals("LTV")) {
                        isLTV = true;
                        break;
                    }
                    pkgCode = packageModels.get(i).getPackageCode().concat(",");
                    if (APP_UTILS.isnotempty(pkgCode)) {
                        pkgCode = pkgCode.substring(0, pkgCode.length() - 1);
                    }
                }

                // optString returns "" when pricePackageCode is missing, so polProfileId stays
                // empty and the LTV branch cannot be taken.
                if (APP_UTILS.isnotempty(subJsonObject.optString("pricePackageCode"))) {
                    polProfileId = subJsonObject.optString("pricePackageCode");
                }
                if (isLTV && APP_UTILS.isnotempty(polProfileId)) {
                    // activate LTV
                    showProgress();
                    checkActivateLTVApi(polProfileId);
                } else if (APP_UTILS.isnotempty(pkgCode)) {
                    // activate VOD
                    showProgress();
                    checkActivateVODApi(pkgCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the BSS LTV activation. packageCode here is the subscriber's pricePackageCode, and the
     * date, price and tax fields are sent as empty strings. A Status Code of 200 counts a success
     * and either ends the batch or activates the next subscriber.
     */
    private void checkActivateLTVApi(final String packageCode) {
        Response_string activateLTVResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===checkActivateLTVApi=>", packageCode + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("Response Status");
                            String statusCode = jResponse.optString("Status Code", "");

                            if (statusCode.equals("200")) {

                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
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

        JSONObject object = new JSONObject();
        try {
            object.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            // getString throws when pricePackageName is missing. The object then holds only the
            // subscriber code, and the request is still sent.
            object.put("Package Name", subJsonObject.getString("pricePackageName"));
            object.put("Package Codes", packageCode);
            object.put("Coprus Activated Date", "");
            object.put("Price", "");
            object.put("Service Tax Amount", "");
            object.put("Swatcha Bharat Tax Amount", "");
            object.put("kisan Tax Amount", "");
            object.put("ReferenceId", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            bssLtvActivate = new DisconnectMaker(Const.LTV_PACKAGE_ACTIVATION_API, activateLTVResponse, object.toString(), "Activate BSS LTV API");
            bssLtvActivate.execute();
        } else {
            activateLTVResponse.OnRead_response("");
        }
    }

    /**
     * First step of the VOD activation, sent to BSS with pkgCode in "Package Name" plus the price
     * and three tax amounts. A 200 passes to callFinalActivateVODApi without counting. Any other
     * reply counts a failure.
     */
    private void checkActivateVODApi(final String packageCode) {
        Response_string activateVODResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===checkActivateVODApi=>", packageCode + " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("Response Status");
                            String statusCode = jResponse.optString("Status Code", "");

                            if (statusCode.equals("200")) {
                                callFinalActivateVODApi();
                            } else {
                                apiFailureTotalCount++;
                                apiFinishedTotalCount++;
                                displayData();
                            }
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

        JSONObject object = new JSONObject();
        try {
            object.put("Subscriber Code", subJsonObject.optString("subscriberCode", ""));
            object.put("Package Name", packageCode);
            object.put("Package Codes", "");
            object.put("Coprus Activated Date", "");
            // These are the same price and tax fields as the VOD disconnect body. If
            // pricePackValue is missing, getInt throws and the request goes out with only the
            // fields put before it.
            object.put("Price", subJsonObject.getInt("pricePackValue"));
            object.put("Service Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.SERVICE_TAX_PERCENT));
            object.put("Swatcha Bharat Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.SWB_TAX_PERCENT));
            object.put("kisan Tax Amount", APP_UTILS.getTaxForPrice(subJsonObject.getInt("pricePackValue"), Const.KISAN_TAX_PERCENT));
            object.put("ReferenceId", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
            bssVodActivate = new DisconnectMaker(Const.VOD_PACKAGE_ACTIVATION_API, activateVODResponse, object.toString(), "Activate BSS VOD API");
            bssVodActivate.execute();
        } else {
            activateVODResponse.OnRead_response("");
        }
    }

    /**
     * Second step of the VOD activation, the middleware purchase call. Success here is statusCode
     * 200, unlike the 202 expected from the disconnect call.
     */
    private void callFinalActivateVODApi() {
        Response_string finalVodActivate = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===callFinalActivateVODApi=>", " : " + response);
                if (APP_UTILS.isnotempty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.length() > 0) {
                            JSONObject jResponse = jObject.getJSONObject("responseStatus");
                            String statusCode = jResponse.optString("statusCode", "");
                            if (statusCode.equals("200")) {
                                apiSuccessTotalCount++;
                                apiFinishedTotalCount++;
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
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // Builds {"pricePack":[{"pricePackCode":…,"pricePackValue":…}]}. getString turns a
            // numeric value into its text, so 199 is sent as "199". A missing key throws, the
            // catch prints it, and no request is sent.
            object.put("pricePackCode", subJsonObject.getString("pricePackageCode"));
            object.put("pricePackValue", subJsonObject.getString("pricePackValue"));
            array.put(object);

            JSONObject obj = new JSONObject();
            obj.put("pricePack", array);

            ArrayList<String> postParameter = new ArrayList<>();
            ArrayList<String> postValues = new ArrayList<>();
            postParameter.add("session_id");
            postParameter.add("subscriber_code");

            postValues.add(cc.getSessionId());
            postValues.add(subJsonObject.optString("subscriberCode", ""));

            if (APP_UTILS.isInternetAvialable(SearchActivity.this)) {
                mwVodActivate = new PostMaker(APIConst.ipAddr.concat("iptv").concat("/package/purchased"), finalVodActivate, obj.toString(), postParameter, postValues, "Activate VOD API");
                mwVodActivate.execute();
            } else {
                finalVodActivate.OnRead_response("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the batch size. With select-all checked it is every row; otherwise it is the number of
     * rows whose flag is set, so rows 1 and 3 checked out of five gives 2. It stays 0 when there
     * are no rows.
     */
    private void getSelectedItemCount() {
        resetApiCountValues();
        if (subscriberLists != null && subscriberLists.size() > 0) {
            if (checkBoxSelectAll.isChecked()) {
                getSelectedItemTotalCount = subscriberLists.size();
            } else {
                for (int i = 0; i < subscriberLists.size(); i++) {
                    if (subscriberLists.get(i).isChecked()) {
                        getSelectedItemTotalCount++;
                    }
                }
            }
        }
    }

    private void updateProgress() {
        // The text is the processing string followed by "<finished + 1> of <total>". For example,
        // with 1 of 3 finished it ends "2 of 3".
        txtProgress.setText(getResources().getString(R.string.processing).concat(" ").concat(String.valueOf((apiFinishedTotalCount + 1))).concat(" of ").concat(String.valueOf(getSelectedItemTotalCount)));
    }

    /**
     * Loads the subscriber at index apiFinishedTotalCount, so after two are finished it takes the
     * third selected row, and rebuilds packageModels from it. It starts from an empty object so
     * that a previous subscriber is not reused.
     */
    private void getSubJsonObject() {
        subJsonObject = new JSONObject();

        // selectedLists is rebuilt only when it is empty. click sets it to null, so each batch
        // takes the selection as it stands at confirmation and keeps it while the list reloads.
        if (selectedLists == null || selectedLists.size() <= 0) {
            getSelectedList();
        }

        // Past the end of the selection, subJsonObject stays the empty object and packageModels
        // keeps its previous content.
        if (apiFinishedTotalCount < selectedLists.size()) {
            if (selectedLists != null && selectedLists.size() > 0) {
                subJsonObject = selectedLists.get(apiFinishedTotalCount).getJsonObject();
            }
            getPackagesList();
        }
    }

    /**
     * Collects the rows whose checked flag is set. With select-all on, these are all rows.
     */
    private void getSelectedList() {
        selectedLists = new ArrayList<>();
        for (int i = 0; i < subscriberLists.size(); i++) {
            if (subscriberLists.get(i).isChecked()) {
                selectedLists.add(subscriberLists.get(i));
            }
        }
    }

    /**
     * Flattens every packageList inside every pricePackagesList entry into packageModels, skipping
     * empty package objects. If an array is missing, optJSONArray returns null and the following
     * length() call throws. The catch then keeps the models collected so far.
     */
    private void getPackagesList() {
        packageModels = new ArrayList<>();
        try {
            if (subJsonObject != null && subJsonObject.length() > 0) {
                JSONArray pricePackagesArray = subJsonObject.optJSONArray("pricePackagesList");
                for (int i = 0; i < pricePackagesArray.length(); i++) {
                    JSONObject obj = pricePackagesArray.optJSONObject(i);
                    JSONArray packageArray = obj.optJSONArray("packageList");
                    if (packageArray.length() > 0) {
                        for (int k = 0; k < packageArray.length(); k++) {
                            JSONObject packObj = packageArray.getJSONObject(k);
                            if (packObj.length() > 0) {
                                PackageModel packageModel = new PackageModel();
                                packageModel.setPackageName(packObj.optString("packageName", ""));
                                packageModel.setServiceType(packObj.optString("serviceType", ""));
                                packageModel.setPackageCode(packObj.optString("packageCode", ""));
                                packageModels.add(packageModel);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes all four counters. It is called when a batch starts and when it ends.
     */
    private void resetApiCountValues() {
        apiFailureTotalCount = 0;
        apiFinishedTotalCount = 0;
        apiSuccessTotalCount = 0;
        getSelectedItemTotalCount = 0;
    }

    /**
     * Returns the first pricePackagesList entry's pricePackageId as text, or "" when there is no
     * such entry or key. A non-numeric id becomes "0" through optInt's default. It also sets
     * subscriptionStatus from that same entry.
     */
    private String getPricePackId() {
        String pricePackageId = "";
        try {
            if (subJsonObject != null && subJsonObject.length() > 0 && subJsonObject.has("pricePackagesList")) {
                JSONArray pricePackagesArray = subJsonObject.optJSONArray("pricePackagesList");
                if (pricePackagesArray.length() > 0) {
                    // Entry 0, like the subscriber-level fields sent with it.
                    JSONObject packObj = pricePackagesArray.getJSONObject(0);
                    if (packObj.has("pricePackageId")) {
                        pricePackageId = String.valueOf(packObj.optInt("pricePackageId", 0));
                        subscriptionStatus = packObj.optString("subscriptionStatus", "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pricePackageId;
    }

    /**
     * Adapter for the pending list. Each row shows code, name, pack and service type, has a check
     * box that feeds the shared selection, and opens DetailsActivity when tapped.
     */
    private class CustomEventsAdapter extends RecyclerView.Adapter<CustomEventsAdapter.MyViewHolder> {
        /**
         * This is the list passed in at construction, which is subscriberLists at that moment, so
         * both references reach the same row objects until the next search.
         */
        final ArrayList<SubscriberList> data;

        private CustomEventsAdapter(ArrayList<SubscriberList> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_subscriber_list, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Returning the position gives every row its own view type, so a holder is only reused for
         * the position it was created for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.recSubCode.setText(data.get(position).getSubscriberCode());
            // First and last names are joined with nothing between them, so "Ann" and "Lee" show
            // as "AnnLee".
            holder.Name.setText(data.get(position).getFirstName().concat(data.get(position).getLastName()));
            holder.packName.setText(data.get(position).getPackName());
            holder.txtServiceType.setText(data.get(position).getServiceType());
            holder.cbx.setTag(position);
            // apply the select-all check box state to this row
            if (isSelectAll) {
                subscriberLists.get(position).setChecked(true);
                data.get(position).setChecked(true);
                holder.cbx.setChecked(true);
            } else {
                subscriberLists.get(position).setChecked(false);
                data.get(position).setChecked(false);
                holder.cbx.setChecked(false);
            }

            holder.cbx.setChecked(data.get(position).isChecked());
            // This is a click listener rather than a checked-change listener, so the setChecked
            // calls made during binding do not trigger it.
            holder.cbx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    if (cb.isChecked()) {
                        subscriberLists.get(position).setChecked(true);
                        data.get(position).setChecked(true);
                        displayButtons(true, data);
                    } else {
                        // If select-all was on, isAdapterNotify is raised before select-all is
                        // unchecked, so its listener does not clear the other rows. displayButtons
                        // then keeps the buttons while any row stays checked.
                        if (checkBoxSelectAll.isChecked()) {
                            isAdapterNotify = true;
                        }
                        subscriberLists.get(position).setChecked(false);
                        checkBoxSelectAll.setChecked(false);
                        data.get(position).setChecked(false);
                        displayButtons(false, data);
                    }
                }
            });

            holder.cons_Lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isActive is the opposite of isPendingDisplay, and subObject carries the
                    // row's full JSON object as a string.
                    Intent intent = new Intent(context, DetailsActivity.class);
                    if (isPendingDisplay) {
                        intent.putExtra("isActive", false);
                    } else {
                        intent.putExtra("isActive", true);
                    }
                    intent.putExtra("subObject", String.valueOf(data.get(position).getJsonObject()));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            final TextView recSubCode, packName, Name, txtServiceType;
            CheckBox cbx;
            ConstraintLayout cons_Lay;

            MyViewHolder(View itemView) {
                super(itemView);
                cbx = itemView.findViewById(R.id.cbx);
                recSubCode = itemView.findViewById(R.id.txtSubCode);
                Name = itemView.findViewById(R.id.txtName);
                packName = itemView.findViewById(R.id.txtPackName);
                txtServiceType = itemView.findViewById(R.id.txtServiceType);
                cons_Lay = itemView.findViewById(R.id.cons_Lay);
            }
        }
    }

    /**
     * Adapter for the active list, built on the same row layout. It binds and handles clicks like
     * the pending adapter but sets no tag on the check box.
     */
    private class CustomEventsActiveAdapter extends RecyclerView.Adapter<CustomEventsActiveAdapter.MyViewHolder> {
        final ArrayList<SubscriberList> data;

        private CustomEventsActiveAdapter(ArrayList<SubscriberList> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_subscriber_list, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.recSubCode.setText(data.get(position).getSubscriberCode());
            holder.Name.setText(data.get(position).getFirstName().concat(data.get(position).getLastName()));
            holder.packName.setText(data.get(position).getPackName());
            holder.txtServiceType.setText(data.get(position).getServiceType());
            // Binding writes the row flag from isSelectAll into both lists before the box state is
            // shown.
            if (isSelectAll) {
                subscriberLists.get(position).setChecked(true);
                data.get(position).setChecked(true);
                holder.cbx.setChecked(true);
            } else {
                subscriberLists.get(position).setChecked(false);
                data.get(position).setChecked(false);
                holder.cbx.setChecked(false);
            }
            holder.cons_Lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailsActivity.class);
                    if (isPendingDisplay) {
                        intent.putExtra("isActive", false);
                    } else {
                        intent.putExtra("isActive", true);
                    }
                    intent.putExtra("subObject", String.valueOf(data.get(position).getJsonObject()));
                    startActivity(intent);
                }
            });
            holder.cbx.setChecked(data.get(position).isChecked());
            holder.cbx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    if (cb.isChecked()) {
                        subscriberLists.get(position).setChecked(true);
                        data.get(position).setChecked(true);
                        displayButtons(true, data);
                    } else {
                        // Raised before unchecking select-all so that its listener leaves the
                        // other rows' flags alone.
                        if (checkBoxSelectAll.isChecked()) {
                            isAdapterNotify = true;
                        }
                        subscriberLists.get(position).setChecked(false);
                        checkBoxSelectAll.setChecked(false);
                        data.get(position).setChecked(false);
                        displayButtons(false, data);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            final TextView recSubCode, packName, Name, txtServiceType;
            CheckBox cbx;
            ConstraintLayout cons_Lay;

            MyViewHolder(View itemView) {
                super(itemView);
                cbx = itemView.findViewById(R.id.cbx);
                recSubCode = itemView.findViewById(R.id.txtSubCode);
                Name = itemView.findViewById(R.id.txtName);
                packName = itemView.findViewById(R.id.txtPackName);
                txtServiceType = itemView.findViewById(R.id.txtServiceType);
                cons_Lay = itemView.findViewById(R.id.cons_Lay);
            }
        }
    }

}
