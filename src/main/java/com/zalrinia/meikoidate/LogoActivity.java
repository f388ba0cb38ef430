/*
 * Splash screen that shows two logos one after the other and then opens TitleActivity. onCreate
 * starts an asynchronous Firebase instance-ID request, whose token is only logged, and sizes the
 * two logos from the real display size. onResume starts a chain in which each animation's end
 * listener starts the next step: the first logo fades in over 400 ms, holds for 1600 ms and fades
 * out, then the second logo does the same. After the last fade the activity opens TitleActivity
 * and finishes, about 4800 ms after it started. The Back key is ignored throughout.
 */
package com.zalrinia.meikoidate;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalrinia.meikoidate.utilities.View;

public class LogoActivity extends AppCompatActivity
{
    private final static String TAG = LogoActivity.class.getSimpleName();

    /** アニメーションタイム（ミリ秒） */
    private final static int animationTime = 400;
    /** ロゴ表示タイム（ミリ秒） */
    private final static int dispLogoTime = 1600;

    /** ロゴ画像（1枚目） */
    private ImageView logoMages;
    /** ロゴ画像（2枚目） */
    private ImageView logoLoveAndArt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The request runs asynchronously and never holds up the logos; on failure it logs a
        // warning and returns, and on success it only writes the token to the debug log.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // トークンをログに出力
                        String msg = getString(R.string.msg_token_fmt, token);
                        Log.d(TAG, msg);
                    }
                });

        setContentView(R.layout.activity_logo);
        Display disp = getWindowManager().getDefaultDisplay();
        // ロゴ画像（1枚目）の初期設定をする。
        this.logoMages = findViewById(R.id.logo_mages);
        ViewGroup.LayoutParams paramsMages = this.logoMages.getLayoutParams();
        Point point = new Point();
        // getRealSize gives the full display, including areas used by system bars, which fits the
        // full-screen mode. On a 1080x1920 display the first logo becomes 540x960 and the second
        // 756x1344.
        disp.getRealSize(point);
        // 画面サイズから画面縦横の2分の1のサイズを計算します。
        paramsMages.width = point.x / 2;
        paramsMages.height = point.y / 2;
        this.logoMages.setLayoutParams(paramsMages);

        // ロゴ画像（2枚目）の初期設定をする。
        this.logoLoveAndArt = findViewById(R.id.logo_loveand_art);
        ViewGroup.LayoutParams paramsLoveAndArt = this.logoLoveAndArt.getLayoutParams();
        //   画面サイズから画面縦横の10分の7のサイズを計算します。
        paramsLoveAndArt.width = point.x * 7 / 10;
        // Integer arithmetic multiplies before it divides, so 1920 * 7 / 10 gives 1344 rather than
        // losing precision to an early division.
        paramsLoveAndArt.height = point.y * 7 / 10;
        this.logoLoveAndArt.setLayoutParams(paramsLoveAndArt);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        View.setFullScreen(this);
        // Runs on every resume, so coming back to this activity starts the sequence again from the
        // first logo.
        fadeInFirstLogo();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            // Full screen is applied again each time the window regains focus, and not only on
            // resume.
            View.setFullScreen(this);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * ロゴ画像（1枚目）をフェードインさせる。
     * 終了後、ロゴ表示タイムの経過を待ってフェードアウトを開始する。
     */
    private void fadeInFirstLogo()
    {
        // ロゴ画像（1枚目）のアニメーションを開始させる。
        this.logoMages.setVisibility(ImageView.VISIBLE);

        // setFillAfter keeps the final alpha once the animation ends; without it the view would
        // jump back to its unanimated look after each fade.
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(animationTime);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            /** ロゴ表示タイムの経過後にフェードアウトを開始する。 */
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The hold time is posted to the main looper, so fadeOutFirstLogo runs on the UI
                // thread about 1600 ms after the fade-in ends.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fadeOutFirstLogo();
                    }
                }, dispLogoTime);
            }
        });
        this.logoMages.startAnimation(anim);
    }

    /**
     * ロゴ画像（1枚目）をフェードアウトさせる。
     * 終了後、ロゴ画像（2枚目）のアニメーションを開始する。
     */
    private void fadeOutFirstLogo()
    {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(animationTime);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            /** ロゴ画像（2枚目）のアニメーションを開始する。 */
            @Override
            public void onAnimationEnd(Animation animation)
            {
                fadeInSecondLogo();
            }
        });
        // This runs on the same view as the fade-in, and starting it replaces the animation whose
        // fill was holding the logo visible.
        this.logoMages.startAnimation(anim);
    }

    /** ロゴ画像（2枚目）をフェードインさせる。 */
    private void fadeInSecondLogo()
    {
        // ロゴ画像（2枚目）のアニメーションを開始させる。
        this.logoLoveAndArt.setVisibility(ImageView.VISIBLE);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(animationTime);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            /** ロゴ表示タイムの経過後にフェードアウトを開始する。 */
            @Override
            public void onAnimationEnd(Animation animation)
            {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fadeOutSecondLogo();
                    }
                }, dispLogoTime);
            }
        });
        // The second logo starts only after the first has fully faded out, so the two logos are
        // never visible together.
        this.logoLoveAndArt.startAnimation(anim);
    }

    /** ロゴ画像（2枚目）をフェードアウトさせる。 */
    private void fadeOutSecondLogo()
    {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(animationTime);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            /** アニメーション終了時にはタイトル画面への遷移を行う。 */
            @Override
            public void onAnimationEnd(Animation animation)
            {
                presentTitleView();
            }
        });
        // When this fade ends, presentTitleView runs, which makes this the last step of the chain.
        this.logoLoveAndArt.startAnimation(anim);
    }

    /** タイトル画面への遷移を行う。 */
    private void presentTitleView()
    {
        startActivity(new Intent(this, TitleActivity.class));
        // Passing 0, 0 turns off the transition animation. finish removes the splash from the back
        // stack, so Back on the title screen does not return here.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * アプリにて戻るボタンが押された場合でも、何もしない。
     * 戻るボタンは押されたが何もしない。
     *
     * @return イベントが本メソッド内で処理された場合はtrue、そうでない場合はfalse
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of Back is consumed; the matching ACTION_UP and every other key
        // event still go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
