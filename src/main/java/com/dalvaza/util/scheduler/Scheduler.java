/*
 * Keeps a shared list of recurrent jobs and one background TickRunner thread. Holding the
 * scheduler's monitor, that thread repeatedly computes the earliest next trigger among all jobs,
 * waits until then, and calls fire on every job once that date is reached. Adding or removing a
 * job goes through the singleton instance, changes the list under the same monitor and calls
 * notifyAll, so the waiting thread recomputes its wake-up date. The thread starts when a job is
 * added to an empty scheduler and stops once the list becomes empty. A main entry point turns
 * command-line options into a Periodicity and schedules an external command with it.
 */
package com.dalvaza.util.scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** Central scheduler.
*/
public class Scheduler {
    protected static final Logger logger = Logger.getLogger("com.dalvaza.util.scheduler.Scheduler");

    /**
     * Singleton behind the static addJob, removeJob and getNextJobDate methods.
     */
    protected final static Scheduler instance = new Scheduler();

    /**
     * Current tick thread, or null when none runs; read and written only under the instance
     * monitor.
     */
    protected TickRunner runner;
    
    protected final List<RecurrentJob> jobs = new ArrayList<RecurrentJob>();
    
    protected class TickRunner extends Thread {
        public void run() {
        	try {
        		logger.debug("started runner thread");
        		// The monitor is held for the whole loop and released only inside wait, which is
        		// what lets addJob and removeJob change the list while this thread sleeps.
        		synchronized(Scheduler.this) {
                    while(jobs.size() != 0) {
                        logger.trace("computing next date");
                        Date now = new Date();
                        Date wakeUp = getNextJobDateInternalUnlocked(now);
                        // No next date gives Long.MAX_VALUE, which means wait with no timeout.
                        // Example: with the earliest trigger 1500 ms after now, sleep is 1500. A
                        // trigger already passed gives zero or less, and the jobs are fired
                        // instead.
                        long sleep = wakeUp != null ? (wakeUp.getTime() - now.getTime()): Long.MAX_VALUE;
                        logger.trace("computed next date: " + (wakeUp != null ? wakeUp: "(none)") + " in " + sleep + "ms.");
                        
                        if(sleep > 0) {
                            try {
                                if(sleep != Long.MAX_VALUE) {
                                    logger.debug("sleeping " + Long.toString(sleep) + " ms. until " + wakeUp );
                                    Scheduler.this.wait(sleep);
                                    
                                    if(logger.isTraceEnabled()) {
                                        Date after = new Date();
                                        long lap = after.getTime() - now.getTime();
                                        logger.trace("slept " + Long.toString(lap) + " ms.");
                                    }
                                } else {
                                    logger.debug("waiting for a change in schedulers");
                                    // Woken by the notifyAll in addJobInternal or
                                    // removeJobInternal, after which the loop recomputes the date.
                                    Scheduler.this.wait();
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            logger.debug("woke up");
                        } else {
                            // Every job is offered a fire, and each checks its own periodicity, so
                            // only due jobs start. Each job starts its own thread, so the loop is
                            // not held up by the job's work.
                            for(final RecurrentJob job: jobs) {
                                if(job.fire()) {
                                    logger.debug("fired job " + job);
                                }
                            }
                        }
                    }
                    logger.debug("exited main loop (jobs queue empty)");
                    // Cleared only if this thread is still the registered one. ensureStopped may
                    // already have cleared the field, and a later addJob may have installed a
                    // newer runner that must not be lost.
                    if(runner == this) {
                        runner = null;
                    }
        		}
        	} catch (Exception e) {
        		logger.error("caught critical error in scheduler runner", e);
        	} finally {
        		logger.debug("ended runner thread");
        	}
        }
    }
    
    /**
     * Called from addJobInternal with the monitor held; while a runner exists it does nothing.
     */
    protected synchronized void ensureStarted() {
    	if(jobs.size() != 0 && runner == null) {
    		logger.debug("starting runner");
    		runner = new TickRunner();
    		runner.start();
    		logger.debug("started runner");
    	}
    }

    /**
     * Acts only when the list is empty and a runner is registered, so a removal that leaves other
     * jobs does nothing here.
     */
    protected void ensureStopped() {
    	TickRunner run = null;
    	synchronized(this) {
	    	if(jobs.size() == 0 && runner != null) {
	    		logger.debug("stopping runner");
	    		run = runner;
	    		runner = null;
	    	}
    	}

    	// Join outside the lock so the runner can leave its loop.
    	if(run != null) {
    	    try {
                // The runner returns from wait after the notifyAll in removeJobInternal, finds the
                // list empty and ends, so this join completes.
                run.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
    		logger.debug("stopped runner");
    	}
    }

    /**
     * Wraps and appends the job, starts the tick thread if needed, and wakes a waiting thread so
     * that a job due before the current wake-up date is not missed.
     */
    protected synchronized RecurrentJob addJobInternal(Runnable job, Periodicity period) {
        logger.debug("adding job " + job);
        RecurrentJob rjob = new RecurrentJob(job, period);
        jobs.add(rjob);
        ensureStarted();
        
        // Signal that the set of jobs was updated.
        notifyAll();
        logger.debug("added job " + rjob);
        return rjob;
    }

    /**
     * Matches by identity and removes only the first match. An unknown job leaves the list
     * unchanged, but the waiting thread is still woken and re-evaluates.
     */
    public void removeJobInternal(RecurrentJob job) {
        synchronized(this) {
            logger.debug("removing job " + job);
            for(int i = 0; i < jobs.size(); i++) {
                if(jobs.get(i) == job) {
                    jobs.remove(i);
                    break;
                }
            }
            
            notifyAll();
        }
        ensureStopped();
    }

    /**
     * Caller must hold the monitor. Returns the earliest non-null next trigger, or null when no
     * job has one; for triggers 500 and 200 ms after current, the 200 ms one wins.
     */
    protected Date getNextJobDateInternalUnlocked(Date current) {
        long minTime = Long.MAX_VALUE;
        Date wakeUp = null;
        
        // Compute the expiry of the next job if we were to wake up now.
        for(final RecurrentJob job: jobs) {
            Date next = job.nextTrigger(current);
            if(next != null) {
                long lnext = next.getTime();
                if(lnext < minTime) {
                    minTime = lnext;
                    wakeUp = next;
                }
            }
        }
        return wakeUp;
    }
    
    /**
     * Locked variant for callers outside the tick thread.
     */
    protected synchronized Date getNextJobDateInternal(Date current) {
        return getNextJobDateInternalUnlocked(current);
    }
    
    public static RecurrentJob addJob(Runnable job, Periodicity period) {
        return instance.addJobInternal(job, period);
    }

    public static void removeJob(RecurrentJob job) {
        instance.removeJobInternal(job);
    }
    
    public static Date getNextJobDate(Date start) {
        return instance.getNextJobDateInternal(start);
    }
    
    public static Date getNextJobDate() {
        Date current = new Date();
        return getNextJobDate(current);
    }
    
    /**
     * Runs an external command line via Runtime.exec, copies its output and error lines to
     * System.out and System.err, and waits for it to exit. Failures are logged as warnings rather
     * than thrown, so the calling Runner still finishes normally.
     */
    public static class ProcessExecuteJob implements Runnable {
        protected final String args;
        protected String lastLine;
        
        protected class OutputReader extends Thread {
            private final InputStream is;
            private final OutputStream os;
            private final boolean store;
            
            /**
             * When store is true, each line read becomes lastLine, which is shared with the
             * enclosing job.
             */
            OutputReader(InputStream is, OutputStream os, boolean store) {
                this.is = is;
                this.os = os;
                this.store = store;
            }

            OutputReader(final InputStream is, final boolean store) {
                this(is, null, store);
            }
            
            OutputReader(final InputStream is) {
            	this(is, false);
            }
            
            OutputReader(final InputStream is, OutputStream os) {
                this(is, os, false);
            }

            public void run() {
                try {
                    final BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    final Writer output = new OutputStreamWriter(os, "UTF-8");

                    String line;
                    // Each line is written back with a newline and flushed at once, so the output
                    // of both readers appears line by line as it arrives. A read error ends the
                    // copy silently.
                    while((line = input.readLine()) != null) {
                        if(store) {
                            lastLine = line;
                        }
                        if(os != null) {
                            output.write(line + "\n");
                            output.flush();
                        }
                    }
                    input.close();
                } catch(final IOException e) {
                    // Ignore
                }
            }

            public String toString() {
                return "ProcessExecuteJob(" + args + ")";
            }
        }
        
        public ProcessExecuteJob(String args) {
            this.args = args;
        }
        
        public void run() {
            final Runtime rt = Runtime.getRuntime();
            try {
                logger.debug("starting " + args);
                final Process child = rt.exec(args);
                child.getErrorStream();
                new OutputReader(child.getInputStream(), System.out).start();
                new OutputReader(child.getErrorStream(), System.err, true).start();
                final int code = child.waitFor();
                logger.debug("process returned exit code " + code);
                // A non-zero exit becomes an IOException only so that the catch below logs it as a
                // warning.
                if(code != 0) {
                    throw new IOException("program " + args + " returned code " + code);
                }
           } catch (InterruptedException ie) {
               Thread.currentThread().interrupt();
               logger.warn(ie);
           } catch (IOException io) {
               logger.warn(io);
           }
        }
    }
    
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Takes alternating title and value entries and applies each cron expression to the period it
     * names. It then fixes every period ordered after the highest one given to its minimum.
     * Example: if the highest given ordinal is 3, ordinals 4 onward are fixed; if that highest is
     * WEEK, fixing starts two places after it.
     */
    public static Periodicity parseCron(String[] args) throws IllegalArgumentException {
        final Periodicity period = new Periodicity();
        int maxPeriodType = -1;
        for(int i = 0; i < args.length; i += 2) {
            final String title = args[i];
            final String value = args[i + 1];
            final Periodicity.PeriodId type = period.getPeriodIdFromTitle(title);
            if(type.ordinal() > maxPeriodType) {
                maxPeriodType = type.ordinal();
            }
            period.setCrontabExpression(type, value);
        }
        
        // Special case: when the week is the last given period, the following period is left unfixed too.
        if(maxPeriodType == Periodicity.PeriodId.WEEK.ordinal()) {
            maxPeriodType += 1;
        }
        
        // Compute unspecified entries
        for(int i = maxPeriodType + 1; i < Periodicity.PeriodId.values().length; i++ ) {
            period.setFixedToMin(Periodicity.PeriodId.values()[i]);
        }
        logger.trace("parsed expression: " + period);
        return period;
    }
    
    // Usage: ... [--(year|month|day|hour|minute|second|millisecond)=<cron-settings>] <command>
    public static void main(String args[]) throws Exception {
        BasicConfigurator.configure();
        logger.setLevel(Level.TRACE);
        
        if(args.length == 0) {
            System.err.println("usage: ... [--(year|month|day|hour|minute|second|millisecond)=<cron-settings>] <command>");
            return;
        }
        
        String command = null;
        final List<String> cronArgs = new ArrayList<String>();
        for(final String arg: args) {
            // An argument starting with -- becomes a title and value pair split at the first '=',
            // so --minute=5 gives minute and 5. Any other argument is the single command.
            if(arg.substring(0, 2).equals("--")) {
                final int pos = arg.indexOf('=');
                final String opt = arg.substring(2, pos);
                final String optArg = arg.substring(pos + 1);
                cronArgs.add(opt);
                cronArgs.add(optArg);
            } else {
                if(command != null) {
                    throw new Exception("duplicate command seen");
                }
                command = arg;
            }
        }

        // Options are parsed before the command check, so a bad option is reported first.
        final Periodicity period = Scheduler.parseCron(cronArgs.toArray(new String[0]));
        if(command == null) {
            throw new Exception("no command defined");
        }
        final Runnable job = new ProcessExecuteJob(command);

        logger.info("starting \"" + command + "\" with cron settings: " + period);

        addJob(job, period);
        // The scheduler works on its own thread, so the main thread only has to stay alive.
        while(true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
