/*
 * Reports daemon preparation through a user-visible Eclipse job. handleStart schedules a job that
 * keeps its progress monitor and idles until cancelled. handleProgress and handleMessage write to
 * that monitor, and handleSuccess or handleFailure cancel the job, the latter also showing an
 * error dialog. The monitor and job fields are shared between the caller's thread and the job's
 * worker thread.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.daemon.AbstractDaemonStateTracker;
import com.solmerix.hq.eclipse.CodeInsightsCore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EclipseDaemonStateTracker extends AbstractDaemonStateTracker {
    private IProgressMonitor monitor;
    private Job tracker;
    private int progressSoFar;

    @Override
    protected void handleProgress(int progress) {
        // Progress is a running total out of the 1000 units begun in the job. Values of 100 then
        // 250 report 100 then 150 units worked, and a value not above the last one is ignored.
        if (monitor != null && progress > progressSoFar) {
            monitor.worked(progress - progressSoFar);
            progressSoFar = progress;
        }
    }

    @Override
    protected void handleMessage(String message) {
        if (monitor != null) {
            monitor.subTask(message);
        }
    }

    @Override
    public void handleFailure(String message) {
        if (tracker != null) {
            tracker.cancel(); tracker = null;
        }
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final Shell shell = (window != null) ? window.getShell() : null;
        // Opened asynchronously on the UI thread so the caller does not wait on the dialog; shell
        // is null when no window is active.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog.openError(shell, "Preparing HQ", message));
    }

    @Override
    protected void handleStart() {
        final CountDownLatch latch = new CountDownLatch(1);
        // A start while a tracker job exists returns at once.
        if (tracker != null) {
            return;
        }
        // Progress starts again only with a new tracker job.
        progressSoFar = 0;
        tracker = new Job("Preparing HQ") {
            @Override
            protected IStatus run(IProgressMonitor pm) {
                monitor = pm;
                pm.beginTask("Preparing HQ", 1000);
                latch.countDown();
                while (!pm.isCanceled()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                if (pm.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                pm.done();
                return Status.OK_STATUS;
            }
        };
        tracker.setPriority(Job.INTERACTIVE);
        tracker.setSystem(false);
        tracker.setUser(true);
        tracker.schedule();
        try {
            // Waits up to 30 seconds for the job to store its monitor, so progress sent after this
            // returns can reach it; on timeout the method returns anyway.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CodeInsightsCore.log(e);
        }
    }

    @Override
    protected void handleSuccess() {
        if (tracker != null) {
            tracker.cancel(); tracker = null;
        }
    }
}
