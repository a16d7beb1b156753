/*
 * Exercises the charger paths in Robolectric by sending system broadcasts and then idling the main
 * looper. It reads back the service and activity starts that the shadow application recorded. The
 * tests write the same preference keys the app reads, and nearNoon moves the default time zone so
 * that morning and night times set around now land on known sides. plugIn and assertOpens each
 * take one recorded intent, so the order of the checks follows the order of the starts.
 */
package com.brinetec.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The charger paths: the manifest receiver, the services it and the watchers start, and unplugging.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargerTest {
    /**
     * One hour in milliseconds, used to set key_time_morning and key_time_night as offsets from
     * now.
     */
    static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * nearNoon changes the JVM-wide default time zone, which would otherwise leak into later tests
     * in the same run.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void powerConnectedStartsTheServiceThePrefsPick() {
        long now = nearNoon();
        // With no preferences set, plugging in starts the one-shot launcher; setting
        // key_smart_power_supply switches it to BackgroundServiceClock.
        assertEquals(SelectAndStartActivityService.class.getName(), plugIn());
        prefs.edit().putBoolean("key_smart_power_supply", true).commit();
        assertEquals(BackgroundServiceClock.class.getName(), plugIn());

        // At local noon, morning is now minus 6 h (06:00) and night is now plus 6 h (18:00), and
        // plugIn returns null. Later checks move morning to 18:00 and expect
        // BackgroundServiceClock, then set 06:00 and 07:00 with smart mode off and expect
        // SelectAndStartActivityService.
        prefs.edit().putBoolean("key_not_show", true)
                .putLong("key_time_morning", now - 6 * HOUR).putLong("key_time_night", now + 6 * HOUR).commit();
        assertNull("outside the window", plugIn());
        prefs.edit().putLong("key_time_morning", now + 6 * HOUR).commit();
        assertEquals("before morning", BackgroundServiceClock.class.getName(), plugIn());
        prefs.edit().putLong("key_time_morning", now - 6 * HOUR).putLong("key_time_night", now - 5 * HOUR)
                .putBoolean("key_smart_power_supply", false).commit();
        assertEquals("after night", SelectAndStartActivityService.class.getName(), plugIn());
    }

    /** Puts the local time near noon, so a window of hours around now holds at any hour. */
    private long nearNoon() {
        long now = System.currentTimeMillis();
        // now / HOUR % 24 is the UTC hour. For hour 20: (12 - 20 + 36) % 24 - 12 = -8, giving
        // GMT-8 and 12:xx local time. For hour 3: 45 % 24 - 12 = 9. Adding 36 keeps the left side
        // of % positive, so offsets run from -12 to +11.
        long offset = ((12 - now / HOUR % 24) + 36) % 24 - 12;
        // Only a non-negative offset gets a "+" added, so 0 becomes GMT+0 and -8 becomes GMT-8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset));
        return now;
    }

    private String plugIn() {
        // Earlier starts are cleared, so the next recorded service is the one this broadcast
        // caused, or null if it caused none.
        shadowApp.clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Broadcasts are delivered through the main looper, so no receiver runs until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void selectAndStartActivityServiceOpensClockAndStops() {
        Service service = Robolectric.buildService(SelectAndStartActivityService.class).create().get();
        assertOpens(ClockActivity.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void smartModeOpensClockOnScreenOffUntilUnplugged() {
        Robolectric.buildService(BackgroundServiceClock.class).create();
        assertEquals(StopServiceBroadcastReceiver.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(ClockActivity.class);

        // Robolectric only records startService calls and does not create the service, so the
        // watcher is built by hand before unplugging.
        Robolectric.buildService(StopServiceBroadcastReceiver.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The watcher's response to unplugging is to stop BackgroundServiceClock by component.
        assertEquals(BackgroundServiceClock.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull("key_run_clock is false: no clock to close", shadowApp.getNextStartedActivity());
    }

    @Test
    public void oneShotLauncherOpensClockOrStartsSmartModeThenStops() {
        // StartServiceClockOreo chooses the same way plugIn did: the clock when no preferences are
        // set, BackgroundServiceClock in smart mode, and nothing inside the 06:00 to 18:00
        // key_not_show setting. It stops itself in all three cases.
        Service service = Robolectric.buildService(StartServiceClockOreo.class).create().get();
        assertOpens(ClockActivity.class);
        assertTrue(shadowOf(service).isStoppedBySelf());

        prefs.edit().putBoolean("key_smart_power_supply", true).commit();
        service = Robolectric.buildService(StartServiceClockOreo.class).create().get();
        assertEquals(BackgroundServiceClock.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // In smart mode no clock opens yet; the screen-off receiver does that later.
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());

        long now = nearNoon();
        prefs.edit().putBoolean("key_not_show", true)
                .putLong("key_time_morning", now - 6 * HOUR).putLong("key_time_night", now + 6 * HOUR).commit();
        service = Robolectric.buildService(StartServiceClockOreo.class).create().get();
        assertNull("outside the window", shadowApp.getNextStartedService());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unplugClosesTheOpenClock() {
        // setup() runs the lifecycle from create to resume, so the watcher has been started and
        // key_run_clock set before the unplug.
        ActivityController<ClockActivity> clock = Robolectric.buildActivity(ClockActivity.class).setup();
        Intent watcher = shadowApp.getNextStartedService();
        assertEquals(StopServiceBroadcastReceiver.class.getName(), watcher.getComponent().getClassName());
        // Building the watcher from the recorded intent gives it exactly the start intent that
        // ClockActivity sent.
        Robolectric.buildService(StopServiceBroadcastReceiver.class, watcher).create();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundServiceClock.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // Because key_run_clock is true, the watcher launches ClockActivity again. Robolectric
        // does not route that launch, so newIntent delivers it by hand, and isFinishing shows it
        // carried the close request.
        Intent close = shadowApp.getNextStartedActivity();
        assertEquals(ClockActivity.class.getName(), close.getComponent().getClassName());
        clock.newIntent(close);
        assertTrue(clock.get().isFinishing());
    }

    @Test
    public void olderWatcherPostsNotificationAndHandsOnChargerEvents() {
        // create followed by startCommand starts the service the way the system would, before its
        // foreground notification is read.
        Service service = Robolectric.buildService(WakeUpServiceClock.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.waiting_for_connection_to_charger),
                notification.extras.getString(Notification.EXTRA_TEXT));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The manifest receiver hears the broadcast too and starts its own service.
        assertTrue(shadowApp.getAllStartedServices().stream().anyMatch(
                i -> i.getComponent().getClassName().equals(StartServiceClockOreo.class.getName())));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // This older watcher also stops BackgroundServiceClock when the charger is unplugged.
        assertEquals(BackgroundServiceClock.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The flags are masked to the three launch flags, so all three must be set while any extra
     * flags are ignored.
     */
    private void assertOpens(Class<?> activity) {
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
