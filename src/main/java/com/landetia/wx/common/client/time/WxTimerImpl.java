/*
 * Adapts a GWT Timer to WxTimer: the inner timer forwards each firing to the abstract run, and
 * cancel and scheduleRepeating pass straight through.
 */
package com.landetia.wx.common.client.time;

import com.google.gwt.user.client.Timer;

/**
 * A WxTimer on a GWT Timer; the caller writes run().
 */
public abstract class WxTimerImpl implements WxTimer {

    private final Timer timer = new Timer() {

        @Override
        public void run() {
            WxTimerImpl.this.run();
        }
    };

    public abstract void run();

    @Override
    public void cancel() {
        timer.cancel();
    }

    @Override
    public void scheduleRepeating(int periodMillis) {
        timer.scheduleRepeating(periodMillis);
    }
}
