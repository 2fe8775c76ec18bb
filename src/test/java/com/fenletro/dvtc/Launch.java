/*
 * Runs the app from the splash screen, following each activity start in turn until a screen asks
 * for none. It then prints that screen's class name followed by every visible non-empty text, one
 * per indented line, in view-tree order.
 */
package com.fenletro.dvtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletro.dvtc.Registration.SplashActivity;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here, and prints the screen it reaches:
 * mvn -q test -Dtest=Launch
 */
public class Launch extends AppTestSupport {

    @Test
    public void startTheApp() throws Exception {
        Activity activity = start(SplashActivity.class);
        // peek leaves the intent queued, so follow can still consume it.
        while (shadowOf(activity).peekNextStartedActivity() != null) {
            activity = follow(activity);
        }
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder screen) {
        // A view that is not shown hides its whole subtree, so returning here also skips every
        // child.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            screen.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
