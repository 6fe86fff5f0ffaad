/*
 * Shows what a user first sees. It launches the app through its launcher intent, prints the
 * splash's visible texts, advances three seconds, then opens and prints the screen the splash
 * started. printTexts walks the view tree depth first and skips any view that is not VISIBLE
 * together with its children. It prints each TextView's text, or its hint in brackets when the
 * text is empty.
 */
package com.obvavo.mso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The README's start, not part of the test run: starts the stand-in server, launches the app as
 * Android does (the manifest's launcher activity), waits out the splash and prints the screen
 * that shows.
 */
public class StartApp extends StubTestBase {

    @Test
    public void start() throws Exception {
        // Both server addresses are printed first so the output shows where the app's requests go.
        System.out.println("Stand-in server: " + stub.middlewareUrl() + " and " + stub.bssUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch);
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // nextStarted waits for the splash's intent and open builds that activity through its full
        // lifecycle before printing.
        print(open(nextStarted(splash)));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A GONE or INVISIBLE view returns at once, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                System.out.println("   " + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println("   [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
