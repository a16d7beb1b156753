/*
 * Checks ClockActivity in Robolectric by advancing the main looper clock. One test checks that the
 * tvTime text follows key_show_seconds and key_show_24_hours on each one-second tick. The other
 * checks that key_run_clock and the close_activity extra behave correctly across the lifecycle,
 * including after the activity is destroyed.
 */
package com.brinetec.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    @Test
    public void clockShowsTheTimeTickingInEachFormat() {
        TextView tvTime = Robolectric.buildActivity(ClockActivity.class).setup().get().findViewById(R.id.tvTime);
        // With no preferences set, the clock shows 24-hour time with seconds.
        assertShows("HH:mm:ss", tvTime);

        // Each format comes with the next one-second tick.
        Object[][] cases = {
                {false, true, "HH:mm"},
                {true, false, "a hh:mm:ss"},
                {false, false, "a hh:mm"},
        };
        // Each case gives the seconds flag, the 24-hour flag and the expected pattern; for
        // example, false and true give HH:mm.
        for (Object[] c : cases) {
            prefs.edit().putBoolean("key_show_seconds", (Boolean) c[0]).putBoolean("key_show_24_hours", (Boolean) c[1]).commit();
            assertShows((String) c[2], tvTime);
        }
    }

    /**
     * The shown text may fall on either side of a second boundary, so it passes if it matches the
     * time formatted just before or just after the one-second idle. Locale.US fixes the AM/PM
     * marker text.
     */
    private static void assertShows(String pattern, TextView tvTime) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        String before = format.format(new Date());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = tvTime.getText().toString();
        assertTrue(shown + " as " + pattern, shown.equals(before) || shown.equals(format.format(new Date())));
    }

    @Test
    public void runClockIsSetWhileOpenAndCloseActivityFinishes() {
        ActivityController<ClockActivity> controller = Robolectric.buildActivity(ClockActivity.class).setup();
        assertTrue(prefs.getBoolean("key_run_clock", false));
        assertFalse(controller.get().isFinishing());
        // A close request sent to a running instance is delivered through onNewIntent.
        controller.newIntent(new Intent(app, ClockActivity.class).putExtra("close_activity", true));
        assertTrue(controller.get().isFinishing());
        TextView tvTime = controller.get().findViewById(R.id.tvTime);
        // Running the rest of the lifecycle reaches onDestroy, which clears key_run_clock.
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("key_run_clock", true));
        // The text is overwritten and two seconds are idled, so any tick still scheduled after
        // destroy would replace it.
        tvTime.setText("closed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("no tick after the screen is gone", "closed", tvTime.getText().toString());

        // create() alone is enough here, because onCreate already reads the extra from the
        // starting intent.
        ClockActivity closed = Robolectric.buildActivity(ClockActivity.class,
                new Intent(app, ClockActivity.class).putExtra("close_activity", true)).create().get();
        assertTrue(closed.isFinishing());
    }
}
