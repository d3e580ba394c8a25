package com.smart.android.smartcus.modules;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once, the given number of seconds from now, on a timer thread (not the main thread).
 */
public class NSTimer {

    public static void scheduledTimerWithTimeInterval(int seconds, TimerTask task) {
        new Timer(true).schedule(task, seconds * 1000L);
    }
}
