/*
 * Shows a two-page pager of pending and active lists under a tab bar, with a search box above it.
 * A radio pair decides whether the query is a subscriber code or a CAF number. A search can start
 * from the keyboard's search action, from the search icon, or from selecting a tab. Each time,
 * searchApiCall checks the trimmed text and the connection, then passes the query to the fragment
 * on the current page. CustomPagerAdapter builds each page fragment with a session-based request
 * URL and the current search text and mode. The public checkSearchResult switches between the
 * results area and the message area.
 */
package com.obvavo.mso.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.APIConst;
import com.obvavo.mso.BaseActivity;
import com.obvavo.mso.Fragments.ActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.Model.SubscriberList;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;

import java.util.ArrayList;
import java.util.Objects;

public class NewSearchActivity extends BaseActivity {

    private Context context;
    private common_class commonClass;
    private EditText editText;
    private ImageView img_search;
    private RelativeLayout rl_search_result, rel_exception;
    private TextView txt_exception, btn_pending, btn_active;
    private RecyclerView recyclerView_search;
    private SearchAdapter searchAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CustomPagerAdapter adapter;
    /**
     * isSubscriberCode mirrors the radio selection and starts true, matching the rb_sub check in
     * initView. isPending records which list button was pressed last.
     */
    private boolean isSubscriberCode = true, isPending = true;
    private TpPendingFragment pendingFragment = null;
    private ActiveFragment activeFragment = null;

    private boolean search = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_search);
        // Must run after setContentView so every findViewById below resolves against the inflated
        // layout.
        initView();
    }

    private void initView() {
        // Any exception during setup is only printed, so views after the failing step can stay
        // null.
        try {
            context = NewSearchActivity.this;
            commonClass = new common_class(context);

            editText = findViewById(R.id.edt);
            img_search = findViewById(R.id.img_search);
            rl_search_result = findViewById(R.id.rl_search_result);
            rel_exception = findViewById(R.id.rel_exception);
            txt_exception = findViewById(R.id.txt_exception);
            recyclerView_search = findViewById(R.id.recyclerView_search);
            btn_pending = findViewById(R.id.btnPending);
            btn_active = findViewById(R.id.btn_active);

            RadioGroup radio_search = findViewById(R.id.radioGroup);
            RadioButton rbSub = findViewById(R.id.rb_sub);
            RadioButton rbOther = findViewById(R.id.rb_other);

            recyclerView_search.setLayoutManager(new LinearLayoutManager(NewSearchActivity.this, LinearLayoutManager.VERTICAL, false));
            recyclerView_search.setHasFixedSize(true);

            // Checked before the listener is attached, so the listener does not run for this first
            // state and isSubscriberCode keeps its initial true.
            rbSub.setChecked(true);

            // The listeners set here read viewPager, which is only assigned further down. That
            // works because they run only on later user input, after initView has finished.
            initViewsSearch();

            radio_search.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Reads the group's checked id rather than the callback argument, then updates
                    // the mode flag and the hint. The typed text is kept, so the new mode applies
                    // to the next search.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rb_sub) {
                        isSubscriberCode = true;
                        rbSub.setChecked(true);
                        rbOther.setChecked(false);
                        editText.setHint(getString(R.string.enter_subscriber_code_to_search));
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_other) {
                        isSubscriberCode = false;
                        rbSub.setChecked(false);
                        rbOther.setChecked(true);
                        editText.setHint(getString(R.string.enter_caf_number_to_search));
                    }
                }
            });

            /* init view pager adapter */
            tabLayout = findViewById(R.id.tabs);
            viewPager = findViewById(R.id.viewpager);

            // Needs viewPager already assigned, because setupViewPager links the tabs to it.
            setupViewPager(tabLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initViewsSearch() {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // searchApiCall hides the cursor after an accepted query, and tapping the field
                // brings it back.
                if (!editText.isCursorVisible()) {
                    editText.setCursorVisible(true);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the IME search action is consumed. Returning false for other actions leaves
                // them to the default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    // Moves to the pending page first, so this search is sent to page 0.
                    viewPager.setCurrentItem(0);

                    searchApiCall();
                    return true;
                }
                return false;
            }
        });

        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                searchApiCall();
            }
        });

        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag changes, and neither button touches the pager or the search.
                isPending = true;
            }
        });

        btn_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPending = false;
            }
        });
    }

    private void setupViewPager(TabLayout tabLayout) {
        try {
            // Setup UI views
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.pending)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.active)));
            tabLayout.setupWithViewPager(viewPager);
            // The page count is fixed from the tab count at this moment, so both tabs must be
            // added before the adapter is built.
            adapter = new CustomPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // Each custom view must contain R.id.tab_text, since the selection listeners
                    // look it up through requireNonNull.
                    tab.setCustomView(adapter.getTabView(i));
                    if (i == 0) {
                        tab.select();
                    }
                }
            }
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // Selecting a tab moves the pager, turns its label white, and reruns the search for
            // the newly shown page. Unselecting restores the primary colour. Reselecting only
            // recolours and does not search.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    TextView tab_text =
                            Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    tab_text.setTextColor(getResources().
                            getColor(android.R.color.white));
                    searchApiCall();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    TextView tab_text =
                            Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    tab_text.setTextColor(getResources()
                            .getColor(R.color.colorPrimary));
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    TextView tab_text =
                            Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    tab_text.setTextColor(getResources().
                            getColor(android.R.color.white));
                }
            });
            // Forces page 0 and tab 0 as the starting state once every listener is in place.
            viewPager.setCurrentItem(0);
            Objects.requireNonNull(tabLayout.getTabAt(0)).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchApiCall() {
        try {
            closeKeyBoard();
            // The length check alone already implies non-empty, so the query is accepted with
            // three or more characters after trimming. For example, "  ab " trims to "ab" with
            // length 2 and falls to the minimum-length toast.
            if (!getSearchText().isEmpty() && getSearchText().length() > 2) {
                editText.setCursorVisible(false);
                if (AppUtils.getInstance().isInternetAvialable(context)) {
                    // Looks the fragment up by the current page index in the fragment manager's
                    // list, then casts it by position: 1 to ActiveFragment and 0 to
                    // TpPendingFragment. This relies on that list's order matching page order. A
                    // mismatch throws ClassCastException, which the catch below only prints.
                    Fragment fragment = getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem());
                    if (viewPager.getCurrentItem() == 1) {
                        ((ActiveFragment) fragment).callSearchAPI(context, getSearchText(), isSubscriberCode);
                    } else if (viewPager.getCurrentItem() == 0) {
                        ((TpPendingFragment) fragment).callSearchAPI(context, getSearchText(), isSubscriberCode);
                    }
                } else {
                    // Without a connection only a toast is shown, and the results area keeps its
                    // current visibility.
                    AppUtils.getInstance().showToast(context, getString(R.string.no_Internet));
                }
            } else {
                // Rejected input hides the results area. The toast names the field for the current
                // mode when the text is empty, and the minimum length otherwise.
                rl_search_result.setVisibility(View.INVISIBLE);
                if (getSearchText().isEmpty()) {
                    if (isSubscriberCode) {
                        AppUtils.getInstance().showToast(context, "Please enter subscriber code");
                    } else {
                        AppUtils.getInstance().showToast(context, "Please enter CAF number");
                    }
                } else if (getSearchText().length() <= 2) {
                    AppUtils.getInstance().showToast(context, "Please enter minimum 3 characters");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSearchText() {
        // The trimmed text is used for validation, as the query, and as SEARCH_TEXT when a page
        // fragment is created.
        return editText.getText().toString().trim();
    }

    private void closeKeyBoard() {
        try {
            // Hides the keyboard using the search box's window token, and a missing service is
            // skipped.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * true shows results and hides the message area. false does the reverse and puts message into
     * txt_exception.
     */
    public void checkSearchResult(boolean isSearched, String message) {
        try {
            if (isSearched) {
                rl_search_result.setVisibility(View.VISIBLE);
                rel_exception.setVisibility(View.INVISIBLE);
            } else {
                rl_search_result.setVisibility(View.INVISIBLE);
                rel_exception.setVisibility(View.VISIBLE);
                txt_exception.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {


        private Context context;
        private ArrayList<SubscriberList> searchList;

        SearchAdapter(Context context, ArrayList<SubscriberList> searchList) {
            this.context = context;
            this.searchList = searchList;
        }

        @NonNull
        @Override
        public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            // Rows use home_pending_active_items and are inflated with attachToRoot false, so
            // RecyclerView attaches them itself.
            return new SearchHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_pending_active_items, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SearchHolder searchHolder, int i) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }

        class SearchHolder extends RecyclerView.ViewHolder {
            public SearchHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem once per position and later reuses the fragment kept by
     * the fragment manager. The bundle therefore holds the search text and mode from when the page
     * was first created, and later queries go through callSearchAPI instead.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {

        int numFragments;
        /**
         * Indexed directly by getTabView, so position must be 0 or 1.
         */
        private String[] tabTitles = new String[]{"Pending", "Active"};

        private CustomPagerAdapter(FragmentManager fragmentManager, int numFragments) {
            super(fragmentManager);
            this.numFragments = numFragments;
        }

        View getTabView(int position) {
            // Inflated without a parent, because setCustomView attaches it to the tab.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            TextView tv = view.findViewById(R.id.tab_text);
            tv.setText(tabTitles[position]);
            return view;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            if (position == 0) {
                /* get pending subscriber list */
                bundle.putString("subscriberList", APIConst.ipAddr.concat(commonClass.getSessionId()).concat("/fetchStagingSubscriptions"));
                bundle.putBoolean("pendingCheck", true);
                bundle.putBoolean("activeCheck", false);
                fragment = new TpPendingFragment();
                fragment.setArguments(bundle);
            } else {
                /* get active subscriber list */
                bundle.putString("subscriberList", APIConst.ipAddr.concat(commonClass.getSessionId()).concat("/subscriptionsDetails"));
                bundle.putBoolean("activeCheck", true);
                bundle.putBoolean("pendingCheck", false);
                fragment = new ActiveFragment();
                fragment.setArguments(bundle);
            }
            // The shared keys go into the same bundle after the branch. setArguments is then
            // called again so the fragment receives the complete set.
            bundle.putBoolean("searchCheck", true);
            bundle.putString("SEARCH_TEXT", getSearchText());
            bundle.putBoolean("isSubscriberCode", isSubscriberCode);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Equals the tab count passed in by setupViewPager, which is two.
            return numFragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.pending);
                case 1:
                    return getResources().getString(R.string.active);
                // Positions other than 0 and 1 fall back to the pending label.
                default:
                    return getResources().getString(R.string.pending);

            }

        }
    }
}
