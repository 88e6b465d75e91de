/*
 * Tracks one daemon operation and passes its start, progress, log messages, success and failure to
 * subclass handlers, while keeping every logged message for getDetails. An optional failure
 * timeout set by failOnTimeout is scheduled again on each progress or message call, and success or
 * failure cancels it. start must run before logMessage or getDetails, because it creates the
 * message buffer.
 */
package com.solmerix.hq.daemon;

import com.solmerix.hq.IDaemonStateTracker;
import com.solmerix.hq.utils.DeferrableTask;

public abstract class AbstractDaemonStateTracker implements IDaemonStateTracker {

	private StringBuilder details;
	
	private int failureTimeout;
	private DeferrableTask failureTimeoutTask;
	
	public AbstractDaemonStateTracker() {
	}
	
	@Override
	public void start() {
		details = new StringBuilder();
		
		handleStart();
	}
	
	@Override
	public void success() {
		cancelFailureTimeoutTask();
		
		DeferrableTask successTimeoutTask = new DeferrableTask() {
			protected void run() {
				handleSuccess();
			}
		};
		// handleSuccess runs 3000 ms later, not at once.
		successTimeoutTask.schedule(3000L);
	}
	
	@Override
	public void failure(String message) {
		// Reporting full progress first also schedules any timeout task again, just before it is
		// cancelled.
		setProgress(1000);
		
		cancelFailureTimeoutTask();
		
		handleFailure(message);
	}
	
	@Override
	public void setProgress(int progressOf1000) {
		defferFailureTimeoutTask();
		
		handleProgress(progressOf1000);
	}
	
	@Override
	public void logMessage(String message) {
		defferFailureTimeoutTask();
		
		details.append(message);
		details.append("\n");
		
		handleMessage(message);
	}
	
	@Override
	public void failOnTimeout(int timeout, final String message, final Runnable onTimeout) {
		failureTimeout = timeout;
		cancelFailureTimeoutTask();
		failureTimeoutTask = new DeferrableTask() {
			protected void run() {
				handleFailure(message);
				
				if (onTimeout != null) {
					onTimeout.run();
				}
			}
		};

		failureTimeoutTask.schedule(failureTimeout);
	}
	
	@Override
	public String getDetails() {
		return details.toString();
	}
	
	protected abstract void handleStart();
	
	protected abstract void handleSuccess();
	
	protected abstract void handleFailure(String message);
	
	protected abstract void handleProgress(int progress);
	
	protected abstract void handleMessage(String message);
	
	private void defferFailureTimeoutTask() {
		// A timeout of zero or less is scheduled once by failOnTimeout and never scheduled again
		// here.
		if (failureTimeoutTask != null && failureTimeout > 0) {
			failureTimeoutTask.schedule(failureTimeout);
		}
	}
	
	private void cancelFailureTimeoutTask() {
		if (failureTimeoutTask != null) {
			failureTimeoutTask.cancel();
			failureTimeoutTask = null;
		}
	}
	
}
