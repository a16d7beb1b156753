/*
 * Starts one of two clock services when the device is plugged into power, optionally only during a
 * night window. onReceive reacts to the power-connected action and reads the settings from the
 * app's default preferences file. It then asks is_show_time whether the current time of day falls
 * outside the stored morning-to-night span. The key_smart_power_supply setting picks
 * BackgroundServiceClock or SelectAndStartActivityService.
 */
package com.brinetec.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//Это класс, который получает сообщения и выполняет в зависимости от результата действие
// Сообщение посылается в том случае, когда пользователь вставляет вилку в розетку
// и устройство начинает заряжаться

public class PowerConnectionReceiver extends BroadcastReceiver {

    /**
     * Result of the latest window check; onReceive rewrites it before reading it, so nothing
     * carries over between broadcasts.
     */
    boolean show_time = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);


        // Any other action reaching this receiver is ignored.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) {
            Log.d("BroadcastReceiver","ACTION_POWER_CONNECTED");

            // packageName + "_preferences" is the file
            // PreferenceManager.getDefaultSharedPreferences opens, so these are the same settings
            // TimeView reads.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+ "_preferences", Context.MODE_PRIVATE);
            Boolean key_not_show = prefs.getBoolean("key_not_show", false);
            Boolean key_smart_power_supply = prefs.getBoolean("key_smart_power_supply", false);
            show_time = is_show_time(context);

            // With key_not_show set, a service starts only inside the is_show_time window.
            // Otherwise one starts on every connection. key_smart_power_supply picks which service.
            if (key_not_show){
                if(show_time){
                    if(key_smart_power_supply){
                        Intent startIntent = new Intent(context, BackgroundServiceClock.class);
                        context.startService(startIntent);
                    }
                    else {
                        Intent startIntent = new Intent(context, SelectAndStartActivityService.class);
                        context.startService(startIntent);
                    }
                }
            }
            else{
                if(key_smart_power_supply){
                    Intent startIntent = new Intent(context, BackgroundServiceClock.class);
                    context.startService(startIntent);
                }
                else{
                    Intent startIntent = new Intent(context, SelectAndStartActivityService.class);
                    context.startService(startIntent);
                }
            }
        }
    }
    /**
     * Returns true when the current time of day is at or before the stored morning time, or after
     * the stored night time; the calendar date plays no part.
     */
    private boolean is_show_time(Context context){
        boolean result_key = false;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+ "_preferences", Context.MODE_PRIVATE);

        Long key_time_morning = prefs.getLong("key_time_morning", 0);
        Long key_time_night = prefs.getLong("key_time_night", 0);
        Boolean key_not_show = prefs.getBoolean("key_not_show", false);


        // Formatting each millisecond value to HH:mm and parsing it back strips the date and
        // seconds, so all three Dates land on the same day and compare by hour and minute alone;
        // format and parse use the same time zone, so the round trip keeps the local time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time_morning = sdf.format(key_time_morning);
        String time_night = sdf.format(key_time_night);
        String time_now = sdf.format(System.currentTimeMillis());



        try {

            Date oldTime_morning = sdf.parse(time_morning);
            Date currentTime = sdf.parse(time_now);
            Date oldTime_night = sdf.parse(time_night);

            // Показывать до утреннего времени или после ночного
            if (oldTime_morning.compareTo(currentTime)>=0)
                result_key = true;
            // With morning 07:00 and night 22:00, 06:30 and exactly 07:00 pass the first test and
            // 22:30 passes this one, while 12:00 and exactly 22:00 give false.
            if (oldTime_night.compareTo(currentTime)<0)
                result_key = true;

        } catch (ParseException e) {
            // On a parse failure the method returns false, so with key_not_show set no service
            // starts.
            e.printStackTrace();
        }



        return result_key;
    }

}
