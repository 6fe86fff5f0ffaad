/*
 * Shows a list of pending staging subscriptions fetched from the server, either as the result of a
 * search or as a listing for one service type. onCreateView reads the arguments and initViews
 * picks the path: a search by subscriber code or CAF number against fetchStagingSubscriptions, or
 * a listing from the URL passed in the arguments. Both paths send parallel key/value lists through
 * UploadMaker as a GET request and read responseStatus and stagingSubscriptions from the reply.
 * Each ends in populateSubscriberList, displayNoData or displayNoInternet, which switch between
 * the progress bar, the message panel and the list. The one request held in getPendingList is
 * cancelled by update before a refetch and in onDestroy, and tapping a row opens DetailsActivity
 * with that row's raw JSON.
 */
package com.obvavo.mso.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.APIConst;
import com.obvavo.mso.DetailsActivity;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Model.SubscriberList;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewSearchActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arguments must be set before onCreateView, because that is where the first request is started.
 */
public class TpPendingFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView txtException;
    private RelativeLayout relException;
    private Context context;
    private ProgressBar pastRecLoading;
    /**
     * Endpoint for the non-search listing, taken from the "subscriberList" argument; it stays
     * empty when no arguments are given.
     */
    private String URL;
    /**
     * Holds the latest request so that update and onDestroy can cancel it; each new fetch replaces
     * it.
     */
    private UploadMaker getPendingList;
    private CustomEventsAdapter adapter;
    private common_class cc;
    /**
     * serviceType and searchText are overwritten by whatever the arguments bundle holds, so a
     * missing key there leaves null rather than ""; subscriber_Code keeps "" unless a non-empty
     * value is supplied.
     */
    private String serviceType="", subscriber_Code="", searchText="";
    /**
     * The adapter keeps this same list object, so clearing it here also empties what the adapter
     * shows.
     */
    private ArrayList<SubscriberList> subscriberLists = new ArrayList<>();
    private boolean isSearchKey, isPendingKey, isActiveKey, isSubscriberCode;
    /**
     * Kept from onCreateView so the adapter can inflate its rows.
     */
    private LayoutInflater inflater;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        cc = new common_class(context);
        this.inflater = inflater;

        URL="";
        if (getArguments() != null) {
            URL = getArguments().getString("subscriberList");
            serviceType = getArguments().getString("serviceType");
            isSearchKey = getArguments().getBoolean("searchCheck");
            isPendingKey = getArguments().getBoolean("pendingCheck");
            isActiveKey = getArguments().getBoolean("activeCheck");
            isSubscriberCode = getArguments().getBoolean("isSubscriberCode");
            searchText = getArguments().getString("SEARCH_TEXT");

            // Only a present, non-empty subscriberCode narrows the listing request; otherwise no
            // subscriber_code parameter is sent.
            if(getArguments().containsKey("subscriberCode")){
                if(appUtils.isnotempty(getArguments().getString("subscriberCode"))) {
                    subscriber_Code = getArguments().getString("subscriberCode");
                }
            }
        }
        View v = inflater.inflate(R.layout.pending_fragment, container, false);
        // Looked up before initViews, because initViews starts a request that immediately shows
        // this progress bar.
        pastRecLoading = v.findViewById(R.id.loadingProgressbar);
        initViews(v);
        return v;
    }

    private void initViews(View v) {

        recyclerView = v.findViewById(R.id.RecyclerView);
        relException = v.findViewById(R.id.Rel_exception);
        txtException = v.findViewById(R.id.Txt_exception);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The searchCheck argument chooses the path: a search using searchText and
        // isSubscriberCode, or otherwise the service-type listing.
        if(isSearchKey) callSearchAPI(context, searchText, isSubscriberCode);
        else getSubscriberList(serviceType);
    }

    /**
     * Public so the hosting search screen can rerun it. The context parameter builds the URL, does
     * the network check and is cast for callbacks, while cc from onCreateView supplies the
     * session_id value.
     */
    public void callSearchAPI(Context context , String searchText , boolean isSubscriberCode){

        // The session id is embedded in the path, giving ipAddr + sessionId +
        // "/fetchStagingSubscriptions", and is also sent again as the session_id parameter.
        String url = APIConst.ipAddr
                .concat(new common_class(context).getSessionId())
                .concat("/fetchStagingSubscriptions");
        try{
            // An empty search text sends no request and shows the no-pending message; a null one
            // throws inside the try and ends the same way.
            if(!searchText.isEmpty()){

                pastRecLoading.setVisibility(View.VISIBLE);
                relException.setVisibility(View.GONE);

                Response_string listener = new Response_string<String>() {
                    @Override
                    public void OnRead_response(String strResponse) {
                        AppUtils.getInstance().EnableLogs("===getSubscriberList==>", url + " : " + strResponse);
                        if(!strResponse.isEmpty()) {
                            try {
                                JSONObject respSubList = new JSONObject(strResponse);
                                if (respSubList.length() > 0) {
                                    JSONObject ResponseObject = respSubList.optJSONObject("responseStatus");
                                    String StatusMessage = ResponseObject.optString("statusMessage", "");

                                    // statusCode is compared as the string "200". Any other code
                                    // passes statusMessage to the search screen as a failure.
                                    if (ResponseObject.optString("statusCode", "").equals("200")) {
                                        if(respSubList.optJSONArray("stagingSubscriptions").length() > 0) {
                                            // A 200 reply with an empty array still reports
                                            // success to the search screen, then shows the
                                            // no-pending message.
                                            if(isSearchKey) ((NewSearchActivity)context).checkSearchResult(true, "");
                                            populateSubscriberList(respSubList.getJSONArray("stagingSubscriptions"));
                                        } else {
                                            if(isSearchKey) ((NewSearchActivity)context).checkSearchResult(true, "");
                                            displayNoData();
                                        }
                                    } else {
                                        if(isSearchKey) ((NewSearchActivity)context).checkSearchResult(false, StatusMessage);
                                        displayNoData();
                                    }
                                } else {
                                    displayNoData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displayNoData();
                            }
                        } else displayNoData();
                    }
                };

                // Keys and values are paired by index, so the adds must stay parallel:
                // session_id→session, offset→"0", max_limit→limit_c, subscriber_code or
                // caf_number→searchText, service_type→"".
                ArrayList<String> key = new ArrayList<String>();
                ArrayList<String> value = new ArrayList<String>();

                key.add("session_id");
                key.add("offset");
                key.add("max_limit");

                if(isSubscriberCode)  key.add("subscriber_code");
                else key.add("caf_number");

                key.add("service_type");

                value.add(cc.getSessionId());
                value.add("0");
                value.add(String.valueOf(limit_c));

                AppUtils.getInstance().EnableLogs("===search-text===>", " : " + ((NewSearchActivity)context).getSearchText());

                value.add(searchText);
                value.add("");

                // Without a connection no request is made and the no-internet message replaces the
                // progress bar.
                if (AppUtils.getInstance().isInternetAvialable(context)) {
                    getPendingList = new UploadMaker(context, url, listener, false, key, value, "Pending Pack API", "GET");
                    getPendingList.execute();
                } else
                    displayNoInternet();
            } else displayNoData();
        } catch (Exception e){
            e.printStackTrace();
            displayNoData();
        }
    }

    /**
     * The parameter shadows the field, so update can request a different service type without
     * changing serviceType.
     */
    private void getSubscriberList(String serviceType) {

        pastRecLoading.setVisibility(View.VISIBLE);
        relException.setVisibility(View.GONE);
        Response_string listener = new Response_string<String>() {

            @Override
            public void OnRead_response(String strResponse) {

                AppUtils.getInstance().EnableLogs("===pending-resp==>", " : " + strResponse);
                if(appUtils.isnotempty(strResponse)) {
                    // set once a successful status has been received
                    boolean isSuccess = false;
                    try {
                        JSONObject respSubList = new JSONObject(strResponse);

                        if (respSubList.length() > 0) {
                            // getJSONObject throws when responseStatus is absent, which lands in
                            // the catch and leaves isSuccess false.
                            JSONObject ResponseObject = respSubList.getJSONObject("responseStatus");
                            if (ResponseObject.optString("statusCode", "").equals("200")) {
                                isSuccess = true;
                                if (respSubList.getJSONArray("stagingSubscriptions").length() > 0) {
                                    populateSubscriberList(respSubList.getJSONArray("stagingSubscriptions"));
                                } else
                                    displayNoData();
                            }
                        }
                    } catch (Exception e) {
                        // A 200 answer without a stagingSubscriptions array shows no records.
                        isSuccess = false;
                        e.printStackTrace();
                    }
                    // One check covers an empty object, a non-200 status and parse failures. A 200
                    // reply with an empty array already showed no data, and isSuccess stays true
                    // so that message is not shown twice.
                    if(!isSuccess) displayNoData();
                } else displayNoData();
            }
        };

        ArrayList<String> key = new ArrayList<String>();
        ArrayList<String> value = new ArrayList<String>();

        key.add("session_id");
        key.add("offset");
        key.add("max_limit");
        // The same test guards both the key and its value, which keeps the two lists aligned.
        if(appUtils.isnotempty(subscriber_Code)) key.add("subscriber_code");
        key.add("service_type");

        value.add(cc.getSessionId());
        value.add("0");
        value.add(String.valueOf(limit_c));
        if(appUtils.isnotempty(subscriber_Code)) value.add(subscriber_Code);
        value.add(serviceType);

        if(appUtils.isInternetAvialable(context)) {
            // Uses the URL from the arguments, unlike the search, which builds its own.
            getPendingList = new UploadMaker(context,URL, listener, false, key, value, " TP Pending Pack API ", "GET");
            getPendingList.execute();
        } else {
            displayNoInternet();
        }
    }

    private void populateSubscriberList(JSONArray respArray) {
        // Cleared first so a repeated call replaces the rows instead of appending to them.
        subscriberLists.clear();
        if(respArray.length() > 0 ){
            try {
                for (int i = 0; i < respArray.length(); i++) {
                    JSONObject object = respArray.getJSONObject(i);
                    SubscriberList subList = new SubscriberList();

                    subList.setSubscriberCode(object.optString("subscriberCode",""));
                    subList.setFirstName(object.optString("firstName",""));
                    subList.setLastName(object.optString("lastName",""));
                    subList.setPackName(object.optString("pricePackageName",""));
                    subList.setServiceType(appUtils.getServiceType(object));

                    // The raw object is kept so the details screen receives every field, not only
                    // the four copied above.
                    subList.setJsonObject(object);
                    subscriberLists.add(subList);
                }
                if (subscriberLists.size() > 0) {
                    // A new adapter is made on each fill, but it wraps the same subscriberLists
                    // object.
                    adapter = new CustomEventsAdapter(subscriberLists);
                    recyclerView.setAdapter(adapter);
                    pastRecLoading.setVisibility(View.GONE);
                    relException.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else displayNoData();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the no-pending message and empties the list, so a previous result does not stay on
     * screen.
     */
    private void displayNoData() {
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.noPending));
        pastRecLoading.setVisibility(View.GONE);

        subscriberLists.clear();
        // The adapter is null until the first successful fill. After that, clearing the shared
        // list and notifying removes the old rows.
        if(adapter != null) {
            recyclerView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void displayNoInternet() {
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.no_Internet));
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * Cancels a running request, clears the current rows and refetches from the same URL for the
     * given service type.
     */
    public void update(String serviceType) {
        checkAsyncState();

        relException.setVisibility(View.GONE);
        recyclerView.removeAllViews();
        recyclerView.setVisibility(View.GONE);
        getSubscriberList(serviceType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        checkAsyncState();
    }

    /**
     * Only a task in the RUNNING state is cancelled; a pending or finished one is left as it is.
     */
    private void checkAsyncState(){
        if(getPendingList != null && getPendingList.getStatus() == AsyncTask.Status.RUNNING)
            getPendingList.cancel(true);
    }

    /**
     * Binds subscriber rows; a tap opens DetailsActivity for that subscriber.
     */
    private class CustomEventsAdapter extends RecyclerView.Adapter<CustomEventsAdapter.MyViewHolder> {

        final ArrayList<SubscriberList> data;

        private CustomEventsAdapter(ArrayList<SubscriberList> list) {
            // Stores the caller's list without copying it, so changes made through the fragment's
            // field show here after a notify.
            data = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.home_pending_active_items, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

            holder.recSubCode.setText(data.get(position).getSubscriberCode());
            // First and last names are joined with no separator, so "Ann" and "Lee" display as
            // "AnnLee".
            holder.Name.setText(data.get(position).getFirstName().concat(data.get(position).getLastName()));

            holder.card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailsActivity.class);
                    intent.putExtra("isActive", false);
                    // String.valueOf turns the stored JSONObject into its JSON text, which is
                    // passed as the subObject extra; isActive is false for these pending rows.
                    intent.putExtra("subObject", String.valueOf(data.get(position).getJsonObject()));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so holders are not reused
            // between positions; onCreateViewHolder ignores the type and inflates the same layout.
            return position;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            final TextView recSubCode;
            final TextView Name;
            CardView card_view;

            MyViewHolder(View itemView) {
                super(itemView);

                recSubCode = itemView.findViewById(R.id.txtSubCode);
                Name = itemView.findViewById(R.id.tv_name);
                card_view = itemView.findViewById(R.id.card_view);
                // Only the subscriber code gets the bold font; the name keeps the layout's font.
                AppUtils.getInstance().setFontCenturyGothicBold(context, recSubCode);
            }
        }
    }
}
