/*
 * Prints each screen the app walks through from its launcher, as a record of the start rather than
 * a strict check. Starting from SplashScreen, it follows up to five screens. For each one it lets
 * two simulated seconds pass, prints the class name and the visible texts, and builds the activity
 * named by the next started intent. The walk ends early when a screen starts nothing, and only the
 * screen after the splash is asserted.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alerts.store.UserStoreTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches SplashScreen, follows the screens it opens and prints each one's class and texts. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Test
    public void startFollowsTheScreensTheAppOpens() {
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int i = 0; screen != null && i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            StringBuilder texts = new StringBuilder();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println(screen.getClass().getName() + ":" + texts);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The next intent's class is loaded by name, and the screen is built with that same
            // intent.
            screen = next == null ? null : (Activity) Robolectric.buildActivity(className(next), next).setup().get();
            if (screen != null && i == 0) {
                assertEquals(SelectAppActivity.class, screen.getClass());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> className(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A target that cannot be loaded ends the walk with an unchecked error instead of
            // skipping the screen.
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view ends the walk of its whole branch, so texts inside a hidden layout are
        // left out even when the children themselves are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
