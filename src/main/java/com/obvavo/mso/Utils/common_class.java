/*
 * Wraps the private "ComonData" SharedPreferences file (mode 0 is MODE_PRIVATE), with typed
 * getters and setters for session id, user name, password and a logged-in flag. Getters default to
 * "" or false. The constructor creates one editor, and each setter puts one value and commits it
 * synchronously through that editor. resetPreference wipes the whole file.
 */
package com.obvavo.mso.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class common_class {
    private Context context;
    private SharedPreferences sharedPreferences = null;
    private SharedPreferences.Editor editor;

    public common_class(Context context) {
        super();
        this.context = context;
        // The file name matches Const.ComonData_c, but it is written as a literal here.
        sharedPreferences = context.getSharedPreferences("ComonData", 0);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    public String getSessionId() {
        return sharedPreferences.getString("SessionId", "");
    }

    public void setSessionId(String SessionId) {
        // commit() writes on the calling thread before returning, so the value is on disk when the
        // setter returns.
        editor.putString("SessionId", SessionId);
        editor.commit();
    }

    public String getUserName() {
        return sharedPreferences.getString("UserName", "");
    }

    public void setUserName(String UserName) {
        editor.putString("UserName", UserName);
        editor.commit();
    }

    public String getPassword() {
        return sharedPreferences.getString("Password", "");
    }

    public void setPassword(String Password) {
        editor.putString("Password", Password);
        editor.commit();
    }

    public boolean isUserLoggedIn() {
        return sharedPreferences.getBoolean("UserLoggedIn", false);
    }

    public void setUserLoggedIn(boolean UserLoggedIn) {
        editor.putBoolean("UserLoggedIn", UserLoggedIn);
        editor.commit();
    }

    /**
     * resetPreference
     */
    public void resetPreference() {

        // sharedPreferences is always set by the constructor, so the check passes. clear() with a
        // fresh editor and apply() removes every key in the file asynchronously.
        if (sharedPreferences != null) {
            sharedPreferences.edit().clear().apply();
        }
    }
}
