/*
 * Shows a fullscreen launch screen whose system bars and controls toggle on tap, and starts the
 * charger watcher service at creation. Hiding and showing each run in two steps on the shared
 * mHideHandler. The first step changes the action bar, the controls or the layout flags at once,
 * and a runnable posted UI_ANIMATION_DELAY later finishes the change. Each step cancels the
 * other's pending runnable, so a quick toggle does not leave both queued. mVisible records which
 * state was requested last and drives toggle.
 */
package com.brinetec.clock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class StartActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_start);
        this.mVisible = true;
        this.mControlsView = this.findViewById(R.id.fullscreen_content_controls);
        this.mContentView = this.findViewById(R.id.fullscreen_content);
        this.mContentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StartActivity.this.toggle();
            }
        });
        // Touching this button pushes the auto-hide back by AUTO_HIDE_DELAY_MILLIS.
        this.findViewById(R.id.dummy_button).setOnTouchListener(this.mDelayHideTouchListener);
        // The launcher starts the charger watcher, which posts its notification as a foreground service.
        ContextCompat.startForegroundService(this, new Intent(this, WakeUpServiceClockNew.class));
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides bars and controls 100 ms after creation finishes.
        this.delayedHide(100);
    }

    private void toggle() {
        if(this.mVisible) {
            this.hide();
        } else {
            this.show();
        }

    }

    private void hide() {
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        this.mControlsView.setVisibility(View.GONE);
        this.mVisible = false;
        this.mHideHandler.removeCallbacks(this.mShowPart2Runnable);
        // The immersive flags go on only after the delay, once the action bar and controls have
        // already gone.
        this.mHideHandler.postDelayed(this.mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint({"InlinedApi"})
    private void show() {
        // Keeps the layout fullscreen but clears the hide flags, so the system bars reappear; the
        // action bar and controls follow after the delay.
        this.mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        this.mVisible = true;
        this.mHideHandler.removeCallbacks(this.mHidePart2Runnable);
        this.mHideHandler.postDelayed(this.mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    private void delayedHide(int delayMillis) {
        // Removing the pending hide first means repeated calls restart the timer instead of
        // stacking hides.
        this.mHideHandler.removeCallbacks(this.mHideRunnable);
        this.mHideHandler.postDelayed(this.mHideRunnable, delayMillis);
    }

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 300;
    private View mContentView;
    /**
     * Second half of hide: it makes the system bars go away, and IMMERSIVE_STICKY lets a swipe
     * reveal them briefly without clearing these flags.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint({"InlinedApi"})
        public void run() {
            StartActivity.this.mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private View mControlsView;
    private final Runnable mShowPart2Runnable = new Runnable() {
        public void run() {
            ActionBar actionBar = StartActivity.this.getSupportActionBar();
            if(actionBar != null) {
                actionBar.show();
            }

            StartActivity.this.mControlsView.setVisibility(View.VISIBLE);
        }
    };
    private boolean mVisible;
    /**
     * Posted by delayedHide; it runs the full hide, including that method's own delayed second
     * half.
     */
    private final Runnable mHideRunnable = new Runnable() {
        public void run() {
            StartActivity.this.hide();
        }
    };
    /**
     * Created along with the activity on the main thread, so every runnable posted here touches
     * views on that thread.
     */
    private final Handler mHideHandler = new Handler();
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(StartActivity.AUTO_HIDE) {
                StartActivity.this.delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }

            // Returning false leaves the touch unconsumed, so the button still gets its normal
            // click handling.
            return false;
        }
    };
}
