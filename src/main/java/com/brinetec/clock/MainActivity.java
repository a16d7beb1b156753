package com.brinetec.clock;

/**
 * The clock screen opened while the phone is locked.
 */
public class MainActivity extends ClockActivity {
}
