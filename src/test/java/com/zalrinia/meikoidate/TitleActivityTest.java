/*
 * Checks the title screen under Robolectric on its own: the voice and BGM it hands to
 * AudioController, seen in that tag's log, the buttons held disabled until the fill ends, touch
 * effects added to the wrapper as the save_data flag allows, and a confirmation before the back
 * key quits.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class TitleActivityTest extends AppTestCase {

    private TitleActivity title() {
        // setup() takes the activity from create through to visible before a test looks at it.
        return Robolectric.buildActivity(TitleActivity.class).setup().get();
    }

    @Test
    public void voiceAndBgmComeFromAssetsAndButtonsEnableAfterTheFill() {
        TitleActivity activity = title();
        // The group accepts the numbers 1 to 11: "voice/11_h_0001.ogg" matches,
        // "voice/12_h_0001.ogg" does not.
        assertTrue(ShadowLog.getLogsForTag("AudioController").stream().anyMatch(l -> l.msg.matches("TEST: playAudio voice/([1-9]|1[01])_h_0001\\.ogg")));
        assertTrue(ShadowLog.getLogsForTag("AudioController").stream().anyMatch(l -> l.msg.equals("TEST: playAudio bgm/meikoi_m01.ogg")));
        assertFalse(ShadowLog.getLogsForTag("AudioController").stream().anyMatch(l -> l.msg.startsWith("TEST: playAudio error")));

        View titleButton = activity.findViewById(R.id.title_button);
        // Read before any wait, while the fill is still running.
        assertFalse(titleButton.isEnabled());
        waitFor(titleButton::isEnabled);
        assertTrue(activity.findViewById(R.id.agreement_button).isEnabled());
    }

    @Test
    public void touchEffectsFollowTheFlag() {
        TitleActivity activity = title();
        ViewGroup wrapper = activity.findViewById(R.id.touch_effect_wrapper);
        long now = SystemClock.uptimeMillis();
        // with effects on but nowhere to draw them, a tap still reaches the button under it
        activity.setViewGroup(null);
        View button = activity.findViewById(R.id.cache_clear_button);
        waitFor(button::isEnabled);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Activity-level events use window coordinates, so a button at (20, 300) sized 200 by 80
        // is tapped at (120, 340).
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitForDialog(activity, "dialog_cache_clear");
        activity.setViewGroup(wrapper);

        int before = wrapper.getChildCount();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        // An ACTION_UP adds five effect views and a MOVE adds one more.
        assertEquals(before + 5, wrapper.getChildCount());
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 100, 0));
        assertEquals(before + 6, wrapper.getChildCount());

        // commit() writes at once, and an unchanged count afterwards shows the flag is read on
        // every event.
        activity.getSharedPreferences("save_data", 0).edit().putBoolean("touch_effect_flag", false).commit();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(before + 6, wrapper.getChildCount());
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        TitleActivity activity = title();
        // The key is not reported as consumed, and the activity keeps running until the dialog's
        // positive button is pressed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        View dialog = waitForDialog(activity, "dialog_termination");
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
