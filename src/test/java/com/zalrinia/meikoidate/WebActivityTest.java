/*
 * Tests WebActivity, the game screen: a WebView whose page calls the app through the object
 * registered as "android" and hears back through evaluated scripts such as window.mouthOn().
 * open() builds the activity and caches the view and that bridge, so each test calls it before
 * using them. The tests cover the home URL and letterboxed layout, link routing in the
 * WebViewClient, sound through AudioController's static players, movies in the VideoView, small
 * bridge calls, alarms with the notification receiver, and the review prompt. Bridge methods take
 * JSON strings.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.zalrinia.meikoidate.codable.PlayBGMInfo;
import com.zalrinia.meikoidate.service.AudioController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class WebActivityTest extends AppTestCase {

    private WebActivity activity;
    private WebView webView;
    /**
     * Calling its methods here does what a script call to window.android would do.
     */
    private WebActivity.UserContentController bridge;

    private void open() {
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        bridge = (WebActivity.UserContentController) shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Read fresh each time: a new playback puts a new MediaPlayer in the static field and releases
     * the old one, as the END states checked below show.
     */
    private static MediaPlayer player(String name) {
        return ReflectionHelpers.getStaticField(AudioController.class, name);
    }

    /**
     * An 800 x 400 dp landscape screen at mdpi, where one dp is one pixel, keeps the layout
     * numbers exact.
     */
    @Test
    @Config(qualifiers = "w800dp-h400dp-land-mdpi")
    public void gameViewLoadsHomeScaledAndRoutesLinks() {
        // A fixed ANDROID_ID makes the terminal_id in the home URL known in advance.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        open();
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl()
                .matches("https://front\\.app\\.example\\?terminal_id=device1&auth_key=android&app_version=1\\.0\\.0&timestamp=\\d+"));
        // Both views take a 71:40 frame fitted to the 400 px height: 400 × 71 / 40 = 710 wide,
        // centred by (800 − 710) / 2 = 45 on the left.
        for (View view : new View[]{webView, activity.findViewById(R.id.video_view)}) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            assertEquals(710, params.width);
            assertEquals(400, params.height);
            assertEquals(45, params.leftMargin);
        }
        View loading = activity.findViewById(R.id.now_loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view stays up until the home page reports it has finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Const.homeUrl());
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // app-callback links are handled in the app and return true; title opens TitleActivity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app-callback://title"));
        assertEquals(TitleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app-callback://contact?contact-type=20&user-agent=UA1"));
        // The started intent wraps the mail in EXTRA_INTENT; contact-type picks the subject, 20
        // and 0 giving different ones, and the body carries the user ID and the user-agent from
        // the link.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("【めいこい】問い合わせ ゲームデータの復旧について", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("【ユーザID】android\n【user-agent】UA1\n"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app-callback://contact?contact-type=0&user-agent=UA1"));
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("【めいこい】問い合わせ その他の不具合", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Links elsewhere go to an outside viewer through ACTION_VIEW, while the game's own front
        // host returns false and loads in the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/news"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://front.app.example/mypage"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForDialog(activity, "dialog_termination");
    }

    @Test
    public void soundsPlayFromTheDecodedFoldersAndVoiceDucksTheBgm() {
        List<DataSource> requested = new ArrayList<>();
        String se = Const.SE_PATH(RuntimeEnvironment.getApplication());
        // a voice runs half a second, the looping BGMs a minute
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            requested.add(dataSource);
            // Only this voice file gets the short length; every other source, BGMs and SEs
            // included, gets a minute.
            boolean voice = dataSource.equals(DataSource.toDataSource(se + "/1_v_0001.ogg"));
            return new ShadowMediaPlayer.MediaInfo(voice ? 500 : 60000, 0);
        });
        // the title's controller started the BGM, which plays on into the game
        new AudioController().bgmPlay(new PlayBGMInfo("bgm/meikoi_m01.ogg", -1, 1.0f, false, 0, Const.RESOURCES_TYPE.LOCAL, null, null),
                RuntimeEnvironment.getApplication());
        MediaPlayer titleBgm = player("audioPlayer");
        waitFor(titleBgm::isPlaying);
        open();
        // resourceType "1" reads fileName plus .ogg from SE_PATH, as the requested sources show.
        bridge.playVoice("{\"fileName\":\"1_v_0001\",\"volume\":1.0,\"resourceType\":\"1\"}");
        assertTrue(requested.contains(DataSource.toDataSource(se + "/1_v_0001.ogg")));
        waitForScript(webView, "window.mouthOn();");
        // While the voice plays, the BGM is ducked to 0.8 of its level, here 1.0 × 0.8.
        waitFor(() -> shadowOf(titleBgm).getLeftVolume() == 0.8f);
        // mouthOff arrives when the half-second voice ends.
        waitForScript(webView, "window.mouthOff();");
        bridge.stopVoice("{}");
        waitFor(() -> shadowOf(titleBgm).getLeftVolume() == 1.0f);

        // loopCt -1 makes the new BGM loop; it replaces the title BGM, whose player is released
        // into END.
        bridge.playBgm("{\"fileName\":\"bgm01\",\"loopCt\":-1,\"volume\":0.9,\"resourceType\":\"1\"}");
        assertTrue(requested.contains(DataSource.toDataSource(se + "/bgm01.ogg")));
        MediaPlayer bgm = player("audioPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(titleBgm).getState());
        waitFor(bgm::isPlaying);
        assertTrue(bgm.isLooping());
        // a voice ducks the level the game last set, and stopVoice brings that level back
        bridge.changeVolumeBGM("{\"volume\":0.3}");
        assertEquals(0.3f, shadowOf(bgm).getLeftVolume(), 0f);
        bridge.playVoice("{\"fileName\":\"1_v_0001\",\"volume\":1.0,\"resourceType\":\"1\"}");
        // 0.3 × 0.8 = 0.24.
        waitFor(() -> shadowOf(bgm).getLeftVolume() == 0.3f * 0.8f);
        bridge.stopVoice("{}");
        waitFor(() -> shadowOf(bgm).getLeftVolume() == 0.3f);

        // resourceType "3" with storyId 2 reads from the story's folder under TEMP_SE_PATH.
        bridge.playVoice("{\"fileName\":\"2_v_0001\",\"volume\":1.0,\"storyId\":2,\"resourceType\":\"3\",\"overrideStoryId\":2,\"overrideResourceType\":\"3\"}");
        assertTrue(requested.contains(DataSource.toDataSource(Const.TEMP_SE_PATH(activity) + "/2/2_v_0001.ogg")));

        bridge.playSe("{\"fileName\":\"se_0001\",\"volume\":1.0,\"resourceType\":\"1\"}");
        assertTrue(requested.contains(DataSource.toDataSource(se + "/se_0001.ogg")));
        waitFor(() -> player("soundPlayer").isPlaying());
        MediaPlayer stoppedSe = player("soundPlayer");
        // allStopSe stops the SE player in place; the next playSe then releases it into END and
        // makes a new one.
        bridge.allStopSe("{}");
        assertFalse(stoppedSe.isPlaying());
        bridge.playSe("{\"fileName\":\"se_0001\",\"volume\":1.0,\"resourceType\":\"1\"}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stoppedSe).getState());
        waitFor(() -> player("soundPlayer").isPlaying());
        bridge.stopSe("{\"fileName\":\"se_0001\"}");
        assertFalse(player("soundPlayer").isPlaying());

        bridge.stopBgm("{}");
        assertFalse(bgm.isPlaying());
    }

    @Test
    public void movieShowsPlaysEndsAndFails() throws Exception {
        open();
        VideoView video = activity.findViewById(R.id.video_view);
        View loading = activity.findViewById(R.id.now_loading_view);
        // The page has already finished, so the loading view seen next was shown again by the
        // movie.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Const.homeUrl());

        // fileName is appended to the content host's movie path, and showsPlaybackControls true
        // attaches a MediaController, read from VideoView's private field.
        bridge.playMovie("{\"fileName\":\"op.mp4\",\"showsPlaybackControls\":true}");
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertEquals("https://content.app.example/movie/op.mp4", shadowOf(video).getVideoURIString());
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view hides once the video is prepared; on completion the video hides and the
        // page gets playMovieEnd.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitForScript(webView, "window.playMovieEnd();");
        assertEquals(View.INVISIBLE, video.getVisibility());

        bridge.playMovie("{\"fileName\":\"op.mp4\",\"showsPlaybackControls\":false}");
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        // Without controls no MediaController is attached, and a touch on the video is what can
        // end it.
        assertNull(ReflectionHelpers.getField(video, "mMediaController"));
        // An empty script resets the last evaluated one, so the short tap can be shown to send
        // nothing.
        webView.evaluateJavascript("", null);
        long down = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A quick tap sends nothing; only a press held past the threshold ends the movie.
        assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(550); // the press is timed by the wall clock
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        waitForScript(webView, "window.playMovieEnd();");

        // A playback error shows (104600), and its OK reloads the page once.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        View dialog = waitForDialog(activity, "dialog_error");
        assertTrue(label(dialog).endsWith("(104600)"));
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // "null" gives no movie to play, and the page is told playMovieError.
        bridge.playMovie("null");
        waitForScript(webView, "window.playMovieError();");
    }

    @Test
    public void smallBridgeCallsApplyAtOnce() {
        open();
        View loading = activity.findViewById(R.id.now_loading_view);
        bridge.stopLoadingAnimation("");
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        bridge.startLoadingAnimation("");
        waitFor(() -> loading.getVisibility() == View.VISIBLE);

        bridge.touchEffectOff("");
        // Each read's default is the opposite value, so it passes only if the call wrote the key.
        assertFalse(activity.getSharedPreferences("save_data", 0).getBoolean("touch_effect_flag", true));
        bridge.touchEffectOn("");
        assertTrue(activity.getSharedPreferences("save_data", 0).getBoolean("touch_effect_flag", false));

        // Cleared first, so the fullscreen bit can only come from setFullScreen.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        bridge.setFullScreen("");
        waitFor(() -> (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        bridge.log("hello");

        // cacheClear empties the WebView cache, then shows a move-home dialog whose positive
        // button loads the home URL.
        bridge.cacheClear("");
        waitFor(() -> shadowOf(webView).wasClearCacheCalled());
        waitForDialog(activity, "dialog_move_home").findViewById(R.id.positive_button).performClick();
        assertEquals(Const.homeUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void awaitNotificationSchedulesAndTheReceiverNotifies() {
        open();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // timeInterval is in seconds; repeats and cancel are filled in for each call.
        String json = "{\"identifier\":\"stamina\",\"title\":\"回復\",\"body\":\"満タンです\",\"timeInterval\":60,\"repeats\":%s,\"cancel\":%s}";
        long now = System.currentTimeMillis();
        bridge.awaitNotification(String.format(json, false, false));
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // getNextScheduledAlarm takes the alarm off the shadow's queue, so the next wait sees only
        // the newer one; peek leaves an alarm in place.
        ShadowAlarmManager.ScheduledAlarm exact = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, exact.getType());
        // One-shot at RTC_WAKEUP, 60 s × 1000 = 60000 ms after the call, allowing a second of
        // drift, with no interval.
        assertEquals(now + 60000, exact.getTriggerAtMs(), 1000);
        assertEquals(0, exact.getIntervalMs());

        bridge.awaitNotification(String.format(json, true, false));
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm repeating = shadowOf(alarms).peekNextScheduledAlarm();
        // repeats true gives an interval equal to the 60000 ms delay.
        assertEquals(60000, repeating.getIntervalMs());
        // another identifier keeps its own alarm when this one is cancelled
        bridge.awaitNotification(String.format(json, false, false).replace("stamina", "event"));
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        // cancel true for stamina removes only its alarm, leaving the event alarm's intent.
        bridge.awaitNotification(String.format(json, true, true));
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        assertEquals("event", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("identifier"));

        // The stamina intent was kept from the repeating alarm before the cancel and is handed
        // straight to the receiver.
        new LocalNotificationReceiver().onReceive(activity, shadowOf(repeating.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("回復", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("満タンです", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel takes the identifier as its id and the title as its name, and tapping the
        // notification opens LogoActivity.
        assertEquals("stamina", notification.getChannelId());
        assertEquals("回復", notifications.getNotificationChannel("stamina").getName());
        assertEquals(LogoActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reviewShowsTheRatingDialog() {
        // Const.isStg is static, so it is set for this test only and reset in finally to keep it
        // from reaching later tests.
        Const.isStg = true;
        try {
            open();
            bridge.review("{}");
            // The rating prompt is an AlertDialog, so the shadow's latest dialog is read rather
            // than a tagged one.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("明治東亰恋伽～ハヰカラデヱト～はいかがですか?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            Const.isStg = false;
        }
    }
}
