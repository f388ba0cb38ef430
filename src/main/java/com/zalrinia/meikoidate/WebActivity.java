/*
 * Hosts a full-screen WebView that loads the home page with device and auth query data, and
 * exposes a JavaScript bridge named "android" through which the page drives audio, movie playback,
 * resource downloads, purchases, local notifications and a loading spinner. Results go back to the
 * page by evaluating window.* functions on the UI thread. The web and video views share one box
 * whose width comes from the screen height and which is centered horizontally. The spinner is a
 * staggered chain of ten rotations; when the last one ends, the shared isStopLoadingAnimation flag
 * decides whether the chain restarts or stops. Lifecycle callbacks pause WebView timers and audio,
 * and on return report a finished resource download to the page.
 */
package com.zalrinia.meikoidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.zalrinia.meikoidate.codable.NotificationInfo;
import com.zalrinia.meikoidate.codable.PlayBGMInfo;
import com.zalrinia.meikoidate.codable.PlayMovieInfo;
import com.zalrinia.meikoidate.codable.SEInfo;
import com.zalrinia.meikoidate.payment.ProductManager;
import com.zalrinia.meikoidate.payment.ProductManagerListener;
import com.zalrinia.meikoidate.service.AudioController;
import com.zalrinia.meikoidate.service.FreeSize;
import com.zalrinia.meikoidate.service.Resources;
import com.zalrinia.meikoidate.service.ResourcesListener;
import com.zalrinia.meikoidate.utilities.AppVersion;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WebActivity extends CommonActivity {
    private static final String TAG = "WebActivity";

    /**
     * URLs starting with this scheme are handled in the app; the title and contact words below are
     * matched by substring anywhere in the URL, not only right after the scheme.
     */
    private static final String callbackScheme = "app-callback://";
    private static final String callbackSchemeTitle = "title";
    private static final String callbackSchemeContact = "contact";

    /**
     * In seconds; the touch handler multiplies it by 1000, so 0.5 gives a 500 ms press threshold.
     */
    private static final Float minimumPressDuration = 0.5f;

    /**
     * Set to this in onCreate so lambdas and the bridge class can reach the activity as a Context.
     */
    public Activity activity;
    public WebView webView;
    public VideoView videoView;
    public RelativeLayout nowLoadingView;
    private ImageView nowLoading01;
    private ImageView nowLoading02;
    private ImageView nowLoading03;
    private ImageView nowLoading04;
    private ImageView nowLoading05;
    private ImageView nowLoading06;
    private ImageView nowLoading07;
    private ImageView nowLoading08;
    private ImageView nowLoading09;
    private ImageView nowLoading10;
    Handler animationHandler;
    /**
     * Read when each spinner cycle ends: false restarts the cycle, true stops it. Explicit starts
     * set it to false and stopLoadingAnimationW sets it to true.
     */
    boolean isStopLoadingAnimation = false;
    /**
     * Rotation steps of the current spinner cycle, kept so they can be removed from
     * animationHandler; it is only touched on the main thread.
     */
    List<Runnable> runnables = new ArrayList<>();
    public AudioController audioController = new AudioController();
    private ProductManager productManager;
    private Resources resources = new Resources();

    /**
     * Set when ResourcesDownloadActivity is launched; onResume consumes it once to tell the page
     * the download finished.
     */
    private boolean isResourceDownload = false;

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_web);
        activity = this;

        webView = findViewById(R.id.web_view);
        videoView = findViewById(R.id.video_view);
        nowLoadingView = findViewById(R.id.now_loading_view);
        nowLoading01 = findViewById(R.id.now_loading_01);
        nowLoading02 = findViewById(R.id.now_loading_02);
        nowLoading03 = findViewById(R.id.now_loading_03);
        nowLoading04 = findViewById(R.id.now_loading_04);
        nowLoading05 = findViewById(R.id.now_loading_05);
        nowLoading06 = findViewById(R.id.now_loading_06);
        nowLoading07 = findViewById(R.id.now_loading_07);
        nowLoading08 = findViewById(R.id.now_loading_08);
        nowLoading09 = findViewById(R.id.now_loading_09);
        nowLoading10 = findViewById(R.id.now_loading_10);

        // WebView ==================================================
        String ua = webView.getSettings().getUserAgentString();
        // The extra token marks requests from this app; the contact callback strips it again when
        // the page supplies no user agent.
        webView.getSettings().setUserAgentString(ua + " " + Const.ADDITIONAL_USER_AGENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The page is fetched without using the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Regaining focus restores full-screen mode, which system UI such as the keyboard can
        // leave.
        webView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                com.zalrinia.meikoidate.utilities.View.setFullScreen(this);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Copies page console output to the log with its source file and line.
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner overlay and shows the page; posted to the UI thread because
                // these view changes must happen there.
                runOnUiThread(() -> {
                    nowLoadingView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    webView.setClickable(true);
                    com.zalrinia.meikoidate.utilities.View.setFullScreen(WebActivity.this);
                });

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Callback URLs are handled natively; a callback URL matching neither word falls
                // through to the home-site check below.
                Log.d(TAG, url);
                if (url.startsWith(callbackScheme)) {

                    if (url.contains(callbackSchemeTitle)) {
                        Intent it = new Intent(WebActivity.this, TitleActivity.class);
                        startActivity(it);
                        overridePendingTransition(0,0);
                        return true;
                    } else if (url.contains(callbackSchemeContact)) {
                        Uri uri = Uri.parse(url);

                        // contact-type defaults to 0 when absent; a non-numeric value throws
                        // NumberFormatException from Integer.valueOf.
                        String contactTypeStr = uri.getQueryParameter("contact-type");
                        int contactType = 0;
                        if (contactTypeStr != null) {
                            contactType = Integer.valueOf(contactTypeStr);
                        }

                        String userAgent = uri.getQueryParameter("user-agent");
                        if (userAgent == null || userAgent.equals("")) {
                            // Only the token is removed, so the space appended before it in
                            // onCreate stays at the end of the string.
                            userAgent = webView.getSettings().getUserAgentString().replace(Const.ADDITIONAL_USER_AGENT,"");
                        }
                        sendMail(contactType, userAgent);
                        return true;
                    }
                }

                // Links outside the home site open in an external app
                if (!isHomeUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Home-site URLs load inside the WebView as usual.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.addJavascriptInterface(new UserContentController(), "android");
        // Auth data is appended after "?", so the home URL is expected to carry no query of its
        // own.
        webView.loadUrl(Const.homeUrl() + "?" + getAuthData());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full physical display, including areas used by system bars.
        display.getRealSize(size);

        // Scale the content to the screen height and center it horizontally
        double screenWidth = size.x; // width
        // The content keeps a fixed aspect ratio, 568:420 on tablets and 568:320 on phones, with
        // the height filling the screen. For a phone 2340x1080, width = 568*1080/320 = 1917 and
        // margin = ceil((2340-1917)/2) = 212. On a narrower screen the margin goes negative and
        // the content overflows both sides.
        double screenHeight = size.y; // height
        double webViewImageWidth;
        double webViewImageHeight = screenHeight; // height
        double webViewImageMarginLeft;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            webViewImageWidth = (568 * screenHeight / 420); // width
            webViewImageMarginLeft = Math.ceil((screenWidth - Math.ceil(webViewImageWidth)) / 2);
            // The margin uses the width rounded up, while the stored width is rounded down, so
            // both become whole pixels.
            webViewImageWidth = Math.floor(webViewImageWidth);
        } else {
            webViewImageWidth = (568 * screenHeight / 320); // width
            webViewImageMarginLeft = Math.ceil((screenWidth - Math.ceil(webViewImageWidth)) / 2);
            webViewImageWidth = Math.floor(webViewImageWidth);
        }

        // Both variables refer to the single LayoutParams object of the view, so width, height and
        // margin end up on it together. The cast throws ClassCastException if the parent does not
        // supply MarginLayoutParams.
        ViewGroup.LayoutParams webViewParam = webView.getLayoutParams();
        webViewParam.width = (int) webViewImageWidth;
        webViewParam.height = (int) webViewImageHeight;
        ViewGroup.MarginLayoutParams webViewFrameParam = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        webViewFrameParam.leftMargin = (int) webViewImageMarginLeft;

        webView.setLayoutParams(webViewParam);
        webView.setLayoutParams(webViewFrameParam);

        // VideoView ==================================================
        ViewGroup.LayoutParams videoViewParam = videoView.getLayoutParams();
        // The video gets exactly the same box as the page so a movie covers the page area.
        videoViewParam.width = (int) webViewImageWidth;
        videoViewParam.height = (int) webViewImageHeight;
        ViewGroup.MarginLayoutParams videoViewFrameParam = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        videoViewFrameParam.leftMargin = (int) webViewImageMarginLeft;

        videoView.setLayoutParams(videoViewParam);
        videoView.setLayoutParams(videoViewFrameParam);

        // A long enough press on the video ends the movie
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // Down time of the current press, per listener; elapsed time is measured from it on
            // release.
            private long pressDownTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long releaseTime = System.currentTimeMillis();
                        // For example, a 600 ms hold passes the 500 ms threshold and ends the
                        // movie, while a 300 ms tap does nothing. Returning true consumes every
                        // event, and performClick keeps click handling and accessibility informed.
                        if (releaseTime - pressDownTime >=  1000 * minimumPressDuration) {
                            pressDownTime = 0;
                            endMovie();
                        }
                        v.performClick();
                        break;
                }
                return true;
            }
        });
        videoView.setClickable(true);


        // Now Loading ==================================================
        webView.setOnClickListener(v -> com.zalrinia.meikoidate.utilities.View.setFullScreen(activity));
        // The spinner shows from launch until onPageFinished hides the overlay.
        isStopLoadingAnimation = false;
        startLoadingAnimationW();


        // Each purchase outcome is reported to the page through a window.* call and then shown in
        // a dialog; start and end need no action.
        productManager = new ProductManager(activity);
        productManager.setProductManagerListener(new ProductManagerListener() {

            @Override
            public void onPurchaseStarted() {
            }

            @Override
            public void onPurchaseEnded() {

            }

            @Override
            public void onPurchaseSucceeded(String productId, String receipt) {
                evaluateJavascriptOnUiThread(String.format("window.purchaseSuccess(\"%s\")", productId), null);
                popupView(R.layout.dialog_purchase_success, null, null, null);
            }

            @Override
            public void onPurchaseError(String message) {
                evaluateJavascriptOnUiThread("window.purchaseError()", null);
                popupView(R.layout.dialog_purchase_error, getString(R.string.error, message, Const.ERROR_NUMBER.PURCHASE_ERROR.getInt() ), null, null);
            }

            @Override
            public void onPurchaseCancel(String message) {
                evaluateJavascriptOnUiThread("window.purchaseCancel()", null);
                popupView(R.layout.dialog_purchase_error, getString(R.string.error, message, Const.ERROR_NUMBER.PURCHASE_ERROR.getInt() ), null, null);
            }
        });
        // Called after the listener is set so that billing results have somewhere to go.
        productManager.setupBillingClient();


        ViewGroup viewGroup = findViewById(R.id.touch_effect_wrapper);
        setViewGroup(viewGroup);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // WebView timers are paused and resumed process-wide, pairing with pauseTimers in
            // onPause.
            webView.resumeTimers();
        }

        if (audioController != null) {
            audioController.bgmResume();
        }

        com.zalrinia.meikoidate.utilities.View.setFullScreen(this);


        // Cleared before notifying, so a later resume does not send downloadFinished again.
        if (isResourceDownload) {
            isResourceDownload = false;
            evaluateJavascriptOnUiThread("window.downloadFinished();", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (productManager != null) {
            // Releases the billing connection opened in onCreate.
            productManager.endConnection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
        }

        if (audioController != null) {

            // All three audio kinds are stopped while the activity is not in the foreground.
            audioController.bgmStop();
            audioController.stopVoice();
            audioController.allStopSE();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            com.zalrinia.meikoidate.utilities.View.setFullScreen(this);
        }
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the back key-down is intercepted and super is not called for it, so the default
            // back handling does not start. The termination dialog's button finishes the activity
            // instead.
            if((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                popupView(R.layout.dialog_termination, R.string.empty, view -> finish(), null, null);
                return false;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private static boolean isHomeUrl(String url) {
        String home = Const.homeUrl();
        if (url == null || home == null || !url.startsWith(home)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(home);
        return TextUtils.equals(target.getScheme(), base.getScheme())
                && TextUtils.equals(target.getHost(), base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Builds the query string terminal_id, auth_key, app_version and timestamp in milliseconds.
     * auth_key falls back to "android" when none is saved, and the timestamp makes each load URL
     * distinct.
     */
    private String getAuthData() {
        ContentResolver resolver = getContentResolver();
        String android_id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        String data = "terminal_id=" + android_id;
        SharedPreferences pref = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);
        data += "&auth_key=" + pref.getString(Const.authKeyId(), "android");
        data += "&app_version=" + AppVersion.getString(getApplicationContext());
        data += "&timestamp=" + System.currentTimeMillis();
        return data;
    }

    /**
     * Shows the spinner and video view, then loads moviePath/filename and starts playback only
     * once prepared. Controls are attached only on request; a null showsPlaybackControls throws on
     * unboxing.
     */
    private void playMovieW(String filename, Boolean showsPlaybackControls) {
        runOnUiThread(() -> {
            isStopLoadingAnimation = false;
            startLoadingAnimationW();

            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(Const.moviePath() +"/" + filename));
            if (showsPlaybackControls) {
                videoView.setMediaController(new MediaController(this));
            } else {
                videoView.setMediaController(null);
            }

            // Once the movie is ready, the spinner and BGM stop so only the movie plays.
            videoView.setOnPreparedListener(mediaPlayer -> {
                stopLoadingAnimationW();
                audioController.bgmStop();
                videoView.start();
            });
            // After endMovie, the spinner is restarted and the page is hidden and made unclickable
            // until the dialog's handler reloads it. Returning true marks the error as handled, so
            // the completion listener is not also called.
            videoView.setOnErrorListener((mp, what, extra) -> {
                endMovie();
                startLoadingAnimationW();
                webView.setVisibility(View.INVISIBLE);
                webView.setClickable(false);
                popupView(R.layout.dialog_error, getString(R.string.error, "ムービーの再生に失敗しました。", Const.ERROR_NUMBER.PLAYING_MOVIE_ERROR.getInt() ), (view) -> {
                    webView.reload();
                }, null);
                return true;
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    endMovie();
                }
            });
        });
    }

    /**
     * Hides the video and tells the page the movie ended; reached from a long press, completion
     * and errors.
     */
    private void endMovie() {
        runOnUiThread(() -> {
            videoView.setVisibility(View.INVISIBLE);
            evaluateJavascriptOnUiThread("window.playMovieEnd();", null);
        });
    }

    public void startLoadingAnimationW() {
        runOnUiThread(() -> {
            com.zalrinia.meikoidate.utilities.View.setFullScreen(this);
            nowLoadingView.setVisibility(View.VISIBLE);
            // A cycle still running is dropped first, so only one runs and stop can reach it.
            if (animationHandler != null) {
                animationHandler.removeCallbacksAndMessages(null);
            }
            runnables.clear();
            // A fresh main-looper handler each cycle, so every rotation step runs on the UI
            // thread.
            animationHandler = new Handler(Looper.getMainLooper());
            int delay = 0;

            {
                // The first nine images only rotate; they have no listener.
                runnables.add(createRotationRunner(nowLoading01, null));
                runnables.add(createRotationRunner(nowLoading02, null));
                runnables.add(createRotationRunner(nowLoading03, null));
                runnables.add(createRotationRunner(nowLoading04, null));
                runnables.add(createRotationRunner(nowLoading05, null));
                runnables.add(createRotationRunner(nowLoading06, null));
                runnables.add(createRotationRunner(nowLoading07, null));
                runnables.add(createRotationRunner(nowLoading08, null));
                runnables.add(createRotationRunner(nowLoading09, null));
                // The last image restarts or stops the cycle when its rotation ends
                runnables.add(createRotationRunner(nowLoading10, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // By the time the last rotation ends, every step has already run, so this
                        // only empties the list before the next decision.
                        for (Runnable runnable: runnables) {
                            animationHandler.removeCallbacks(runnable);
                        }
                        runnables.clear();
                        if(isStopLoadingAnimation) {
                            stopLoadingAnimationW();
                        } else {
                            startLoadingAnimationW();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationStart(Animation animation) { }
                }));
            }

            for (Runnable runnable: runnables) {
                // Image k starts at 200*(k-1) ms: the first at 0 ms and the tenth at 1800 ms. Each
                // turn lasts 1000 ms, so a cycle ends at about 2800 ms.
                animationHandler.postDelayed(runnable, 200 * delay);
                delay ++;
            }
        });
    }


    /**
     * The flag makes any cycle still running stop when it ends rather than restart, and pending
     * steps are removed. If start never ran, runnables is empty, so the null handler is never
     * used. The image rotations are reset to 0.
     */
    public void stopLoadingAnimationW() {
        runOnUiThread(() -> {
            nowLoadingView.clearAnimation();
            isStopLoadingAnimation = true;
            nowLoadingView.setVisibility(View.INVISIBLE);
            for (Runnable runnable: runnables) {
                animationHandler.removeCallbacks(runnable);
            }
            runnables.clear();
            nowLoading01.setRotation(0);
            nowLoading02.setRotation(0);
            nowLoading03.setRotation(0);
            nowLoading04.setRotation(0);
            nowLoading05.setRotation(0);
            nowLoading06.setRotation(0);
            nowLoading07.setRotation(0);
            nowLoading08.setRotation(0);
            nowLoading09.setRotation(0);
            nowLoading10.setRotation(0);
        });
    }


    /**
     * Builds one step: a full linear turn about the image center in 1000 ms that keeps its end
     * state. Only the tenth image receives a listener.
     */
    private Runnable createRotationRunner(ImageView imageView, Animation.AnimationListener listener) {
        return () -> {
            RotateAnimation rotateAnimation = new RotateAnimation(0.0f,
                360.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillBefore(true);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            imageView.startAnimation(rotateAnimation);
            rotateAnimation.setAnimationListener(listener);
        };
    }

    /**
     * Methods exposed to the page as window.android. Each takes one string, which some ignore;
     * those that touch views or the WebView route the work to the UI thread.
     */
    public class UserContentController {
        @JavascriptInterface
        public void playBgm(String jsonStr) {
            Log.d(TAG, "TEST:playBgm " + jsonStr);
            // Parses the page's JSON into PlayBGMInfo and plays it using the application context.
            PlayBGMInfo playBGMInfo = new Gson().fromJson(jsonStr, PlayBGMInfo.class);
            audioController.bgmPlay(playBGMInfo, activity.getApplicationContext());
        }

        @JavascriptInterface
        public void stopBgm(String jsonStr) {
            Log.d(TAG, "TEST:stopBgm " + jsonStr);
            audioController.bgmStop();
        }

        @JavascriptInterface
        public void changeVolumeBGM(String jsonStr) {
            Log.d(TAG, "TEST:changeVolumeBGM" + jsonStr);
            PlayBGMInfo playBGMInfo = new Gson().fromJson(jsonStr, PlayBGMInfo.class);
            audioController.bgmChangeVolume(playBGMInfo);
        }

        @JavascriptInterface
        public void playVoice(String jsonStr) {
            Log.d(TAG, "TEST:playVoice " + jsonStr);
            // mouthOn is sent before the voice starts. The listener installed after playVoice
            // sends mouthOff when the controller invokes it.
            evaluateJavascriptOnUiThread("window.mouthOn();", null);
            PlayBGMInfo playBGMInfo = new Gson().fromJson(jsonStr, PlayBGMInfo.class);
            audioController.playVoice(playBGMInfo, activity.getApplicationContext());
            audioController.setListener(() -> evaluateJavascriptOnUiThread("window.mouthOff();", null));
        }

        @JavascriptInterface
        public void stopVoice(String jsonStr) {
            Log.d(TAG, "TEST:stopVoice " + jsonStr);
            // The listener is cleared first, so stopping from the page sends no mouthOff.
            audioController.setListener(null);
            audioController.stopVoice();
        }

        @JavascriptInterface
        public void playSe(String jsonStr) {
            Log.d(TAG, "TEST:playSe " + jsonStr);
            PlayBGMInfo playBGMInfo = new Gson().fromJson(jsonStr, PlayBGMInfo.class);
            audioController.playSE(playBGMInfo, activity.getApplicationContext());
        }

        @Deprecated
        @JavascriptInterface
        public void stopSe(String jsonStr) {
            Log.d(TAG, "TEST:stopSe " + jsonStr);
            // Parses the JSON and stops the sound effect it describes; allStopSe stops all of
            // them.
            PlayBGMInfo playBGMInfo = new Gson().fromJson(jsonStr, PlayBGMInfo.class);
            audioController.stopSE(playBGMInfo);
        }

        @JavascriptInterface
        public void allStopSe(String jsonStr) {
            Log.d(TAG, "TEST:allStopSe " + jsonStr);
            audioController.allStopSE();

        }

        @JavascriptInterface
        public void cacheClear(String jsonStr) {
            Log.d(TAG, "TEST:cacheClear " + jsonStr);
            // Clearing cache, form data and history must happen on the UI thread. The dialog's
            // handler then loads the home URL without the auth query.
            runOnUiThread(() -> {
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearHistory();
            });
            popupView(R.layout.dialog_move_home, null, view -> {
                webView.loadUrl(Const.homeUrl());
            }, null);
        }


        @JavascriptInterface
        public void resourcesDownload(String jsonStr) {
            Log.d(TAG, "TEST:resourcesDownload " + jsonStr);
            // Gson returns null for empty input, which is reported to the page as a download
            // error.
            SEInfo seInfo = new Gson().fromJson(jsonStr, SEInfo.class);
            if (seInfo == null) {
                evaluateJavascriptOnUiThread("window.downloadError();", null);
                return;
            }

            // This listener replaces any earlier one on the shared Resources object. Its resources
            // parameter shadows the field, so the field is reached as WebActivity.this.resources.
            resources.setListener(new ResourcesListener() {
                @Override
                public void resourcesCheckEnd(Boolean needDownload, JSONArray resources) {
                    if (needDownload!= null && needDownload && resources.length() > 0) {
                        // The download is refused when free space is at or below the required
                        // size; the dialog's handler then tells the page it failed.
                        if (FreeSize.getFreeSize() <= WebActivity.this.resources.size) {
                            popupView(R.layout.dialog_error, getString(R.string.error, "端末の容量が不足しているためダウンロードを中断します。", Const.ERROR_NUMBER.CAPACITY_INSUFFICIENT.getInt() ), (view) -> {
                                evaluateJavascriptOnUiThread("window.downloadError();", null);
                            }, null);
                            return;
                        }

                        // Set before launching the download screen so that onResume reports
                        // downloadFinished on return.
                        isResourceDownload = true;
                        Intent it = new Intent(WebActivity.this, ResourcesDownloadActivity.class);
                        it.putExtra("resources_json", resources.toString());
                        startActivity(it);
                        overridePendingTransition(0,0);
                    } else {
                        Log.d(TAG, "TEST:resourcesDownload Already Downloaded " + jsonStr);
                        // Nothing to fetch, so the page is told at once that the download
                        // finished.
                        evaluateJavascriptOnUiThread("window.downloadFinished();", null);
                    }
                }

                @Override
                public void downloadEnd() {
                    Log.d(TAG, "TEST:resourcesDownload downloadEnd " + jsonStr);
                    evaluateJavascriptOnUiThread("window.downloadFinished();", null);
                }

                @Override
                public void downloadError() {
                    // The handler reruns the check with the same story id, reusing this listener.
                    popupView(R.layout.dialog_error, getString(R.string.error, "リソースのダウンロードに失敗しました。",  Const.ERROR_NUMBER.DOWNLOAD_GENERAL_ERROR.getInt() ), null, ( view) -> {
                        resources.resourcesCheck(seInfo.getStoryId(), activity);
                    });
                }
            });
            resources.resourcesCheck(seInfo.getStoryId(), activity);
        }

        @JavascriptInterface
        public void playMovie(String jsonStr) {
            Log.d(TAG, "TEST:playMovie " + jsonStr);
            PlayMovieInfo playMovieInfo = new Gson().fromJson(jsonStr, PlayMovieInfo.class);
            // Unparseable input is reported to the page instead of being played.
            if (playMovieInfo == null) {
                evaluateJavascriptOnUiThread("window.playMovieError();", null);
                return;
            }
            playMovieW(playMovieInfo.getFilename(), playMovieInfo.getShowsPlaybackControls());
        }

        @JavascriptInterface
        public void purchase(String productId) {
            Log.d(TAG, "TEST:purchase " + productId);
            // The result arrives through the ProductManagerListener set up in onCreate.
            productManager.purchase(productId);
        }

        @JavascriptInterface
        public void log(String str) {

        }

        @JavascriptInterface
        public void startLoadingAnimation(String str) {
            Log.d(TAG, "TEST:startLoadingAnimation " + str);
            // Clearing the stop flag first lets the chain keep cycling.
            isStopLoadingAnimation = false;
            startLoadingAnimationW();
        }

        @JavascriptInterface
        public void stopLoadingAnimation(String str) {
            Log.d(TAG, "TEST:stopLoadingAnimation " + str);
            // Besides stopping the spinner, this shows the page and makes it clickable again,
            // undoing the hide done after a movie error.
            stopLoadingAnimationW();
            runOnUiThread(() -> {
                nowLoadingView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                webView.setClickable(true);
            });
        }

        @JavascriptInterface
        public void touchEffectOn(String str) {
            Log.d(TAG, "TEST:touchEffectOn " + str);
            SharedPreferences preferences = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);
            // Saves the flag to the shared preferences file; apply writes it asynchronously.
            preferences.edit().putBoolean(Const.TOUCH_EFFECT_FLAG, true).apply();
        }

        @JavascriptInterface
        public void touchEffectOff(String str) {
            Log.d(TAG, "TEST:touchEffectOff " + str);
            SharedPreferences preferences = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);
            preferences.edit().putBoolean(Const.TOUCH_EFFECT_FLAG, false).apply();
        }

        @JavascriptInterface
        public void review(String str) {
            Log.d(TAG, "TEST:review " + str);

            WebActivity.this.review();
        }

        @JavascriptInterface
        public void awaitNotification(String json) {
            Log.d(TAG, "TEST:awaitNotification " + json);
            NotificationInfo notificationInfo = new Gson().fromJson(json, NotificationInfo.class);

            // Parses the JSON and hands it to the activity's scheduler.
            WebActivity.this.awaitNotification(notificationInfo);
        }

        @JavascriptInterface
        public void setFullScreen(String str) {
            Log.d(TAG, "TEST:setFullScreen " + str);
            com.zalrinia.meikoidate.utilities.View.setFullScreen(WebActivity.this);
        }
    }

    /**
     * Runs evaluateJavascript on the UI thread, as it requires, so the bridge and listeners can
     * call it from any thread; resultCallback may be null.
     */
    private void evaluateJavascriptOnUiThread(String script,
                                              ValueCallback<String> resultCallback) {
        runOnUiThread(() -> webView.evaluateJavascript(script, resultCallback));
    }

    /**
     * Configures the rating prompt on each call and clears its agree flag so it can show again.
     * The dialog appears only when the prompt's conditions are met, and Const.isStg turns on debug
     * mode.
     */
    private void review() {
        runOnUiThread(() -> {
            AppRate.with(WebActivity.this)
                    .clearAgreeShowDialog()
                    .setShowLaterButton(true)
                    .setDebug(Const.isStg)
                    .setCancelable(true)
                    .setTitle("明治東亰恋伽～ハヰカラデヱト～はいかがですか?")
                    .setMessage("Google Playで評価してください")
                    .setStoreType(StoreType.GOOGLEPLAY)
                    .setOnClickButtonListener(which -> {
                        Log.d(TAG, Integer.toString(which));
                    })
                    .monitor();

            AppRate.showRateDialogIfMeetsConditions(WebActivity.this);
        });
    }

    /**
     * Schedules, replaces or cancels one local notification, working off the UI thread. The intent
     * carries the identifier, title and body for LocalNotificationReceiver. FLAG_UPDATE_CURRENT
     * puts the latest extras into the alarm with that identifier. A null identifier throws on
     * hashCode.
     */
    private void awaitNotification(NotificationInfo notificationInfo) {

        AsyncTask.execute(() -> {
            Intent intent = new Intent(getApplicationContext(), LocalNotificationReceiver.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("identifier",notificationInfo.getIdentifier());
            intent.putExtra("title",notificationInfo.getTitle());
            intent.putExtra("body",notificationInfo.getBody());

            // Each identifier has its own request code, so its alarm is replaced and cancelled
            // apart from the others.
            PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(), notificationInfo.getIdentifier().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancel matches the pending intent by request code and intent, not by extras, so
                // the same identifier removes its alarm.
                if (notificationInfo.getCancel()) {
                    alarmManager.cancel(pendingIntent);
                } else {
                    if (notificationInfo.getRepeats()) {
                        // The interval is in seconds. For example, 3600 gives a first alarm
                        // 3,600,000 ms from now, repeating every 3,600,000 ms.
                        alarmManager.setRepeating(
                            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + notificationInfo.getTimeInterval().longValue() * 1000L,
                            notificationInfo.getTimeInterval().longValue() * 1000L, pendingIntent);
                    } else {
                        // A one-shot exact alarm after the interval; RTC_WAKEUP wakes the device
                        // to deliver it.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + notificationInfo.getTimeInterval().longValue() * 1000L, pendingIntent);
                    }
                }

            }
        });
    }
}
