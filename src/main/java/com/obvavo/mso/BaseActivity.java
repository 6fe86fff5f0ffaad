/*
 * Base class for the app's activities: it holds one shared AppUtils instance for subclasses, and
 * sets the action bar title and back arrow only when an action bar exists.
 */
package com.obvavo.mso;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.obvavo.mso.Utils.AppUtils;

public abstract class BaseActivity extends AppCompatActivity {

final static AppUtils APP_UTILS = AppUtils.getInstance();

    public void setActionBarTitle(int resId,boolean isBackEnabled){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isBackEnabled);
            actionBar.setTitle(resId);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }
}
