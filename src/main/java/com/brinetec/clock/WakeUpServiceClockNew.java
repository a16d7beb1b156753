/*
 * Runs as a started service that listens for charger, screen-off and unlock broadcasts and opens
 * the clock screens depending on saved settings. onCreate registers three receivers and onDestroy
 * unregisters them, while onStartCommand posts an ongoing foreground notification on Android O and
 * later. The receivers share the POWER and isLocked flags: one receiver writes each flag and
 * another reads it. Every setting is read from the "<package>_preferences" store. When
 * key_run_clock is true nothing is launched, and key_smart_power_supply moves the launch from
 * charger connection to screen-off while charging.
 */
package com.brinetec.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WakeUpServiceClockNew extends Service {

    public static final int DEFAULT_NOTIFICATION_ID = 102;

    private NotificationManager notificationManager;
    boolean SCREEN = true;
    /**
     * Starts false and changes only on connect or disconnect broadcasts, so a charger already
     * plugged in when the service starts is not seen until it is reconnected.
     */
    boolean POWER = false;
    boolean show_time = false;
    /**
     * Starts false, so until the first screen-off broadcast the charger path opens
     * NotLockedScreenActivity.
     */
    boolean isLocked = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding fails with this exception, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Default false; when key_run_clock is true, both launching receivers skip every launch.
     */
    private boolean is_app_runned()
    {
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName() + "_preferences", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("key_run_clock", false);
    }

    /**
     * When key_not_show is true, charger launches are limited to the is_show_time window.
     */
    private boolean is_timer_interval() {
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName() + "_preferences", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("key_not_show", false);
    }

    /**
     * When true, charger-connect launches are skipped and the screen-off receiver launches
     * MainActivity instead, but only while POWER is true.
     */
    private boolean is_smart_power()
    {
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName() + "_preferences", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("key_smart_power_supply", false);
    }

    /**
     * The unlock receiver also listens for screen-off, so each SCREEN_OFF broadcast reaches both
     * receivers.
     */
    private void regResScreenStateBroadcastReceiver()
    {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStateBroadcastReceiver, screenStateFilter);
    }

    private void regPhoneUnlockedReceiver()
    {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // USER_PRESENT arrives after the keyguard is dismissed, which clears isLocked.
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mPhoneUnlockedReceiver, screenStateFilter);
    }

    private BroadcastReceiver WakeUpStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
                POWER = true;
                Log.d("WakeUpStateBroadcast", "ACTION_POWER_CONNECTED");

                Log.d("WakeUpStateBroadcast", "is_app_runned() = " + is_app_runned());
                // is_app_runned is read again here rather than reused from the log line, so the
                // value can be read twice per broadcast.
                if(!is_app_runned()) {
                        // Если блокировка рабочего стола
                        if(isLocked)
                        {
                            // With key_not_show on, the clock opens only inside the window from
                            // is_show_time. With it off, it opens on every charger connection.
                            if (is_timer_interval() == true && is_show_time(context) == true && is_smart_power() == false) {
                                Log.d("WakeUpStateBroadcast", "start LockScreen ACTION_POWER_CONNECTED");
                                // NEW_TASK is needed to start an activity from a non-activity
                                // context, and CLEAR_TOP with SINGLE_TOP reuses an instance
                                // already on top instead of stacking a new one.
                                Intent activityIntent = new Intent(context, MainActivity.class);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(activityIntent);
                            } else if (!is_timer_interval() && is_smart_power() == false) {
                                Log.d("WakeUpStateBroadcast", "start LockScreen ACTION_POWER_CONNECTED");
                                Intent activityIntent = new Intent(context, MainActivity.class);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(activityIntent);
                            }
                        } else
                            // если разлокированное состояние рабочего стола
                            {
                            // Same conditions as the locked branch, but opens
                            // NotLockedScreenActivity.
                            if (is_timer_interval() == true && is_show_time(context) == true && is_smart_power() == false) {
                                Log.d("WakeUpStateBroadcast", "start NotLockedScreenActivity");
                                Intent activityIntent = new Intent(context, NotLockedScreenActivity.class);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(activityIntent);
                            } else if (!is_timer_interval() && is_smart_power() == false) {
                                Log.d("WakeUpStateBroadcast", "start NotLockedScreenActivity");
                                Intent activityIntent = new Intent(context, NotLockedScreenActivity.class);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(activityIntent);
                            }
                        }
                }

            }
            else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // Disconnect only clears the flag; it opens nothing.
                POWER = false;
            }
        }
    };


    private BroadcastReceiver mPhoneUnlockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.d("PhoneUnlockedReceiver", "Phone unlocked");
                isLocked = false;
            }
            else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.d("PhoneUnlockedReceiver", "Phone locked");
                // Any screen-off counts as locked until the next user-present broadcast.
                isLocked = true;
            }
        }
    };



    private BroadcastReceiver mScreenStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("WakeUpStateBroadcast", "ACTION_SCREEN_OFF");

                Log.d("WakeUpStateBroadcast", "is_app_runned() = " + is_app_runned());
                if(!is_app_runned())
                {
                    // Example: smart power on and charger plugged in earlier, so POWER is true;
                    // when the screen turns off, MainActivity opens.
                    if (is_smart_power() == true && POWER == true) {
                        Log.d("WakeUpStateBroadcast", "start LockScreen");
                        Intent activityIntent = new Intent(context, MainActivity.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Unlike the charger path, CLEAR_TASK with NEW_TASK clears the target's
                        // existing task before the activity starts.
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(activityIntent);
                    }
                }
            }
            }
    };

    private void showToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Below O no channel or notification is created and startForeground is not called; the
        // method only returns START_STICKY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Notification Compat

            NotificationCompat.Builder mBuilder;

            Context context = getApplicationContext();
            Resources res = context.getResources();


            Intent notificationIntent = new Intent(context, NotLockedScreenActivity.class);

            // FLAG_CANCEL_CURRENT cancels the previous pending intent on every start command, so
            // only the latest one fires from the notification. Android 12 needs FLAG_IMMUTABLE.
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);




            NotificationChannel chan = new NotificationChannel("my_clock_channel_01", res.getString(R.string.waiting_for_connection_to_charger), NotificationManager.IMPORTANCE_NONE);
            chan.setSound(null, null);
            chan.setShowBadge(false);



            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);


            //NotificationManager
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before a notification naming "my_clock_channel_01" is built
            // and posted. Creating an existing channel again leaves its user-changed settings in
            // place.
            notificationManager.createNotificationChannel(chan);


            mBuilder = new NotificationCompat.Builder(this, "my_clock_channel_01")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(clickIntent)
                    .setSubText(getResources().getString(R.string.tap_to_turn_on))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setLargeIcon(icon)
                    .setColor(Color.GRAY)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setContentText(getResources().getString(R.string.waiting_for_connection_to_charger))
                    .setFullScreenIntent(clickIntent, true);


            Notification notification = mBuilder.build();
            // The id stays 1 on every start command, so a repeated start replaces the same
            // notification rather than adding another.
            startForeground(1, notification);


        }


        // After the system kills the service, it recreates it and may call this method with a null
        // intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d("WakeUpServiceClock", "onCreate");
        super.onCreate();
        // Registration happens once for each service instance, so repeated startService calls do
        // not register the receivers twice.
        IntentFilter WakeUpStateFilter = new IntentFilter();
        WakeUpStateFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        WakeUpStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(WakeUpStateBroadcastReceiver, WakeUpStateFilter);

        regResScreenStateBroadcastReceiver();

        regPhoneUnlockedReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregisters the three receivers that onCreate registered, so the two calls must stay
        // paired.
        unregisterReceiver(WakeUpStateBroadcastReceiver);
        unregisterReceiver(mScreenStateBroadcastReceiver);
        unregisterReceiver(mPhoneUnlockedReceiver);
        super.onDestroy();
        Log.d("WakeUpServiceClock", "onDestroy");

        // The manager is set only in onStartCommand on O and later, hence the null check;
        // cancelAll removes every notification this app posted.
        if (notificationManager != null) notificationManager.cancelAll();
        notificationManager = null;


    }


    /**
     * Returns true when the current time of day is after the night time or at or before the
     * morning time. Example with morning 07:00 and night 22:00: at 23:30 the result is true, at
     * 05:00 true, at 12:00 false.
     */
    private boolean is_show_time(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // A missing key defaults to 0 ms, which formats as the epoch instant's time in the local
        // zone.
        Long key_time_morning = sharedPref.getLong("key_time_morning", 0);
        Long key_time_night = sharedPref.getLong("key_time_night", 0);
        boolean timer_stat = sharedPref.getBoolean("key_not_show", false);

        // Formatting to "HH:mm" and parsing back puts all three values on the same day, so only
        // the hour and minute are compared. The same formatter and time zone are used both ways.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        String morning =  sdf.format(key_time_morning);
        String night =  sdf.format(key_time_night);
        String now =  sdf.format(System.currentTimeMillis());

        try {
            Date this_day_morning = sdf.parse(morning);
            Date this_day_now = sdf.parse(now);
            Date this_day_night = sdf.parse(night);

            // The test is true when morning is equal to or later than now, so the exact morning
            // minute still counts as inside the window.
            boolean up_to_morning = this_day_morning.compareTo(this_day_now) < 0 ? false : true;
            boolean up_to_night = this_day_night.compareTo(this_day_now) < 0 ? false : true;

            // true after the night time or up to the morning time
            if(up_to_night == false)
            {
                return true;
            }
            else
            {
                return up_to_morning;
            }
        } catch (ParseException e) {
            // On a parse failure control falls through to false, and the window counts as closed.
            e.printStackTrace();
        }

        return false;
    }
}
