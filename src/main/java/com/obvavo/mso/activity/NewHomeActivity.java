/*
 * Builds the signed-in home screen as a plain list of the Const labels and maps each tapped
 * position to a screen. The first four positions start an activity and leave this one running
 * underneath. Any other position clears the stored preferences, starts the login screen and
 * finishes this one.
 */
package com.obvavo.mso.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvavo.mso.BaseActivity;
import com.obvavo.mso.HomeActivity;
import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.LoginActivity;
import com.obvavo.mso.PurchaseActivity;
import com.obvavo.mso.R;
import com.obvavo.mso.Utils.common_class;

/**
 * Signed-in home: one entry for each part of the app, and sign out.
 */
public class NewHomeActivity extends BaseActivity implements Const {

    /**
     * The switch below picks a screen by index into this array, so reordering or inserting an
     * entry must be matched there. HomeTest expects these labels to read Home, Third Party,
     * Package Purchase, Change Password and SignOut.
     */
    private static final String[] ENTRIES = {HOME, THIRD_PARTY, PACKAGE_PURCHASE_TEXT, CHANGEPASSWORD, SIGNOUT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);
        ListView listView = findViewById(R.id.list_home);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ENTRIES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startActivity(new Intent(NewHomeActivity.this, HomeActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(NewHomeActivity.this, TPActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(NewHomeActivity.this, PurchaseActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(NewHomeActivity.this, ChangePasswordActivity.class));
                        break;
                    // Catches SIGNOUT at index 4 and any index past 3. Resetting the preferences
                    // is what makes isUserLoggedIn false and the session id empty in HomeTest.
                    default:
                        new common_class(NewHomeActivity.this).resetPreference();
                        startActivity(new Intent(NewHomeActivity.this, LoginActivity.class));
                        // Finishing removes home from the back stack, so Back on the login screen
                        // cannot return to a signed-out home.
                        finish();
                }
            }
        });
    }
}
