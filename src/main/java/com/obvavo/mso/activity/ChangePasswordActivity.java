/*
 * Runs a change-password screen: three password fields, a submit button, a progress overlay and
 * layout sizes set as fractions of the screen. Text watchers store each field's text and a
 * validity flag, and the submit button is enabled only while all three flags are true. Pressing
 * submit checks that new and confirm match and differ from the old password, then sends an upload
 * task if the device is online. The upload's callback hides the progress overlay and parses the
 * JSON reply into a success or failure dialog; a reply that cannot be parsed shows a toast.
 */
package com.obvavo.mso.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavo.mso.API.UploadMaker;
import com.obvavo.mso.BaseActivity;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.dialog.ChangePasswordDialog;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private EditText etOldPassword, etNewPassword, etConfirmNewPassword;
    /**
     * Each string stays null until its field's text first changes, because only the text watchers
     * assign it.
     */
    private String oldPassword, newPassword, confirmNewPassword;
    /**
     * A flag is true only while its field is non-empty and holds no whitespace character.
     */
    private boolean isOldPassword = false, isNewPassword = false, isConfirmNewPassword = false;
    private Button btn_submit;
    /**
     * Progress overlay shown while the request runs; it is hidden by the response callback or by
     * the exception path in validateFields.
     */
    private RelativeLayout rl_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Set before initView, which needs it for fonts and screen measurements.
        context = this;
        initView();
    }

    private void initView() {
        try {
            // One outer try covers all setup, so a failed lookup or cast skips everything after
            // it, including the click listener and text watchers.
            rl_progress = findViewById(R.id.rl_progress);

            TextView txt_change_password = findViewById(R.id.txt_change_password);
            btn_submit = findViewById(R.id.txt_submit);
            etOldPassword = findViewById(R.id.edt_old_password);
            etNewPassword = findViewById(R.id.edt_new_password);
            etConfirmNewPassword = findViewById(R.id.edt_confirm_new_password);
            // A separate try lets a font failure pass without stopping the sizing and listener
            // setup below.
            try{
                AppUtils.getInstance().setRegularFont(context, etOldPassword);
                AppUtils.getInstance().setRegularFont(context, etNewPassword);
                AppUtils.getInstance().setRegularFont(context, etConfirmNewPassword);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Sizes are fractions of the screen, truncated by the int cast: on a 1080 by 1920
            // screen the logo is 0.625 * 1080 = 675 wide and 0.095 * 1920 = 182.4, so 182, high.
            ConstraintLayout.LayoutParams paramsLogo = (ConstraintLayout.LayoutParams) findViewById(R.id.img_logo).getLayoutParams();
            paramsLogo.width = (int) (AppUtils.getInstance().getWidth(context) * 0.625);
            paramsLogo.height = (int) (AppUtils.getInstance().getHeight(context) * 0.095);
            paramsLogo.setMargins(0, (int) (AppUtils.getInstance().getHeight(context) * 0.059000000000000004), 0, 0);

            // The width plus both side margins fill the screen: on a 1080-wide screen 0.813 gives
            // 878 and each 0.094 margin gives 101, and 878 + 101 + 101 = 1080.
            ConstraintLayout.LayoutParams paramsMain = (ConstraintLayout.LayoutParams) findViewById(R.id.ll_change_password).getLayoutParams();
            paramsMain.width = (int) (AppUtils.getInstance().getWidth(context) * 0.813);
            paramsMain.setMargins((int) (AppUtils.getInstance().getWidth(context) * 0.094),
                    (int) (AppUtils.getInstance().getHeight(context) * 0.083),
                    (int) (AppUtils.getInstance().getWidth(context) * 0.094), 0);


            // Every input row and the submit button are 0.071 of the screen height, for example
            // 136 on a 1920-high screen, so they line up at one height.
            LinearLayout.LayoutParams rlOldPassword = (LinearLayout.LayoutParams) findViewById(R.id.ll_old_password).getLayoutParams();
            rlOldPassword.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);
            rlOldPassword.setMargins(0, (int) (AppUtils.getInstance().getHeight(context) * 0.040999999999999995),
                    0, (int) (AppUtils.getInstance().getHeight(context) * 0.026000000000000002));

            RelativeLayout relativeLayout = findViewById(R.id.rl_old_password);
            LinearLayout.LayoutParams rlParamsPassword = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
            // The icon box beside each field is 0.125 of the width, and the icon inside it is
            // 0.053 of the width by 0.035 of the height.
            rlParamsPassword.width = (int) (AppUtils.getInstance().getWidth(context) * 0.125);
            rlParamsPassword.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            RelativeLayout.LayoutParams paramsEdtLogin = (RelativeLayout.LayoutParams) findViewById(R.id.iv_old_password).getLayoutParams();
            paramsEdtLogin.width = (int) (AppUtils.getInstance().getWidth(context) * 0.053);
            paramsEdtLogin.height = (int) (AppUtils.getInstance().getHeight(context) * 0.035);


            // Only the height of the new-password row is set here, so its margins stay as the
            // layout defines them.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.ll_new_password).getLayoutParams();
            params.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);


            LinearLayout.LayoutParams rlNewPassword = (LinearLayout.LayoutParams) findViewById(R.id.rl_new_password).getLayoutParams();
            rlNewPassword.width = (int) (AppUtils.getInstance().getWidth(context) * 0.125);
            rlNewPassword.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            RelativeLayout.LayoutParams paramsEdtNewPassord = (RelativeLayout.LayoutParams) findViewById(R.id.iv_new_password).getLayoutParams();
            paramsEdtNewPassord.width = (int) (AppUtils.getInstance().getWidth(context) * 0.053);
            paramsEdtNewPassord.height = (int) (AppUtils.getInstance().getHeight(context) * 0.035);


            LinearLayout.LayoutParams paramsEdtConfirmPassword = (LinearLayout.LayoutParams) findViewById(R.id.ll_confirm_new_password).getLayoutParams();
            paramsEdtConfirmPassword.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);
            // The larger bottom margin of 0.087 of the height sets the gap between the confirm row
            // and the submit button.
            paramsEdtConfirmPassword.setMargins(0, (int) (AppUtils.getInstance().getHeight(context) * 0.026000000000000002),
                    0, (int) (AppUtils.getInstance().getHeight(context) * 0.087));


            LinearLayout.LayoutParams rlNewConfirmPassword = (LinearLayout.LayoutParams) findViewById(R.id.rl_confirm_new_password).getLayoutParams();
            rlNewConfirmPassword.width = (int) (AppUtils.getInstance().getWidth(context) * 0.125);
            rlNewConfirmPassword.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);

            RelativeLayout.LayoutParams paramsEdtConfirmPassord = (RelativeLayout.LayoutParams) findViewById(R.id.iv_confirm_new_password).getLayoutParams();
            paramsEdtConfirmPassord.width = (int) (AppUtils.getInstance().getWidth(context) * 0.053);
            paramsEdtConfirmPassord.height = (int) (AppUtils.getInstance().getHeight(context) * 0.035);


            LinearLayout.LayoutParams paramsSubmit = (LinearLayout.LayoutParams) btn_submit.getLayoutParams();
            paramsSubmit.height = (int) (AppUtils.getInstance().getHeight(context) * 0.071);


            AppUtils.getInstance().setFontCenturyGothicBold(context, txt_change_password);
            AppUtils.getInstance().setFontCenturyGothicBold(context, btn_submit);

            btn_submit.setOnClickListener(this);
            // The watchers are added last, so flags and button state change only from edits made
            // after setup.
            checkFieldEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener; any other view id falls through
        // and does nothing.
        switch (view.getId()) {
            case R.id.txt_submit:
                validateFields();
                break;
        }
    }

    private void checkFieldEmpty() {
        try {
            etOldPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    oldPassword = editable.toString();
                    // The length check is needed because "\\S*" also matches an empty string. With
                    // matches the whole text must be non-whitespace: "abc" is valid, while "ab c"
                    // and "" are not.
                    isOldPassword = oldPassword.length() > 0 ? oldPassword.matches("\\S*") : false;
                    // Rechecked after every edit, so clearing a field or typing a space disables
                    // submit again.
                    prepareSubmitButton();
                }
            });
            etNewPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    newPassword = editable.toString();
                    // Same rule as the old-password field.
                    isNewPassword = newPassword.length() > 0 ? newPassword.matches("\\S*") : false;
                    prepareSubmitButton();
                }
            });

            etConfirmNewPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    confirmNewPassword = editable.toString();
                    // Same rule as the old-password field.
                    isConfirmNewPassword = confirmNewPassword.length() > 0 ? confirmNewPassword.matches("\\S*") : false;
                    prepareSubmitButton();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareSubmitButton() {
        try {
            // All three flags must hold. One empty field, or one that contains a space, keeps the
            // button disabled.
            if (isOldPassword && isNewPassword && isConfirmNewPassword) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validateFields() {
        try {
            // New and confirm must match exactly. The "same password" check ignores case and needs
            // the old password to equal both the new and the confirm values.
            if (!newPassword.equals(confirmNewPassword)) {
                showSnackBar("New password and Confirm password did not match");
            } else if(oldPassword.equalsIgnoreCase(newPassword)&&(oldPassword.equalsIgnoreCase(confirmNewPassword))){
                showSnackBar("Old password and New password should not be same");
            }else {
                // When offline no request is made and the progress overlay is never shown; only a
                // toast appears.
                if (AppUtils.getInstance().isInternetAvialable(context)) {
                    rl_progress.setVisibility(View.VISIBLE);
                    Response_string response = new Response_string<String>() {
                        @Override
                        public void OnRead_response(String data_response) {
                            // The overlay is hidden before parsing, so it disappears even if
                            // handleResponse fails.
                            rl_progress.setVisibility(View.INVISIBLE);
                            handleResponse(data_response);
                        }
                    };
                    // Sent only once the new and confirm values match, so the confirm value
                    // stands in for the new password.
                    new UploadMaker(Const.changePassword, response,
                            new common_class(context).getUserName(), oldPassword, confirmNewPassword, "POST", true, "Change password").execute();
                } else {
                    AppUtils.getInstance().showToast(context, getString(R.string.no_Internet));
                }
            }
        } catch (Exception e) {
            // If an exception is thrown after the overlay became visible, it is hidden here so the
            // screen does not stay blocked.
            e.printStackTrace();
            rl_progress.setVisibility(View.GONE);
        }
    }

    private void handleResponse(String response) {
        try {
            // A reply that is not valid JSON throws here and ends in the server-not-responding
            // toast.
            JSONObject jsonObject = new JSONObject(response);
            // optJSONObject returns null when "responseStatus" is missing. The resulting exception
            // is caught below, which shows a toast instead of the dialog.
            String statusCode = jsonObject.optJSONObject("responseStatus").optString("statusCode");
            String statusMessage = jsonObject.optJSONObject("responseStatus").optString("statusMessage");
            // Status is compared as text. A missing statusCode gives an empty string from
            // optString, which leads to the failure dialog with an empty message.
            if (statusCode.equalsIgnoreCase("200")) {
                showDialog(statusMessage, true);
            } else {
                showDialog(statusMessage, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.getInstance().showToast(context, getString(R.string.server_not_respond));
        }
    }

    /**
     * The status flag is passed to the dialog, which receives the server's message for both
     * outcomes.
     */
    private void showDialog(String message, boolean status) {
        try {
            ChangePasswordDialog cdd = new ChangePasswordDialog(context, message, status);
            // Not cancelable, so back presses and touches outside the dialog do not dismiss it.
            cdd.setCancelable(false);
            cdd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSnackBar(String message) {
        try {
            // The snackbar is attached to the root layout. Its built-in text view is looked up,
            // then given the message, a red color and the regular font before it is shown.
            ConstraintLayout layout = findViewById(R.id.cons_main);
            Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_SHORT);
            View view = snackbar.getView();
            TextView txtv = view.findViewById(R.id.snackbar_text);
            txtv.setText(message);
            txtv.setTextColor(Color.RED);
            AppUtils.getInstance().setRegularFont(context, txtv);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
