/*
 * Lets the user choose a server environment. Each tap handler sets one static flag in Const and
 * then closes the screen, so the choice lasts for the rest of the process.
 */
package com.zalrinia.meikoidate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrinia.meikoidate.utilities.View;

public class DebugActivity extends AppCompatActivity {
    private final static String TAG = DebugActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen is applied again on every resume, not just once when the activity is
        // created.
        View.setFullScreen(this);
    }

    public void localTapped(android.view.View view) {
        // Of these flags, only isLocal is read in Const, where it makes homeUrl prefer an address
        // given to setHomeUrl.
        Const.isLocal = true;
        presentTitleView();
    }
    public void devTapped(android.view.View view) {
        Const.isDev = true;
        presentTitleView();
    }
    public void testTapped(android.view.View view) {
        Const.isTest = true;
        presentTitleView();
    }
    public void stgTapped(android.view.View view) {
        Const.isStg = true;
        presentTitleView();
    }

    public void prodTapped(android.view.View view) {
        Const.isProd = true;
        presentTitleView();
    }

    /**
     * Only finishes this activity, which returns the user to the previous activity in the task.
     */
    private final void presentTitleView() {
        finish();
    }


}
