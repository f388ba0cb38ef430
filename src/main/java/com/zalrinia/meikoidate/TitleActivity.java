/*
 * Runs the title screen: it plays a randomly chosen startup voice and registers a listener on the
 * audio controller that starts the title BGM. Each resume restarts the BGM, fades out a cover
 * view, spins the ring image and posts an app version check, which can lead to a maintenance
 * dialog or the store page for a forced update. When the cover has faded, the menu buttons are
 * enabled and the tap label blinks in an endless chain of animations. A title tap asks once for
 * terms-of-use agreement, then checks story resources and moves to the web screen or the download
 * screen. The isDuringTransition flag, set only by prepareGame, blocks further title taps, keeps
 * onPause from stopping the BGM and stops the listener from starting it again.
 */
package com.zalrinia.meikoidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinia.meikoidate.codable.PlayBGMInfo;
import com.zalrinia.meikoidate.service.AudioController;
import com.zalrinia.meikoidate.service.Resources;
import com.zalrinia.meikoidate.service.ResourcesListener;
import com.zalrinia.meikoidate.utilities.AppVersion;
import com.zalrinia.meikoidate.utilities.View;
import com.moczul.ok2curl.CurlInterceptor;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CommonActivity, whose popupView, popupTermOfUse, popupTermOfUseConfirmation and
 * popupTerminalChangeView helpers build every dialog shown here; the four public touchUpInside
 * handlers take a view argument that none of them reads.
 */
public class TitleActivity extends CommonActivity {

    private static final String TAG = TitleActivity.class.getSimpleName();
    private Activity activity;
    private ImageView ringImage, tapBase, tapText;
    private RelativeLayout titleButton, fillView;
    private ImageButton cacheClearButton, changeTerminalButton, agreementButton;
    /**
     * Set to true only in prepareGame and never reset here, because the activity finishes once the
     * resource check reports back.
     */
    private Boolean isDuringTransition = false;
    private SharedPreferences sharedPreferences;

    /**
     * One controller handles both the startup voice and the BGM, so the listener set in onCreate
     * and the calls in onResume, onPause and prepareGame all act on the same playback.
     */
    private AudioController audioController = new AudioController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        activity = this;

        ringImage = findViewById(R.id.ring_image);
        tapBase = findViewById(R.id.tap_base);
        tapText = findViewById(R.id.tap_text);
        titleButton = findViewById(R.id.title_button);
        cacheClearButton = findViewById(R.id.cache_clear_button);
        changeTerminalButton = findViewById(R.id.change_terminal_button);
        agreementButton = findViewById(R.id.agreement_button);
        fillView = findViewById(R.id.fill_view);

        sharedPreferences = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);

        // The buttons stay disabled until fillViewAnimation1 runs after the 2000 ms cover fade, so
        // no menu action can start while the cover is showing.
        titleButton.setEnabled(false);
        cacheClearButton.setEnabled(false);
        changeTerminalButton.setEnabled(false);
        agreementButton.setEnabled(false);

        setViewGroup(findViewById(R.id.touch_effect_wrapper));

        // ランダムで起動ボイスを再生する
        int rand = new Random().nextInt(11) + 1;
        // nextInt(11) returns 0 to 10, so rand is 1 to 11; for example rand 4 gives
        // "voice/4_h_0001.ogg".
        String voicePath = "voice/" + rand + "_h_0001.ogg";
        // Built here so the listener lambda below can capture it; onResume builds an equal object
        // of its own.
        PlayBGMInfo bgmInfo = new PlayBGMInfo(
                "bgm/meikoi_m01.ogg", -1, 1.0f, false, 0, Const.RESOURCES_TYPE.LOCAL, null, null);
        PlayBGMInfo voiceInfo = new PlayBGMInfo(
                voicePath, 0, 1.0f, false, 0, Const.RESOURCES_TYPE.LOCAL, null, null);
        audioController.playVoice(voiceInfo, this);
        audioController.setListener(() -> {
            // Once prepareGame has started, a late callback must not start the title BGM again.
            if (isDuringTransition) return;

            audioController.bgmPlay(bgmInfo, TitleActivity.this);
        });
    }

    @Override
    public void onResume() {

        super.onResume();
        View.setFullScreen(this);

        PlayBGMInfo bgmInfo = new PlayBGMInfo(
                "bgm/meikoi_m01.ogg", -1, 1.0f, false, 0, Const.RESOURCES_TYPE.LOCAL, null, null);
        // Runs on every resume, so music that onPause stopped starts again when the screen comes
        // back.
        audioController.bgmPlay(bgmInfo, this);

        // Fades the cover from opaque to transparent over 2000 ms with an accelerating curve;
        // fillAfter holds it at zero alpha until fillViewAnimation1 detaches it.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) { }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0) {
                fillViewAnimation1();
            }
        });
        fillView.startAnimation(alphaAnimation);

        // Pivots at half the ring's own width and height, so it spins about its centre: one full
        // turn every 160000 ms (160 s), linear and repeating without end so the speed never
        // changes at the wrap.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(160000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        ringImage.startAnimation(rotateAnimation);

        // The version check is sent again on every resume, not only on first launch.
        checkAppVersion();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Full screen is applied again whenever the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) {
            View.setFullScreen(this);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause() {

        super.onPause();
        // During a transition the BGM is left to prepareGame's resource callback instead of being
        // stopped here.
        if (!isDuringTransition) {
            audioController.bgmStop();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        // Only the down event of the back key opens the termination dialog, whose confirm action
        // calls finish; returning false without calling super keeps the default back handling from
        // closing the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            popupView(R.layout.dialog_termination, R.string.empty, v -> finish(), null, null);
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 最新アプリバージョンチェック
     */
    private void checkAppVersion() {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The request body carries the device's ANDROID_ID as terminal_id and the installed app
        // version.
        String terminalId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("terminal_id", terminalId);
            requestParams.put("app_version", AppVersion.getString(activity.getApplicationContext()));
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added.
            Log.e(TAG, e.getMessage(), e);
        }
        RequestBody body = RequestBody.create(JSON, requestParams.toString());
        Request request = new Request.Builder()
                .url(Const.baseApiUrl() + Const.appleVersionUrl)
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " " + Const.ADDITIONAL_USER_AGENT)
                .post(body)
                .build();

        // Built from MODERN_TLS but with every TLS version and cipher suite the platform has
        // enabled.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions().allEnabledCipherSuites().build();
        // A new client is built per check; CurlInterceptor writes each request to the debug log as
        // a curl command.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlInterceptor(s -> Log.d(TAG, s)))
                .connectionSpecs(Collections.singletonList(spec))
                .build();
        Call call = client.newCall(request);
        // enqueue runs the call asynchronously and the callbacks run off the main thread;
        // viewMaintenance posts its dialog to the UI thread with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure shows an error with the INVALID_REQUEST number; the dialog's
                // last callback calls checkAppVersion again, so the check repeats with no limit
                // each time that callback fires.
                popupView(R.layout.dialog_error,
                        getString(R.string.error,
                                "アプリのチェックに失敗しました。",
                                Const.ERROR_NUMBER.INVALID_REQUEST.getInt()), null, dialog -> {
                    checkAppVersion();
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json;
                try {
                    String resString = response.body().string();
                    // An empty body is turned into a JSONException so it takes the same
                    // PARSE_ERROR dialog and retry path as invalid JSON.
                    if (resString == null || resString.isEmpty()) {
                        throw new JSONException("resString is null or empty");
                    }
                    json = new JSONObject(resString);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    popupView(R.layout.dialog_error,
                            getString(R.string.error,
                                    "アプリのチェックに失敗しました。",
                                    Const.ERROR_NUMBER.PARSE_ERROR.getInt()), null, dialog -> {
                        checkAppVersion();
                    });
                    return;
                }

                // The body and HTTP status go to the service-side Response.checkMaintenance; a
                // non-null result means maintenance, and the forced-update flag is then not read
                // at all.
                JSONObject maintenance = com.zalrinia.meikoidate.service.Response.checkMaintenance(json, response.code());
                if (maintenance != null) {
                    viewMaintenance(maintenance);
                    return;
                }

                // A missing flag or a value getBoolean rejects leaves this false; only true leads
                // to the store page.
                Boolean forceAppUpdate = false;
                try {
                    if (json.has("force_application_update")) {
                        forceAppUpdate = json.getBoolean("force_application_update");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                if (forceAppUpdate) {
                    // アプリアップデート案内
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the app's store listing through the market scheme; the title screen
                    // stays where it is, and nothing happens when the flag is false.
                    intent.setData(Uri.parse("market://details?id=com.zalrinia.meikoidate"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * メンテナンス表示
     *
     * @param maintenance JSON object
     */
    private void viewMaintenance(JSONObject maintenance) {

        // Both keys are required; if either is missing the method returns with no dialog and no
        // further check.
        if (!maintenance.has("started") || !maintenance.has("ended")) return;

        String started = "";
        String ended = "";
        // If getString fails, the value stays empty, its parse below throws ParseException and its
        // display string stays empty.
        try {
            started = maintenance.getString("started");
            ended = maintenance.getString("ended");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        String startedAt = "";
        String endedAt = "";
        try {
            // Server times in yyyy-MM-dd'T'HH:mm:ss form are shown as year, month and day with a
            // Japanese weekday and HH:mm; if the end time fails to parse after the start
            // succeeded, only the start is filled.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("en_US_POSIX"));
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日（E）HH:mm", new Locale("ja"));
            startedAt = displayFormat.format(serverFormat.parse(started));
            endedAt = displayFormat.format(serverFormat.parse(ended));
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        // The two times are joined by a wave dash (U+301C); if both failed to parse, the message
        // is only the dash.
        String finalMessage = String.format("%s\u301c%s", startedAt, endedAt);
        runOnUiThread(() -> {
            // Background resource 0 removes the dialog's own background; because it is cancelable
            // and its dismiss listener calls checkAppVersion, each close re-sends the check, and
            // the dialog appears again while maintenance continues.
            DialogPlus dialogPlus = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(R.layout.dialog_maintenance))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setOnDismissListener(d -> {
                        checkAppVersion();
                    })
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setCancelable(true)
                    .create();
            TextView textView = dialogPlus.getHolderView().findViewById(R.id.end_time);
            // The time text is only set if the layout has an end_time view.
            if (textView != null) {
                textView.setText(finalMessage);
            }
            dialogPlus.show();
        });
    }

    /**
     * タイトル背景アニメーション1
     *
     */
    private void fillViewAnimation1() {

        ViewGroup vg = (ViewGroup) fillView.getParent();
        // After the first run fillView is detached, so a later call returns here without enabling
        // the buttons or starting the tap animations a second time.
        if (vg == null) return;
        vg.removeView(fillView);

        titleButton.setEnabled(true);
        cacheClearButton.setEnabled(true);
        changeTerminalButton.setEnabled(true);
        agreementButton.setEnabled(true);

        // The tap base and tap text both fade in over 300 ms; only the text animation's end starts
        // the blinking.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        tapBase.startAnimation(alphaAnimation);

        AlphaAnimation alphaAnimationTap = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimationTap.setInterpolator(new DecelerateInterpolator());
        alphaAnimationTap.setDuration(300);
        alphaAnimationTap.setFillAfter(true);
        alphaAnimationTap.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) { }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0) {
                tapLabelAnimation();
            }
        });
        tapText.startAnimation(alphaAnimationTap);
    }

    /**
     * タップ文字の点滅アニメーション
     *
     */
    private void tapLabelAnimation() {

        // Fades the label from full to 0.3 alpha over 700 ms, then the end listener fades it back
        // over 700 ms and calls this method again, so one blink cycle lasts 1400 ms and repeats
        // until the activity goes away.
        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimationOut.setInterpolator(new AccelerateInterpolator());
        alphaAnimationOut.setDuration(700);
        alphaAnimationOut.setFillAfter(true);
        alphaAnimationOut.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) { }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0) {

                // フェイドイン
                AlphaAnimation alphaAnimationIn = new AlphaAnimation(0.3f, 1.0f);
                // New animation objects are created on every cycle; the recursion is through
                // listeners, so the call stack does not grow.
                alphaAnimationIn.setInterpolator(new DecelerateInterpolator());
                alphaAnimationIn.setDuration(700);
                alphaAnimationIn.setFillAfter(true);
                alphaAnimationIn.setAnimationListener(new AlphaAnimation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) { }

                    @Override
                    public void onAnimationRepeat(Animation arg0) { }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        tapLabelAnimation();
                    }
                });
                tapText.startAnimation(alphaAnimationIn);
            }
        });
        tapText.startAnimation(alphaAnimationOut);
    }

    /**
     * タイトルボタン処理
     *
     * @param view タイトルボタン (R.id.title_button)
     */
    public void touchUpInsideTitleButton(android.view.View view) {

        // 画面遷移中なら何もしない
        if (isDuringTransition) return;

        // The stored flag defaults to false, so the first tap on a fresh install always shows the
        // confirmation.
        Boolean touAgreeable = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE).getBoolean(Const.TERM_OF_USE_AGREEABLE, false);
        if (touAgreeable) {
            prepareGame();
        } else {
            popupTermOfUseConfirmation(
                agreeButton -> {
                    SharedPreferences saveData = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);
                    // apply writes the flag asynchronously, and prepareGame starts straight away
                    // without waiting for the write.
                    saveData.edit().putBoolean(Const.TERM_OF_USE_AGREEABLE, true).apply();
                    prepareGame();
                },
                termsButton -> {
                    // Opens the terms after Const.DIALOG_WAIT_TIME on the main thread; null is
                    // passed because touchUpInsideAgreementButton ignores its view.
                    new Handler(getMainLooper()).postDelayed(() -> {
                        touchUpInsideAgreementButton(null);
                    }, Const.DIALOG_WAIT_TIME);
                },
                null);
        }
    }

    /**
     * ゲーム開始準備
     *
     */
    private void prepareGame() {

        // Setting the flag first makes later title taps return early, keeps onPause from stopping
        // the BGM and blocks the voice listener from starting it.
        isDuringTransition = true;
        View.setFullScreen(this);

        Resources res = new Resources();
        res.setListener(new ResourcesListener() {
            @Override
            public void resourcesCheckEnd(Boolean isSuccess, JSONArray missingResources) {

                // Only a successful check with a non-null, empty list of missing resources goes to
                // WebActivity, after the BGM is stopped; a failure, a null list or even one
                // missing item goes to the download screen.
                if (isSuccess && missingResources != null && missingResources.length() == 0) {
                    audioController.bgmStop();
                    startActivity(new Intent(TitleActivity.this, WebActivity.class));
                    // Passing 0 for both animations switches off the activity transition
                    // animation.
                    overridePendingTransition(0, 0);
                } else {
                    startActivity(new Intent(TitleActivity.this, ResourcesDownloadActivity.class));
                    overridePendingTransition(0, 0);
                }
                // The title activity finishes in both branches, so back from the next screen does
                // not return here.
                finish();
            }
            @Override
            public void downloadError() { }
            @Override
            public void downloadEnd() { }
        });
        // The check covers Const.MAIN_STORY_ID and reports through the listener set above.
        res.resourcesCheck(Const.MAIN_STORY_ID, activity.getBaseContext());
    }

    /**
     * キャッシュクリアボタン処理
     *
     * @param view キャッシュクリアボタン (R.id.cache_clear_button)
     */
    public void touchUpInsideCacheClearButton(android.view.View view) {

        popupView(R.layout.dialog_cache_clear, R.string.empty, clearButton -> {
            // A throwaway WebView is created to clear the cache and form data, then destroyed once
            // they are cleared.
            WebView webView = new WebView(getBaseContext());
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.destroy();
            // From API 21 removeAllCookies and flush are used; older versions remove cookies
            // through CookieSyncManager and sync them to storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(getApplicationContext());
                cookieSyncMngr.startSync();
                CookieManager cookieManager=CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
            Resources res = new Resources();
            // Inside the lambda this is the TitleActivity, which is passed to Resources.clear.
            res.clear(this);
            // The success dialog is posted after Const.DIALOG_WAIT_TIME instead of being shown at
            // once from the clear button's callback.
            new Handler(getMainLooper()).postDelayed(() -> {
                popupView(R.layout.dialog_cache_clear_success, R.string.empty, null, null);
            }, Const.DIALOG_WAIT_TIME);
        }, cancelButton -> {
            // Cancelling only applies full screen again; nothing is cleared.
            View.setFullScreen(this);
        }, null);
    }

    /**
     * 端末変更ボタン処理
     *
     * @param view 端末変更ボタン (R.id.change_terminal_button)
     */
    public void touchUpInsideChangeTerminalButton(android.view.View view) {

        // Only the cancel callback is given, and it applies full screen again.
        popupTerminalChangeView(null, cancelButton -> View.setFullScreen(this), null);
    }

    /**
     * 利用規約ボタン処理
     *
     * @param view 利用規約リンクボタン (R.id.agreement_button)
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void touchUpInsideAgreementButton(android.view.View view) {

        // Shows the terms popup with no callbacks; the view argument is unused, so
        // touchUpInsideTitleButton calls this with null.
        popupTermOfUse(null, null, null);
    }
}
