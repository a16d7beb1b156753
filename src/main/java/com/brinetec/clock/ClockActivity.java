/*
 * Shows the clock layout over the lock screen and mirrors the activity's lifetime into a shared
 * preference flag. The flag is written in onCreate and cleared in onDestroy. The first intent and
 * every later one go through closeIfAsked, so a close request works whether it starts the activity
 * or reaches one that is already open.
 */
package com.brinetec.clock;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The clock screen: TimeView shows the time. The services open it while the phone may be locked,
 * so it shows over the lock screen. key_run_clock is true while it is open, and an intent with
 * close_activity set to true closes it.
 */
public class ClockActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.setContentView(R.layout.activity_clock);
        this.setRunClock(true);
        // Unplugging the charger closes the clock through this service.
        this.startService(new Intent(this, StopServiceBroadcastReceiver.class));
        // The flag is set and the watcher started before this check, so an activity created only
        // to be closed still goes through onDestroy, which clears the flag again.
        this.closeIfAsked(this.getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.closeIfAsked(intent);
    }

    protected void onDestroy() {
        this.setRunClock(false);
        super.onDestroy();
    }

    private void closeIfAsked(Intent intent) {
        if(intent.getBooleanExtra("close_activity", false)) {
            this.finish();
        }
    }

    private void setRunClock(boolean running) {
        // The file is the package name plus _preferences, the same file the tests read. apply
        // returns before the write is on disk, but later reads in this process already see the new
        // value.
        this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE)
                .edit().putBoolean("key_run_clock", running).apply();
    }
}
