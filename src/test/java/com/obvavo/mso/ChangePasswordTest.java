/*
 * Robolectric tests for the change password screen, each starting signed in against the stub with
 * the screen set up fresh. The submit helper fills the three fields and clicks Submit. Local
 * checks answer with a snackbar, read by snackbar(), and send nothing. Server answers come back in
 * a dialog whose OK button answerDialog presses. A successful change is then checked through the
 * login screen: the old password is refused and the new one signs in.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.ChangePasswordActivity;
import com.obvavo.mso.activity.NewHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class ChangePasswordTest extends StubTestBase {

    private common_class cc;
    private ChangePasswordActivity screen;

    /**
     * Runs before each test so every test gets its own signed-in session and a new screen.
     */
    @Before
    public void signedInOnScreen() {
        cc = signIn();
        screen = Robolectric.setupActivity(ChangePasswordActivity.class);
    }

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Fills all three fields before the one click, so the button's enabled state reflects the
     * whole set.
     */
    private void submit(String oldPassword, String newPassword, String confirm) {
        type(R.id.edt_old_password, oldPassword);
        type(R.id.edt_new_password, newPassword);
        type(R.id.edt_confirm_new_password, confirm);
        screen.findViewById(R.id.txt_submit).performClick();
    }

    /** Lets the snackbar show, reads it, then lets it time out. */
    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        String shown = text(screen.getWindow().getDecorView(), R.id.snackbar_text);
        // The longer idle lets the snackbar expire before the next call, so a later read in the
        // same test gets the new snackbar and not this one.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return shown;
    }

    /**
     * Waits for the dialog because the server answer arrives asynchronously. It then checks the
     * message and returns the dialog after OK has closed it.
     */
    private Dialog answerDialog(String message) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.tv_message));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /**
     * Covers the two local refusals: confirm differing from new, including by case only, and new
     * equal to old.
     */
    @Test
    public void submitWaitsForAllFieldsAndLocalChecksSendNothing() {
        View button = screen.findViewById(R.id.txt_submit);
        assertFalse(button.isEnabled());
        type(R.id.edt_old_password, "Pass@123");
        type(R.id.edt_new_password, "New@456");
        assertFalse(button.isEnabled());
        type(R.id.edt_confirm_new_password, "New@789");
        // Submit enables once all three fields hold text, even while confirm differs from new.
        assertTrue(button.isEnabled());
        // A space in any of the three fields keeps Submit disabled.
        for (int field : new int[]{R.id.edt_old_password, R.id.edt_new_password, R.id.edt_confirm_new_password}) {
            String typed = text(screen.getWindow().getDecorView(), field);
            type(field, "Lime @88");
            assertFalse(button.isEnabled());
            type(field, typed);
        }
        assertTrue(button.isEnabled());

        // Old Pass@123, new New@456, confirm New@789: the mismatch is caught before anything is
        // sent.
        button.performClick();
        assertEquals("New password and Confirm password did not match", snackbar());
        submit("Pass@123", "New@456", "new@456");
        assertEquals("New password and Confirm password did not match", snackbar());
        submit("Pass@123", "Pass@123", "Pass@123");
        assertEquals("Old password and New password should not be same", snackbar());
        // No progress bar and no dialog show that neither local refusal reached the server.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_progress).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongOldPasswordShowsServerMessageAndOkOnlyCloses() {
        submit("Wrong@1", "New@456", "New@456");
        answerDialog(LoginTest.BAD_LOGIN);
        // OK after a refusal starts nothing and leaves the session signed in.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(cc.isUserLoggedIn());
    }

    @Test
    public void rightOldPasswordChangesItAndOkSignsOut() {
        submit("Pass@123", "New@456", "New@456");
        answerDialog("Password changed successfully");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(cc.isUserLoggedIn());

        // Shows the stub now holds New@456 for partner1: the old password gets the login refusal
        // toast and no home screen.
        LoginActivity oldOne = tapLogin("partner1", "Pass@123");
        waitUntil(() -> LoginTest.BAD_LOGIN.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(oldOne).getNextStartedActivity());
        LoginActivity newOne = tapLogin("partner1", "New@456");
        assertEquals(NewHomeActivity.class.getName(), nextStarted(newOne).getComponent().getClassName());
    }
}
