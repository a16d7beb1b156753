/*
 * Ties a screen-off receiver to the lifetime of this service, so each time the screen turns off
 * while the service runs, ClockActivity is launched. onCreate registers the receiver and starts
 * the unplug watcher, and onDestroy unregisters it. Stopping the service therefore ends the
 * behaviour.
 */
package com.brinetec.clock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Smart charger mode: while this service runs, the screen turning off opens ClockActivity.
 * Unplugging stops it through StopServiceBroadcastReceiver, which it starts on creation.
 */
public class BackgroundServiceClock extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("BackgroundServiceClock", "onCreate");
        super.onCreate();
        final IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(ScreenStateBroadcastReceiver, screenStateFilter);
        // Starting the watcher here means every path that creates this service also gets unplug
        // handling, and ChargerTest expects this to be the service started on creation.
        startService(new Intent(BackgroundServiceClock.this, StopServiceBroadcastReceiver.class));
    }

    /**
     * The receiver is created once, when the field is set, so the instance registered in onCreate
     * is the same one unregisterReceiver gets in onDestroy; passing an instance that was never
     * registered makes unregisterReceiver throw.
     */
    private BroadcastReceiver ScreenStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("BackgroundServiceClock", "ACTION_SCREEN_OFF");
                final Intent clockIntent = new Intent(context, ClockActivity.class);
                // NEW_TASK is required because the context here is not an activity. CLEAR_TOP
                // together with SINGLE_TOP hands a running ClockActivity the intent through
                // onNewIntent instead of stacking a new copy on each screen-off.
                clockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                clockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(clockIntent);
            }
        }
    };

    @Override
    public void onDestroy() {
        unregisterReceiver(ScreenStateBroadcastReceiver);
        super.onDestroy();
        Log.d("BackgroundServiceClock", "onDestroy");
    }
}
