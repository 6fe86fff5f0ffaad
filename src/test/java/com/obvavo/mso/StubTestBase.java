package com.obvavo.mso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavo.mso.Utils.common_class;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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

    private NetworkInfo network;

    /** Takes the device's connection away or gives it back. */
    protected void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
    }

    /** Takes the connection away as soon as the next request has been sent. */
    protected void dropConnectionAfterNextRequest() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            setConnected(false);
        });
    }

    /** Points the middleware at a server on this machine that answers every request with this body. */
    protected static void middlewareAnswers(String body) throws IOException {
        middlewareAnswers(exchange -> body);
    }

    /** Points the middleware at a server on this machine that answers each request with the body made for it. */
    protected static void middlewareAnswers(Function<HttpExchange, String> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer.apply(exchange).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        APIConst.ipAddr = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
