/*
 * Robolectric tests for the login screen against the stub server. tapLogin types a user name and
 * password and taps Login, and the tests read the toast, the progress view, the field states and
 * the next started activity. A seeded partner lands on NewHomeActivity with name, password and a
 * session the stub knows stored. Empty fields, no network and a wrong password must each leave the
 * screen usable and start nothing.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StubTestBase {

    /**
     * The stub's refusal text; ChangePasswordTest reuses it for a wrong old password and for the
     * old password after a change.
     */
    static final String BAD_LOGIN = "Invalid username or password";

    @Test
    public void seededPartnerSignsInAndLandsOnHome() {
        LoginActivity login = tapLogin("partner1", "Pass@123");
        // A second tap while the first is under way is refused.
        login.findViewById(R.id.txt_login).performClick();
        assertEquals(login.getString(R.string.login_valid_msg), ShadowToast.getTextOfLatestToast());

        Intent next = nextStarted(login);
        assertEquals(NewHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        common_class cc = new common_class(login);
        assertTrue(cc.isUserLoggedIn());
        assertEquals("partner1", cc.getUserName());
        assertEquals("Pass@123", cc.getPassword());
        // The stored session id must match one the stub issued, not just be non-empty.
        assertTrue(stub.hasSession(cc.getSessionId()));
    }

    @Test
    public void emptyFieldToastsAndSendsNothing() {
        for (String[] typed : new String[][]{{"", "Pass@123"}, {"partner1", ""}}) {
            LoginActivity login = tapLogin(typed[0], typed[1]);
            assertEquals(login.getString(R.string.login_valid_msg), ShadowToast.getTextOfLatestToast());
            assertSendsNothing(login);
        }
    }

    @Test
    public void noConnectionOnlyToastsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = tapLogin("partner1", "Pass@123");
        // Exactly one toast means the no-connection path does not also show the empty-field
        // message.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(login.getString(R.string.no_Internet), ShadowToast.getTextOfLatestToast());
        assertSendsNothing(login);
    }

    @Test
    public void wrongPasswordToastsServerMessageAndFreesTheFields() {
        LoginActivity login = tapLogin("partner1", "Wrong@1");
        waitUntil(() -> BAD_LOGIN.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the progress view hides and both fields and the button take input
        // again, so the user can retry.
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertTrue(login.findViewById(R.id.edt_userName).isFocusableInTouchMode());
        assertTrue(login.findViewById(R.id.edt_pwd).isFocusableInTouchMode());
        assertTrue(login.findViewById(R.id.txt_login).isClickable());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new common_class(login).isUserLoggedIn());
    }

    /**
     * Checks the screen is back to idle: no progress, Login clickable, no activity started.
     */
    private static void assertSendsNothing(LoginActivity login) {
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertTrue(login.findViewById(R.id.txt_login).isClickable());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
