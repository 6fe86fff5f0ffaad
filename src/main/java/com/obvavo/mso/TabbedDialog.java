/*
 * Shows a dialog with a subscriber search field above two tabs, pending and active, plus bottom
 * buttons that depend on the selected tab. A search starts from the keyboard's search action or
 * from a tap on the field, and needs non-empty text and an internet connection. It then builds a
 * fresh CustomAdapter holding a TpPendingFragment and an ActiveFragment. Each fragment gets the
 * typed subscriberCode and a subscriberList URL built from APIConst.ipAddr, the session id and an
 * endpoint path. setupViewPagerSearch links the TabLayout and ViewPager both ways and recolors tab
 * text on selection. Without internet, the exception panel is shown instead, and with empty text a
 * toast asks for a code.
 */
package com.obvavo.mso;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.Fragments.ActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.Utils.common_class;

import java.util.Objects;

public class TabbedDialog extends DialogFragment {

    /**
     * The root of the inflated layout, set at the end of onCreateView because the local variable
     * shadows this field; setupViewPagerSearch uses it for the window token when hiding the
     * keyboard.
     */
    private View view;
    private EditText editText;
    private TextView txtDisconnect, txtCancel, txtActivate;
    private LinearLayout linLay_active;
    private RelativeLayout rel_Exception;

    TabLayout tabLayout;
    ViewPager viewPager;

    private HorizontalScrollView horizontalScrollView;

    /**
     * Set from getActivity in onCreateView and used for resources, the session lookup and toasts;
     * it is null before that.
     */
    private Context context;

    /**
     * Null until the first successful search, and each later search replaces it with a new
     * adapter.
     */
    private CustomAdapter adapter;
    private Fragment fragment;

    private CheckBox checkBoxSelectAll;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it sits in onCreate;
        // STYLE_NO_TITLE removes the dialog's title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_layout, container, false);
        editText = view.findViewById(R.id.edt);
        txtDisconnect = view.findViewById(R.id.btn_disconnect);
        txtCancel = view.findViewById(R.id.btn_cancel);
        txtActivate = view.findViewById(R.id.btn_active);
        linLay_active = view.findViewById(R.id.linLay_active);
        rel_Exception = view.findViewById(R.id.rel_exception);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        checkBoxSelectAll = view.findViewById(R.id.cbx_selectAll);
        this.view = view;

        initViewsSearch();

        return view;
    }

    private void initViewsSearch() {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action, and any other action is left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchCallApi();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Any focus change, gained or lost, redraws the current pages, but only once a search has
        // built an adapter.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // A tap also starts a search, so each tap with valid text rebuilds both tabs and their
        // fragments.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCallApi();
            }
        });

    }

    private void setupViewPagerSearch(ViewPager viewPager, TabLayout tabLayout) {

        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // A new adapter is built on the child fragment manager because the pages live inside this
        // fragment, and the previous search's fragments are replaced rather than reused.
        adapter = new CustomAdapter(getChildFragmentManager(), getActivity());

        common_class common_class = new common_class(this.context);
        Bundle bundle = new Bundle();
        if (editText != null && BaseActivity.APP_UTILS.isnotempty(editText.getText().toString())) {
            bundle.putString("subscriberCode", editText.getText().toString());
        }
        // The URL is plain concatenation with no separator added: ipAddr, then the session id,
        // then "/fetchStagingSubscriptions". Any separator between the first two must therefore
        // already end ipAddr.
        bundle.putString("subscriberList", APIConst.ipAddr.concat(common_class.getSessionId()).concat("/fetchStagingSubscriptions"));
        fragment = new TpPendingFragment();
        fragment.setArguments(bundle);
        adapter.addFragment(context.getResources().getString(R.string.pending), fragment);

        Bundle bundleActive = new Bundle();
        if (editText != null && BaseActivity.APP_UTILS.isnotempty(editText.getText().toString())) {
            bundleActive.putString("subscriberCode", editText.getText().toString());
        }
        bundleActive.putString("subscriberList", APIConst.ipAddr.concat(common_class.getSessionId()).concat("/subscriptionsDetails"));
        Fragment activeFragment = new ActiveFragment();
        activeFragment.setArguments(bundleActive);
        adapter.addFragment(context.getResources().getString(R.string.active), activeFragment);

        // An earlier search's listeners would pile up and fire for the new tabs before their
        // custom views are set.
        tabLayout.clearOnTabSelectedListeners();
        viewPager.clearOnPageChangeListeners();
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.pending)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.active)));
        // setupWithViewPager fills the tabs from the adapter's page titles once the pager has an
        // adapter, so the loop below runs after setAdapter and sets custom views on those tabs.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(adapter);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(adapter.getTabView(i));
                // Every tab listener below calls requireNonNull on getCustomView, so it would
                // throw for a tab left without a custom view.
                if (i == 0)
                    tab.select();
            }
        }

        // Swiping moves the tab indicator through this listener, and tapping a tab moves the pager
        // through the listener below, which keeps the two in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 (pending) shows the linLay_active row, and any other position shows
                // the disconnect button.
                displayBottomButtons(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
                TextView txt = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                txt.setTextColor(TabbedDialog.this.getResources().getColor(android.R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView txt = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                txt.setTextColor(TabbedDialog.this.getResources().getColor(R.color.colorPrimary));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Re-tapping the current tab re-applies its page and white text but leaves the
                // bottom buttons as they are.
                viewPager.setCurrentItem(tab.getPosition());
                TextView txt = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tab_text);
                txt.setTextColor(TabbedDialog.this.getResources().getColor(android.R.color.white));
            }
        });
        viewPager.setCurrentItem(0);
        // The loop above has already selected tab 0, so this call reaches onTabReselected rather
        // than onTabSelected and does not change the bottom buttons.
        Objects.requireNonNull(tabLayout.getTabAt(0)).select();

    }

    private void searchCallApi() {
        // The text must pass isnotempty and have at least one character; otherwise nothing is
        // rebuilt and only the toast appears.
        if (BaseActivity.APP_UTILS.isnotempty(editText.getText().toString()) && editText.getText().toString().length() > 0) {
            if (BaseActivity.APP_UTILS.isInternetAvialable(this.context)) {
                horizontalScrollView.setVisibility(View.VISIBLE);
                rel_Exception.setVisibility(View.GONE);
                setupViewPagerSearch(viewPager, tabLayout);
            } else {
                // Without internet, the earlier pager and adapter, if any, are left untouched
                // while the scroll view is hidden and the exception panel is shown.
                horizontalScrollView.setVisibility(View.GONE);
                rel_Exception.setVisibility(View.VISIBLE);
            }
        } else {
            BaseActivity.APP_UTILS.showToast(this.context, context.getResources().getString(R.string.enter_subscriber_code_to_search));
        }
    }


    /**
     * true shows only the linLay_active row (cancel and activate), and false shows only the
     * disconnect button.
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

    /**
     * Returns the selected tab position, or 0 when tabLayout is null or has no child views;
     * getSelectedTabPosition itself gives -1 when no tab is selected.
     */
    private int isActiveTab() {
        if (tabLayout != null && tabLayout.getChildCount() > 0)
            return tabLayout.getSelectedTabPosition();
        else
            return 0;
    }

    private void displayBottomButtons(int i) {
        // Any position other than 0, including -1, counts as not pending.
        if (i == 0) {
            displayActivateCancel(true);
        } else {
            displayActivateCancel(false);
        }
    }
}
