/*
 * Opens a slot-by-slot leaf enumeration session on an HTTP region store client and hands native
 * code one lazily filled stream per slot. The constructor requests the enumeration, starts a
 * daemon thread that pings the session every 2000 ms, builds a LazyDataDeletedSlotEnumerator for
 * each slot from the shared enumerator e, then passes the array to native init. close stops and
 * joins the ping thread, closes the session, the base enumerator and every slot stream, then
 * releases native state.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Enumerator;
import com.dalvaza.gni.GNI;

import exa.io2.atom.FPIStream;

import java.io.IOException;

public class LazyHTTPRegionEnumerator extends Enumerator {

    /**
     * Pings one enumeration session in a loop until end is called or pings keep failing.
     */
    static class EnumerateSessionPingThread extends Thread {

        EnumerateSessionPingThread(final HTTPRegionStoreClient client, final long sessionId) {
            super("EnumerateSessionPingThread." + sessionId);
            setDaemon(true);
            this.client = client;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            // Counts consecutive ping failures and is reset after a ping plus a full sleep; failed
            // pings are retried at once without sleeping, so the fifth failure in a row stores the
            // exception and ends the thread. An interrupted sleep restarts the loop without
            // resetting the count.
            int errorCount = 0;
            while (!stopped) {
                try {
                    client.enumerateSessionPing(sessionId);
                    sleep(2000);
                    errorCount = 0;
                } catch (final InterruptedException e) {}
                catch (final IOException e) {
                    // try 5 times to ping again.
                    if (++errorCount < 5) {
                        continue;
                    }
                    exception = e;
                    break;
                }
            }
        }

        /**
         * Sets the stop flag and reports a stored ping failure; the loop only checks the flag
         * between pings, so the thread may still be sleeping when this returns.
         */
        public void end() throws IOException {
            stopped = true;
            if (exception != null) {
                throw exception;
            }
        }

        private boolean stopped = false;

        private HTTPRegionStoreClient client;

        private long sessionId;

        private IOException exception = null;

    }

    public LazyHTTPRegionEnumerator(final HTTPRegionStoreClient client, final byte[] prefix, final boolean prefixOnly)
            throws IOException {

        this.client = client;
        e = client.enumerateLeafBySlots(prefix, prefixOnly, true);

        // Both the ping thread and every session close use this id.
        sessionId = e.getSessionId();

        pingThread = new EnumerateSessionPingThread(client, sessionId);
        pingThread.start();
        // let's have the maximum priority for this thread
        pingThread.setPriority(Thread.MAX_PRIORITY);

        // One stream per slot, indexed by slot id; each stream constructor fetches its slot's
        // first leaf from e, so a failure partway leaves the later entries null.
        streams = new FPIStream[e.nbSlots()];

        try {
            for (int i = 0; i < e.nbSlots(); ++i) {
                streams[i] = new LazyDataDeletedSlotEnumerator(e, prefix, i, prefixOnly);
            }
        } catch (final IOException ex) {
            // Stops pinging, closes the session and closes only the streams already built,
            // swallowing their errors so the caller receives the original exception.
            try {
                pingThread.end();
            } catch (final IOException ignored) {
                // ignore
            }
            try {
                client.enumerateSessionClose(sessionId);
            } catch (final Exception ignored) {
                // ignore
            }
            for (final FPIStream stream : streams) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (final Exception ignored) {
                        // ignore
                    }
                }
            }
            throw ex;
        }

        // Native init gets the array only after every slot stream exists.
        init(streams);
    }

    public LazyHTTPRegionEnumerator(final HTTPRegionStoreClient client, final byte[] prefix) throws IOException {
        this(client, prefix, false);
    }

    public LazyHTTPRegionEnumerator(final HTTPRegionStoreClient client) throws IOException {
        this(client, new byte[0], false);
    }

    @Override
    public synchronized void close() throws IOException {

        // The closed flag makes later close calls do nothing.
        if (!closed) {
            try {
                if (pingThread != null) {
                    try {
                        // end may rethrow a ping failure, but the finally block still closes the
                        // session, the base enumerator and each slot stream before that exception
                        // leaves close; if join is interrupted, the thread reference is kept.
                        pingThread.end();
                        pingThread.join();
                        pingThread = null;
                    } catch (final InterruptedException e) {
                        // ignore
                    }
                }

            } finally {
                try {
                    client.enumerateSessionClose(sessionId);
                } catch (final Exception e) {
                    // ignore
                }
                super.close();
                closed = true;
                for (int i = 0; i < e.nbSlots(); ++i) {
                    streams[i].close();
                }
                nativeFinalize();
            }
        }
    }

    /* native methods */
    private native void init(FPIStream[] streams);

    private HTTPRegionStoreClient client = null;
    private FPIStream[] streams = null;
    private HTTPRegionLeafBySlotsEnumerator e;
    private EnumerateSessionPingThread pingThread;

    private long sessionId;

    private boolean closed = false;

    /** Load the library once when the class is loaded */
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds.service"));
    }
}
