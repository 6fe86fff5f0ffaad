/*
 * Robolectric tests for every way of leaving or signing out of the signed-in screens. The first
 * test walks the five home list entries, checks each row's label and the class its click starts,
 * and expects only SignOut to finish home and clear the login. The second test signs out from
 * HomeActivity's options menu, from its bottom bar and from TPActivity's menu. Each of these
 * checks the login screen is started, the screen finishes and the session is cleared.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.ChangePasswordActivity;
import com.obvavo.mso.activity.NewHomeActivity;
import com.obvavo.mso.activity.TPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends StubTestBase {

    @Test
    public void entriesOpenTheirScreensAndSignOutSignsOut() {
        common_class cc = signIn();
        NewHomeActivity home = Robolectric.setupActivity(NewHomeActivity.class);
        ListView list = home.findViewById(R.id.list_home);
        String[] labels = {"Home", "Third Party", "Package Purchase", "Change Password", "SignOut"};
        Class<?>[] opens = {HomeActivity.class, TPActivity.class, PurchaseActivity.class,
                ChangePasswordActivity.class, LoginActivity.class};
        // The same home instance takes all five clicks. Only the last one finishes it, so the
        // earlier clicks still find a live activity.
        for (int i = 0; i < labels.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row).getText().toString());
            list.performItemClick(row, i, i);
            assertEquals(labels[i], opens[i].getName(), nextStarted(home).getComponent().getClassName());
            // Only index 4, SignOut, may finish home; the others must leave it open underneath.
            assertEquals(i == 4, home.isFinishing());
        }
        assertFalse(cc.isUserLoggedIn());
    }

    @Test
    public void logoutInHomeMenuAndBottomBarAndThirdPartyMenuSignsOut() {
        // Each pass signs in again and builds a new HomeActivity, because the previous pass signed
        // out and finished its screen.
        for (boolean fromMenu : new boolean[]{true, false}) {
            common_class cc = signIn();
            HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
            if (fromMenu) {
                // A MenuBuilder fills the options menu without showing it, so the logout item can
                // be selected straight through onMenuItemSelected.
                MenuBuilder menu = new MenuBuilder(home);
                home.onCreateOptionsMenu(menu);
                home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.logout));
            } else {
                home.findViewById(R.id.bottom_navigation).findViewById(R.id.logout).performClick();
            }
            assertSignedOut(home, cc);
        }
        common_class cc = signIn();
        TPActivity thirdParty = Robolectric.setupActivity(TPActivity.class);
        shadowOf(thirdParty).clickMenuItem(R.id.logout);
        assertSignedOut(thirdParty, cc);
    }

    private static void assertSignedOut(Activity from, common_class cc) {
        assertEquals(LoginActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        assertTrue(from.isFinishing());
        assertFalse(cc.isUserLoggedIn());
        // Sign-out leaves an empty session id, not merely a logged-out flag.
        assertEquals("", cc.getSessionId());
    }
}
