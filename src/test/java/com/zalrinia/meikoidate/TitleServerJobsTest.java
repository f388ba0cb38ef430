/*
 * Runs TitleActivity against the test server in server, covering the start-up check (maintenance,
 * forced update, failed or unreadable answers and their retry), the route through the terms to the
 * download or the game, the agreement dialog, cache clearing and moving an account to a new
 * device. Outages are set with setOutage before the request they target and cleared with null.
 * Tests about the check's own dialogs build the activity directly instead of waiting in title().
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrinia.meikoidate.utilities.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

public class TitleServerJobsTest extends AppTestCase {

    private TitleActivity title() {
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // The wait lets clicks land on an enabled title button.
        waitFor(() -> activity.findViewById(R.id.title_button).isEnabled());
        return activity;
    }

    @Test
    public void maintenanceShowsItsPeriod() {
        // Set before building, since the check runs during setup.
        server.setMaintenance("2026-12-24T10:00:00", "2026-12-24T12:30:00");
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        View dialog = waitForDialog(activity, "dialog_maintenance");
        // Both ends come out as year, month, day, weekday and hours:minutes, joined by U+301C; the
        // day given falls on a Thursday (木) and the seconds are dropped.
        assertEquals("2026年12月24日（木）10:00\u301c2026年12月24日（木）12:30",
                ((TextView) dialog.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void forceUpdateOpensTheStorePage() {
        server.setForceUpdate(true);
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.zalrinia.meikoidate"), intent.getData());
    }

    @Test
    public void failedOrUnparsableCheckShowsItsErrorAndDismissingChecksAgain() {
        // Each case pairs an outage mode with the code the error text must end with: "drop" gives
        // (104300), while "html" and "cut" share (104100).
        String[][] cases = {{"drop", "(104300)"}, {"html", "(104100)"}, {"cut", "(104100)"}};
        for (String[] outage : cases) {
            server.setOutage("/apple/version", outage[0]);
            // Counted before building, so the wait below measures only this activity's requests.
            int before = server.calls("/apple/version");
            ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
            TitleActivity activity = controller.get();
            View dialog = waitForDialog(activity, "dialog_error");
            assertTrue(label(dialog), label(dialog).endsWith(outage[1]));

            server.setOutage("/apple/version", null);
            dialog.findViewById(R.id.positive_button).performClick();
            // Two calls: the failed check made during setup and the retry sent when the dialog is
            // dismissed, which now succeeds because the outage was cleared first.
            waitFor(() -> server.calls("/apple/version") == before + 2);
            waitFor(() -> dialog(activity, "dialog_error") == null);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartAsksForTermsThenOpensTheDownload() {
        TitleActivity activity = title();
        // No agreement is saved yet, so the first tap shows the confirmation; its terms button
        // opens the full text, whose positive button only closes it.
        activity.findViewById(R.id.title_button).performClick();
        waitForDialog(activity, "dialog_term_of_use_confirmation").findViewById(R.id.term_of_use_button).performClick();
        waitForDialog(activity, "dialog_term_of_use").findViewById(R.id.positive_button).performClick();
        waitFor(() -> dialog(activity, "dialog_term_of_use") == null);

        activity.findViewById(R.id.title_button).performClick();
        // Confirming stores tou_agreeable in save_data before leaving.
        waitForDialog(activity, "dialog_term_of_use_confirmation").findViewById(R.id.positive_button).performClick();
        assertTrue(activity.getSharedPreferences("save_data", 0).getBoolean("tou_agreeable", false));
        // No se_version array was saved, so the next screen is the download rather than the game,
        // and the title finishes itself.
        assertEquals(ResourcesDownloadActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreedAndUpToDateGoesStraightIntoTheGame() {
        TitleActivity activity = title();
        // With the agreement and an se_version array both saved, the tap skips every terms dialog
        // and starts WebActivity.
        activity.getSharedPreferences("save_data", 0).edit().putBoolean("tou_agreeable", true).commit();
        SharedPreferencesUtil.saveArray(activity, "save_data", new String[]{"1-1", "1-2"}, "se_version");
        activity.findViewById(R.id.title_button).performClick();
        assertEquals(WebActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertNull(dialog(activity, "dialog_term_of_use_confirmation"));
    }

    @Test
    public void termsDialogLoadsTheAgreementAndFallsBackOnError() {
        TitleActivity activity = title();
        activity.findViewById(R.id.agreement_button).performClick();
        View dialog = waitForDialog(activity, "dialog_term_of_use");
        WebView webView = dialog.findViewById(R.id.web_view);
        assertEquals("https://content.app.example/agreement.html", shadowOf(webView).getLastLoadedUrl());

        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Const.agreementUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Any other link inside the terms page is taken away from the WebView (true) and closes
        // the dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://content.app.example/other.html"));
        waitFor(() -> dialog(activity, "dialog_term_of_use") == null);

        activity.findViewById(R.id.agreement_button).performClick();
        WebView again = waitForDialog(activity, "dialog_term_of_use").findViewById(R.id.web_view);
        // A main-frame error replaces the page with the bundled asset index.html and raises an
        // error dialog ending in (102000).
        shadowOf(again).getWebViewClient().onReceivedError(again, request, error);
        assertEquals("file:///android_asset/index.html", shadowOf(again).getLastLoadedUrl());
        assertTrue(label(waitForDialog(activity, "dialog_error")).endsWith("(102000)"));
    }

    @Test
    public void cacheClearDeletesSoundsVersionsAndCookies() throws Exception {
        TitleActivity activity = title();
        // A sound under story folder 2 of the temporary SE path, a saved se_version array and a
        // cookie give each part of the clear something to remove.
        File sound = new File(Const.TEMP_SE_PATH(activity) + "/2/2_v_0001.ogg");
        sound.getParentFile().mkdirs();
        assertTrue(sound.createNewFile());
        SharedPreferencesUtil.saveArray(activity, "save_data", new String[]{"2-1"}, "se_version");
        CookieManager.getInstance().setCookie("https://front.app.example", "session=1");

        activity.findViewById(R.id.cache_clear_button).performClick();
        waitForDialog(activity, "dialog_cache_clear").findViewById(R.id.positive_button).performClick();
        // Checked after the success dialog; the array reads back as null, not as empty.
        waitForDialog(activity, "dialog_cache_clear_success");
        assertFalse(sound.exists());
        assertNull(SharedPreferencesUtil.getArray(activity, "save_data", "se_version"));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void changeDeviceStoresTheNewKeyOrShowsWhyNot() {
        // createUser gives the id and password pair typed below.
        String[] user = server.createUser("old-device");
        TitleActivity activity = title();
        SharedPreferences prefs = activity.getSharedPreferences("save_data", 0);
        // Each row holds the id, the password, the dialog expected, the text it must end with
        // (null skips the check) and the outage for /user/change-terminal (null for none). An
        // empty id fails with (104401); an outage gives its own code whatever the id; without one
        // an unknown id and a wrong password get different messages under the same (105200); the
        // last row succeeds even with a "gzip" outage.
        String[][] attempts = {
                {"", user[1], "dialog_error", "(104401)", null},
                {user[0], user[1], "dialog_error", "(104100)", "html"},
                {user[0], user[1], "dialog_error", "(104300)", "drop"},
                {"unknown", user[1], "dialog_error", "(104100)", "cut"},
                {"unknown", user[1], "dialog_terminal_change_error", "ユーザーが見つかりません。 (105200)", null},
                {user[0], "wrong", "dialog_terminal_change_error", "パスワードが違います。 (105200)", null},
                {user[0], user[1], "dialog_terminal_change_success", null, "gzip"}};
        // Holds what was typed last; the dialog must reopen with it, and with empty fields the
        // first time.
        String[] typed = {"", ""};
        for (String[] attempt : attempts) {
            activity.findViewById(R.id.change_terminal_button).performClick();
            View dialog = waitForDialog(activity, "dialog_terminal_change");
            EditText id = dialog.findViewById(R.id.id_text_field);
            EditText password = dialog.findViewById(R.id.password_text_field);
            assertEquals(typed[0], id.getText().toString());
            assertEquals(typed[1], password.getText().toString());
            id.setText(typed[0] = attempt[0]);
            password.setText(typed[1] = attempt[1]);
            server.setOutage("/user/change-terminal", attempt[4]);
            dialog.findViewById(R.id.positive_button).performClick();
            View answer = waitForDialog(activity, attempt[2]);
            if (attempt[3] != null) {
                assertTrue(label(answer), label(answer).endsWith(attempt[3]));
            }
            answer.findViewById(R.id.positive_button).performClick();
            // The answer must be closed before the change button is tapped again.
            waitFor(() -> dialog(activity, attempt[2]) == null);
        }
        // After the final, successful row the stored auth_key is one the server knows, and the id
        // the account had is no longer known.
        String newKey = prefs.getString("auth_key", "");
        assertTrue(server.knows(newKey));
        assertFalse(server.knows(user[0]));
    }
}
