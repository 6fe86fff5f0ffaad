/*
 * Callback that receives an action id; AppUtils.showApiAlertDialog calls it on "Ok".
 */
package com.obvavo.mso.Interfaces;

public interface onClick {
    void click(int actionId);
}
