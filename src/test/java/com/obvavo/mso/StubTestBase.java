package com.obvavo.mso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavo.mso.Utils.common_class;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Points the app at the stand-in server (stubs/) before any of its classes read the hosts, and
 * gives every test a freshly seeded server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

    protected StubServer stub;

    @Before
    public void pointAppAtStub() {
        stub = StubServer.start();
        APIConst.ipAddr = stub.middlewareUrl();
        APIConst.BSS_BILLING_SERVER_URL = stub.bssUrl();
        stub.reset();
    }

    /** Opens Login, types the credentials and taps Login; the server's answer is not yet delivered. */
    protected static LoginActivity tapLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_userName)).setText(user);
        ((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
        login.findViewById(R.id.txt_login).performClick();
        return login;
    }

    /** Signs the seeded partner in through Login, as a user would, and returns the stored sign-in. */
    protected static common_class signIn() {
        LoginActivity login = tapLogin("partner1", "Pass@123");
        nextStarted(login);
        return new common_class(login);
    }

    /** Runs the main looper until the condition holds, so AsyncTask answers get delivered. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent of the next activity the given one started, waiting for it if needed. */
    protected static Intent nextStarted(Activity from) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity that the intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
