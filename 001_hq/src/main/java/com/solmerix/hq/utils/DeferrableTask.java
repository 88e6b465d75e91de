package com.solmerix.hq.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task that can be delayed on another thread.
 *
 */
public abstract class DeferrableTask {

    /*
     * This makes sure that once there are 4 instances that any new instances of
     * this class wait until one completes.
     */
    private final static int MAX_THREADS = 4;

    /*
     * Common executor used to run all instances of DeferrableTask.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(MAX_THREADS);

    /*
     * Guards scheduling and cancellation of the task.
     */
    private final Object lock = new Object();

    /*
     * This is returned when the task is scheduled, and cleared when the task is canceled.
     */
    private ScheduledFuture<?> taskFuture;

    /*
     * Captures whether or not the task was canceled. This is checked in the lock to
     * prevent a canceled task from being run.
     */
    private boolean canceled = false;

    /*
     * This is the runnable a thread is performing.
     */
    private Runnable currentTask;

    static {
        // Remove canceled tasks from the work queue
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * This runs the job this instance was configured with.
     */
    protected abstract void run();

    /**
     * Runs the runnable once on the shared executor as soon as possible.
     */
    public static DeferrableTask schedule(final Runnable run) {
        return schedule(run, 0);
    }

    public static DeferrableTask schedule(final Runnable run, final long delayMS) {
        final DeferrableTask task = new DeferrableTask() {

            @Override
            protected void run() {
                run.run();
            }
        };
        task.schedule(delayMS);
        return task;
    }

    /**
     * Perform this task immediately
     */
    public void schedule() {
        schedule(0);
    }

    /**
     * Performs this task after a delay.
     *
     * @param delay
     */
    public void schedule(final long delay) {
        // Rescheduling replaces any pending run, so only the latest scheduled call executes.
        synchronized (this.lock) {

            // Cancel anything before performing this one
            cancel();

            // Unset the canceled flag
            this.canceled = false;

            currentTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked under the lock so a cancel made before the run starts prevents
                        // it. A run already past this check continues.
                        synchronized (lock) {
                            if (canceled) {
                                return;
                            }
                        }

                        DeferrableTask.this.run();
                    }
                    catch (final Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            // At most MAX_THREADS tasks run at once across all instances; further tasks wait in
            // the queue.
            taskFuture = executor.schedule(currentTask, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * @return True if the task should no longer run
     */
    public boolean isCanceled() {
        // Read without the lock, so the value may be stale.
        return this.canceled;
    }

    /**
     * Cancel any pending job if it hasn't entered run().
     */
    public void cancel() {
        // Don't execute the pendingRunnable
        this.canceled = true;

        try {
            synchronized (this.lock) {
                if (this.taskFuture != null) {
                    // Passing false lets a task already running finish.
                    this.taskFuture.cancel(false);
                    this.taskFuture = null;
                }
            }
        }
        catch (final Throwable t) {}
    }
}
