/*
 * Pairs a Runnable with a Periodicity. Each time fire is called and the periodicity reports a
 * trigger is due, it runs the job on a fresh thread through a Runner. At most one Runner per job
 * is active: a new launch is refused until the previous thread has marked itself finished, and
 * that thread is joined before it is replaced. Trigger dates come straight from the periodicity.
 */
package com.dalvaza.util.scheduler;

import java.util.Date;

/** Represents a recurrent job instance.
*/
public class RecurrentJob {
    protected final Runnable job;
    protected final Periodicity periodicity;
    protected Runner runner;

    /**
     * Owns one thread for one execution of the job. The finished flag is guarded by the Runner's
     * monitor, so the scheduler thread sees the value set by the job thread.
     */
    protected static class Runner {
        protected final Runnable job;
        protected final ThreadRunner thread;
        protected boolean finished = false;
        
        protected class ThreadRunner extends Thread {
            public ThreadRunner() {
            }
            
            public void run() {
                try {
                    job.run();
                } finally {
                    // Set in finally, so a job that throws still counts as finished and does not
                    // block later launches for good.
                    setFinished();
                }
            }
        }

        public Runner(Runnable job) {
            this.job = job;
            thread = new ThreadRunner();
        }

        public void start() {
            thread.start();
        }
        
        public void join() throws InterruptedException {
            thread.join();
        }
        
        protected synchronized void setFinished() {
            finished = true;
        }
        
        public synchronized boolean isFinished() {
            return finished;
        }
    }
    
    public RecurrentJob(Runnable job, Periodicity periodicity) {
        this.job = job;
        this.periodicity = periodicity;
    }
    
    /** Wakes up the job if it needs to be fired.
    */
    public boolean fire() {
        if(periodicity.needTrigger()) {
            if(runner != null) {
                if(!runner.isFinished()) {
                    Scheduler.logger.debug("runner of " + job + " is still running, not launching it again");
                    return false;
                }
                Scheduler.logger.debug("joining old job");
                // Join the finished runner before starting a new one.
                try {
                    // The flag is set just before the job thread ends, so this join returns
                    // promptly. If interrupted, the interrupt status is restored and runner is
                    // cleared anyway, so the new launch still happens.
                    runner.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    runner = null;
                }
            }
            Scheduler.logger.debug("starting job " + job);
            runner = new Runner(job);
            runner.start();
            return true;
        } else {
            return false;
        }
    }
    
    public Date nextTrigger() {
        return periodicity.nextTrigger();
    }
    
    public Date nextTrigger(Date current) {
        return periodicity.nextTrigger(current);
    }
    
    public String toString() {
        return job.toString() + "/" + periodicity.toString();
    }
}
