/*
 * Base runnable for scheduled work, holding a mutable long time and a BleTask context.
 */
package app.scheduler;

public abstract class ScheduledTask implements Runnable {
    public long nanoTime;
    public BleTask dispatcher;

    public ScheduledTask(long nanoTime, BleTask bleTask) {
        this.nanoTime = nanoTime;
        this.dispatcher = bleTask;
    }
}
