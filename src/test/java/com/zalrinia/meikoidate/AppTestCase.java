package com.zalrinia.meikoidate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.Store;
import com.zalrinia.meikoidate.service.AudioController;
import com.zalrinia.meikoidate.standin.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/** Runs each test on Robolectric against the game server stand-in, with the billing store unpaid. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected GameServer server;

    @Before
    public void startHost() throws Exception {
        // endless animations (title ring, spinner) would keep the looper busy: frames run only as the clock is moved
        ShadowChoreographer.setPaused(true);
        // a minute of sound: a looping clip shorter than the clock moves in a test would keep the looper busy
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Store.reset();
        // the players are static and outlive the previous test's screens: pause what they left playing
        new AudioController().bgmStop();
        server = GameServer.start();
    }

    /**
     * Moves the main looper's clock on, one frame at a time so that animations keep pace with it,
     * until the condition holds, for at most 20 s of real time.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown dialog whose layout root carries this tag (its layout name), or null. */
    protected static View dialog(Activity activity, String layout) {
        return activity.getWindow().getDecorView().findViewWithTag(layout);
    }

    /** Waits until this script is the last one the app evaluated in the page. */
    protected static void waitForScript(WebView webView, String script) {
        waitFor(() -> script.equals(shadowOf(webView).getLastEvaluatedJavascript()));
    }

    /** The label text of a dialog. */
    protected static String label(View dialog) {
        return ((TextView) dialog.findViewById(R.id.error_label)).getText().toString();
    }

    /** Waits for the next screen this one starts. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static View waitForDialog(Activity activity, String layout) {
        waitFor(() -> dialog(activity, layout) != null);
        return dialog(activity, layout);
    }
}
