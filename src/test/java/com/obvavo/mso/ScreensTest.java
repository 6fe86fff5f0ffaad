/*
 * Smoke-tests that the app's screens and dialogs open under Robolectric, against the stub server
 * that StubTestBase starts. One test follows the launcher intent through the splash: it checks the
 * version label, advances the main looper three seconds, and expects Login to start and the splash
 * to be finishing. The other builds each activity through assertScreen and checks that one view
 * from its layout exists. It passes JSON extras to the two screens given them, then shows both
 * dialogs on a NewHomeActivity host.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obvavo.mso.activity.ChangePasswordActivity;
import com.obvavo.mso.activity.NewHomeActivity;
import com.obvavo.mso.activity.NewSearchActivity;
import com.obvavo.mso.activity.SelectPackagesActivity;
import com.obvavo.mso.activity.TPActivity;
import com.obvavo.mso.dialog.ChangePasswordDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

public class ScreensTest extends StubTestBase {

    @Test
    public void launcherShowsVersionThenLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obvavo.mso");
        SplashActivity splash = open(launch);
        assertEquals("v1.4", text(splash.getWindow().getDecorView(), R.id.txt_version_no));

        // No test signed in here, so after the main looper's clock moves three seconds the splash
        // must have started Login and be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void everyScreenOpens() {
        assertScreen(LoginActivity.class, null, R.id.txt_login);
        assertScreen(NewHomeActivity.class, null, R.id.list_home);
        assertScreen(HomeActivity.class, null, R.id.bottom_navigation);
        assertScreen(SearchActivity.class, null, R.id.radBtnPending);
        // The extra is a JSON subscriber with one code and an empty package list, the same
        // "subObject" shape the search screens send to DetailsActivity.
        Intent details = new Intent().putExtra("subObject", "{\"subscriberCode\":\"S1\",\"pricePackagesList\":[]}");
        assertScreen(DetailsActivity.class, details, R.id.subCodeValue);
        assertScreen(PurchaseActivity.class, null, R.id.edittext_subscriber_details);
        // A JSON array holding one selected package with a description and a price.
        Intent purchase = new Intent().putExtra("SELECTED_PACKAGES_PURCHASE", "[{\"pricePackDesc\":\"Sports\",\"pricePackValue\":\"49\"}]");
        assertScreen(PackagePurchaseActivity.class, purchase, R.id.mTxt_TotalPrice);
        assertScreen(ChangePasswordActivity.class, null, R.id.txt_submit);
        assertScreen(NewSearchActivity.class, null, R.id.rb_sub);
        assertScreen(SelectPackagesActivity.class, null, R.id.packages_recyclerView);
        assertScreen(TPActivity.class, null, R.id.tabs);

        FragmentActivity host = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        new TabbedDialog().show(host.getSupportFragmentManager(), "search");
        // The dialog fragment is added through a fragment transaction, so the looper is idled
        // before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cbx_selectAll));

        // The simpler dialog is shown straight away, so it is now the latest dialog and its
        // message view holds the text given to the constructor.
        new ChangePasswordDialog(host, "Done", false).show();
        assertEquals("Done", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }

    /**
     * Takes a fresh Intent when extras is null, otherwise sets the component on the caller's own
     * Intent. setup() runs create, start and resume, and the class's simple name becomes the
     * failure message when the view is missing.
     */
    private static void assertScreen(Class<? extends Activity> cls, Intent extras, int firstView) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        assertNotNull(cls.getSimpleName(), activity.findViewById(firstView));
    }
}
