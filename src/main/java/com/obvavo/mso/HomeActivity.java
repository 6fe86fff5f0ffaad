/*
 * Main screen after login: it shows pending and active subscription lists as two tabs in a pager,
 * each backed by a fragment that loads from an address built from the stored session id. A bottom
 * navigation bar switches serviceType between "LTV" and "VOD", and a menu offers search, refresh
 * and logout. Every switch or refresh reaches the live fragments through refresh(). Without
 * internet the tabs are hidden and a retry view re-runs initViews(). serviceType is shared state,
 * read when fragments are first created and on every refresh.
 */
package com.obvavo.mso;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.Fragments.ActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.ChangePasswordActivity;

import java.util.List;
import java.util.Objects;

public class HomeActivity extends BaseActivity {

    /**
     * Lets onResume skip the refresh on the first resume, since onCreate has just built the
     * fragments with the current service type.
     */
    private boolean isFirst = true;
    /**
     * The selected service code; it starts as "LTV" and only the bottom navigation bar changes it.
     */
    private String serviceType = "LTV";
    private ViewPager viewPager;
    private common_class cc;
    private RelativeLayout rel_Exception;
    private HorizontalScrollView horizontalScrollView;

    /**
     * Event time of the last back press that showed the exit toast; it is 0 until the first one.
     */
    private long lastPressedTime;
    /**
     * Window in milliseconds within which a second back press closes the screen.
     */
    private static final int PERIOD = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setActionBarTitle(R.string.alacarte_,false);
        //Init Sharedpreference
        cc = new common_class(HomeActivity.this);
        rel_Exception = findViewById(R.id.rel_exception);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);

        ImageView retryImg = findViewById(R.id.img_retry);

        // The retry image re-runs the connectivity check and, if the device is online, builds the
        // tabs and pager.
        retryImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initViews();
            }
        });

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFirst)
            refresh(serviceType);
        isFirst = false;
    }

    /**
     * Picks between the content view and the exception view by connectivity; only the online
     * branch wires the bottom navigation and the pager.
     */
    private void initViews() {
        if(APP_UTILS.isInternetAvialable(HomeActivity.this)){
            horizontalScrollView.setVisibility(View.VISIBLE);
            rel_Exception.setVisibility(View.GONE);
            bottomNavigation();
            TabLayout tabLayout = findViewById(R.id.tabs);
            viewPager = findViewById(R.id.viewpager);
            setupViewPager(viewPager, tabLayout);
        }else{
            horizontalScrollView.setVisibility(View.GONE);
            rel_Exception.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter's page count is taken from the tab layout's count at construction, and each tab
     * gets a custom view whose text color marks the selection.
     */
    private void setupViewPager(ViewPager viewPager, TabLayout tabLayout) {
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.pending)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.active)));
        tabLayout.setupWithViewPager(viewPager);
        CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
                if (i == 0) {
                    tab.select();
                }
            }
        }

        // Keeps tabs and pager in sync both ways: swipes select the tab, and tab taps move the
        // pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's text turns white; onTabUnselected sets it back to the primary
                // color.
                viewPager.setCurrentItem(tab.getPosition());
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text)).setTextColor(getResources().getColor(android.R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.colorPrimary));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text)).setTextColor(getResources().getColor(android.R.color.white));
            }
        });


        //Apply Selected Tab
        viewPager.setCurrentItem(0);
        // Selecting the first tab after the listener is attached runs the listener, as selected or
        // reselected, so its text starts white; the select in the loop above ran before any
        // listener existed.
        Objects.requireNonNull(tabLayout.getTabAt(0)).select();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_layout, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout clears the stored preferences and returns to login, and refresh reloads the
        // fragments with the current service; the superclass result is returned in every case.
        switch (item.getItemId()) {
            case R.id.search:
                startActivity(new Intent(HomeActivity.this,SearchActivity.class));
                break;
            case R.id.logout:
                cc.resetPreference();
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                finish();
                break;
            case R.id.refresh:
                refresh(serviceType);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Double press to exit: the first back press shows a toast and records its time, and a
        // press whose down time is under PERIOD after that finishes. Example: toast at 10000 ms,
        // next down at 11500 gives diff 1500, so finish; down at 12500 gives 2500, so another
        // toast and the time moves to 12500.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            long diff = event.getDownTime() - lastPressedTime;
            if (diff < PERIOD) {
                finish();
            } else {
                APP_UTILS.showToast(this,getString(R.string.exit));
                lastPressedTime = event.getEventTime();
            }
            handled = true;
        }
        // Only back key-down events are consumed; all other keys return false.
        return handled;
    }

    /**
     * Creates the pending and active fragments; custom tab views take their labels from tabTitles,
     * while page titles come from string resources.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {
        int numFragments;
        private String[] tabTitles = new String[]{"Pending", "Active"};


        private CustomPagerAdapter(FragmentManager fm, int numFragments) {
            super(fm);
            this.numFragments = numFragments;
        }

        /**
         * Inflates the custom tab layout with the title for the position; the position must be 0
         * or 1 to stay inside tabTitles.
         */
        View getTabView(int position) {
            View v = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.custom_tab, null);
            TextView txt = v.findViewById(R.id.tab_text);
            txt.setText(tabTitles[position]);
            return v;
        }

        /**
         * FragmentPagerAdapter calls this only when the page has no fragment yet, so serviceType
         * is read once here and later changes arrive through refresh(). The list address joins the
         * base address, the session id and an endpoint: page 0 gets the staging endpoint for
         * TpPendingFragment, and any other position gets ActiveFragment.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            common_class cc = new common_class(HomeActivity.this);
            if (i == 0) {
                bundle.putString("subscriberList", APIConst.ipAddr.concat(cc.getSessionId()).concat("/fetchStagingSubscriptions"));
                fragment = new TpPendingFragment();
                fragment.setArguments(bundle);
            } else {
                bundle.putString("subscriberList", APIConst.ipAddr.concat(cc.getSessionId()).concat("/subscriptionsDetails"));
                fragment = new ActiveFragment();
                fragment.setArguments(bundle);
            }
            // The service code goes into the same bundle that is already set as the arguments.
            bundle.putString("serviceType", serviceType);
            fragment.setArguments(bundle);
            // Offline, the fragment shows its own no-internet state.
            return fragment;
        }

        @Override
        public int getCount() {
            return numFragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Position 1 gives the active title; 0 and any other position give pending.
            switch (position) {

                case 0:
                    return getResources().getString(R.string.pending);
                case 1:
                    return getResources().getString(R.string.active);
            }

            return getResources().getString(R.string.pending);
        }
    }

    /**
     * The two service items need internet. Offline they return false, so the item is not shown as
     * selected and nothing changes. Online they jump to the pending page, set serviceType and the
     * title, and refresh. Password change and logout skip the connectivity check.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ltv:
                    if(APP_UTILS.isInternetAvialable(HomeActivity.this)){
                        viewPager.setCurrentItem(0, true);
                        serviceType = "LTV";
                        setActionBarTitle(R.string.alacarte_,false);
                        refresh(serviceType);
                        return true;
                    }
                    return false;
                case R.id.change_password:
                    Intent intent = new Intent(HomeActivity.this, ChangePasswordActivity.class);
                    startActivity(intent);
                    return true;
                case R.id.logout:
                    cc.resetPreference();
                    startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                    finish();
                    return true;
                // Offline, this case drops to the final return false.
                case R.id.vod:
                    if(APP_UTILS.isInternetAvialable(HomeActivity.this)){
                        viewPager.setCurrentItem(0, true);
                        serviceType = "VOD";
                        setActionBarTitle(R.string.vod_CatchUp,false);
                        refresh(serviceType);
                        return true;
                    }
            }
            return false;
        }
    };

    /**
     * Sends the service code to every pending and active fragment the fragment manager currently
     * holds; other fragment types are skipped, and an empty list does nothing.
     */
    private void refresh(String serviceCode) {
        //Apply Selected Tab
        List<Fragment> listfrag = getSupportFragmentManager().getFragments();
        for (int fragPosition = 0; fragPosition < listfrag.size(); fragPosition++) {
            Fragment fragment = listfrag.get(fragPosition);
            if (fragment instanceof ActiveFragment) {
                ((ActiveFragment) fragment).update(serviceCode);
            }
            if (fragment instanceof TpPendingFragment) {
                ((TpPendingFragment) fragment).update(serviceCode);
            }
        }
    }

    /**
     * The listener is attached only from the online branch of initViews.
     */
    private void bottomNavigation() {
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

}
