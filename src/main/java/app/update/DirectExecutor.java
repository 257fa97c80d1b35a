package app.update;

import java.util.concurrent.Executor;

/** Runs each task on the calling thread. */
public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable runnable) {
        // No queueing: any exception from the task propagates to the caller of execute.
        runnable.run();
    }
}
