/*
 * Modal dialog that shows a status message with a single OK button, keeping the message and a
 * success flag from its constructor. onCreate removes the title bar, inflates the layout and binds
 * the message, fonts and click listener. On OK it always dismisses. Only when the flag is set does
 * it clear the stored preferences and open the login screen in a fresh task.
 */
package com.obvavo.mso.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obvavo.mso.LoginActivity;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.AppUtils;
import com.obvavo.mso.Utils.common_class;

/*
 * Shows a status message. When the operation succeeded, the OK button clears
 * the stored preferences and takes the user to the Login page.
 *
 * */

public class ChangePasswordDialog extends Dialog {
    private String statusMessage;
    /**
     * Decides what OK does: true logs the user out, false only closes the dialog.
     */
    private boolean isSuccess;
    private Context context;
    private Button btnOk;
    private TextView txt_message, header;

    public ChangePasswordDialog(Context mContext, String statusMessage, boolean isSuccess) {
        super(mContext);
        this.context = mContext;
        this.statusMessage = statusMessage;
        this.isSuccess = isSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_password_dialog);
        initView();
    }

    private void initView() {
        try {
            header = findViewById(R.id.txt_change);
            txt_message = findViewById(R.id.tv_message);
            btnOk = findViewById(R.id.btn_ok);
            txt_message.setText(statusMessage);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleOnClick(view);
                }
            });
            // Fonts have their own try so that a font load failure cannot skip anything; the
            // message and click listener are already set by this point.
            try {
                AppUtils.getInstance().setRegularFont(context, header);
                AppUtils.getInstance().setRegularFont(context, txt_message);
                AppUtils.getInstance().setFontCenturyGothicBold(context, btnOk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleOnClick(View v) {
        try {
            if (isSuccess) {
                dismiss();
                // Preferences are cleared before login starts, so the login screen sees no stored
                // session.
                common_class commonClass = new common_class(context);
                commonClass.resetPreference();
                Intent intent = new Intent(context, LoginActivity.class);
                // NEW_TASK lets a non-activity context start the login screen, and CLEAR_TASK
                // removes the screens behind it so back cannot return to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
