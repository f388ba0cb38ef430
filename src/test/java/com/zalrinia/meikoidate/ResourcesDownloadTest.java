/*
 * Runs the resource download screen against the game server with a set amount of free storage and
 * follows each path. The main download fetches, checks, unpacks and records the story sounds, then
 * creates the user and starts the web screen. Too little space, failed checks, failed downloads
 * and failed user creation each end in an error dialog. The image carousel moves by flicks and
 * arrow buttons, and extra stories requested from the web screen land in the temporary sound
 * folder.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrinia.meikoidate.utilities.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcesDownloadTest extends AppTestCase {

    /**
     * Registers the data directory with 256 blocks per megabyte for the total, free and available
     * counts. With the 4096-byte blocks ShadowStatFs assumes, 500 gives 128000 blocks, or
     * 524288000 bytes.
     */
    private static void freeMegabytes(int megabytes) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), megabytes * 256, megabytes * 256, megabytes * 256);
    }

    private static ResourcesDownloadActivity download(Intent intent) {
        return Robolectric.buildActivity(ResourcesDownloadActivity.class, intent).setup().get();
    }

    private static void press(View dialog) {
        dialog.findViewById(R.id.positive_button).performClick();
    }

    /**
     * Saved versions are story-part strings such as "1-2"; an empty list stands for nothing saved.
     */
    private static List<String> versions(Activity activity) {
        String[] saved = SharedPreferencesUtil.getArray(activity, "save_data", "se_version");
        return saved == null ? Arrays.asList() : Arrays.asList(saved);
    }

    /** How many progress loops the download screen has waiting on the main looper. */
    private static int progressLoops() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int loops = 0;
        // MessageQueue guards its list with its own lock, so holding it keeps the looper from
        // changing the chain while it is walked through the private mMessages and next fields.
        synchronized (queue) {
            for (Message message = ReflectionHelpers.getField(queue, "mMessages"); message != null; message = ReflectionHelpers.getField(message, "next")) {
                // A message counts when its callback's class is declared inside a method named
                // runDownloadView; a message with no callback, or whose callback has no enclosing
                // method, counts zero.
                Method poster = message.getCallback() == null ? null : message.getCallback().getClass().getEnclosingMethod();
                loops += poster != null && poster.getName().equals("runDownloadView") ? 1 : 0;
            }
        }
        return loops;
    }

    @Test
    public void mainDownloadFetchesChecksUnpacksDecodesAndCreatesTheUser() throws Exception {
        freeMegabytes(500);
        ActivityController<ResourcesDownloadActivity> controller = Robolectric.buildActivity(ResourcesDownloadActivity.class).setup();
        ResourcesDownloadActivity activity = controller.get();
        // focus comes back, e.g. after the size dialog: one progress loop still runs
        activity.onWindowFocusChanged(true);
        // Gaining focus a second time must not start a second loop, which the count of one proves.
        activity.onWindowFocusChanged(true);
        assertEquals(1, progressLoops());
        View sizeDialog = waitForDialog(activity, "dialog_resource_download");
        // The label is the two zips' total size in mebibytes to one decimal; for example 2097152
        // and 1048576 bytes give "3.0MB".
        assertEquals(String.format("%.1fMB", (server.story(1).get(1).zip.length + server.story(1).get(2).zip.length) / 1048576.0), label(sizeDialog));
        // A slow answer to user creation keeps it pending long enough to see what the screen does
        // meanwhile.
        server.setOutage("/user/create", "slow");
        press(sizeDialog);

        // the screen keeps running while the user is being created
        waitFor(() -> server.calls("/user/create") == 1);
        // No key is saved yet while creation is still pending.
        assertEquals("", activity.getSharedPreferences("save_data", 0).getString("auth_key", ""));
        assertEquals(WebActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        waitFor(activity::isFinishing);
        assertEquals("ダウンロード中...100% (2 / 2)", ((TextView) activity.findViewById(R.id.download_text)).getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.download_gauge)).getProgress());
        // Each pair is a part folder of story 1 and a file in it; every one must end up byte for
        // byte in the main sound folder, without its part folder.
        for (String[] sound : new String[][]{{"1", "1_v_0001.ogg"}, {"1", "se_0001.ogg"}, {"2", "1_v_0002.ogg"}}) {
            assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.dir"), "stories/1/" + sound[0] + "/" + sound[1]).toPath()),
                    Files.readAllBytes(new File(Const.SE_PATH(activity), sound[1]).toPath()));
        }
        assertEquals(Arrays.asList("1-1", "1-2"), versions(activity));
        // The key saved at the end must be one the server issued.
        assertTrue(server.knows(activity.getSharedPreferences("save_data", 0).getString("auth_key", "")));
        controller.pause().stop().destroy();
        // Destroying the screen must leave no progress loop queued behind it.
        assertEquals(0, progressLoops());
    }

    @Test
    public void tooLittleSpaceReturnsToTheTitle() {
        freeMegabytes(0);
        ResourcesDownloadActivity activity = download(null);
        View dialog = waitForDialog(activity, "dialog_error");
        // With no free space the error dialog comes before any size dialog, and its button leads
        // back to the title.
        assertTrue(label(dialog).endsWith("(204900)"));
        press(dialog);
        assertEquals(TitleActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void failedCheckRetriesAndRejectedMd5StopsTheDownload() {
        freeMegabytes(500);
        // An HTML answer for every call under the resource path makes the first check fail with an
        // error dialog.
        server.setOutage("/resource/", "html");
        ResourcesDownloadActivity activity = download(null);
        View dialog = waitForDialog(activity, "dialog_error");
        assertTrue(label(dialog).endsWith("(103100)"));
        server.setOutage("/resource/", null);
        // With the outage cleared, the first zip of story 1 is damaged, so the retry downloads it
        // but its check is rejected.
        server.damage(server.story(1).get(1).fileName);
        press(dialog);

        press(waitForDialog(activity, "dialog_resource_download"));
        waitFor(() -> server.calls("/resource/check") == 1);
        assertTrue(label(waitForDialog(activity, "dialog_error")).endsWith("(103100)"));
        // The rejected download saves no version and unpacks none of its sounds.
        assertEquals(Arrays.asList(), versions(activity));
        assertFalse(new File(Const.SE_PATH(activity), "1_v_0001.ogg").exists());
    }

    @Test
    public void failedDownloadOrUserCreationReturnsToTheTitle() {
        freeMegabytes(500);
        String zip = server.story(1).get(1).fileName;
        List<Throwable> crashes = new ArrayList<>();
        // Crashes on background threads go to this list instead of ending the run; the assert
        // after each round fails if any arrived, and the finally block restores the old handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            // Where the first zip lands in the cache; a directory under that name keeps the file
            // from being written.
            File into = new File(RuntimeEnvironment.getApplication().getCacheDir(), zip);
            // the zip is withheld, cut short or can't be written where it goes; the user's key can't be had or read
            Runnable[] faults = {() -> server.withhold(zip), () -> server.cut(zip), () -> assertTrue(into.mkdir()),
                    () -> server.setOutage("/user/create", "drop"), () -> server.setOutage("/user/create", "cut")};
            // Codes pair with faults by index: the three download faults expect one code, the two
            // user-creation faults another.
            String[] codes = {"(103000)", "(103000)", "(103000)", "(105300)", "(105300)"};
            for (int i = 0; i < faults.length; i++) {
                // Each round starts from a server without faults and without the file or directory
                // the previous round left.
                server.reset();
                into.delete();
                faults[i].run();
                ResourcesDownloadActivity activity = download(null);
                press(waitForDialog(activity, "dialog_resource_download"));
                View dialog = waitForDialog(activity, "dialog_error");
                // The label is the failure message, so a wrong code shows what the dialog said.
                assertTrue(label(dialog), label(dialog).endsWith(codes[i]));
                press(dialog);
                assertEquals(TitleActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
                assertEquals(codes[i], Arrays.asList(), crashes);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Waits for the slide to end and its end listener, which the view posts, to run. */
    private static void slid(Activity activity) {
        // Polls the slide on the scroll layout frame by frame; once it has ended, idle runs the
        // end listener the view posted.
        waitFor(() -> activity.findViewById(R.id.scroll_layout).getAnimation().hasEnded());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The image is drawn whole, centred, inside the screen. */
    private static void assertSeen(View image) {
        Rect seen = new Rect();
        // getGlobalVisibleRect returns false when nothing of the view shows; equal width and
        // height then mean no part is clipped.
        assertTrue(image.getGlobalVisibleRect(seen));
        assertEquals(image.getWidth(), seen.width());
        assertEquals(image.getHeight(), seen.height());
        View screen = image.getRootView();
        assertTrue(seen.toString(), new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(seen));
        // The centre may be off by at most one pixel, allowing for rounding.
        assertEquals(screen.getWidth() / 2f, seen.exactCenterX(), 1);
    }

    @Test
    public void carouselMovesByFlickAndArrowsWrappingRoundAndBackIsSwallowed() {
        freeMegabytes(500);
        ResourcesDownloadActivity activity = download(null);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // the carousel turns while the download runs, once the size dialog is closed
        press(waitForDialog(activity, "dialog_resource_download"));
        waitFor(() -> dialog(activity, "dialog_resource_download") == null);
        View current = activity.findViewById(R.id.image_current);
        View decor = activity.getWindow().getDecorView();
        assertSeen(current);
        long now = SystemClock.uptimeMillis();
        // A touch from x 600 to x 300 moves 300 pixels left with 10 pixels of vertical drift.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300, 310, 0));
        slid(activity);

        // each move rebinds the images from where the carousel stands before it slides
        String[][] steps = {{"back", "syu"}, {"back", "oug"}, {"foward", "cha"}, {"flick", "oug"}};
        for (String[] step : steps) {
            if (step[0].equals("back")) {
                activity.upInsideBack(null);
            } else if (step[0].equals("foward")) {
                activity.upInsideFoward(null);
            } else {
                // A 300 pixel move to the right with no vertical drift, opposite to the first
                // flick.
                decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 600, 300, 0));
            }
            assertEquals(step[0], step[1], current.getTag());
            slid(activity);
            assertSeen(current);
        }
    }

    @Test
    public void extraStoryDownloadsIntoTempThenTheGameHearsOfIt() throws Exception {
        freeMegabytes(500);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class).setup();
        WebView webView = web.get().findViewById(R.id.web_view);
        WebActivity.UserContentController bridge = (WebActivity.UserContentController) shadowOf(webView).getJavascriptInterface("android");
        // Versions for parts of stories 1 and 3 are saved and a story 3 sound sits in the
        // temporary folder, so the test can see what the story 2 download keeps and removes.
        SharedPreferencesUtil.saveArray(web.get(), "save_data", new String[]{"1-1", "1-2", "3-1"}, "se_version");
        File oldStory = new File(Const.TEMP_SE_PATH(web.get()) + "/3/3_v_0001.ogg");
        oldStory.getParentFile().mkdirs();
        assertTrue(oldStory.createNewFile());

        // For story 1, whose parts are all saved, the page must be told the download finished.
        bridge.resourcesDownload("{\"storyId\":1}");
        waitForScript(webView, "window.downloadFinished();");

        // each check has its answer by the time the call returns
        bridge.resourcesDownload("{\"storyId\":2}");
        // No wait is needed: the started download screen is already recorded when the bridge call
        // returns.
        Intent intent = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(ResourcesDownloadActivity.class.getName(), intent.getComponent().getClassName());
        // The web screen is paused and stopped, as when the download screen covers it, so it can
        // be restarted below.
        web.pause().stop();
        ResourcesDownloadActivity activity = download(intent);
        press(waitForDialog(activity, "dialog_resource_download"));
        waitFor(activity::isFinishing);
        // Story 2's part 1 sound lands in the temporary folder under its story number.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.dir"), "stories/2/1/2_v_0001.ogg").toPath()),
                Files.readAllBytes(new File(Const.TEMP_SE_PATH(activity), "2/2_v_0001.ogg").toPath()));
        // Downloading story 2 drops the story 3 sound and version while adding story 2's version.
        assertFalse(oldStory.exists());
        assertTrue(versions(activity).contains("2-1"));
        assertFalse(versions(activity).contains("3-1"));

        // Clearing the last script first makes the wait see a new downloadFinished call sent when
        // the web screen comes back.
        webView.evaluateJavascript("", null);
        web.restart().resume();
        waitForScript(webView, "window.downloadFinished();");
    }

    @Test
    public void extraStoryWithoutSpaceTellsTheGame() {
        // With no free space, a story requested from the page shows the same error code, and
        // closing the dialog tells the page the download failed.
        freeMegabytes(0);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        ((WebActivity.UserContentController) shadowOf(webView).getJavascriptInterface("android")).resourcesDownload("{\"storyId\":2}");
        View dialog = waitForDialog(activity, "dialog_error");
        assertTrue(label(dialog).endsWith("(204900)"));
        press(dialog);
        waitForScript(webView, "window.downloadError();");
    }
}
