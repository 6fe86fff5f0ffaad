/*
 * Fetches a page of subscriptions from the server and shows each one as a tappable card whose tap
 * opens DetailsActivity with that subscription's JSON. onCreateView copies the fragment arguments
 * into fields, then initViews binds the views and starts either a text search against the
 * session's subscriptionsDetails endpoint or a plain listing against the URL passed in the
 * arguments. Both requests go through UploadMaker with a Response_string callback that parses
 * responseStatus and the subscriptions array, then calls populateSubscriberList or displayNoData.
 * The subscriberLists field is shared between those methods and the adapter, which holds the same
 * list object, so clearing it empties the visible list too. update and onDestroy cancel a running
 * request through checkAsyncState.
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

public class TpActiveFragment extends BaseFragment {

    /**
     * Flags copied from the arguments in onCreateView; isSearchKey decides in initViews whether
     * the search request or the listing request runs.
     */
    private boolean isSearchKey,isPendingKey,isActiveKey,isSubscriberCode;
    /**
     * Holds the most recent request so checkAsyncState can cancel it; each new request overwrites
     * it.
     */
    private UploadMaker getActiveList;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * URL is the listing endpoint from the arguments and is used only by getSubscriberList;
     * subscriber_Code stays empty unless a non-empty subscriberCode argument was passed, and an
     * empty value drops the subscriber_code parameter from the listing request.
     */
    private String URL,serviceType="",subscriber_Code = "",searchText = "";
    private LayoutInflater inflater;
    /**
     * Filled by populateSubscriberList and emptied by displayNoData; the adapter is given this
     * same object, so both methods change what the list shows.
     */
    private ArrayList<SubscriberList> subscriberLists = new ArrayList<>();
    private CustomEventsAdapter adapter;
    private TextView txtException;
    private RelativeLayout relException;
    private ProgressBar pastRecLoading;

    private common_class cc;

    public TpActiveFragment(){}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        cc = new common_class(context);
        // Kept for the adapter, which inflates its rows with the fragment's inflater.
        this.inflater = inflater;
        URL = "";
        // With no arguments at all, URL, serviceType and searchText stay empty strings and every
        // flag stays false.
        if(getArguments()!=null){
            URL = getArguments().getString("subscriberList");
            serviceType = getArguments().getString("serviceType");
            isSearchKey = getArguments().getBoolean("searchCheck");
            isPendingKey = getArguments().getBoolean("pendingCheck");
            isActiveKey = getArguments().getBoolean("activeCheck");
            isSubscriberCode = getArguments().getBoolean("isSubscriberCode");
            searchText = getArguments().getString("SEARCH_TEXT");

            if(getArguments().containsKey("subscriberCode")
                    && appUtils.isnotempty(getArguments().getString("subscriberCode")))
                subscriber_Code = getArguments().getString("subscriberCode");
        }

        View view = inflater.inflate(R.layout.pending_fragment, container, false);

        // initViews starts the request, so the arguments must already be in the fields at this
        // point.
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.RecyclerView);
        relException = view.findViewById(R.id.Rel_exception);
        txtException = view.findViewById(R.id.Txt_exception);
        pastRecLoading = view.findViewById(R.id.loadingProgressbar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);


            // If SEARCH_TEXT was missing, searchText is null, isEmpty throws inside callSearchAPI,
            // and its catch shows the no-records message.
            if (isSearchKey) {
                callSearchAPI(context, searchText,isSubscriberCode);
            } else {
                getSubscriberList(serviceType);
            }


    }

    /**
     * Searches by subscriber code or by CAF number depending on isSubscriberCode, always from
     * offset 0 up to limit_c results; an empty searchText shows the no-records message without any
     * request.
     */
    public void callSearchAPI(Context context,String searchText,boolean isSubscriberCode) {
        // Unlike the listing, the search URL is built here from the server address and the session
        // id rather than taken from the arguments.
        final String url = APIConst.ipAddr.concat(new common_class(context).getSessionId()).concat("/subscriptionsDetails");

        try {
            if (!searchText.isEmpty()) {
                pastRecLoading.setVisibility(View.VISIBLE);
                relException.setVisibility(View.GONE);
                // An empty body, an empty JSON object, a statusCode other than the string 200, an
                // empty subscriptions array and any parse error all end in displayNoData, with no
                // server message shown.
                Response_string response_string = new Response_string<String>() {
                    @Override
                    public void OnRead_response(String response) {
                        AppUtils.getInstance().EnableLogs("===getSubscriberList==>", url+" : " + response);

                        if (!response.isEmpty()) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(response);
                                if (jsonObject.length() > 0) {
                                    JSONObject responseStatus = jsonObject.getJSONObject("responseStatus");
                                    if (responseStatus.optString("statusCode", "").equals("200")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("subscriptions");
                                        if (jsonArray.length() > 0) {
                                            populateSubscriberList(jsonArray);
                                        }else {
                                            displayNoData();
                                        }
                                    } else
                                        displayNoData();

                                }else {
                                    displayNoData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displayNoData();
                            }
                        } else
                            displayNoData();
                    }
                };

                // keys and values are added in the same order, five of each, so each value sits at
                // the index of its key; a new parameter must be added to both lists at the
                // matching place.
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();

                keys.add("session_id");
                keys.add("offset");
                keys.add("max_limit");

                if(isSubscriberCode)
                    keys.add("subscriber_code");
                else
                    keys.add("caf_number");

                keys.add("service_type");

                values.add(cc.getSessionId());
                values.add("0");
                values.add(String.valueOf(limit_c));
                // Only logs, but the cast requires the host activity to be NewSearchActivity; with
                // any other host it throws and the outer catch shows the no-records message.
                AppUtils.getInstance().EnableLogs("===search-text===>", ""+" : " +((NewSearchActivity)context).getSearchText());
                values.add(searchText);
                // service_type is sent with an empty value in every search.
                values.add("");

                // Without a connection no task is created, so getActiveList keeps any earlier
                // task.
                if (AppUtils.getInstance().isInternetAvialable(context)) {
                    getActiveList = new UploadMaker(context, url, response_string, false, keys, values, "Active Pack API ", "GET");
                    getActiveList.execute();
                } else {
                    displayNoInternet();
                }

            } else {
                displayNoData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayNoData();
        }
    }

    /**
     * The serviceType parameter, not the field of the same name, goes into the request, so update
     * can ask for another type without changing the field.
     */
    private void getSubscriberList(String serviceType){

        pastRecLoading.setVisibility(View.VISIBLE);
        relException.setVisibility(View.GONE);
        // Unlike the search callback, a non-200 status here also shows the server's statusMessage
        // in a toast before the no-records message.
        Response_string response_string = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===active=>", " : " + response);

                if (appUtils.isnotempty(response)) {
                    boolean isSuccess = false;
                    JSONObject jsonObject,responseStatus;
                    try {
                        jsonObject = new JSONObject(response);
                        // An empty JSON object skips both branches, leaves isSuccess false and
                        // ends in displayNoData without a toast.
                        if (jsonObject.length() > 0) {
                             responseStatus = jsonObject.getJSONObject("responseStatus");
                            if (responseStatus.optString("statusCode", "").equals("200")) {
                                isSuccess = true;
                                JSONArray jsonArray = jsonObject.getJSONArray("subscriptions");
                                if (jsonArray.length() > 0) {
                                    populateSubscriberList(jsonArray);
                                }else {
                                    displayNoData();
                                }
                            }

                            if (!isSuccess) {
                                appUtils.showToast(context, responseStatus.optString("statusMessage", ""));
                            }
                        }
                    } catch (Exception e) {
                        // A 200 answer without a subscriptions array shows no records.
                        isSuccess = false;
                        e.printStackTrace();
                    }
                    if (!isSuccess) {
                        displayNoData();
                    }
                } else
                    displayNoData();
            }
        };

        // The subscriber_code key and value are added under the same isnotempty check, keeping the
        // lists aligned: with a code there are five pairs, without it four.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        keys.add("session_id");
        keys.add("offset");
        keys.add("max_limit");

        if(appUtils.isnotempty(subscriber_Code))
            keys.add("subscriber_code");

        keys.add("service_type");

        values.add(cc.getSessionId());
        values.add("0");
        values.add(String.valueOf(limit_c));
        if(appUtils.isnotempty(subscriber_Code))
            values.add(subscriber_Code);
        values.add(serviceType);

        if(appUtils.isInternetAvialable(context)){
            getActiveList = new UploadMaker(context, URL, response_string, false, keys, values, "TP Active Pack API ", "GET");
            getActiveList.execute();
        }else

            displayNoInternet();
    }

    /**
     * Clears and rebuilds the list, so each response replaces earlier rows rather than adding to
     * them, and a new adapter is set each time.
     */
    private void populateSubscriberList(JSONArray jsonArray){

        subscriberLists.clear();

        if(jsonArray.length()>0) {

            try {
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    SubscriberList subscriberList = new SubscriberList();
                    subscriberList.setSubscriberCode(jsonObject.optString("subscriberCode", ""));
                    subscriberList.setFirstName(jsonObject.optString("firstName", ""));
                    subscriberList.setLastName(jsonObject.optString("lastName", ""));
                    subscriberList.setPackName(jsonObject.optString("pricePackageName", ""));
                    // appUtils.getServiceType reads the whole item object, and setJsonObject keeps
                    // that object so a tap can pass it to DetailsActivity.
                    subscriberList.setServiceType(appUtils.getServiceType(jsonObject));
                    subscriberList.setJsonObject(jsonObject);

                    subscriberLists.add(subscriberList);
                }

                if (subscriberLists.size() > 0) {
                    adapter = new CustomEventsAdapter(subscriberLists);
                    recyclerView.setAdapter(adapter);
                    pastRecLoading.setVisibility(View.GONE);
                    relException.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    displayNoData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Also empties the shared list, so an adapter from an earlier response is refreshed to zero
     * rows; with no adapter yet there is nothing to refresh and the RecyclerView keeps its
     * visibility.
     */
    private void displayNoData(){
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.noRec));
        pastRecLoading.setVisibility(View.GONE);
        subscriberLists.clear();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
    }
    /**
     * Leaves the list, the adapter and the RecyclerView visibility as they were.
     */
    private void displayNoInternet() {
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.no_Internet));
        pastRecLoading.setVisibility(View.GONE);
    }

    /**
     * Cancels a running request first, then hides the old rows and reloads the listing for the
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
     * Only a task in RUNNING state is cancelled; one still PENDING or already FINISHED is left as
     * it is.
     */
    private void checkAsyncState(){
        if(getActiveList!=null && getActiveList.getStatus() == AsyncTask.Status.RUNNING)
            getActiveList.cancel(true);
    }

    /**
     * Binds the shared subscriber list to cards; each card shows the code and name and opens
     * DetailsActivity on tap.
     */
    private class CustomEventsAdapter extends RecyclerView.Adapter<CustomEventsAdapter.MyViewHolder> {

        private final ArrayList<SubscriberList> data;

        CustomEventsAdapter(ArrayList<SubscriberList> data) {
            this.data = data;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            final TextView recSubCode, Name;
            CardView card_view ;

            MyViewHolder(View itemView) {
                super(itemView);
                recSubCode = itemView.findViewById(R.id.txtSubCode);
                Name = itemView.findViewById(R.id.tv_name);
                card_view = itemView.findViewById(R.id.card_view);
                // Only the subscriber code gets the bold font.
                AppUtils.getInstance().setFontCenturyGothicBold(context,recSubCode);
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.home_pending_active_items, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            holder.recSubCode.setText(data.get(position).getSubscriberCode());
            // First and last names are joined with no separator: first name Jo and last name Ng
            // show as JoNg.
            holder.Name.setText(data.get(position).getFirstName().concat(data.get(position).getLastName()));

            holder.card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The subscription JSON travels as text through the string concatenation, and
                    // isActive is always true from this screen.
                    Intent intent = new Intent(context,DetailsActivity.class);
                    intent.putExtra("isActive",true);
                    intent.putExtra("subObject",data.get(position).getJsonObject()+"");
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
            // Giving each position its own view type means RecyclerView reuses a holder only for
            // the same position.
            return position;
        }

    }
}
