/*
 * Shows a paged list of subscribers that hold at least one price package, fetched as JSON from a
 * subscriptions endpoint through UploadMaker. onCreateView reads the fragment arguments, and
 * initViews starts either a one-off search by subscriber_code or caf_number, or a list request at
 * offset zero. Every answer goes through populateSubscriberList, which filters the rows and then
 * either creates the adapter on the first shown load or appends to the shared list. After that,
 * the scroll listener fetches further pages for as long as each earlier page came back full.
 * resetAllValues and update restart from the beginning, and the last started request is cancelled
 * on update or destroy.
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
import android.util.Log;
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

public class ActiveFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RelativeLayout relException;
    private TextView txtException;
    private ProgressBar pastRecLoading, loadingProgressbarPagination;
    private int visibleItemCount;
    /**
     * unfilteredRowCount is the sum of raw rows received across pages, counted before the package
     * filter drops any.
     */
    private int totalItemCount, pastVisiblesItems, unfilteredRowCount;
    private CustomEventsAdapter adapter;
    /**
     * Holds the most recently started request so that update and onDestroy can cancel it; each new
     * request overwrites it.
     */
    private UploadMaker getActiveList;

    private LayoutInflater inflater;
    private LinearLayoutManager manager;
    private Context context;

    private common_class cc;
    private String URL, serviceType = "", subscriber_Code = "", searchText = "";
    private boolean isSearchKey, isPendingKey, isActiveKey,isSubscriberCode;
    /**
     * Backing list shared by reference with the adapter, so adding or clearing rows here changes
     * what the adapter shows once it is notified.
     */
    private ArrayList<SubscriberList> subscriberLists = new ArrayList<>();
    /**
     * Offset sent with list and page requests; resetAllValues sets it to 0, and callPagination
     * sets it from unfilteredRowCount before each page.
     */
    private int paginationCount = 0;
    /**
     * True from the moment a page request is sent until its answer arrives, so scrolling does not
     * start a second page request in the meantime.
     */
    private boolean isDownloadingPage = false;
    /**
     * Number of non-empty pages passed to populateSubscriberList; it is compared with
     * unfilteredRowCount to decide whether another page may exist.
     */
    private int noOfCall = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is captured once here and used by every request, toast and intent
        // below.
        context = getActivity();
        cc = new common_class(context);
        this.inflater = inflater;
        URL = "";
        // Without arguments URL stays empty and every flag stays false, so initViews takes the
        // list path.
        if (getArguments() != null) {
            URL = getArguments().getString("subscriberList");
            serviceType = getArguments().getString("serviceType");
            isSearchKey = getArguments().getBoolean("searchCheck");
            isPendingKey = getArguments().getBoolean("pendingCheck");
            isActiveKey = getArguments().getBoolean("activeCheck");
            isSubscriberCode = getArguments().getBoolean("isSubscriberCode");
            searchText = getArguments().getString("SEARCH_TEXT");
            // subscriber_Code is only replaced by a non-empty value, so an empty argument keeps
            // the empty default and later requests omit the subscriber_code parameter.
            if (getArguments().containsKey("subscriberCode")) {
                if (appUtils.isnotempty(getArguments().getString("subscriberCode"))) {
                    subscriber_Code = getArguments().getString("subscriberCode");
                }
            }
        }
        View view = inflater.inflate(R.layout.pending_fragment, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {

        loadingProgressbarPagination = view.findViewById(R.id.loadingProgressbarPagination);
        recyclerView = view.findViewById(R.id.RecyclerView);
        relException = view.findViewById(R.id.Rel_exception);
        txtException = view.findViewById(R.id.Txt_exception);
        pastRecLoading = view.findViewById(R.id.loadingProgressbar);

        manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);


        // searchCheck chooses the search endpoint; otherwise the list is loaded from the URL
        // argument.
        if (isSearchKey) {
            callSearchAPI(context, searchText, isSubscriberCode);
        } else {
            getSubscriberList(serviceType);
        }
    }
    public void callSearchAPI(Context context, String searchText, boolean isSubscriberCodeSearch) {
        // The search URL is built from the server address and the session id, independently of the
        // URL argument.
        final String url = APIConst.ipAddr.concat(new common_class(context).getSessionId()).concat("/subscriptionsDetails");
        try {
            // An empty search text sends no request and only shows the no-data message.
            if (!searchText.isEmpty()) {


                pastRecLoading.setVisibility(View.VISIBLE);
                relException.setVisibility(View.GONE);
                // Drops earlier rows and detaches the adapter so that the answer is treated as a
                // first page.
                resetAllValues();


                Response_string listener = new Response_string<String>() {
                    @Override
                    public void OnRead_response(String response) {

                        AppUtils.getInstance().EnableLogs("===getSubscriberList==>", url + " : " + response);

                        if (!response.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.length() > 0) {
                                    // Only statusCode 200 with a non-empty subscriptions array
                                    // fills the list; any other status, an empty object or a parse
                                    // error shows no data.
                                    if (jsonObject.getJSONObject("responseStatus").optString("statusCode", "").equals("200")) {
                                        if (jsonObject.getJSONArray("subscriptions").length() > 0) {

                                            populateSubscriberList(jsonObject.getJSONArray("subscriptions"));


                                        } else {
                                            displayNoData();
                                        }
                                    } else {
                                        displayNoData();
                                    }
                                }else{
                                    displayNoData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displayNoData();
                            }
                        } else {
                            displayNoData();
                        }
                    }
                };
                // paramname and paramvalue are parallel lists matched by index, so each name must
                // be added in the same order as its value.
                ArrayList<String> paramname = new ArrayList<String>();
                ArrayList<String> paramvalue = new ArrayList<String>();
                
                paramname.add("session_id");
                paramname.add("offset");
                paramname.add("max_limit");
                
                // The search text goes under subscriber_code or caf_number depending on the search
                // kind; either way each list gets exactly one entry at this position.
                if (isSubscriberCodeSearch)
                    paramname.add("subscriber_code");
                else
                    paramname.add("caf_number");
                
                paramname.add("service_type");
                paramname.add("package_subscription_type");

                paramvalue.add(cc.getSessionId());
                // A search always asks for the first page.
                paramvalue.add("0");
                paramvalue.add(String.valueOf(limit_c));

                AppUtils.getInstance().EnableLogs("===search-text===>", " : " + ((NewSearchActivity) context).getSearchText());
                paramvalue.add(searchText);
                paramvalue.add("");

                paramvalue.add("ALACARETE_PACK");

                // Without a connection no request is created, and the no-internet message replaces
                // the loading spinner.
                if (AppUtils.getInstance().isInternetAvialable(context)) {
                    getActiveList = new UploadMaker(context, url, listener, false, paramname, paramvalue, "Active Pack API ", "GET");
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

    private void getSubscriberList(String type) {

        pastRecLoading.setVisibility(View.VISIBLE);
        relException.setVisibility(View.GONE);
        Response_string response_string = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                AppUtils.getInstance().EnableLogs("===active=>", " : " + response);

                // An empty response, an empty JSON object or a non-200 status leaves flag false
                // and ends in displayNoData; a non-200 status also shows the server's
                // statusMessage as a toast.
                if(appUtils.isnotempty(response)) {
                    boolean flag = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.length() > 0) {
                            JSONObject responseStatus = jsonObject.getJSONObject("responseStatus");
                            if (responseStatus.optString("statusCode", "").equals("200")) {
                                flag = true;
                                if (jsonObject.getJSONArray("subscriptions").length() > 0) {
                                    populateSubscriberList(jsonObject.getJSONArray("subscriptions"));
                                } else {
                                    displayNoData();
                                }
                            }
                            if(!flag)
                                appUtils.showToast(context, responseStatus.optString("statusMessage", ""));
                        }
                    } catch (Exception e) {
                        // A 200 answer without a subscriptions array shows no records.
                        flag = false;
                        e.printStackTrace();
                    }
                    // Runs after the catch as well, so a missing responseStatus or any parse
                    // failure also ends in no data.
                    if(!flag)
                    displayNoData();
                }else
                displayNoData();
            }
        };

        ArrayList<String> paramname = new ArrayList<String>();

        ArrayList paramvalue = new ArrayList<String>();

        paramname.add("session_id");
        paramname.add("offset");
        paramname.add("max_limit");
        
        // The subscriber_code name and its value are both added only for a non-empty code, which
        // keeps the two parallel lists aligned.
        if(appUtils.isnotempty(subscriber_Code)) {
            paramname.add("subscriber_code");
            
        }
        paramname.add("service_type");
        paramname.add("package_subscription_type");
      
        paramvalue.add(cc.getSessionId());
        // paginationCount is 0 after resetAllValues, so update always starts from the first row.
        paramvalue.add(String.valueOf(paginationCount));
        paramvalue.add(String.valueOf(limit_c));

        if(appUtils.isnotempty(subscriber_Code)) {
            paramvalue.add(subscriber_Code);
        }
        paramvalue.add("");
        
        paramvalue.add("ALACARETE_PACK");

        // type is used only in this log line.
        AppUtils.getInstance().EnableLogs("===>active-=>", type + " : " + paramvalue);

        if (appUtils.isInternetAvialable(context)) {
            getActiveList = new UploadMaker(context, URL, response_string, false, paramname, paramvalue, "Active Pack API ", "GET");
            getActiveList.execute();
        } else {
            displayNoInternet();
        }
    }

    private void populateSubscriberList(JSONArray mJsonArray) {
            // With no adapter attached this is a fresh load, so rows left over from before are
            // dropped.
            if (recyclerView.getAdapter() == null)
            subscriberLists.clear();
        if (mJsonArray.length() > 0) {
            try {
                // Both counters grow before filtering, so they mirror what the server returned
                // rather than what is shown; e.g. a page of 10 rows where 3 lack packages adds 1
                // to noOfCall and 10 to unfilteredRowCount, while only 7 rows are shown.
                noOfCall = noOfCall+1;
                unfilteredRowCount = unfilteredRowCount+mJsonArray.length();
                // List size before this page, used as the start of the inserted range.
                int shownBefore = subscriberLists.size();
                for (int i = 0; i < mJsonArray.length(); i++) {

                    JSONObject jsonObject = mJsonArray.getJSONObject(i);

                    // Rows without a non-empty pricePackagesList are skipped.
                    if(isPackagesAvaialble(jsonObject)) {
                       SubscriberList list = new SubscriberList();
                       
                       list.setSubscriberCode(jsonObject.optString("subscriberCode", ""));
                       
                       list.setFirstName(jsonObject.optString("firstName", ""));
                       
                       list.setLastName(jsonObject.optString("lastName", ""));
                       
                       list.setPackName(jsonObject.optString("pricePackageName", ""));
                       
                       list.setServiceType(appUtils.getServiceType(jsonObject));
                       
                       // The whole row is kept so the details screen can receive it on click.
                       list.setJsonObject(jsonObject);
                       
                       subscriberLists.add(list);
                   }

                }
                // First shown page: the adapter is created around the shared list, and the scroll
                // listener is attached.
                if(subscriberLists.size()>0 &&recyclerView.getAdapter() == null) {
                    adapter = new CustomEventsAdapter(subscriberLists);
                    recyclerView.setAdapter(adapter);
                    // The spinners and the message panel are hidden only once there is something
                    // to show.
                    pastRecLoading.setVisibility(View.GONE);
                    loadingProgressbarPagination.setVisibility(View.GONE);
                    relException.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    listenScroll();
                }else if(subscriberLists.size()>0 && recyclerView.getAdapter() != null){
                    if (recyclerView.getLayoutManager() != null)
                    adapter.notifyItemRangeInserted(shownBefore, subscriberLists.size() - shownBefore);
                    loadingProgressbarPagination.setVisibility(View.GONE);
                }else{
                    displayNoData();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Clearing subscriberLists also empties the adapter, since both hold the same list, which is
     * why the adapter is notified before the list is hidden.
     */
    private void displayNoData() {
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.noRec));

        pastRecLoading.setVisibility(View.GONE);
        loadingProgressbarPagination.setVisibility(View.GONE);
        subscriberLists.clear();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void displayNoInternet() {
        relException.setVisibility(View.VISIBLE);
        txtException.setText(getResources().getString(R.string.no_Internet));

        pastRecLoading.setVisibility(View.GONE);
        loadingProgressbarPagination.setVisibility(View.GONE);
    }

    /**
     * Cancels a running request, clears all paging state and the adapter, hides the list and
     * reloads from offset 0.
     */
    public void update(String type) {
        checkAsyncState();
        resetAllValues();
        relException.setVisibility(View.GONE);
        recyclerView.removeAllViews();
        recyclerView.setVisibility(View.GONE);

        getSubscriberList(type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        checkAsyncState();

    }

    /**
     * Only a task in the RUNNING state is cancelled; cancel(true) also interrupts its worker
     * thread.
     */
    private void checkAsyncState() {
        if (getActiveList != null) {
            if (getActiveList.getStatus() == AsyncTask.Status.RUNNING) {
                getActiveList.cancel(true);
            }
        }
    }

    
    /**
     * getJSONArray throws if pricePackagesList is not an array; the exception is caught, and the
     * row then counts as having no packages.
     */
    private boolean isPackagesAvaialble(JSONObject jsonObject) {
        boolean isPackage = false; 
        try {
            if(jsonObject.has("pricePackagesList") && jsonObject.getJSONArray("pricePackagesList").length()>0)
                isPackage = true;
        }catch (Exception e){e.printStackTrace();}
        return isPackage;
    }

    /**
     * Shows the shared subscriber list as one card per row; tapping a card opens the details
     * screen.
     */
    private class CustomEventsAdapter extends RecyclerView.Adapter<CustomEventsAdapter.MyViewHolder> {

        /**
         * The same ArrayList object as subscriberLists, assigned by reference in the constructor.
         */
        final ArrayList<SubscriberList> data;

        private CustomEventsAdapter(ArrayList<SubscriberList> data) {

            this.data = data;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.home_pending_active_items, parent, false);

            MyViewHolder vh = new MyViewHolder(view);

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            holder.recSubCode.setText(data.get(position).getSubscriberCode());

            // First and last name are joined with no separator.
            holder.Name.setText(data.get(position).getFirstName().concat(data.get(position).getLastName()));

            holder.card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // The package check is repeated on click; a row without packages only
                        // shows a toast.
                        if(isPackagesAvaialble(data.get(position).getJsonObject())) {
                            Intent detailsIntent = new Intent(context, DetailsActivity.class);
                            detailsIntent.putExtra("isActive", true);
                            // The row's JSON is passed in its string form under subObject, with
                            // isActive set to true.
                            detailsIntent.putExtra("subObject", data.get(position).getJsonObject() + "");
                            startActivity(detailsIntent);
                        }else{
                            AppUtils.getInstance().showToast(context,context.getResources().getString(R.string.no_active_packages));
                        }
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Returning the position makes every row its own view type, so a holder created for one
         * position is not recycled into another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            public final TextView recSubCode;

            public final TextView Name;
            CardView card_view;

            MyViewHolder(View itemView) {
                super(itemView);

                recSubCode = itemView.findViewById(R.id.txtSubCode);

                Name = itemView.findViewById(R.id.tv_name);

                card_view = itemView.findViewById(R.id.card_view);
               
                // Only the subscriber code gets the bold font.
                AppUtils.getInstance().setFontCenturyGothicBold(context,recSubCode);
            }
        }

    }
    /**
     * Skipped while the list is empty; otherwise the offset becomes the number of rows received so
     * far, counted before filtering, as the server counts them.
     */
    private void callPagination() {
        try {
            // The layout manager's item count is the adapter's row count, so nothing is requested
            // before a list is shown; e.g. after two full pages of 10, unfilteredRowCount is 20
            // and the next request starts at offset 20.
            if (recyclerView != null && recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().getItemCount() > 0) {
                paginationCount = unfilteredRowCount;
                loadingProgressbarPagination.setVisibility(View.VISIBLE);
                callPaginationEvents();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same request as getSubscriberList, but it keeps the loaded rows and guards itself with
     * isDownloadingPage.
     */
    private void callPaginationEvents(){
        // The full-screen spinner stays hidden; only the footer spinner turned on by
        // callPagination shows progress.
        pastRecLoading.setVisibility(View.GONE);
        relException.setVisibility(View.GONE);
        Response_string response_string = new Response_string<String>() {
            @Override
            public void OnRead_response(String response) {
                // The flag is cleared first, so a failed or empty answer still lets the next
                // scroll retry.
                isDownloadingPage = false;
                AppUtils.getInstance().EnableLogs("===active=>", " : " + response);

                if(appUtils.isnotempty(response)) {
                    boolean flag = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.length() > 0) {
                            JSONObject responseStatus = jsonObject.getJSONObject("responseStatus");
                            if (responseStatus.optString("statusCode", "").equals("200")) {
                                flag = true;
                                // An empty page keeps the rows already shown and only hides the
                                // footer spinner.
                                if (jsonObject.getJSONArray("subscriptions").length() > 0) {
                                    populateSubscriberList(jsonObject.getJSONArray("subscriptions"));
                                } else {
                                    loadingProgressbarPagination.setVisibility(View.GONE);
                                }
                            }

                            // Unlike the first load, a failed page never calls displayNoData, so
                            // the rows already loaded stay visible.
                            if(!flag)
                                appUtils.showToast(context, responseStatus.optString("statusMessage", ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(!flag)
                    loadingProgressbarPagination.setVisibility(View.GONE);
                }else
                loadingProgressbarPagination.setVisibility(View.GONE);
            }
        };

        ArrayList<String> paramname = new ArrayList<String>();

        ArrayList paramvalue = new ArrayList<String>();

        paramname.add("session_id");
        paramname.add("offset");
        paramname.add("max_limit");

        if(appUtils.isnotempty(subscriber_Code)) {
            paramname.add("subscriber_code");
            
        }
        paramname.add("service_type");
        paramname.add("package_subscription_type");

        paramvalue.add(cc.getSessionId());
        // The offset set by callPagination from the raw row count.
        paramvalue.add(String.valueOf(paginationCount));
        paramvalue.add(String.valueOf(limit_c));

        if(appUtils.isnotempty(subscriber_Code)) {
            paramvalue.add(subscriber_Code);
        }
        paramvalue.add("");
        
        paramvalue.add("ALACARETE_PACK");

        AppUtils.getInstance().EnableLogs("===>active-=>", serviceType + " : " + paramvalue);

        if (appUtils.isInternetAvialable(context)) {
            // Set only when the request is actually sent; without a connection the flag stays
            // false.
            isDownloadingPage = true;
            getActiveList = new UploadMaker(context, URL, response_string, false, paramname, paramvalue, "Active Pack API ", "GET");
            getActiveList.execute();
        } else {
            displayNoInternet();
        }


    }

    private void listenScroll() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if(recyclerView.getLayoutManager() != null) {
                    Log.e("analyse count ", String.valueOf(recyclerView.getLayoutManager().getItemCount()).concat("  ").concat(String.valueOf(recyclerView.getChildCount())));
                    // The counts come from the fragment's LinearLayoutManager rather than the
                    // listener's RecyclerView argument.
                    visibleItemCount = manager.getChildCount();
                    totalItemCount = manager.getItemCount();
                    pastVisiblesItems = manager.findFirstVisibleItemPosition();
                    Log.e("analyse count noOfCall",String.valueOf(noOfCall));
                    // The end is reached when the first visible position plus the visible count
                    // covers every row; e.g. first visible 4 with 6 rows on screen and 10 rows in
                    // total gives 10 >= 10.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // With limit_c at 10, for example, 2 calls and 20 raw rows pass the
                        // full-page check; a short second page of 7 gives 17 and stops paging, and
                        // for an empty list callPagination's own guard stops the request.
                        if (!isDownloadingPage) {
                            // load the next page only if every previous page came back full
                            if(subscriberLists!=null &&subscriberLists.size()>0 && ((noOfCall*limit_c) == unfilteredRowCount))
                            callPagination();
                            else if(subscriberLists!=null &&subscriberLists.size()<=0)
                            callPagination();
                        }
                    }
                }
            }
        });
    }
    /**
     * Returns paging to its initial state; the list is cleared while the adapter still holds it,
     * and then the adapter is removed.
     */
    private void resetAllValues() {
        subscriberLists.clear();
        unfilteredRowCount = 0;
        paginationCount = 0;
        noOfCall = 0;
        // A cancelled page request never answers, so its in-flight flag is cleared here.
        isDownloadingPage = false;
        visibleItemCount = 0;
        pastVisiblesItems = 0;
        totalItemCount = 0;

        // Without an adapter, the next populateSubscriberList clears the list again and builds a
        // new adapter.
        recyclerView.setAdapter(null);
    }
}
