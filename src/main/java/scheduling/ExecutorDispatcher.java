/*
 * Holds the collaborators a dispatcher works with: an executor, a work scheduler, an event store,
 * an event sink and a clock, each set once in the constructor. Its static logger is shared by all
 * instances and named after DispatchRuntime, so its messages appear under that name.
 */
package scheduling;

import clock.Clock;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import runtime.DispatchRuntime;

import sink.EventSink;

import store.EventStore;

import work.WorkScheduler;

public final class ExecutorDispatcher implements Dispatcher {
    public final EventSink eventSink;
    public final Executor executor;
    public final WorkScheduler workScheduler;
    public final EventStore eventStore;
    public final Clock clock;
    public static final Logger LOGGER = Logger.getLogger(DispatchRuntime.class.getName());

    public ExecutorDispatcher(Executor executor, WorkScheduler workScheduler, EventStore eventStore, EventSink eventSink, Clock clock) {
        this.executor = executor;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.eventSink = eventSink;
        this.clock = clock;
    }
}
