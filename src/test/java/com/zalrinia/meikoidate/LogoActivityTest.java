/*
 * Drives the logo screen on real choreographer frames. The back key must be consumed while only
 * the first logo shows, and the second logo must appear after three seconds of looper time. After
 * three more seconds the screen must start the title and finish, having logged an instance ID
 * token.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class LogoActivityTest extends AppTestCase {

    @Test
    public void logosFadeInOrderThenTitleOpensAndBackIsSwallowed() {
        // the fade chain is finite, so the choreographer may run frames by itself here
        ShadowChoreographer.setPaused(false);
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class).setup();
        LogoActivity activity = controller.get();
        View first = activity.findViewById(R.id.logo_mages);
        View second = activity.findViewById(R.id.logo_loveand_art);

        // dispatchKeyEvent returning true means the screen consumed the back key instead of
        // passing it on.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.INVISIBLE, second.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, second.getVisibility());
        assertFalse(activity.isFinishing());

        // The second 3000 ms carries the fade chain to its end, when the title is started and this
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TitleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("LogoActivity").stream().anyMatch(l -> l.msg.startsWith("InstanceID Token: ")));
    }
}
