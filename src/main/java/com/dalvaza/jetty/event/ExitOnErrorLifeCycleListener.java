package com.dalvaza.jetty.event;

import com.dalvaza.bee.Queen;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.component.AbstractLifeCycle.AbstractLifeCycleListener;
import org.eclipse.jetty.util.component.LifeCycle;

/** Ends the process when a server, a connector or a context fails to start or stop. */
public class ExitOnErrorLifeCycleListener extends AbstractLifeCycleListener {
    /**
     * Stateless, so one shared instance serves every server, connector and context.
     */
    public static final ExitOnErrorLifeCycleListener INSTANCE = new ExitOnErrorLifeCycleListener();
    private static final Logger log = Logger.getLogger("bee");

    @Override
    public void lifeCycleFailure(LifeCycle event, Throwable cause) {
        // The cause is logged first so it is recorded before the process is ended.
        log.fatal("Failure of " + event, cause);
        Queen.exitOnFatalError();
    }
}
