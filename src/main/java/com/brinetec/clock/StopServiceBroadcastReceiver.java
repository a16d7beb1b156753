/*
 * Stops the background clock whenever the charger is removed, for as long as this service runs. On
 * each power disconnect it stops BackgroundServiceClock and, if the key_run_clock preference is
 * true, brings ClockActivity forward with a close_activity extra set to true. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it only hears events during the
 * service's lifetime.
 */
package com.brinetec.clock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class StopServiceBroadcastReceiver extends Service {
    boolean SCREEN = true;
    boolean POWER = false;
    boolean show_time = false;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("StopServiceBroadcast", "onCreate");

        super.onCreate();
        final IntentFilter StopfilterReceiver = new IntentFilter();
        StopfilterReceiver.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Runtime registration ties delivery to this instance; it must be matched by the
        // unregisterReceiver call in onDestroy or the receiver leaks.
        this.registerReceiver(StopStateBroadcastReceiver, StopfilterReceiver);
    }






    /**
     * Created along with the service object, so it already exists when onCreate registers it, and
     * onDestroy unregisters this same instance.
     */
    private BroadcastReceiver StopStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) )
            {
                Log.d("StopServiceBroadcast", "ACTION_POWER_DISCONNECTED");
                POWER = false;
                context.stopService(new Intent(context, BackgroundServiceClock.class));

                final String PACKAGE_NAME = context.getPackageName();
                SharedPreferences myPrefs;
                final String KEY_RUN_CLOCK = "key_run_clock";// если часы восстановили после выключения
                myPrefs = context.getSharedPreferences(PACKAGE_NAME + "_preferences", MODE_PRIVATE);
//Инициализация переменных, которые будут проверять условия срабатывания
                Boolean key_run_clock;// если часы восстановили после выключения
                // A missing key reads as false, so the activity is opened only when the preference
                // was saved as true.
                key_run_clock = myPrefs.getBoolean(KEY_RUN_CLOCK, false);// если часы восстановили после выключения
                Log.d("StopServiceBroadcast", "key_run_clock = " + key_run_clock);
                if(key_run_clock){
                    final Intent clockIntent = new Intent(context, ClockActivity.class);
                    // setFlags replaces any earlier flags before SINGLE_TOP is added; NEW_TASK is
                    // required because the context here is not an Activity.
                    clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    clockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


                    clockIntent.putExtra("close_activity", true);
                    context.startActivity(clockIntent);

                };
            }

        };
    };


    @Override
    public void onDestroy() {
        unregisterReceiver(StopStateBroadcastReceiver);
        super.onDestroy();
        Log.d("StopServiceBroadcast", "onDestroy");
    };






};
