/*
 * Runs the login screen. It hides the title bar, sizes the logo and form to fractions of the
 * screen, and sends the typed username and password to the partner authentication endpoint when
 * the login text is tapped. initView wires the views and the tap handler, checkCredentials builds
 * the request and its callback, and releaseFocus unlocks the form after a failed or unusable
 * reply. A successful reply stores the credentials and session id through common_class, then opens
 * NewHomeActivity and closes this screen. The pending request is kept in a field so onDestroy can
 * cancel it while it is still running.
 */
package com.obvavo.mso;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Callback handed to UploadMaker. It receives the raw response body and decides between
     * success, the server's own message and a generic error.
     */
    private Response_string<String> GetLoginResponse;
    private TextView txtMsoLogin,txtLogin;
    private EditText edtUsername,edtPwd;
    private ProgressBar progress;
    private Context context;
    /**
     * Kept after execute so onDestroy can cancel a request that is still running.
     */
    private UploadMaker loginApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android throws
        // when a window feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // Set before initView, which passes context to every AppUtils font and size call.
        context = this;
        initView();
    }

    private void initView() {
        try {
            txtMsoLogin =  findViewById(R.id.txt_mso);
            txtLogin =  findViewById(R.id.txt_login);
            edtUsername =  findViewById(R.id.edt_userName);
            edtPwd =  findViewById(R.id.edt_pwd);
            progress =  findViewById(R.id.progress);

            try {
                // Font errors are caught on their own so a font failure does not skip the layout
                // sizing and click listener below.
                AppUtils.getInstance().setRegularFont(context, edtUsername);
                AppUtils.getInstance().setRegularFont(context, edtPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sizes and margins are scaled to the screen dimensions
            ConstraintLayout.LayoutParams constraintParms;
            LinearLayout.LayoutParams parms;
            RelativeLayout.LayoutParams relativeParms;

            ImageView img_logo =  findViewById(R.id.img_logo);
            // Each cast must match the view's parent layout in activity_login. A mismatch throws
            // ClassCastException, and the outer catch swallows it, so every later step, including
            // the click listener, is skipped. As an example, on a 1080-pixel-wide screen the logo
            // gets 1080 * 0.625 = 675 pixels of width.
            constraintParms = (ConstraintLayout.LayoutParams) img_logo.getLayoutParams();
            constraintParms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.625);
            constraintParms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.095);
            constraintParms.setMargins(0, (int) (AppUtils.getInstance().getHeight(context) * 0.16899999999999998), 0, 0);

            LinearLayout ll_login =  findViewById(R.id.ll_login);
            constraintParms = (ConstraintLayout.LayoutParams) ll_login.getLayoutParams();
            constraintParms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.813);
            // Left and right margins of 0.094 each plus the 0.813 width add up to about 1.0 of the
            // screen width, which centres the form.
            constraintParms.setMargins((int) (AppUtils.getInstance().getWidth(context) * 0.094), (int) (AppUtils.getInstance().getHeight(context) * 0.083), (int) (AppUtils.getInstance().getWidth(context) * 0.094), 0);

            LinearLayout ll_username =  findViewById(R.id.ll_username);
            parms = (LinearLayout.LayoutParams) ll_username.getLayoutParams();
            parms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);
            parms.setMargins(0, (int) (AppUtils.getInstance().getHeight(context) * 0.040999999999999995), 0, (int) (AppUtils.getInstance().getHeight(context) * 0.026000000000000002));

            RelativeLayout rl_userImage =  findViewById(R.id.rl_user_profile);
            parms = (LinearLayout.LayoutParams) rl_userImage.getLayoutParams();
            parms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.125);
            parms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            ImageView iv_user_profile =  findViewById(R.id.iv_user_profile);
            relativeParms = (RelativeLayout.LayoutParams) iv_user_profile.getLayoutParams();
            relativeParms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.053);
            relativeParms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.035);

            LinearLayout ll_password =  findViewById(R.id.ll_password);
            parms = (LinearLayout.LayoutParams) ll_password.getLayoutParams();
            parms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);
            parms.setMargins(0, 0, 0, (int) (AppUtils.getInstance().getHeight(context) * 0.087));

            RelativeLayout rl_user_password =  findViewById(R.id.rl_user_password);
            parms = (LinearLayout.LayoutParams) rl_user_password.getLayoutParams();
            parms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.125);
            parms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            ImageView iv_user_password =  findViewById(R.id.iv_user_password);
            relativeParms = (RelativeLayout.LayoutParams) iv_user_password.getLayoutParams();
            relativeParms.width = (int) (AppUtils.getInstance().getWidth(context) * 0.053);
            relativeParms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.035);

            parms = (LinearLayout.LayoutParams) txtLogin.getLayoutParams();
            parms.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            AppUtils.getInstance().setFontCenturyGothicBold(context, txtMsoLogin);
            AppUtils.getInstance().setFontCenturyGothicBold(context, txtLogin);
            txtLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap gets the same validation toast when either field fails isnotempty or
                    // when the progress bar is showing. The second case blocks another request
                    // while one is in flight.
                    if (!APP_UTILS.isnotempty(edtUsername.getText().toString()) || !APP_UTILS.isnotempty(edtPwd.getText().toString()) || progress.getVisibility() != View.GONE) {
                        APP_UTILS.showToast(LoginActivity.this, getResources().getString(R.string.login_valid_msg));
                    } else {
                        // When isInternetAvialable returns false, this handler does nothing more
                        // and the form stays editable.
                        if (APP_UTILS.isInternetAvialable(LoginActivity.this)) {
                            // Both fields become non-focusable and the button unclickable for the
                            // length of the request. releaseFocus undoes every one of these
                            // settings.
                            progress.setVisibility(View.VISIBLE);
                            edtUsername.setFocusable(false);
                            edtUsername.setFocusableInTouchMode(false);
                            edtPwd.setFocusable(false);
                            edtPwd.setFocusableInTouchMode(false);
                            txtLogin.setClickable(false);
                            checkCredentials();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkCredentials(){
        GetLoginResponse = new Response_string<String>() {
            @Override
            public void OnRead_response(String string) {
                AppUtils.getInstance().EnableLogs("===>login-resp-=>" , " : "+string);
                if (APP_UTILS.isnotempty(string)) {
                    try {
                        // Any of the following throws into the catch below, which unlocks the form
                        // and shows the generic server error: a parse error, a missing
                        // responseStatus object, or a missing sessionId on success.
                        JSONObject jsonObject = new JSONObject(string);
                        if(jsonObject.length()>0) {
                            JSONObject jsonStatus=jsonObject.getJSONObject("responseStatus");
                            boolean success = false;
                            // Success depends only on statusCode being the string "200". A missing
                            // code defaults to the empty string and counts as failure.
                            if(jsonStatus.optString("statusCode", "").equals("200")) {
                                success = true;
                                // Name and password are read from the fields again. The fields are
                                // still locked, so these are the values that were sent.
                                common_class cc = new common_class(LoginActivity.this);
                                cc.setUserLoggedIn(true);
                                cc.setUserName(edtUsername.getText().toString());
                                cc.setPassword(edtPwd.getText().toString());
                                cc.setSessionId(jsonObject.getString("sessionId"));
                                startActivity(new Intent(LoginActivity.this, NewHomeActivity.class));
                                finish();
                            }
                            if(!success) {
                                txtLogin.setClickable(true);
                                // The server's statusMessage is shown as given. When it is absent,
                                // optString yields an empty toast text.
                                APP_UTILS.showToast(LoginActivity.this, jsonStatus.optString("statusMessage", ""));
                            }
                            // Also runs after a successful login, right after finish() has been
                            // called.
                            releaseFocus();
                        }
                    } catch (Exception e) {
                        releaseFocus();
                        APP_UTILS.showToast(LoginActivity.this,
                                getResources().getString(R.string.server_not_respond));
                        e.printStackTrace();
                    }
                } else {
                    // A body that isnotempty rejects is handled like an unreachable server, with
                    // the same message and unlock as a parse failure.
                    APP_UTILS.showToast(LoginActivity.this,
                            getResources().getString(R.string.server_not_respond));
                    releaseFocus();
                }
            }
        };
        // The two lists are paired by index, so each name must be added in the same position as
        // its value.
        ArrayList<String> array_name = new ArrayList<>();
        ArrayList<String> array_value = new ArrayList<>();
        array_name.add("username");
        array_name.add("password");
        array_value.add(edtUsername.getText().toString());
        array_value.add(edtPwd.getText().toString());
        // The URL is APIConst.ipAddr followed by the fixed path iptv/partnerUserAuth. The task is
        // built with GetLoginResponse as its callback and the "GET" method, and execute starts it.
        loginApi = new UploadMaker(LoginActivity.this, APIConst.ipAddr.concat("iptv/partnerUserAuth"), GetLoginResponse, false,
                array_name, array_value, "Login API ","GET");
        loginApi.execute();
    }

    private void releaseFocus(){
        // Restores the state set in the click handler so the user can retry. Hiding the progress
        // bar also lets the visibility check in onClick accept the next tap.
        progress.setVisibility(View.GONE);
        edtUsername.setFocusable(true);
        edtPwd.setFocusable(true);
        txtLogin.setClickable(true);
        edtUsername.setFocusableInTouchMode(true);
        edtPwd.setFocusableInTouchMode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a task whose status is RUNNING is cancelled. The check also skips the case where
        // loginApi is null because no login was ever attempted.
        if(loginApi != null && loginApi.getStatus() == AsyncTask.Status.RUNNING) {
            loginApi.cancel(true);
        }
    }
}
