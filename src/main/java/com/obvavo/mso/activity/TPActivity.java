/*
 * Shows a home screen with two tabs, Pending and Active, each backed by a fragment that is handed
 * a subscription list URL and the service type "TP". The URL is built from APIConst.ipAddr, the
 * stored session id and an endpoint path. A refresh can come from the retry image, the refresh
 * menu item or onRestart. When a connection is present, it asks each attached tab fragment to
 * reload; otherwise it swaps the content for a retry panel. The menu also opens search, and logout
 * clears stored preferences and returns to login.
 */
package com.obvavo.mso.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.APIConst;
import com.obvavo.mso.BaseActivity;
import com.obvavo.mso.Fragments.TpActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.LoginActivity;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;

import java.util.List;
import java.util.Objects;

public class TPActivity extends BaseActivity {

    /**
     * Refers to this activity; used for intents, the connectivity check and the preference helper.
     */
    private Context context;
    /**
     * Supplies the session id for the fragment URLs and clears preferences on logout; it must be
     * assigned before initView because the pager adapter reads it when it creates pages.
     */
    private common_class commonClass;
    /**
     * Retry panel, shown only while refresh finds no connection, always in the opposite state to
     * rl_parent.
     */
    private RelativeLayout rel_exception;
    private RelativeLayout rl_parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tp);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setActionBarTitle(R.string.home, true);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setTitle("Home");
        setSupportActionBar(mToolbar);
        context = this;
        commonClass = new common_class(context);
        // Runs last, after context and commonClass are set, since the tab setup and the retry
        // listener depend on both.
        initView();
    }

    private void initView() {
        try {
            rl_parent = findViewById(R.id.rl_parent);
            rel_exception = findViewById(R.id.rel_exception);
            // Starts hidden; only refresh makes it visible, when the device is offline.
            rel_exception.setVisibility(View.INVISIBLE);
            TabLayout tabLayout = findViewById(R.id.tabs);
            ViewPager viewPager = findViewById(R.id.viewpager);
            setupViewPager(viewPager, tabLayout);
            ImageView imgRetry = findViewById(R.id.img_retry);
            imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refresh();
                }
            });
        } catch (Exception e) {
            // Any failure while finding views or building tabs is printed and swallowed, so the
            // screen may show without tabs instead of crashing.
            e.printStackTrace();
        }
    }

    /**
     * Creates the two tabs, attaches the adapter, gives each tab a custom title view and keeps tab
     * selection, page position and title colour in step.
     */
    private void setupViewPager(final ViewPager viewPager, TabLayout tabLayout) {
        try {
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.pending)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.active)));
            tabLayout.setupWithViewPager(viewPager);
            // The page count is the tab count just added, two, so the adapter serves exactly the
            // Pending and Active pages.
            CustomPagerAdapter adapter = new CustomPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            // Each tab gets its own inflated custom view, because the selection listener below
            // looks up tab_text inside it and requireNonNull throws if a tab has none.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tabHome = tabLayout.getTabAt(i);
                if (tabHome != null) {
                    View view = adapter.getTabView(i);
                    tabHome.setCustomView(view);
                    if (i == 0) {
                        tabHome.select();
                    }
                }
            }
            // Swiping the pager moves the tab selection, while the listener below moves the pager
            // when a tab is tapped.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    TextView textView = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    // Selected tab text is white and unselected text is colorPrimary, so exactly
                    // one title appears highlighted.
                    textView.setTextColor(getResources().getColor(android.R.color.white));

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    TextView textView = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    TextView textView = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                    textView.setTextColor(getResources().getColor(android.R.color.white));
                }
            });
            // Forces the first page and first tab so the Pending tab starts both selected and
            // coloured.
            viewPager.setCurrentItem(0);
            Objects.requireNonNull(tabLayout.getTabAt(0)).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serves page 0 as the pending fragment and every other position as the active fragment; both
     * get the same argument keys.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed by position in getTabView, so only positions 0 and 1 are valid there; a larger
         * position throws ArrayIndexOutOfBoundsException.
         */
        private String[] tabTitles = {"Pending", "Active"};
        int numFragments = 0;

        private CustomPagerAdapter(FragmentManager fm, int numFragments) {
            super(fm);
            this.numFragments = numFragments;
        }

        View getTabView(int position) {
            // Inflated without a parent because TabLayout attaches the view itself through
            // setCustomView.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            TextView txt = view.findViewById(R.id.tab_text);
            txt.setText(tabTitles[position]);
            return view;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            Fragment fragment;
            if (position == 0) {
                bundle.putString("subscriberList", APIConst.ipAddr.concat(commonClass.getSessionId()).concat("/fetchStagingSubscriptions"));
                bundle.putString("serviceType", "TP");
                fragment = new TpPendingFragment();
                fragment.setArguments(bundle);
            } else {
                // Any position other than 0 gets the active-subscriptions URL and a
                // TpActiveFragment.
                bundle.putString("subscriberList", APIConst.ipAddr.concat(commonClass.getSessionId()).concat("/subscriptionsDetails"));
                bundle.putString("serviceType", "TP");
                fragment = new TpActiveFragment();
                fragment.setArguments(bundle);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return numFragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions fall back to the pending title, so a title is always
            // returned.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.pending);
                case 1:
                    return getResources().getString(R.string.active);

                default:
                    return getResources().getString(R.string.pending);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the refresh, search and logout items visible.
        getMenuInflater().inflate(R.menu.menu_layout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                refresh();
                break;
            case R.id.search:
                Intent intent = new Intent(context, NewSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.logout:
                // Preferences are cleared before the login screen starts, so login begins without
                // the old session.
                commonClass.resetPreference();
                startActivity(new Intent(context, LoginActivity.class));
                // Finishing removes this screen, so pressing back on the login screen does not
                // return here.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        refresh();
    }

    /**
     * With a connection, every TP fragment currently attached is told to reload with service type
     * TP. Without one, a toast and the retry panel are shown and the fragments are left as
     * they are.
     */
    private void refresh() {
        try {
            if (AppUtils.getInstance().isInternetAvialable(context)) {
                // Takes every fragment attached to this activity's manager; the instanceof checks
                // below pick out the two tab fragment types and skip any others.
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                for (int f = 0; f < fragmentList.size(); f++) {
                    Fragment mFragment = fragmentList.get(f);
                    if (mFragment instanceof TpActiveFragment) {
                        TpActiveFragment tpActiveFragment = (TpActiveFragment) mFragment;
                        tpActiveFragment.update("TP");
                    }
                    if (mFragment instanceof TpPendingFragment) {
                        TpPendingFragment tpPendingFragment = (TpPendingFragment) mFragment;
                        tpPendingFragment.update("TP");
                    }
                }
                // Restores the content and hides the retry panel after a successful reload
                // request.
                rl_parent.setVisibility(View.VISIBLE);
                rel_exception.setVisibility(View.INVISIBLE);
            } else {
                AppUtils.getInstance().showToast(context, getString(R.string.no_Internet));
                rl_parent.setVisibility(View.INVISIBLE);
                rel_exception.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Errors during refresh are printed only, leaving the panels in their previous state.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
