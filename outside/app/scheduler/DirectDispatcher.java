/*
 * A singleton CoreDispatcher whose dispatch ignores the RunContext and passes each runnable to the
 * shared TaskDispatcher's queue, tagged with the direct context.
 */
package app.scheduler;

import dispatch.CoreDispatcher;

import execution.RunContext;

public final class DirectDispatcher extends CoreDispatcher {
    public static final DirectDispatcher INSTANCE = new DirectDispatcher();

    @Override
    public final void dispatch(RunContext context, Runnable runnable) {
        TaskDispatcher dispatcher = StringSearchUtils.dispatcher;
        BleTask taskContext = TaskContexts.directContext;
        dispatcher.queue.b(runnable, taskContext);
    }
}
