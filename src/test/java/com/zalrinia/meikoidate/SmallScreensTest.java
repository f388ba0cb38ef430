/*
 * Covers three smaller screens. Clearing storage removes the sound files of both folders along
 * with the saved versions and closes at once. Each debug button switches on exactly its own server
 * flag and closes. The progress dialog web client shows a dialog with its message while a page
 * loads and hides it when loading ends.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrinia.meikoidate.utilities.SharedPreferencesUtil;
import com.zalrinia.meikoidate.view.ProgressDialogWebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SmallScreensTest extends AppTestCase {

    @Test
    public void manageSpaceDeletesSoundsAndVersions() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File voice = new File(Const.TEMP_SE_PATH(context) + "/2/2_v_0001.ogg");
        voice.getParentFile().mkdirs();
        // One sound goes in the temporary folder under story 2 and one in the main folder, so
        // deletion in both is checked.
        assertTrue(voice.createNewFile() && new File(Const.SE_PATH(context), "se_0001.ogg").createNewFile());
        SharedPreferencesUtil.saveArray(context, "save_data", new String[]{"1-2", "2-1"}, "se_version");

        // Only create runs, so clearing and finishing must already happen there.
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertFalse(new File(context.getFilesDir(), "se/se_0001.ogg").exists());
        assertFalse(voice.exists());
        assertNull(SharedPreferencesUtil.getArray(context, "save_data", "se_version"));
    }

    @Test
    public void eachDebugButtonSetsItsFlagAndCloses() {
        String[] flags = {"isLocal", "isDev", "isTest", "isStg", "isProd"};
        for (int i = 0; i < flags.length; i++) {
            // The flags are static and survive each round, so all five are cleared before the next
            // button is pressed.
            Const.isLocal = Const.isDev = Const.isTest = Const.isStg = Const.isProd = false;
            DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
            ViewGroup buttons = (ViewGroup) activity.findViewById(android.R.id.content);
            ((ViewGroup) buttons.getChildAt(0)).getChildAt(i).performClick();
            assertTrue(activity.isFinishing());
            boolean[] set = {Const.isLocal, Const.isDev, Const.isTest, Const.isStg, Const.isProd};
            for (int j = 0; j < set.length; j++) {
                // Only the flag whose index matches the pressed button may be set.
                assertEquals(flags[j], i == j, set[j]);
            }
        }
    }

    @Test
    public void progressDialogShowsWhilePageLoads() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ProgressDialogWebViewClient client = new ProgressDialogWebViewClient(activity, "読み込み中");
        WebView webView = new WebView(activity);
        // The client's callbacks are called directly rather than through a real page load.
        client.onPageStarted(webView, "https://front.app.example", null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("読み込み中", shadowOf(dialog).getMessage().toString());
        client.onPageFinished(webView, "https://front.app.example");
        assertFalse(dialog.isShowing());
    }
}
