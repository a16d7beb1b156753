/*
 * Checks the launcher screen: the launch intent resolves to StartActivity, the content shows the
 * waiting-for-charger text, and WakeUpServiceClockNew is the first service started. The second
 * test follows the auto-hide of the controls by advancing the main looper clock in fixed steps
 * between taps and touches.
 */
package com.brinetec.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensFullscreenScreenAndStartsChargerWatcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(StartActivity.class, activity.getClass());
        assertEquals(app.getString(R.string.waiting_for_connection_to_charger),
                ((TextView) activity.findViewById(R.id.fullscreen_content)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dummy_button).getVisibility());
        assertEquals(WakeUpServiceClockNew.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tappingContentTogglesControlsAndDummyButtonRestartsAutoHide() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        View content = activity.findViewById(R.id.fullscreen_content);
        View dummy = activity.findViewById(R.id.dummy_button);

        // The controls are already gone 100 ms after setup.
        idle(100);
        assertEquals("hidden 100 ms after start", View.GONE, controls.getVisibility());

        // A tap on the content shows both the controls and the action bar; they are visible after
        // 300 ms.
        content.performClick();
        idle(300);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(true, activity.getSupportActionBar().isShowing());

        // A second tap hides both at once, with no idling.
        content.performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(false, activity.getSupportActionBar().isShowing());

        // The dummy button is touched at t = 0 and again at t = 2 s. At t = 4 s, only 2 s have
        // passed since the last touch, so the controls are still shown. At t = 5 s a full 3 s have
        // passed and they are gone.
        content.performClick();
        idle(300);
        touch(dummy);
        idle(2000);
        touch(dummy);
        idle(2000);
        assertEquals("a touch restarts the 3 s countdown", View.VISIBLE, controls.getVisibility());
        idle(1000);
        assertEquals(View.GONE, controls.getVisibility());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view) {
        // Only an ACTION_DOWN with zero times and coordinates is dispatched; no ACTION_UP follows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
