/*
 * Wraps a Runnable as a ScheduledTask carrying a long time value and a BleTask context. run
 * delegates to the wrapped task, and toString joins its simple class name, identity address, time
 * and context.
 */
package app.scheduler;

import dispatch.ObjectIds;

public final class RunnableTask extends ScheduledTask {

    public final Runnable task;

    public RunnableTask(Runnable runnable, long nanoTime, BleTask bleTask) {
        super(nanoTime, bleTask);
        this.task = runnable;
    }

    @Override
    public final void run() {
        try {
            this.task.run();
        } finally {
            this.dispatcher.getClass();
        }
    }

    @Override
    public final String toString() {
        Runnable runnable = this.task;
        return "Task[" + runnable.getClass().getSimpleName() + "@" + ObjectIds.address(runnable) + ", " + this.nanoTime + ", " + this.dispatcher + ']';
    }
}
