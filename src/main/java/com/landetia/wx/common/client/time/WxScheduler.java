/*
 * A single shared wrapper over GWT's Scheduler: callers get it through get() and hand it commands
 * to run deferred.
 */
package com.landetia.wx.common.client.time;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;

/**
 * Schedules commands on GWT's Scheduler.
 */
public class WxScheduler {

    private static final WxScheduler INSTANCE = new WxScheduler();

    public static WxScheduler get() {
        return INSTANCE;
    }

    public void scheduleDeferred(ScheduledCommand command) {
        Scheduler.get().scheduleDeferred(command);
    }
}
