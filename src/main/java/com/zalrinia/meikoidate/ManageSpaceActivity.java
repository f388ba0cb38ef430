/*
 * Clears data through Resources.clear as soon as it is created, then closes without setting any
 * layout.
 */
package com.zalrinia.meikoidate;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrinia.meikoidate.service.Resources;

public class ManageSpaceActivity extends AppCompatActivity {
    private final static String TAG = ManageSpaceActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Resources res = new Resources();
        // This runs synchronously on the main thread, before finish is called.
        res.clear(this);

        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
