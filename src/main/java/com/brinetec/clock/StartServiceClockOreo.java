/*
 * Decides once per creation how the clock should appear, then stops itself. It reads the
 * time-limit and power-saving switches from the package's "_preferences" file and asks
 * is_show_time whether the current time of day falls in the shown window. It then either starts
 * BackgroundServiceClock or opens ClockActivity. Every branch ends in stopSelf, so no state is
 * kept between runs.
 */
package com.brinetec.clock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartServiceClockOreo extends Service {
    /**
     * Set from is_show_time on each creation and read only by the branch that follows in
     * checkPrefAndStart.
     */
    boolean show_time = false;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("StartServiceClockOreo", "onCreate");
        super.onCreate();
        // All work runs here and not in onStartCommand, so the check happens once per instance;
        // once the stop takes effect, a later start creates a new instance and checks again.
        checkPrefAndStart();
    }

    private void checkPrefAndStart(){
        final String PACKAGE_NAME = this.getPackageName();
        SharedPreferences myPrefs;
        final String KEY_NOT_SHOW = "key_not_show";
        final String KEY_SMART_POWER_SUPPLY = "key_smart_power_supply";
        myPrefs = getSharedPreferences(PACKAGE_NAME + "_preferences", MODE_PRIVATE);
        // A missing key reads as false, so with nothing saved the last branch runs and
        // ClockActivity opens with no time check.
        Boolean key_not_show_preference = myPrefs.getBoolean(KEY_NOT_SHOW, false);
        Boolean key_smart_power_supply_preference = myPrefs.getBoolean(KEY_SMART_POWER_SUPPLY, false);

        show_time = is_show_time(this);

        // With the time limit off, the clock always starts. With it on, the clock starts only
        // while is_show_time returns true. Otherwise nothing is started, and the service stops.
        if(key_not_show_preference){// если включено ограничение показа по времени
            if(show_time){// проверка по времени
                if(key_smart_power_supply_preference){// если включен режим беречь зарядник
                    // Power-saving mode hands the display to BackgroundServiceClock instead of an
                    // activity, and this service stops right after starting it.
                    startService(new Intent(StartServiceClockOreo.this, BackgroundServiceClock.class));
                    stop_service();
                }else{
                    final Intent intent = new Intent(StartServiceClockOreo.this, ClockActivity.class);
                    // NEW_TASK is required to start an activity from a Service context; CLEAR_TOP
                    // with SINGLE_TOP reuses an existing ClockActivity, delivering the intent to
                    // onNewIntent instead of creating a second instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    stop_service();
                };
            }else{
                stop_service();
            };
        }else {
            if(key_smart_power_supply_preference){
                startService(new Intent(StartServiceClockOreo.this, BackgroundServiceClock.class));
                stop_service();
            }else{
                final Intent intent = new Intent(StartServiceClockOreo.this, ClockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                stop_service();
            }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("StartServiceClockOreo", "onDestroy");
    }


    private void stop_service(){
        stopSelf();
    }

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

        // Both times are stored as epoch milliseconds and default to 0 when unset; only their hour
        // and minute matter below.
        key_time_morning_preference = myPrefs.getLong(KEY_TIME_MORNING, 0);
        key_time_night_preference = myPrefs.getLong(KEY_TIME_NIGHT, 0);
        key_not_show = myPrefs.getBoolean(KEY_NOT_SHOW, false);

        boolean result = false;
        // Formatting to HH:mm and parsing back drops the date, so all three Dates land on the same
        // epoch day in the default time zone and compare by time of day alone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String morning = sdf.format(key_time_morning_preference);
        String night = sdf.format(key_time_night_preference);
        String now = sdf.format(System.currentTimeMillis());

        Date this_day_morning, this_day_now, this_day_night;
        try {
            this_day_morning = sdf.parse(morning);
            this_day_now = sdf.parse(now);
            this_day_night = sdf.parse(night);

            // The morning bound is inclusive and the night bound exclusive: with morning 07:00 and
            // night 22:00, now 07:00 gives true, 12:00 false, 22:00 false and 22:01 true.
            if(this_day_morning.compareTo(this_day_now)>=0){
                result = true;
            };

            if(this_day_night.compareTo(this_day_now)<0){
                result = true;
            };

        } catch (ParseException e) {
            // Any parse failure happens before either comparison, so the method then returns
            // false.
            e.printStackTrace();
        }
        return result;
    }
}
