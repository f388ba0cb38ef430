package com.zalrinia.meikoidate.utilities;

import android.app.Activity;

/**
 * View helpers shared by the screens: immersive full screen and dp to pixel conversion.
 */
public class View {

    /**
     * Hides the status and navigation bars in sticky immersive mode. Posted to the UI thread, as
     * the JavaScript bridge calls it from its own thread.
     */
    public static void setFullScreen(Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    public static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
