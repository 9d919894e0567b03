/*
 * start() posts the first tick after intervalMillis (500 ms). Each tick runs the task and then
 * reposts itself, so runs are spaced 500 ms plus the task's own running time. stop() removes any
 * pending tick and clears the running flag, which lets start() begin a new chain.
 */
package com.mivorio.dev640283.app692965;

import android.os.Handler;

/**
 * A task that recurs at a regular interval using a handler
 * on the thread that created it.
 */
public final class PeriodicTask {
    Handler handler;
    Runnable tick;

    Runnable task;
    int intervalMillis = 500;
    private boolean running;

    public PeriodicTask(Runnable task) {
        this.task = task;
        this.tick = new Runnable() {
            @Override public final void run() {
                // If task is null, the tick does not repost, so the chain ends even though running
                // stays true.
                if (PeriodicTask.this.task != null) {
                    PeriodicTask.this.task.run();
                    PeriodicTask.this.handler.postDelayed(PeriodicTask.this.tick, PeriodicTask.this.intervalMillis);
                }
            }
        };
        // Created without a looper argument, so ticks run on the thread that constructed this
        // object.
        this.handler = new Handler();
    }


    public final void start() {
        // This guard keeps a second start() from posting a parallel chain of ticks.
        if (!this.running) {
            this.handler.postDelayed(this.tick, this.intervalMillis);
            this.running = true;
        }
    }


    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }

}
