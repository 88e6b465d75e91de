/*
 * Base for hidden system jobs that can be triggered repeatedly, each trigger restarting the job's
 * delay.
 */
package com.solmerix.hq.eclipse.core.util;

import org.eclipse.core.runtime.jobs.Job;

public abstract class DeferrableJob extends Job {

    public DeferrableJob(String name) {
        super(name);

        setSystem(true);
        setUser(false);
    }

    public synchronized void trigger(int delay) {
        if (getState() == NONE) {
            schedule(delay);
        } else if (getState() == SLEEPING) {
            wakeUp(delay);
        } else if (getState() == WAITING) {
            // A waiting job is put to sleep first so that wakeUp can apply the new delay. A
            // running job instead gets cancel() followed by schedule(delay).
            sleep();
            wakeUp(delay);
        } else {
            cancel();
            schedule(delay);
        }
    }

}
