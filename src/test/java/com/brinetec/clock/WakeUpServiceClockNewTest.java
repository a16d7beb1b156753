/*
 * Tests WakeUpServiceClockNew, started fresh before each test. It covers the target of a
 * notification tap and which clock activity each sequence of broadcasts opens, depending on
 * screen-off and unlock, on key_smart_power_supply and on key_run_clock. opened sends one
 * broadcast, lets the looper deliver it and takes the next started activity, so each call checks
 * only what that one broadcast caused.
 */
package com.brinetec.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeUpServiceClockNewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private WakeUpServiceClockNew service;

    @Before
    public void startWatcher() {
        // create followed by startCommand starts the watcher the way the system would, so its
        // receivers are live in every test.
        service = Robolectric.buildService(WakeUpServiceClockNew.class).create().startCommand(0, 1).get();
    }

    @Test
    public void notificationTapOpensUnlockedClock() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotLockedScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void plugInOpensTheClockForTheLockState() {
        // Plugging in while unlocked opens NotLockedScreenActivity. After a screen-off it opens
        // MainActivity, and after ACTION_USER_PRESENT it opens NotLockedScreenActivity again.
        // Screen-off and unlock open nothing by themselves.
        assertEquals(NotLockedScreenActivity.class.getName(), opened(Intent.ACTION_POWER_CONNECTED));
        assertNull(opened(Intent.ACTION_SCREEN_OFF));
        assertEquals(MainActivity.class.getName(), opened(Intent.ACTION_POWER_CONNECTED));
        assertNull(opened(Intent.ACTION_USER_PRESENT));
        assertEquals(NotLockedScreenActivity.class.getName(), opened(Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void smartModeOpensOnScreenOffWhileCharging() {
        // In smart mode, plugging in opens nothing, and a screen-off opens MainActivity only
        // between POWER_CONNECTED and POWER_DISCONNECTED.
        prefs.edit().putBoolean("key_smart_power_supply", true).commit();
        assertNull("not charging", opened(Intent.ACTION_SCREEN_OFF));
        assertNull(opened(Intent.ACTION_POWER_CONNECTED));
        assertEquals(MainActivity.class.getName(), opened(Intent.ACTION_SCREEN_OFF));
        assertNull(opened(Intent.ACTION_POWER_DISCONNECTED));
        assertNull("unplugged", opened(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void nothingOpensWhileTheClockRuns() {
        // With key_run_clock true, nothing opens, in smart mode or plain mode.
        prefs.edit().putBoolean("key_run_clock", true).putBoolean("key_smart_power_supply", true).commit();
        assertNull(opened(Intent.ACTION_POWER_CONNECTED));
        assertNull(opened(Intent.ACTION_SCREEN_OFF));
        prefs.edit().putBoolean("key_smart_power_supply", false).commit();
        assertNull(opened(Intent.ACTION_POWER_CONNECTED));
    }

    private String opened(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // Removes and returns one started activity, or null if the broadcast opened nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }
}
