/*
 * Base fragment that gives subclasses the shared AppUtils instance and the members of Const.
 */
package com.obvavo.mso.Fragments;

import android.support.v4.app.Fragment;

import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Utils.AppUtils;

public class BaseFragment extends Fragment implements Const {
    protected final AppUtils appUtils= AppUtils.getInstance();
}
