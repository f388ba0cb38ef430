/*
 * Shows a download screen while a set of resources is checked and fetched, with a swipeable image
 * carousel, pulsing arrows and a scrolling background to fill the wait. onCreate builds the views,
 * reads an optional "resources_json" extra and calls resourceCheck. The listener set there does a
 * free-space check, offers the size in a dialog and starts the download with a chosen type. The
 * Resources object updates downloadFile, fileTotal and progress, and a 100 ms Handler loop copies
 * them to the text and gauge. On completion, a screen opened without the extra makes sure an auth
 * key is stored, calling createUser if needed, then opens WebActivity; with the extra it just
 * finishes.
 */
package com.zalrinia.meikoidate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinia.meikoidate.codable.PlayBGMInfo;
import com.zalrinia.meikoidate.service.AudioController;
import com.zalrinia.meikoidate.service.FreeSize;
import com.zalrinia.meikoidate.service.Resources;
import com.zalrinia.meikoidate.service.ResourcesListener;
import com.zalrinia.meikoidate.utilities.AppVersion;
import com.zalrinia.meikoidate.utilities.FlickCheck;
import com.zalrinia.meikoidate.utilities.View;
import com.moczul.ok2curl.CurlInterceptor;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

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

public class ResourcesDownloadActivity extends CommonActivity {

    /**
     * Log tag cut to 23 characters, the tag length limit that older Android logging checks
     * enforce.
     */
    private static final String TAG = "ResourcesDownloadActivi";
    /**
     * Self reference set in onCreate, used as the Context inside anonymous classes in
     * arrowAnimation and createUser.
     */
    private Activity activity;
    private int screenWidth;
    /**
     * Height in px of the background pattern image, read after layout because getHeight returns 0
     * before then; it is how far the background layer moves per pass.
     */
    private int backGroundPatternImageSize;
    private ImageView backImage;
    private LinearLayout backgroundLayout;
    private LinearLayout scrollLayout;
    private ImageView imagePrev;
    private ImageView imageCurrent;
    private ImageView imageNext;
    /**
     * Indices into Const.downloadImageIds for the three carousel slots; they wrap around the
     * array, so prev is the last index when current is 0.
     */
    private int imagePrevId;
    private int imageCurrentId;
    private int imageNextId;
    private TextView downloadText;
    private ProgressBar downloadGauge;
    /**
     * True from the start to the end of a scroll animation; scrollDownloadMainImage drops input
     * while it is set, so the indices advance once per animation.
     */
    private boolean isScrolling = false;
    private ImageView forwardImage;
    private RelativeLayout forwardImageButton;
    private RelativeLayout backImageButton;

    /**
     * Parsed "resources_json" extra; null selects the main story, while a value selects the story
     * in element 0's story_id and makes the screen finish instead of opening WebActivity when
     * done.
     */
    private JSONArray resourcesJsonExtra;

    /**
     * Runs the check and download and exposes size, downloadFile, fileTotal and progress, which
     * this screen reads; its events come back through the listener set in resourceCheck.
     */
    private Resources resources = new Resources();

    private SharedPreferences sharedPreferences;
    /**
     * Kept so createUser's HTTP callback, on an OkHttp thread, can write the auth key.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * Count-1 latch that createUser blocks on; the HTTP callback counts it down on success and on
     * failure alike, so the waiting thread is released either way.
     */
    private CountDownLatch countDownLatch;

    /**
     * Runs the progress loop. One loop runs at a time, and it stops when the screen is destroyed.
     */
    private Handler downloadViewHandler = new Handler();

    /**
     * Creates the latch before any createUser call can wait on it.
     */
    public ResourcesDownloadActivity() {
        countDownLatch = new CountDownLatch(1);
    }

    /**
     * Plays the screen's BGM: started in onResume, stopped in onPause and again in endDownload
     * before leaving.
     */
    private AudioController audioController = new AudioController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources_download);

        activity = this;

        forwardImage = findViewById(R.id.foward_image);
        // The cast needs the layout's drawable to be a BitmapDrawable, or it throws.
        Bitmap bmp = ((BitmapDrawable) forwardImage.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        // preScale(-1, 1) mirrors on the x axis, so the same arrow art points the other way.
        matrix.preScale(-1.0f, 1.0f);
        Bitmap bmpReverse = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        forwardImage.setImageBitmap(bmpReverse);

        backImage = findViewById(R.id.back_image);

        backgroundLayout = findViewById(R.id.background_layout);
        scrollLayout = findViewById(R.id.scroll_layout);

        imagePrev = findViewById(R.id.image_prev);
        imageCurrent = findViewById(R.id.image_current);
        imageNext = findViewById(R.id.image_next);

        // Carousel starts at index 0 with wrapped neighbours; with five ids prev is 4, current 0
        // and next 1.
        imagePrevId = Const.downloadImageIds.length - 1;
        imageCurrentId = 0;
        imageNextId = 1;
        setDownloadMainImage(Const.downloadImageIds[imagePrevId], imagePrev);
        setDownloadMainImage(Const.downloadImageIds[imageCurrentId], imageCurrent);
        setDownloadMainImage(Const.downloadImageIds[imageNextId], imageNext);

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        screenWidth = size.x;
        // Shift left by one image step, 972 px on a 1080 px screen, so the carousel starts one
        // image in. screenWidth holds the real display width in pixels.
        scrollLayout.setX((screenWidth * 9 / 10) * -1);

        sharedPreferences = getSharedPreferences(Const.SAVE_DATA_NAME, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        downloadText = findViewById(R.id.download_text);
        downloadGauge = findViewById(R.id.download_gauge);
        // The gauge runs from 0 to Const.COMPLETE_DOWNLOAD_PROGRESS; the loop sets
        // resources.progress on it directly, so both use that scale.
        downloadGauge.setProgress(0);
        downloadGauge.setMax(Const.COMPLETE_DOWNLOAD_PROGRESS);

        setViewGroup(findViewById(R.id.touch_effect_wrapper));

        // Optional extra; when it is absent resourcesJsonExtra stays null and the main story path
        // is taken.
        String resourcesJsonString = getIntent().getStringExtra("resources_json");
        if(resourcesJsonString != null) {
            try {
                resourcesJsonExtra = new JSONArray(resourcesJsonString);
            } catch(Exception e) {
                popupView(R.layout.dialog_error, getString(R.string.error, "リソースダウンロードに失敗しました。", Const.ERROR_NUMBER.DOWNLOAD_GENERAL_ERROR.getInt()), null, (dialog) -> returnToTitle());
            }
        }

        // Starts the check; its result arrives in the listener's resourcesCheckEnd.
        resourceCheck();
    }

    @Override
    public void onResume() {

        super.onResume();

        View.setFullScreen(this);

        // BGM starts on each resume because onPause stops it.
        PlayBGMInfo audio = new PlayBGMInfo("bgm/meikoi_m01.ogg", -1, 1f, false, 0, Const.RESOURCES_TYPE.LOCAL, null, null);
        audioController.bgmPlay(audio, this);

        android.view.View v = this.getWindow().getDecorView();

        // A new FlickCheck is attached on each resume; the number it reports goes to
        // scrollDownloadMainImage, where 0 means next, 1 means previous, and other values do
        // nothing.
        new FlickCheck(v, 150.0f, 150.0f) {
            @Override
            public void getFlick(int num) {
                // 画像スクロール用
                scrollDownloadMainImage(num);
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // This runs on every focus gain, not just the first, so the animations and the progress
        // loop start again each time; runDownloadView drops the loop it started before.
        if(hasFocus) {
            View.setFullScreen(this);

            // Views have their sizes by the time focus arrives, which the background height read
            // needs.
            backGroundImageView();
            arrowAnimation();
            runDownloadView();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stops the music so it does not keep playing while the screen is hidden.
        audioController.bgmStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending progress runnable so it can't touch views after the screen is gone.
        downloadViewHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only Back's down event is consumed, so leaving mid-download by Back is blocked; all
        // other keys, and Back's up event, go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void backGroundImageView() {

        ImageView image = findViewById(R.id.background_image_view);
        backGroundPatternImageSize = image.getHeight();

        backGroundAnimation();
    }

    private void backGroundAnimation() {
        // Moves the layer diagonally, left and down by one pattern height, in a 6 s linear pass;
        // with INFINITE repeats it jumps back to 0 at each restart.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, backGroundPatternImageSize * -1, 0, backGroundPatternImageSize);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(6000);
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        backgroundLayout.startAnimation(translateAnimation);
    }

    private void arrowAnimation() {

        // 10 dp converted to pixels for this display is how far each arrow travels.
        int to = View.dpToPx(activity, 10);

        // The forward arrow moves left and the back arrow moves right, both accelerating; the
        // forward arrow's end listener starts the return leg.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, to * -1, 0, 0);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setDuration(Const.DIALOG_WAIT_TIME);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {

                // The return leg starts from the -10 dp offset that fillAfter kept, so there is no
                // jump, and its end calls arrowAnimation again, which makes the pulse loop.
                TranslateAnimation translateAnimation = new TranslateAnimation(View.dpToPx(activity, 10) * -1, 0, 0, 0);
                translateAnimation.setInterpolator(new DecelerateInterpolator());
                translateAnimation.setDuration(Const.DIALOG_WAIT_TIME);
                translateAnimation.setFillAfter(true);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {}

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        arrowAnimation();
                    }
                });
                forwardImage.startAnimation(translateAnimation);

                // The back arrow has no listener; it stays in step with the forward arrow because
                // both legs use the same Const.DIALOG_WAIT_TIME duration.
                translateAnimation = new TranslateAnimation(View.dpToPx(activity, 10), 0, 0, 0);
                translateAnimation.setInterpolator(new DecelerateInterpolator());
                translateAnimation.setDuration(Const.DIALOG_WAIT_TIME);
                translateAnimation.setFillAfter(true);
                backImage.startAnimation(translateAnimation);
            }
        });
        forwardImage.startAnimation(translateAnimation);

        translateAnimation = new TranslateAnimation(0, to, 0, 0);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setDuration(Const.DIALOG_WAIT_TIME);
        translateAnimation.setFillAfter(true);
        backImage.startAnimation(translateAnimation);
    }

    private void runDownloadView() {

        // Clears any earlier loop first, so repeated focus gains never leave two loops posting.
        downloadViewHandler.removeCallbacksAndMessages(null);
        downloadViewHandler.post(new Runnable() {

            @Override
            public void run() {

                // Text updates only while a next file exists: with fileTotal 10 and downloadFile 9
                // it shows "(10 / 10)"; before the check both are 0, 1 <= 0 fails and the text
                // keeps its layout value.
                if(resources.downloadFile + 1 <= resources.fileTotal) {
                    downloadText.setText("ダウンロード中..." + resources.progress + "% (" + (resources.downloadFile + 1) + " / " + resources.fileTotal + ")");
                    downloadGauge.setProgress(resources.progress);
                }

                // Re-posts itself every 100 ms until the next focus gain or onDestroy removes it.
                downloadViewHandler.postDelayed(this, 100);
            }
        });
    }

    private void setDownloadMainImage(String tag, ImageView imageView) {
        // The drawable is found by name, Const.downloadImageFileName plus the tag; getIdentifier
        // returns 0 when no drawable has that name.
        int imageId = getResources().getIdentifier(Const.downloadImageFileName + tag, "drawable", getPackageName());
        imageView.setImageResource(imageId);

        // 調整
        Display display = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Point size = new Point();
        display.getRealSize(size);
        // Each slot is 4/5 of the screen wide and high plus a left margin of 1/10 width, so one
        // slot spans 9/10 of the width, the step the scroll animations move; on 1080 px, 1080 / 5
        // * 4 = 864 plus 108 gives 972.
        params.width = size.x / 5 * 4;
        params.height = size.y / 5 * 4;
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(params.width, params.height);
        lparams.setMargins(size.x / 10, 0, 0, 0);
        imageView.setLayoutParams(lparams);
        imageView.setTag(tag);
    }

    /**
     * row 0 slides the strip left one slot to show the next image, row 1 slides it right for the
     * previous one, each over 300 ms with fillAfter holding the end position.
     */
    private void scrollDownloadMainImage(int row) {
        if(isScrolling) { return; }

        if(row == 0) {

            // 次
            TranslateAnimation translateAnimation = new TranslateAnimation(0, (screenWidth * 9 / 10) * -1, 0, 0);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);

            // Redraws all three slots from the indices the last scroll left behind; the new
            // animation starts at offset 0, so the strip snaps back to the middle slot showing
            // what was just scrolled to, and then slides.
            setDownloadMainImage(Const.downloadImageIds[imagePrevId], imagePrev);
            setDownloadMainImage(Const.downloadImageIds[imageCurrentId], imageCurrent);
            setDownloadMainImage(Const.downloadImageIds[imageNextId], imageNext);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    isScrolling = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isScrolling = false;

                    // Wrap for next, with five ids: current 3 gives 3, 4, 0; current 4 gives 4, 0,
                    // 1; current 1 gives 1, 2, 3.
                    if (imageCurrentId + 1 == Const.downloadImageIds.length - 1) {
                        imagePrevId = Const.downloadImageIds.length - 2;
                        imageCurrentId = Const.downloadImageIds.length - 1;
                        imageNextId = 0;
                    } else if (imageCurrentId + 1 == Const.downloadImageIds.length) {
                        imagePrevId = Const.downloadImageIds.length - 1;
                        imageCurrentId = 0;
                        imageNextId = 1;
                    } else {
                        imagePrevId = imageCurrentId;
                        imageCurrentId += 1;
                        imageNextId += 1;
                    }
                }
            });
            scrollLayout.startAnimation(translateAnimation);
        } else if(row == 1) {

            // 前
            TranslateAnimation translateAnimation = new TranslateAnimation(0, screenWidth * 9 / 10, 0, 0);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);

            setDownloadMainImage(Const.downloadImageIds[imagePrevId], imagePrev);
            setDownloadMainImage(Const.downloadImageIds[imageCurrentId], imageCurrent);
            setDownloadMainImage(Const.downloadImageIds[imageNextId], imageNext);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    isScrolling = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isScrolling = false;

                    // Wrap for previous, with five ids: current 0 gives 3, 4, 0; current 4 gives
                    // 2, 3, 4; current 2 gives 0, 1, 2; current 1 gives 4, 0, 1, where 1 - 2 = -1
                    // wraps to the last index. The length - 3 index needs at least three ids.
                    if (imageCurrentId == 0) {
                        imagePrevId = Const.downloadImageIds.length - 2;
                        imageCurrentId = Const.downloadImageIds.length - 1;
                        imageNextId = 0;
                    } else if (imageCurrentId == Const.downloadImageIds.length - 1) {
                        imagePrevId = Const.downloadImageIds.length - 3;
                        imageCurrentId = Const.downloadImageIds.length - 2;
                        imageNextId = Const.downloadImageIds.length - 1;
                    } else {
                        imageNextId = imageCurrentId;
                        if (imageCurrentId - 2 == -1) {
                            imagePrevId = Const.downloadImageIds.length - 1;
                        } else {
                            imagePrevId = imageCurrentId - 2;
                        }
                        imageCurrentId -= 1;
                    }
                }
            });
            scrollLayout.startAnimation(translateAnimation);
        }
    }

    /**
     * Public with a View parameter, the signature an android:onClick handler needs; it scrolls to
     * the next image.
     */
    public void upInsideFoward(android.view.View view) {
        scrollDownloadMainImage(0);
    }

    public void upInsideBack(android.view.View view) {
        scrollDownloadMainImage(1);
    }

    private void returnToTitle() {
        Intent intent = new Intent(this, TitleActivity.class);
        startActivity(intent);
        // overridePendingTransition(0, 0) turns off the switch animation, and finish removes this
        // screen so Back can't return to it.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Runs on a background thread started by downloadEnd, because createUser blocks on its latch.
     */
    private void endDownload() {
        // An empty string, the default, means no auth key has been stored yet.
        String authKeyId = sharedPreferences.getString(Const.authKeyId(), "");

        if(authKeyId.equals("")) {
            createUser();

            // Read again after createUser returns; still empty means the request failed or the
            // response had no usable key.
            authKeyId = sharedPreferences.getString(Const.authKeyId(), "");
            if(authKeyId.equals("")) {
                popupView(R.layout.dialog_error, getString(R.string.error, "ユーザー認証に失敗しました。", Const.ERROR_NUMBER.AUTHKEY_NOT_FOUND.getInt()), null, (dialog) -> returnToTitle());
                return;
            }
        }

        audioController.bgmStop();

        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void resourceCheck() {

        // Each call replaces the listener and starts a new check; the retry dialog below calls
        // resourceCheck again this way.
        resources.setListener(new ResourcesListener() {

            @Override
            public void resourcesCheckEnd(Boolean downloadFlg, JSONArray resourcesJson) {

                // The download goes ahead only when downloadFlg is true and the JSON is present;
                // otherwise an error dialog offers a rerun of the check.
                if(downloadFlg && resourcesJson != null) {
                    Log.d(TAG, "TEST resourceCheck resourcesJson " + resourcesJson.toString());
                    // Free space must be strictly greater than resources.size; equal counts as too
                    // little.
                    if(FreeSize.getFreeSize() <= resources.size) {
                        popupView(R.layout.dialog_error, getString(R.string.error, "端末の容量が不足しているためダウンロードを中断します。", Const.ERROR_NUMBER.CAPACITY_INSUFFICIENT.getInt()), (dialog) -> returnToTitle(), null);
                        return;
                    }

                    if(resourcesJsonExtra != null) {

                        Log.d(TAG, "TEST resourceCheck resources.size " + resources.size);
                        try {
                            // MAIN is used when there is no extra or its story_id equals
                            // Const.MAIN_STORY_ID; TEMP is used for any other story and when
                            // element 0 or its story_id can't be read. The download starts from
                            // the size dialog's callback.
                            if(resourcesJsonExtra.getJSONObject(0).getInt("story_id") == Const.MAIN_STORY_ID) {
                                popupResourceDownload(resources.size, (dialog) -> resources.download(resourcesJson, Const.RESOURCES_TYPE.MAIN, ResourcesDownloadActivity.this));
                            } else {
                                popupResourceDownload(resources.size, (dialog) -> resources.download(resourcesJson, Const.RESOURCES_TYPE.TEMP, ResourcesDownloadActivity.this));
                            }
                        } catch (JSONException e) {
                            popupResourceDownload(resources.size, (dialog) -> resources.download(resourcesJson, Const.RESOURCES_TYPE.TEMP, ResourcesDownloadActivity.this));
                        }
                    } else {
                        popupResourceDownload(resources.size, (dialog) -> resources.download(resourcesJson, Const.RESOURCES_TYPE.MAIN, ResourcesDownloadActivity.this));
                    }
                } else {
                    Log.d(TAG, "resourcesJson==null");
                    popupView(R.layout.dialog_error, getString(R.string.error, "リソースのチェックに失敗しました。", Const.ERROR_NUMBER.RESOURCE_CHECK_ERROR.getInt()), null, (dialog) -> resourceCheck());
                }
            }

            @Override
            public void downloadEnd() {
                // Switches to the UI thread before touching views; the text shows downloadFile
                // itself, not plus one, and the gauge is set to full.
                runOnUiThread(() -> {
                    downloadText.setText("ダウンロード中...100% (" + resources.downloadFile + " / " + resources.fileTotal + ")");
                    downloadGauge.setProgress(Const.COMPLETE_DOWNLOAD_PROGRESS);
                    if(resourcesJsonExtra == null) {
                        // endDownload may wait on the network in createUser, so it runs off the UI
                        // thread.
                        AsyncTask.execute(() -> endDownload());
                    } else {
                        // Returns to the screen that opened this one, with no result set.
                        finish();
                    }
                });
            }

            @Override
            public void downloadError() {
                // A quick failure can come while the size dialog is still closing, and DialogPlus
                // shows one dialog at a time, so the error waits as the other dialog chains do.
                new Handler(getMainLooper()).postDelayed(() -> popupView(R.layout.dialog_error, getString(R.string.error, "リソースダウンロードに失敗しました。", Const.ERROR_NUMBER.DOWNLOAD_GENERAL_ERROR.getInt()), null, (dialog) -> returnToTitle()), Const.DIALOG_WAIT_TIME);
            }
        });

        if(resourcesJsonExtra == null) {
            // No extra means the main story's resources are checked.
            resources.resourcesCheck(Const.MAIN_STORY_ID, getBaseContext());
        } else {
            // The 0 only satisfies definite assignment; the catch returns before it can be used.
            int storyId = 0;
            try {
                storyId = resourcesJsonExtra.getJSONObject(0).getInt("story_id");
            } catch (Exception e) {
                // The error is shown, and no check runs for a story that isn't known.
                popupView(R.layout.dialog_error, getString(R.string.error, "リソースダウンロードに失敗しました。", Const.ERROR_NUMBER.DOWNLOAD_GENERAL_ERROR.getInt()), null, (dialog) -> returnToTitle());
                return;
            }
            resources.resourcesCheck(storyId, getBaseContext());
        }
    }

    /**
     * Posts terminal_id (the device's ANDROID_ID) and app_version to the create-user endpoint,
     * then blocks the calling thread until the callback releases the latch, so it must not run on
     * the UI thread; the callback runs on an OkHttp thread, so the wait does not block it.
     */
    private void createUser() {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("terminal_id", androidId);
            jsonObject.put("app_version", AppVersion.getString(activity.getApplicationContext()));
        } catch (JSONException e) {
            // A failed put is only logged, and the request goes out with whatever fields were
            // added.
            Log.e(TAG, e.getMessage(), e);
        }

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(Const.baseApiUrl() + Const.createUserUrl)
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " " + Const.ADDITIONAL_USER_AGENT)
                .post(body)
                .build();
        // Starts from MODERN_TLS but enables all TLS versions and cipher suites the platform
        // supports; as the only spec, with no CLEARTEXT, OkHttp refuses plain http, so the base
        // URL must be https.
        ConnectionSpec spec = new ConnectionSpec
                .Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlInterceptor(message -> Log.d(TAG, message)))
                .connectionSpecs(Collections.singletonList(spec))
                .build();

        client.newCall(request).enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                // No key is written on failure, so endDownload finds the key still empty and shows
                // the auth error.
                countDownLatch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String responseString = response.body().string();
                    JSONObject json = new JSONObject(responseString);
                    // apply() updates the in-memory preferences before returning, so the getString
                    // in endDownload sees the new key while the disk write is still pending. A
                    // body that can't be read, is not JSON or lacks auth_key leaves the key unset.
                    sharedPreferencesEditor.putString(Const.authKeyId(), json.getString("auth_key"));
                    sharedPreferencesEditor.apply();
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                countDownLatch.countDown();
            }
        });

        try {
            // Waits with no timeout, relying on OkHttp calling one of the two callbacks; an
            // interrupt is logged and rethrown unchecked.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
