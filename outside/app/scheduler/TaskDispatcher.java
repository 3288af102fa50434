package app.scheduler;

import U1.c_2;

import dispatch.BaseDispatcher;

import execution.RunContext;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Abstract dispatcher that hands every runnable, ignoring the RunContext, to its queue with
 * TaskContexts.defaultContext; DirectDispatcher uses a TaskDispatcher's queue the same way but
 * with the direct context.
 */
public abstract class TaskDispatcher extends BaseDispatcher {

    public c_2 queue;

    @Override
    public final void dispatch(RunContext context, Runnable runnable) {
        c_2 scheduler = this.queue;
        // static read that makes sure the scheduler class is initialized
        AtomicLongFieldUpdater stateUpdater = c_2.o;
        scheduler.b(runnable, TaskContexts.defaultContext);
    }
}
