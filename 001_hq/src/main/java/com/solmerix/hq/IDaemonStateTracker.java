/*
 * Tracks a daemon operation from start through progress and log messages to success, failure or
 * timeout.
 */
package com.solmerix.hq;

public interface IDaemonStateTracker {

    void start();

    void success();

    void failure(String errorMessage);

    void failOnTimeout(int timeoutInSeconds, String errorMessage, Runnable timeoutCallback);

    void setProgress(int progressPercentage);

    void logMessage(String details);

    String getDetails();
}
