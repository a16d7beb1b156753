/*
 * Turns each start of the service into one launch of ClockActivity in a new task, then ends at
 * once so nothing keeps running after the screen opens.
 */
package com.brinetec.clock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * One-shot service started by PowerConnectionReceiver, which has already checked the preferences:
 * on creation it opens ClockActivity, then stops itself.
 */
public class SelectAndStartActivityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("SelectAndStartActivity", "onCreate");
        super.onCreate();
        final Intent intent = new Intent(SelectAndStartActivityService.this, ClockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Because the service stops inside onCreate, the next start creates it again and launches
        // the clock again.
        stopSelf();
    }
}
