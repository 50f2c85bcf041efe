/*
 * Wraps a Timer that runs one task repeatedly: start schedules the stored action after the
 * configured delay and then every interval milliseconds, and stop cancels the whole timer.
 */
package com.galsavex.privacy.daemon;

import java.util.Timer;

public abstract class Daemon<T extends DaemonTask> extends Timer {

    private DaemonTask action;
    private long interval;
    private boolean running = true;
    private String name = null;
    //Delay in milliseconds before task is to be executed.
    private long delay = 0;


    public Daemon(final String name, final long interval, final T action) {
        this.name = name;
        this.action = action;
        this.interval = interval;
    }

    public void start() {
        // Delay and interval are read only here, so setDelay and setInterval must come before
        // start, and a task scheduled twice throws IllegalStateException.
        schedule(action, delay, interval);
        running = true;
    }

    public void stop() {
        // A cancelled Timer takes no new tasks, so start cannot follow stop.
        cancel();
        running = false;
    }

    public void setAction(DaemonTask task) {
        this.action = task;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean getRunning() {
        return running;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public String getName() {
        return name;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isRunning() {
        return running;
    }

    public DaemonTask getAction() {
        return action;
    }


}
