/*
 * Custom layout that shows the current time in its tvTime child and refreshes it once a second.
 * After inflation, and whenever the view becomes visible, message 0 goes to timeHandler. Its
 * handler calls refreshTime and reposts itself one second later while the view stays visible.
 * Hiding or detaching removes the pending message and stops the loop. refreshTime reads the
 * seconds and 24-hour settings from the default preferences on each tick, so a change takes effect
 * within a second.
 */
package com.brinetec.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Класс, в котором происходит установка времени в вид HH:MM:SS
 */

public class TimeView extends LinearLayout {

    /**
     * Static, so every TimeView shares these four formatters.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    static SimpleDateFormat sdf_am_pm = new SimpleDateFormat("hh:mm:ss");

    static SimpleDateFormat sdf_no_second = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat sdf_no_second_am_pm = new SimpleDateFormat("hh:mm");


    private TextView tvTime;
    String AM_PM = " ";

    public TimeView(Context context) {
        super(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvTime = findViewById(R.id.tvTime);
        tvTime.setText("HH:MM:SS");
        // Starts the tick loop; the placeholder text shows only until this first message is
        // handled.
        timeHandler.sendEmptyMessage(0);
    }

    //Формат времени
    SharedPreferences preferences = PreferenceManager.
            getDefaultSharedPreferences(getContext());
    boolean key_show_seconds = true;
    boolean key_show_24_hours = true;


    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshTime();
            if (getVisibility() == VISIBLE) {
                // The repost depends on this view's own visibility flag, so after GONE or
                // INVISIBLE the chain ends until onVisibilityChanged sends a new message.
                timeHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    private void refreshTime() {
        Calendar cal = Calendar.getInstance();
        // AM_PM is recomputed every tick but appears only in the 12-hour formats.
        if (cal.get(Calendar.AM_PM) == Calendar.AM) AM_PM = "AM";
        else AM_PM = "PM";

        key_show_seconds = preferences.getBoolean("key_show_seconds", true);
        key_show_24_hours = preferences.getBoolean("key_show_24_hours", true);

        // Exactly one of the four tests matches: at 14:05:09 with seconds on and 24-hour off, the
        // text is "PM 02:05:09", and with both off it is "PM 02:05".
        if (key_show_seconds && key_show_24_hours) tvTime.setText(sdf.format(cal.getTime()));
        if (!key_show_seconds && key_show_24_hours) tvTime.setText(sdf_no_second.format(cal.getTime()));
        if (key_show_seconds && !key_show_24_hours) tvTime.setText(AM_PM + " " + sdf_am_pm.format(cal.getTime()));
        if (!key_show_seconds && !key_show_24_hours) tvTime.setText(AM_PM + " " + sdf_no_second_am_pm.format(cal.getTime()));
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            timeHandler.sendEmptyMessage(0);
        } else {
            timeHandler.removeMessages(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window drops the tick too; attaching again calls onVisibilityChanged.
        timeHandler.removeMessages(0);
    }
}
