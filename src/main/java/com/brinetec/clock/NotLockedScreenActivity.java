package com.brinetec.clock;

/**
 * The clock screen opened while the phone is unlocked.
 */
public class NotLockedScreenActivity extends ClockActivity {
}
