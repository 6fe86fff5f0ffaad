/*
 * Checks the splash screen when a sign-in was stored by an earlier login. With the stored password
 * it signs in again, gets a new session the stub knows, and opens NewHomeActivity. With a changed
 * password the stub refuses it, the stored sign-in is cleared, and Login opens with the bad-login
 * toast.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The splash with a stored sign-in; without one it opens Login (ScreensTest). */
public class SplashTest extends StubTestBase {

    private static Intent afterSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Three seconds on the main looper runs the splash's wait; nextStarted then idles until
        // the started activity appears, which may need a server answer first.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = nextStarted(splash);
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void storedSignInSignsInAgainAndOpensHome() {
        common_class cc = signIn();
        String oldSession = cc.getSessionId();

        assertEquals(NewHomeActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertTrue(cc.isUserLoggedIn());
        // A different session id shows that a fresh sign-in request was made instead of the old
        // session being reused.
        assertNotEquals(oldSession, cc.getSessionId());
        assertTrue(stub.hasSession(cc.getSessionId()));
    }

    @Test
    public void storedPasswordRefusedClearsSignInAndOpensLogin() {
        common_class cc = signIn();
        // Changing only the stored password makes the splash's sign-in fail while the user name is
        // still present.
        cc.setPassword("Changed@elsewhere");

        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertEquals(LoginTest.BAD_LOGIN, ShadowToast.getTextOfLatestToast());
        assertFalse(cc.isUserLoggedIn());
        assertEquals("", cc.getUserName());
        assertEquals("", cc.getSessionId());
    }
}
