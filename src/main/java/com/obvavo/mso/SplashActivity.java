/*
 * Shows the splash screen with the app version. After Const.splash_delay it sends a logged-out
 * user to LoginActivity and a logged-in user through a silent re-login. The re-login sends the
 * stored username and password to iptv/partnerUserAuth with UploadMaker. On a 200 status it marks
 * the user logged in, stores the returned session id and opens NewHomeActivity; on any other
 * outcome it resets preferences and opens LoginActivity. Every route ends with finish, so the
 * splash screen does not stay in the back stack.
 */
package com.obvavo.mso;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    common_class cc;
    Response_string<String> GetLoginResponse;
    private UploadMaker loginApi;
    private Handler handler = new Handler ();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        // requestWindowFeature must come before setContentView, because Android throws if it is
        // called after content has been added.
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        getWindow ().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView ( R.layout.activity_splash );
        cc = new common_class ( SplashActivity.this );
        TextView textView = findViewById ( R.id.txt_version_no );
        textView.setText ( "v".concat ( BuildConfig.VERSION_NAME ) );
        AppUtils.getInstance ().setRegularFont ( this, textView );
        splashNavigation ();
    }

    private void splashNavigation () {
        // The handler belongs to the main thread, so the runnable can start activities directly.
        handler.postDelayed ( new Runnable () {

            @Override
            public void run () {
                common_class commonClass = new common_class ( SplashActivity.this );
                Boolean isLoggedIn = commonClass.isUserLoggedIn ();
                if (isLoggedIn) {
                    autoLogin ();
                } else {
                    // finish removes the splash screen so the Back button does not return to it.
                    startActivity ( new Intent ( SplashActivity.this, LoginActivity.class ) );
                    finish ();
                }
            }
        }, Const.splash_delay );

    }

    // Re-authenticates with the stored credentials
    private void autoLogin () {
        GetLoginResponse = new Response_string<String> () {
            @Override
            public void OnRead_response (String response) {
                if (BaseActivity.APP_UTILS.isnotempty ( response )) {
                    boolean isSuccess = false;
                    try {
                        JSONObject jobRoot = new JSONObject ( response );
                        if (jobRoot.length () > 0) {
                            JSONObject responseStatus = jobRoot.getJSONObject ( "responseStatus" );
                            if (responseStatus.optString ( "statusCode", "" ).equals ( "200" )) {
                                cc.setUserLoggedIn ( true );
                                // getString throws if sessionId is missing. The catch then sends
                                // the user to the login screen.
                                cc.setSessionId ( jobRoot.getString ( "sessionId" ) );
                                isSuccess = true;
                                startActivity ( new Intent ( SplashActivity.this, NewHomeActivity.class ) );
                                finish ();
                            }
                            // A non-200 status shows the server's message before falling through
                            // to loginNavigation.
                            if (!isSuccess) {
                                BaseActivity.APP_UTILS.showToast ( SplashActivity.this, responseStatus.optString ( "statusMessage", "" ) );
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace ();
                    }
                    if (!isSuccess) {
                        loginNavigation ();
                    }
                } else {
                    loginNavigation ();
                }
            }
        };
        ArrayList<String> ent_keys = new ArrayList<String> ();
        ArrayList<String> ent_values = new ArrayList<String> ();
        ent_keys.add ( "username" );
        ent_keys.add ( "password" );
        ent_values.add ( cc.getUserName () );
        ent_values.add ( cc.getPassword () );
        // When there is no connection, the stored login is not tried and the user goes to the
        // login screen.
        if (BaseActivity.APP_UTILS.isInternetAvialable ( this )) {
            loginApi = new UploadMaker ( this, APIConst.ipAddr
                    + "iptv/partnerUserAuth", GetLoginResponse, false, ent_keys, ent_values, "Login API ", "GET" );
            loginApi.execute ();
        } else {
            loginNavigation ();
        }
    }

    private void loginNavigation () {
        // Preferences are reset before the login screen opens.
        cc.resetPreference ();
        startActivity ( new Intent ( SplashActivity.this, LoginActivity.class ) );
        finish ();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // Leaving within the three seconds drops the pending navigation.
        handler.removeCallbacksAndMessages ( null );
        // A login request still running is cancelled with interruption.
        if (loginApi != null) {
            if (loginApi.getStatus () == AsyncTask.Status.RUNNING) {
                loginApi.cancel ( true );
            }
        }
    }
}
