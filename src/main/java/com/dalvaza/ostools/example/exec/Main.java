/*
 * Runs the command given as arguments, as the user in TESTUSERNAME and TESTPASSWORD when
 * TESTUSERNAME is set, and relays the child's output and error streams to this process's, and this
 * process's input to the child, each on its own thread. The counter client, guarded by the Main
 * instance's monitor, holds the number of threads still to finish. main raises it, starts the
 * threads and blocks in waitClients until it reaches zero. It then destroys the process and
 * returns the exit code recorded by ProcessWaiter.
 */
package com.dalvaza.ostools.example.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Main {
    public class StreamForwarder extends Thread {
        protected final InputStream from;
        protected final OutputStream to;
        /**
         * When false, the thread ends without decrementing client, so main does not wait for it.
         */
        protected boolean counted = true;

        public StreamForwarder(InputStream from, OutputStream to) {
            this.from = from;
            this.to = to;
        }

        public void run() {
            try {
                for(;;) {
                    int c = from.read();
                    if(c == -1) break;
                    to.write(c);
                    // Flushing after each byte lets interactive output appear at once instead of
                    // waiting for a buffer to fill.
                    to.flush();
                }
                to.flush();
                from.close();
                to.close();
            } catch (IOException io) {
                io.printStackTrace();
            } finally {
                System.err.println("stream ended");
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                }
                // The finally block makes the count drop even when reading or writing throws.
                if(counted)
                    notifyEnd();
            }
        }
    }

    public class ProcessWaiter extends Thread {
        protected final com.dalvaza.ostools.Process p;
        /**
         * Written by this thread before notifyEnd and read by main after waitClients; both are
         * synchronized on the Main instance, so the write is visible.
         */
        protected int code;

        public ProcessWaiter(com.dalvaza.ostools.Process p) {
            this.p = p;
        }

        public int getCode() { return code; }

        public void run() {
            try {
                code = p.waitFor();
                System.err.println("process exited with code " + code);
            } finally {
                notifyEnd();
            }
        }
    }

    protected synchronized void notifyEnd() {
        client--;
        notifyAll();
    }

    protected synchronized void notifyStart(int clients) {
        client += clients;
        notifyAll();
    }

    /**
     * Interrupts are swallowed and the loop waits again, so only client reaching zero or below
     * releases the caller.
     */
    protected synchronized void waitClients() {
        while(client > 0)
            try {
                wait();
            } catch (InterruptedException e) {
            }
    }

    protected final String[] args;

    protected int client = 0;

    public Main(String[] args) {
        this.args = args;
    }

    protected com.dalvaza.ostools.Process exec(String username, String password, String[] args)
        throws IllegalArgumentException, IOException
    {
        if(username != null) {
            com.dalvaza.ostools.windows.Impersonate imp = new com.dalvaza.ostools.windows.Impersonate();
            // The environment is taken from the logged-on user. logoff runs in the finally block
            // whether exec returns or throws.
            imp.logon(username, password, null, 1);
            try {
                String[] env = imp.getEnvironment();
                return imp.exec(args, env);
            } finally {
                imp.logoff();
            }
        } else {
            return com.dalvaza.ostools.Process.exec(args);
        }
    }

    public int main () throws IOException {
        String username = System.getenv("TESTUSERNAME");
        String password = System.getenv("TESTPASSWORD");

        com.dalvaza.ostools.Process p = exec(username, password, args);
        System.err.println("spawned process");
        StreamForwarder fw1 = new StreamForwarder(p.getInputStream(), System.out);
        StreamForwarder fw2 = new StreamForwarder(p.getErrorStream(), System.err);
        StreamForwarder fw3 = new StreamForwarder(System.in, p.getOutputStream());
        // The input forwarder can block on reading this process's input indefinitely, so it is not
        // counted and is a daemon, letting the JVM exit without it.
        fw3.counted = false;
        fw3.setDaemon(true);
        ProcessWaiter pw = new ProcessWaiter(p);

        // Three counts cover fw1, fw2 and pw, the threads that call notifyEnd.
        notifyStart(3);
        fw1.start();
        fw2.start();
        fw3.start();
        pw.start();

        waitClients();

        p.destroy();

        return pw.getCode();
    }

    public static void main(String[] args) throws IOException {
        Main main = new Main(args);
        int code = main.main();
        // Exit code 0 returns normally; any other code is passed to System.exit.
        if(code != 0)
            System.exit(code);
    }
}
