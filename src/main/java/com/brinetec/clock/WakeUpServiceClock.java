/*
 * Waits in the background for the charger to be plugged in or removed. On connect it starts
 * StartServiceClockOreo, which chooses how the clock appears; on disconnect it stops
 * BackgroundServiceClock. On API 26 and later, onStartCommand posts an ongoing silent notification
 * and calls startForeground, and it returns START_STICKY so the system restarts the service after
 * a kill. The receiver is registered in onCreate and removed in onDestroy, which also clears the
 * app's notifications.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WakeUpServiceClock extends Service {
    public static final int DEFAULT_NOTIFICATION_ID = 101;
    /**
     * Set only in onStartCommand on API 26 and up, so it stays null on older versions; onDestroy
     * checks for that.
     */
    private NotificationManager notificationManager;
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
        Log.d("WakeUpServiceClock", "onCreate");

        super.onCreate();
        final IntentFilter WakeUpfilterReceiver = new IntentFilter();
        WakeUpfilterReceiver.addAction(Intent.ACTION_POWER_CONNECTED);
        WakeUpfilterReceiver.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registered at runtime, so charger events arrive only while this service is alive;
        // onDestroy must unregister this same receiver object.
        this.registerReceiver(WakeUpStateBroadcastReceiver, WakeUpfilterReceiver);
    }






    private BroadcastReceiver WakeUpStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) )
            {
                POWER = true;
                Log.d("WakeUpStateBroadcast", "ACTION_POWER_CONNECTED");
                Log.d("WakeUpStateBroadcast","сейчас я просто включаю другой сервис" );
                // What to show is left to StartServiceClockOreo, which checks the preferences and
                // the time window and then stops itself.
                context.startService(new Intent(context, StartServiceClockOreo.class));

            }else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) )
            {
                Log.d("WakeUpStateBroadcast", "ACTION_POWER_DISCONNECTED");
                POWER = false;
                // stopService on a service that is not running just returns false, so no check is
                // needed first.
                context.stopService(new Intent(context, BackgroundServiceClock.class));

                final String PACKAGE_NAME = context.getPackageName();
                SharedPreferences myPrefs;
                final String KEY_RUN_CLOCK = "key_run_clock";// если часы восстановили после выключения
                myPrefs = context.getSharedPreferences(PACKAGE_NAME + "_preferences", MODE_PRIVATE);
//Инициализация переменных, которые будут проверять условия срабатывания
                Boolean key_run_clock;// если часы восстановили после выключения
                key_run_clock = myPrefs.getBoolean(KEY_RUN_CLOCK, false);// если часы восстановили после выключения
                Log.d("WakeUpStateBroadcast", "key_run_clock = " + key_run_clock);
                if(key_run_clock){
                    Log.d("WakeUpStateBroadcast","тепеть я ничего не делаю при отключении" );
                };

            }

        };
    };

    private void stop_service(){
        stopSelf();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26 on; below that no notification is posted
        // and the service is not made foreground.
        if (Build.VERSION.SDK_INT >= 26) {
            final Context context = getApplicationContext();
            // Tapping the notification opens ClockActivity; FLAG_CANCEL_CURRENT cancels any
            // earlier matching PendingIntent before making a new one, and FLAG_IMMUTABLE stops
            // other apps from filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, new Intent(context, ClockActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
            String NOTIFICATION_CHANNEL_ID = "my_clock_channel_01";
            String NOTIFICATION_CHANNEL_NAME = getResources().getString(R.string.waiting_for_connection_to_charger);

            // Re-creating a channel with an existing id does not change its importance, so this
            // value only takes effect when the channel is first made.
            int notificationImportance = NotificationManager.IMPORTANCE_NONE;//убрать все выскальзывающие уведомления на экране
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, notificationImportance);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_dialog_time)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setColor(Color.GREEN)
                    .setShowWhen(false)//чтоб вывод времени убрать
                    .setOngoing(true)//заблокировать сбрасывание
                    .setContentText(getResources().getString(R.string.waiting_for_connection_to_charger));

            Notification notification = builder.build();

            // Shows the notification under id 1 and marks the service as foreground, which makes
            // the system much less likely to kill it while it waits for a charger.
            startForeground(1, notification);
        };



        // START_STICKY asks the system to recreate the service after a kill and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }






    @Override
    public void onDestroy() {
        // Unregistering first stops charger events from reaching the receiver while the service is
        // torn down.
        unregisterReceiver(WakeUpStateBroadcastReceiver);
        super.onDestroy();
        Log.d("WakeUpServiceClock", "onDestroy");
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not only the foreground
            // one.
            notificationManager.cancelAll();
        }
        notificationManager = null;
    };

    // true, если сейчас раньше утреннего или позже ночного времени
    private boolean is_show_time(Context context){
        final String PACKAGE_NAME = context.getPackageName();
        SharedPreferences myPrefs;
        final String KEY_TIME_MORNING = "key_time_morning";//время до которого часы показываются
        final String KEY_TIME_NIGHT = "key_time_night";//время после которого часы показываются

        final String KEY_NOT_SHOW = "key_not_show";
        myPrefs = context.getSharedPreferences(PACKAGE_NAME + "_preferences", MODE_PRIVATE);
//Инициализация переменных, которые будут проверять условия срабатывания
        Long key_time_morning_preference;//время до которого часы показываются
        Long key_time_night_preference;//время после которого часы показываются

        Boolean key_not_show = false;

        key_time_morning_preference = myPrefs.getLong(KEY_TIME_MORNING, 0);
        key_time_night_preference = myPrefs.getLong(KEY_TIME_NIGHT, 0);
        key_not_show = myPrefs.getBoolean(KEY_NOT_SHOW, false);

        boolean result = false;
        // Each time goes through HH:mm and back, so the three Dates share the epoch day and
        // compare by hour and minute only; unset times default to 0 milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String morning = sdf.format(key_time_morning_preference);
        String night = sdf.format(key_time_night_preference);
        String now = sdf.format(System.currentTimeMillis());

        Date this_day_morning, this_day_now, this_day_night;
        try {
            this_day_morning = sdf.parse(morning);
            this_day_now = sdf.parse(now);
            this_day_night = sdf.parse(night);

            // Now counts as shown when at or before morning, or strictly after night: with 06:30
            // and 23:00, now 06:30 and 23:30 give true, while 23:00 gives false.
            if(this_day_morning.compareTo(this_day_now)>=0){
                result = true;
            };

            if(this_day_night.compareTo(this_day_now)<0){
                result = true;
            };

        } catch (ParseException e) {
            // A parse failure happens before the comparisons, so the result stays false.
            e.printStackTrace();
        }
        return result;
    }
}
