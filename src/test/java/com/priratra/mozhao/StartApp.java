/*
 * Boots the local GameServer, then walks the app's own launch chain by turning each started intent
 * back into a real activity until a screen starts nothing further. The main looper is then pumped
 * for about two seconds so that posted callbacks and server replies land, and every shown text in
 * the final window is printed. The server is stopped in finally, even when a launch throws.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratra.mozhao.activity.SplashActivity;
import com.priratra.mozhao.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric is the app's host here. It starts the game server stand-in,
 * launches the launcher activity, follows the screens it opens and prints the screen reached.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(GameServer.PORT);
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next;
            // Each screen that starts another is replaced by it, so a splash that forwards to home
            // ends with home as the activity inspected; the target class is resolved by name from
            // the intent's component.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Twenty rounds of idle plus a 100 ms sleep give background threads about two seconds
            // to post results onto the main looper, which idle then runs.
            for (int i = 0; i < 20; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(100);
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen reached: " + activity.getClass().getSimpleName() + "\nVisible texts:" + texts);
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped, since isShown is false when the view or any
        // ancestor is not visible.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
