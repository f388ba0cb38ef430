/*
 * Adds touch effects and shared dialogs for the app's screens, which extend this activity. Once a
 * screen passes its container to setViewGroup, dispatchTouchEvent spawns short-lived image views
 * into that container on each finger lift and move, unless the saved touch-effect flag is off.
 * Every effect view removes itself from the container when its last animation ends. The popup
 * methods build DialogPlus dialogs on the UI thread and run the caller's listeners after
 * dismissing. The device-change dialog feeds changeTerminal, which posts the entered ID and
 * password over HTTPS and stores a returned auth key in the same preferences sendMail later reads.
 */
package com.zalrinia.meikoidate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.zalrinia.meikoidate.utilities.AppVersion;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses get the effects only after calling setViewGroup, and use the protected popup, mail
 * and keyboard helpers.
 */
public class CommonActivity extends AppCompatActivity {
    /**
     * Pixel sizes of the effect images, all zero until onCreate sets them: sakura sizes the petal
     * used while panning, kira sizes both sparkle images and wa sizes the two ring images.
     */
    private int sakuraWidth = 0;
    private int sakuraHeight = 0;
    private int kiraWidth = 0;
    private int kiraHeight = 0;
    private int waSizeX = 0;
    private int waSizeY = 0;

    /**
     * Container that receives every effect view; while it is null, dispatchTouchEvent adds no
     * effects.
     */
    private ViewGroup viewGroup;

    /**
     * Last ID and password submitted from the device-change dialog, kept in memory only so that
     * reopening the dialog shows them again; cancelling leaves them unchanged.
     */
    private String tempIdString = "";
    private String tempPasswordString = "";

    private final static String TAG = "CommonActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are raw pixel counts with no density scaling, so effects look smaller on dense
        // screens.
        sakuraWidth = 28;
        sakuraHeight = 32;
        kiraWidth = 26;
        kiraHeight = 42;
        waSizeX = 57;
        waSizeY = 57;
    }

    /**
     * Effects added before a later call stay in the old container, and their end-of-animation
     * removal then reads the new field value, so swap containers only while no effects are
     * running.
     */
    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag is read from preferences on every touch event, so a change takes effect on the
        // next touch without restarting the screen; a missing entry counts as on.
        Boolean touchEffectFlag = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE)
                .getBoolean(Const.TOUCH_EFFECT_FLAG, true);
        if (!touchEffectFlag)
            return super.dispatchTouchEvent(event);

        // エフェクト描画先が未設定の場合
        if (viewGroup == null)
            return super.dispatchTouchEvent(event);

        // The raw action is compared, so a secondary finger lifting (ACTION_POINTER_UP) makes no
        // tap effect, while each ACTION_MOVE batch adds one pan effect. Coordinates are those the
        // activity receives and are used directly as positions inside viewGroup.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                tap(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                pan(event);
                break;
            }
        }

        // The event is always passed on, so effects never consume or block touches.
        return super.dispatchTouchEvent(event);
    }

    protected void sendMail(int contactMode, String contactText) {
        String modeString;
        // Mode 0 reads category key 99; any other mode is used directly as the key, and a key with
        // no entry gives whatever the map returns for it.
        if (contactMode == 0) {
            modeString = Const.contactCategory.get(99);
        } else {
            modeString = Const.contactCategory.get(contactMode);
        }

        final SharedPreferences saveData = getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE);
        // Without a stored auth key, the text "android" goes into the body in its place.
        final String authID = saveData.getString(Const.authKeyId(), "android");

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appName = "";
        String versionCode = "";
        // If the package lookup fails, both app fields stay empty strings and the mail is still
        // sent.
        if (packageInfo != null) {
            appName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
        }

        final String deviceName = Build.MODEL;
        // This is the SDK level as a string, for example "33", not the release name.
        final String version = Build.VERSION.SDK;

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Const.toRecipient});
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Const.subject, modeString));
            // The template receives six values in this order: auth ID, the user's text, device
            // model, SDK level, versionName (held in appName), then versionCode, so its
            // placeholders must follow that order.
            String sendMailText = String.format(Const.bodyTemplate,
                    authID,
                    contactText,
                    deviceName,
                    version,
                    appName,
                    versionCode);
            intent.putExtra(Intent.EXTRA_TEXT, sendMailText);
            intent.setType("text/plain");
            // The chooser lists every app that accepts plain-text sends, not only mail clients.
            startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void tap(MotionEvent event) {
        final float tx = event.getX();
        final float ty = event.getY();

        // Each tap adds 24 views in total: two rings now, then sparkles in four batches of 3, 3, 8
        // and 8 at 0, 200, 300 and 500 ms.
        animationWa01(tx, ty);
        animationWa02(tx, ty);

        // The first batch sparkles start near the tap point and move outward, growing from 0.3 to
        // 0.6 scale over 0.5 s, split into two 250 ms halves.
        final float halfStickerTimeSec = 0.5f;
        animationKirakira(R.drawable.kirakira_r, tx - 5.2f, ty - 15.9f, tx - 21.8f, ty - 41.4f, 0.3f, 0.6f, halfStickerTimeSec);
        animationKirakira(R.drawable.kirakira_b, tx + 9.2f, ty + 0.1f, tx + 43.2f, ty + 6.1f, 0.3f, 0.6f, halfStickerTimeSec);
        animationKirakira(R.drawable.kirakira_r, tx - 9.2f, ty + 2.9f, tx - 31.5f, ty + 9.4f, 0.3f, 0.6f, halfStickerTimeSec);

        // The delayed batches read viewGroup when they run, not when they are posted.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            animationKirakira(R.drawable.kirakira_b, tx + 6.2f, ty - 22.9f, tx + 13.8f, ty - 40.4f, 0.3f, 0.6f, halfStickerTimeSec);
            animationKirakira(R.drawable.kirakira_r, tx + 3.2f, ty - 2.1f, tx + 22.5f, ty + 16.1f, 0.3f, 0.6f, halfStickerTimeSec);
            animationKirakira(R.drawable.kirakira_b, tx - 6.8f, ty + 12.6f, tx - 23.2f, ty + 32.6f, 0.3f, 0.6f, halfStickerTimeSec);
        }, 200);

        // All eight sparkles in this batch fly toward the same point (tx - 31.5, ty + 9.4) in 0.3
        // s; those with start scale 0 grow from nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            animationKirakira(R.drawable.kirakira_b, tx + 40.0f, ty - 10.1f, tx - 31.5f, ty + 9.4f, 0.0f, 0.3f, 0.3f);
            animationKirakira(R.drawable.kirakira_b, tx + 15.0f, ty + 31.9f, tx - 31.5f, ty + 9.4f, 0.0f, 0.3f, 0.3f);
            animationKirakira(R.drawable.kirakira_b, tx - 37.5f, ty + 3.4f, tx - 31.5f, ty + 9.4f, 0.0f, 0.3f, 0.3f);
            animationKirakira(R.drawable.kirakira_b, tx + 7.5f, ty - 31.1f, tx - 31.5f, ty + 9.4f, 0.0f, 0.3f, 0.3f);

            animationKirakira(R.drawable.kirakira_r, tx - 43.5f, ty + 9.1f, tx - 31.5f, ty + 9.4f, 0.0f, 0.3f, 0.3f);
            animationKirakira(R.drawable.kirakira_r, tx + 33.8f, ty - 17.1f, tx - 31.5f, ty + 9.4f, 0.2f, 0.4f, 0.3f);

            animationKirakira(R.drawable.kirakira_b, tx + 9.2f, ty - 34.6f, tx - 31.5f, ty + 9.4f, 0.2f, 0.4f, 0.3f);
            animationKirakira(R.drawable.kirakira_b, tx - 23.8f, ty + 27.4f, tx - 31.5f, ty + 9.4f, 0.2f, 0.4f, 0.3f);

        }, 300);

        // The last batch stays in place, growing and fading over 270 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            animationKirakiraNoMove(R.drawable.kirakira_b, tx + 0.2f, ty - 34.6f, 0.0f, 0.3f, 0.27f);
            animationKirakiraNoMove(R.drawable.kirakira_b, tx + 35.8f, ty - 34.6f, 0.0f, 0.3f, 0.27f);
            animationKirakiraNoMove(R.drawable.kirakira_b, tx - 29.8f, ty + 4.9f, 0.0f, 0.4f, 0.27f);
            animationKirakiraNoMove(R.drawable.kirakira_b, tx + 36.0f, ty - 29.6f, 0.0f, 0.4f, 0.27f);

            animationKirakiraNoMove(R.drawable.kirakira_r, tx + 36.0f, ty - 14.9f, 0.0f, 0.4f, 0.27f);
            animationKirakiraNoMove(R.drawable.kirakira_r, tx + 41.5f, ty + 17.9f, 0.2f, 0.4f, 0.27f);

            animationKirakiraNoMove(R.drawable.kirakira_b, tx - 22.0f, ty - 19.1f, 0.2f, 0.4f, 0.27f);
            animationKirakiraNoMove(R.drawable.kirakira_r, tx - 16.0f, ty + 28.9f, 0.2f, 0.4f, 0.27f);
        }, 500);
    }

    private void animationWa01(float tx, float ty) {
        final ImageView image = new ImageView(getApplicationContext());
        // The ring is laid out at 57 * 0.05 = 2.85, truncated to 2 pixels, and offset by 1.425 so
        // it sits roughly centred on the tap.
        final float basePositionX = tx - waSizeX * 0.05f / 2.0f;
        final float basePositionY = ty - waSizeY * 0.05f / 2.0f;
        image.setImageResource(R.drawable.wa01);
        image.setLayoutParams(new LinearLayout.LayoutParams((int) (waSizeX * 0.05f), (int) (waSizeY * 0.05f)));
        image.setX(basePositionX);
        image.setY(basePositionY);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(0.5f);

        // Each ring is added at once, and the animation end listener is the only place it is
        // removed.
        viewGroup.addView(image);

        // scaleXBy adds to the current scale, so the 2-pixel ring grows from 1x to 9x (about 18
        // pixels) while fading from 0.5 to 0.05 alpha in 500 ms; x and y are set to the start
        // position, so it does not move.
        ViewCompat.animate(image).setDuration(500)
                .scaleXBy(8.0f).scaleYBy(8.0f)
                .x(basePositionX).y(basePositionY)
                .alpha(0.05f)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        // The view is removed from whatever viewGroup holds when the animation
                        // ends.
                        viewGroup.removeView(image);
                    }

                    @Override
                    public void onAnimationCancel(View view) {}
                })
                .start();
    }

    private void animationWa02(float tx, float ty) {
        final ImageView image = new ImageView(getApplicationContext());
        // The larger ring is laid out at 57 * 0.5 = 28.5, truncated to 28 pixels, offset by 14.25,
        // and grows from 1x to 4x (about 112 pixels) over the same 500 ms.
        final float basePositionX = tx - waSizeX * 0.5f / 2.0f;
        final float basePositionY = ty - waSizeY * 0.5f / 2.0f;
        image.setImageResource(R.drawable.wa02);
        image.setLayoutParams(new LinearLayout.LayoutParams((int) (waSizeX * 0.5f), (int) (waSizeY * 0.5f)));
        image.setX(basePositionX);
        image.setY(basePositionY);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(0.5f);

        viewGroup.addView(image);

        ViewCompat.animate(image).setDuration(500)
                .scaleXBy(3.0f).scaleYBy(3.0f)
                .x(basePositionX).y(basePositionY)
                .alpha(0.05f)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        viewGroup.removeView(image);
                    }

                    @Override
                    public void onAnimationCancel(View view) {}
                })
                .start();
    }

    private void animationKirakira(@DrawableRes final int id,
                                   float ax, float ay,
                                   float bx, float by,
                                   float startScale, float endScale,
                                   float durationTimeSec) {
        final ImageView image = new ImageView(getApplicationContext());

        image.setImageResource(id);
        // With kira 26x42 and scales 0.3 to 0.6, the base is 0.3, so the view is 7x12 pixels at
        // scale 1.
        float baseScale = sizeAtBaseScale(image, kiraWidth, kiraHeight, startScale, endScale);
        image.setX(ax);
        image.setY(ay);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(0.5f);

        viewGroup.addView(image);

        // The first half takes half the duration and moves the view to the midpoint of a and b. It
        // adds endScale / baseScale / 2 to the scale, e.g. 0.6 / 0.3 / 2 = 1, taking it from 1x to
        // 2x, and raises alpha from 0.5 to 0.8.
        ViewCompat.animate(image).setDuration((long)(durationTimeSec * 1000.0f / 2.0f))
                .scaleXBy(endScale / baseScale / 2.0f).scaleYBy(endScale / baseScale / 2.0f)
                .x(ax+(bx-ax)/2.0f).y(ay+(by-ay)/2.0f)
                .alpha(0.8f)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        // The second half starts only when the first ends. It adds the full
                        // endScale / baseScale, e.g. 2, taking it from 2x to 4x, and fades to 0 at
                        // b. For a sparkle starting at 0, the scale runs 0, 0.5, 1.5.
                        ViewCompat.animate(image).setDuration((long)(durationTimeSec * 1000.0f / 2.0f))
                                .scaleXBy(endScale / baseScale).scaleYBy(endScale / baseScale)
                                .x(bx).y(by)
                                .alpha(0.0f)
                                .setListener(new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) {}

                                    @Override
                                    public void onAnimationEnd(View view) {
                                        // Removal happens only at the end of the second half.
                                        viewGroup.removeView(image);
                                    }

                                    @Override
                                    public void onAnimationCancel(View view) {}
                                })
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(View view) {}
                })
                .start();
    }

    private void animationKirakiraNoMove(@DrawableRes final int id,
                                         float x, float y,
                                         float startScale, float endScale,
                                         float durationTimeSec) {
        final ImageView image = new ImageView(getApplicationContext());

        image.setImageResource(id);
        // For start 0 and end 0.3 the base is 0.3, so the view is 7x12 pixels at scale 0 and grows
        // to 1x; for 0.2 to 0.4 it is 5x8 pixels and grows from 1x to 3x.
        float baseScale = sizeAtBaseScale(image, kiraWidth, kiraHeight, startScale, endScale);
        image.setX(x);
        image.setY(y);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(0.5f);

        viewGroup.addView(image);

        // A single animation uses the whole duration, 0.27 s giving 270 ms, and fades from 0.5 to
        // 0.
        ViewCompat.animate(image).setDuration((long)(durationTimeSec * 1000.0f))
                .scaleXBy(endScale / baseScale).scaleYBy(endScale / baseScale)
                .alpha(0.0f)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        viewGroup.removeView(image);
                    }

                    @Override
                    public void onAnimationCancel(View view) {}
                })
                .start();
    }

    /**
     * Sizes an effect view at its start scale and returns that scale. One that starts from nothing
     * is sized at its end scale instead and set to a scale of 0, so it grows from nothing.
     */
    private float sizeAtBaseScale(ImageView image, float width, float height, float startScale, float endScale) {
        float baseScale = startScale > 0 ? startScale : endScale;
        // Sizes are truncated to whole pixels: 26 * 0.3 = 7.8 becomes 7. The returned base is the
        // divisor callers use to turn the end scale into a scaleBy amount.
        image.setLayoutParams(new LinearLayout.LayoutParams((int)(width * baseScale), (int)(height * baseScale)));
        image.setScaleX(startScale / baseScale);
        image.setScaleY(startScale / baseScale);
        return baseScale;
    }

    private void pan(MotionEvent event) {
        animationPan(event.getX(), event.getY());
    }

    private void animationPan(float tx, float ty) {
        // count is 0 to 9 and picks the image, duration, drift and scales below.
        Random randomCount = new Random();
        Integer count = randomCount.nextInt(10);
        final ImageView image = new ImageView(getApplicationContext());
        double distance = 10.0;
        double durationTimeSec = 1.0;
        float alpha = 1.0f;
        float width = 0.0f;
        float height = 0.0f;
        float endScale = 0.5f;
        float startScale = 0.5f;
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Counts 0 and 1 give a petal lasting 0.5 or 0.6 s, drifting 10 or 15 pixels, fading to
        // 0.3 alpha and ending at 0.3 scale.
        if (count < 2) {
            image.setImageResource(R.drawable.hanabira);
            width = sakuraWidth;
            height = sakuraHeight;

            durationTimeSec = 0.5 + count * 0.1;
            distance = 10.0 + count * 5.0;
            alpha = 0.3f;
            endScale = 0.3f;
        } else if (count < 5) {
            image.setImageResource(R.drawable.kirakira_r);
            width = kiraWidth;
            height = kiraHeight;

            durationTimeSec = count * 0.1;
            alpha = 0.5f;
        } else {
            image.setImageResource(R.drawable.kirakira_b);
            width = kiraWidth;
            height = kiraHeight;

            durationTimeSec = count * 0.05 - 0.05;
            alpha = 0.5f;
        }

        // The drift direction is one of 20 steps of 18 degrees, drawn from the same generator as
        // the count so the two are not tied together.
        double angle = Math.PI * 2.0 * randomCount.nextInt(20) / 20.0;
        double x = distance * Math.cos(angle);
        double y = distance * Math.sin(angle);

        // Every odd count (1, 3, 5, 7, 9), petal included, grows from nothing to 0.2 instead. For
        // a sparkle at base 0.2 that means 5x8 pixels going from scale 0 to 0.5.
        if (count % 2 == 1) {
            startScale = 0.0f;
            endScale = 0.2f;
        }

        float baseScale = sizeAtBaseScale(image, width, height, startScale, endScale);
        image.setX(tx);
        image.setY(ty);
        // Alpha starts at 0.5 for all three images, so only the petal visibly fades; sparkles keep
        // 0.5 throughout.
        image.setAlpha(0.5f);

        viewGroup.addView(image);

        // The scale grows by endScale / baseScale / 2, e.g. 0.5 / 0.5 / 2 = 0.5, so from 1x to
        // 1.5x. The drift offset is truncated to whole pixels before it is added.
        ViewCompat.animate(image).setDuration((long)(durationTimeSec * 1000.0 / 2.0))
                .scaleXBy(endScale / baseScale / 2.0f).scaleYBy(endScale / baseScale / 2.0f)
                .x(tx+(int)x).y(ty+(int)y)
                .alpha(alpha)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        viewGroup.removeView(image);
                    }

                    @Override
                    public void onAnimationCancel(View view) {}
                })
                .start();
    }

    /**
     * Shows the device-change form; submitting with both fields filled starts changeTerminal, and
     * either button calls the matching caller listener after the dialog is dismissed.
     */
    protected void popupTerminalChangeView(final View.OnClickListener positiveListener,
                                           final View.OnClickListener negativeListener,
                                           final OnDismissListener dismissListener) {
        runOnUiThread(() -> {
            // The dialog cannot be cancelled by back or an outside touch, so only the two buttons
            // close it.
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(R.layout.dialog_terminal_change))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setOnDismissListener(dismissListener)
                    .setOnClickListener((dialog1, view) -> {
                    })
                    .setCancelable(false)
                    .create();

            final View dialogView = dialog.getHolderView();

            // 送信ボタンのクリック
            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            // The dialog is dismissed before any follow-up dialog is shown, since those are posted
            // after Const.DIALOG_WAIT_TIME.
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();

                EditText idTextField = dialogView.findViewById(R.id.id_text_field);
                EditText passwordTextField = dialogView.findViewById(R.id.password_text_field);

                // The entries are saved before checking, so empty or failed attempts are also
                // shown again next time.
                tempIdString = idTextField.getText().toString();
                tempPasswordString = passwordTextField.getText().toString();

                // Both fields must be non-empty; whitespace-only input passes and is sent as
                // entered.
                if (!idTextField.getText().toString().equals("") &&
                        !passwordTextField.getText().toString().equals("")) {
                    changeTerminal(idTextField.getText().toString(),
                            passwordTextField.getText().toString());
                } else {
                    final Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(() -> popupView(R.layout.dialog_error,
                                getString(R.string.error, "ID・パスワードが空です。", Const.ERROR_NUMBER.EMPTY_INPUT.getInt()),
                                null, null)
                            , Const.DIALOG_WAIT_TIME);
                }

                // The caller's listener runs even when input was empty, and before the
                // asynchronous request has any result.
                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            });

            // キャンセルボタンのクリック
            ImageButton negativeButton = dialogView.findViewById(R.id.negative_button);
            // Cancelling does not touch the saved ID and password.
            negativeButton.setOnClickListener(view -> {
                dialog.dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(view);
                }
            });

            // Fields are prefilled from the last submission, and losing focus hides the soft
            // keyboard.
            EditText idTextField = dialogView.findViewById(R.id.id_text_field);
            idTextField.setText(tempIdString);
            idTextField.setOnFocusChangeListener((view, b) -> {
                if (!b) hideKeyboard(view);
            });

            EditText passwordTextField = dialogView.findViewById(R.id.password_text_field);
            passwordTextField.setText(tempPasswordString);
            passwordTextField.setOnFocusChangeListener((view, b) -> {
                if (!b) hideKeyboard(view);
            });

            dialog.show();
        });
    }

    /**
     * Shows the agreement page in a WebView inside a cancelable dialog; positive closes it and
     * then calls the caller's listener.
     */
    protected void popupTermOfUse(final View.OnClickListener positiveListener,
                                  final View.OnClickListener negativeListener,
                                  final OnDismissListener dismissListener) {
        runOnUiThread(() -> {
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(R.layout.dialog_term_of_use))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setOnDismissListener(dismissListener)
                    .setCancelable(true)
                    .create();

            final View dialogView = dialog.getHolderView();

            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();

                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            });

            final WebView webView = dialogView.findViewById(R.id.web_view);
            // Touches are offered to the activity's own onTouchEvent first; if it returns false,
            // the WebView still handles them.
            webView.setOnTouchListener((v, event) -> super.onTouchEvent(event));
            // Wide viewport with overview mode fits the page width to the view, and a fixed 100%
            // text zoom keeps the system font size from changing the layout.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setTextZoom(100);
            // This replaces the whole WebView user agent, unlike changeTerminal, which appends the
            // same value to the system agent.
            webView.getSettings().setUserAgentString(Const.ADDITIONAL_USER_AGENT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.setVisibility(View.VISIBLE);
                    super.onLoadResource(view, url);
                }

                // Any navigation the page starts, such as a link tap, closes the dialog and
                // returns true, so the WebView never follows it.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    // Failures of sub-resources such as images or scripts are ignored. Only a
                    // main-frame failure swaps in the bundled page, hides the view, closes this
                    // dialog and shows an error dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !req.isForMainFrame())
                        return;

                    webView.loadUrl("file:///android_asset/index.html");
                    webView.setVisibility(View.INVISIBLE);

                    // DialogPlus shows one dialog at a time, so this one closes before the error
                    // dialog can show.
                    dialog.dismiss();
                    new Handler(getMainLooper()).postDelayed(() -> popupView(R.layout.dialog_error,
                            getString(R.string.error, "エラーが発生しました。", Const.ERROR_NUMBER.WEBVIEW_GENERAL_ERROR.getInt()),
                            null,
                            null), Const.DIALOG_WAIT_TIME);

                    super.onReceivedError(view, req, rerr);
                }
            });

            // The dialog is shown right after loading starts, so the page may still be loading
            // while it is visible.
            webView.loadUrl(Const.agreementUrl());

            dialog.show();
        });
    }

    /**
     * Offers two choices: one agrees and one opens the terms, and each dismisses the dialog before
     * calling its own listener.
     */
    protected void popupTermOfUseConfirmation(final View.OnClickListener positiveListener,
                                              final View.OnClickListener termOfUseListener,
                                              final OnDismissListener dismissListener) {
        runOnUiThread(() -> {
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(R.layout.dialog_term_of_use_confirmation))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setOnDismissListener(dismissListener)
                    .setCancelable(true)
                    .create();

            final View dialogView = dialog.getHolderView();

            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();

                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            });

            ImageButton termOfUseButton = dialogView.findViewById(R.id.term_of_use_button);
            termOfUseButton.setOnClickListener(view -> {
                dialog.dismiss();

                if (termOfUseListener != null) {
                    termOfUseListener.onClick(view);
                }
            });

            dialog.show();
        });
    }

    /**
     * Asks before a resource download of the given size in megabytes; it has no dismiss listener
     * and cannot be cancelled, so the positive button is the only way out.
     */
    protected void popupResourceDownload(final float size,
                                         final View.OnClickListener positiveListener) {
        runOnUiThread(() -> {
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(R.layout.dialog_resource_download))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setInAnimation(R.anim.fade_in_center)
                    .setCancelable(false)
                    .create();

            final View dialogView = dialog.getHolderView();

            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();

                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            });

            final TextView textView = dialogView.findViewById(R.id.error_label);
            if (textView != null) {
                // One decimal place, e.g. 12.345 becomes "12.3MB"; the default locale is used, so
                // some locales show a comma separator.
                String text = String.format("%.1fMB", size);
                textView.setText(text);
            }

            dialog.show();
        });
    }

    /**
     * Single-button dialog; the layout must contain positive_button, which is used without a null
     * check.
     */
    protected void popupView(@LayoutRes int viewId,
                             final String message,
                             final View.OnClickListener positiveListener,
                             final OnDismissListener dismissListener) {
        runOnUiThread(() -> {
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(viewId))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setOnDismissListener(dismissListener)
                    .setCancelable(false)
                    .create();

            final View dialogView = dialog.getHolderView();

            // Positive
            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            });

            // A layout without error_label, or a null message, keeps the layout's own text.
            final TextView textView = dialogView.findViewById(R.id.error_label);
            if (textView != null) {
                if (message != null) {
                    textView.setText(message);
                }
            }

            dialog.show();
        });
    }

    /**
     * Resolves the string resource and delegates to the two-button String version.
     */
    protected void popupView(@LayoutRes int viewId,
                             @StringRes int stringRes,
                             final View.OnClickListener positiveListener,
                             final View.OnClickListener negativeListener,
                             final OnDismissListener dismissListener) {
        final String message = getResources().getString(stringRes);
        popupView(viewId, message, positiveListener, negativeListener, dismissListener);
    }

    /**
     * Resolves the string resource and delegates to the single-button String version.
     */
    protected void popupView(@LayoutRes int viewId,
                             @StringRes int stringRes,
                             final View.OnClickListener positiveListener,
                             final OnDismissListener dismissListener) {
        final String message = getResources().getString(stringRes);
        popupView(viewId, message, positiveListener, dismissListener);
    }

    /**
     * Two-button dialog; either button may be missing from the layout, and missing buttons are
     * skipped.
     */
    protected void popupView(@LayoutRes int viewId,
                             final String message,
                             final View.OnClickListener positiveListener,
                             final View.OnClickListener negativeListener,
                             final OnDismissListener dismissListener) {
        runOnUiThread(() -> {
            final DialogPlus dialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ViewHolder(viewId))
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentBackgroundResource(0)
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setOnDismissListener(dismissListener)
                    .setCancelable(false)
                    .create();

            final View dialogView = dialog.getHolderView();

            // Positive
            ImageButton positiveButton = dialogView.findViewById(R.id.positive_button);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (positiveListener != null) {
                        positiveListener.onClick(view);
                    }
                });
            }

            // Negative
            ImageButton negativeButton = dialogView.findViewById(R.id.negative_button);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (negativeListener != null) {
                        negativeListener.onClick(view);
                    }
                });
            }

            final TextView textView = dialogView.findViewById(R.id.error_label);
            if (textView != null) {
                if (message != null) {
                    textView.setText(message);
                }
            }

            dialog.show();
        });
    }

    /**
     * Runs the device-change request; every outcome ends in a dialog posted to the main looper
     * after Const.DIALOG_WAIT_TIME.
     */
    private void changeTerminal(String id, String password) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The device's ANDROID_ID is sent as terminal_id, together with the entered ID as
        // auth_key.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("terminal_id", androidId);
            jsonObject.put("app_version", AppVersion.getString(getApplicationContext()));
            jsonObject.put("auth_key", id);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            final Handler handler = new Handler(getMainLooper());
            handler.postDelayed(() -> popupView(R.layout.dialog_error,
                    getString(R.string.error, "機種変更に失敗しました。", Const.ERROR_NUMBER.PARSE_ERROR.getInt()),
                            null, null)
                    , Const.DIALOG_WAIT_TIME);
            return;
        }

        // The body is the JSON text, for example
        // {"terminal_id":"...","app_version":"...","auth_key":"...","password":"..."}.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(Const.baseApiUrl() + Const.changeTerminal)
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " " + Const.ADDITIONAL_USER_AGENT)
                .post(body)
                .build();

        // Only this TLS spec is listed, so the client refuses plain http URLs; protocol versions
        // and cipher suites are whatever the platform enables.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(spec))
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread, which is why every dialog is
        // posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);

                    // 情報登録に成功した
                    if (!jsonObject.isNull("auth_key")) {
                        String newId = jsonObject.getString("auth_key");

                        getSharedPreferences(Const.SAVE_DATA_NAME, MODE_PRIVATE).edit()
                                .putString(Const.authKeyId(), newId).apply();

                        final Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(() -> popupView(R.layout.dialog_terminal_change_success,
                                R.string.empty,
                                        null, null)
                                , Const.DIALOG_WAIT_TIME);
                        return;
                    }

                    // A server message is shown with the transfer error number.
                    if (!jsonObject.isNull("message")) {
                        final String message = jsonObject.getString("message");

                        final Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(() -> popupView(R.layout.dialog_terminal_change_error,
                                getString(R.string.error, message, Const.ERROR_NUMBER.TRANSFER_ERROR.getInt()),
                                        null, null)
                                , Const.DIALOG_WAIT_TIME);
                        return;
                    }

                    // A body with none of the three keys, or one that is not JSON, ends in the
                    // parse-error dialog in the catch below.
                    if (jsonObject.isNull("errors")) {
                        throw new JSONException("Illegal Json");
                    }

                    // The errors object must contain password.message; if it does not,
                    // getJSONObject or getString throws and the parse-error dialog shows instead.
                    final String errorMessage = jsonObject.getJSONObject("errors").getJSONObject("password").getString("message");

                    final Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(() -> popupView(R.layout.dialog_terminal_change_error,
                            getString(R.string.error, errorMessage, Const.ERROR_NUMBER.TRANSFER_ERROR.getInt()),
                                    null, null)
                            , Const.DIALOG_WAIT_TIME);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);

                    final Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(() -> popupView(R.layout.dialog_error,
                            getString(R.string.error, "機種変更に失敗しました。", Const.ERROR_NUMBER.PARSE_ERROR.getInt()),
                                    null, null)
                            , Const.DIALOG_WAIT_TIME);
                }
            }

            // Connection failures and timeouts show the invalid-request error number, which is
            // separate from the parse error used for bad bodies.
            @Override
            public void onFailure(Call call, IOException e) {
                final Handler handler = new Handler(getMainLooper());
                handler.postDelayed(() -> popupView(R.layout.dialog_error,
                        getString(R.string.error, "機種変更に失敗しました。", Const.ERROR_NUMBER.INVALID_REQUEST.getInt()),
                                null, null)
                            , Const.DIALOG_WAIT_TIME);
            }
        });
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that was opened with a forced show request, and the view
     * must still be attached for its window token to be valid.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
