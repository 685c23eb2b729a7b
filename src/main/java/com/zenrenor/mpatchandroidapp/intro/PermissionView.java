/*
 * Shows a layout with one button that closes the screen. IntroActivity starts it with request code
 * 102 and, on return, moves on to the permission request whatever the result.
 */
package com.zenrenor.mpatchandroidapp.intro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.activity.DebouncedClickListener;
import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.R;

public class PermissionView extends Activity {
    public LinearLayout buttonLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.patch_permission_view);

        getApplicationContext();
        if (buttonLayout == null) {
            buttonLayout = (LinearLayout) findViewById(R.id.permission_btn);
        }

        // Sends the button's clicks to clickGuard.
        DebouncedClickListener.setOnClickListeners(clickGuard, buttonLayout);
    }

    @Override
    public void onStart() {
        Logger.debug("PermissionView", "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.debug("PermissionView", "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.debug("PermissionView", "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("PermissionView", "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("PermissionView", "onDestroy()");
        buttonLayout = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Clicks pass through DebouncedClickListener set with 500 ms. Only the permission_btn view
     * finishes the activity, and with no setResult the caller receives RESULT_CANCELED.
     */
    public DebouncedClickListener clickGuard = new DebouncedClickListener(500L) {
        @Override
        public void onDebouncedClick(View v) {
            int viewId = v.getId();

            if (viewId == R.id.permission_btn) {
                finish();
            }
        }
    };
}
