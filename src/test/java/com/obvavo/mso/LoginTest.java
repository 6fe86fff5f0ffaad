package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obvavo.mso.Utils.common_class;
import com.obvavo.mso.activity.NewHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends StubTestBase {

    @Test
    public void seededPartnerSignsInAndLandsOnHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_userName)).setText("partner1");
        ((EditText) login.findViewById(R.id.edt_pwd)).setText("Pass@123");
        login.findViewById(R.id.txt_login).performClick();

        Intent next = nextStarted(login);
        assertEquals(NewHomeActivity.class.getName(), next.getComponent().getClassName());
        common_class cc = new common_class(login);
        assertTrue(cc.isUserLoggedIn());
        assertTrue(stub.hasSession(cc.getSessionId()));
    }
}
