/*
 * Exercises KenAgent, the host agent, as built from a generated configuration in which it
 * supervises a process named sleeper running sleep 60. Each test gets a started agent from
 * agent(), which writes the beegistry file and loads it through Queen, and stops it in a finally
 * block. Since the agent starts processes in a thread, the helpers poll: status asks once with
 * waitFixedStatus set, and started repeats that until a live, new pid reports started. Real child
 * processes are checked through ProcessHandle by pid, arguments, command and liveness.
 */
package com.dalvaza.bee.ken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.bee.DirectoryLoader;
import com.dalvaza.bee.DirectoryRPC;
import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.Queen;

import exa.bee.StringValue;
import exa.bee.ken2.GetProcessStatus;
import exa.bee.ken2.KenProcessStatus;
import exa.bee.ken2.RegisterProcess;
import exa.bee.ken2.RestartProcess;
import exa.bee.ken2.RestartProcess2;
import exa.bee.ken2.RestartProcessAnswer;
import exa.bee.ken2.StartProcess;
import exa.bee.ken2.StopProcess;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host agent as configuration builds it, supervising a sleep process. */
public class KenAgentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Asks for the named process's status with waitFixedStatus set; an unknown name throws
     * KenProcessNotFoundException, as the first test checks.
     */
    private static KenProcessStatus status(KenAgent agent, String name) throws Exception {
        GetProcessStatus get = new GetProcessStatus();
        get.setName(name);
        get.setWaitFixedStatus(true);
        return agent.getProcessStatus(get);
    }

    /** Waits for the process to run under a live pid other than the given one (the agent forks it in a thread). */
    private static KenProcessStatus started(KenAgent agent, long notPid) throws Exception {
        KenProcessStatus s = status(agent, "sleeper");
        // Polls at most 100 times, 100 ms apart, about ten seconds, until the status is started,
        // the pid differs from notPid and a process with that pid exists; passing 0 accepts the
        // first start.
        for (int i = 0; i < 100 && (s.getPid() == notPid || !ProcessHandle.of(s.getPid()).isPresent()
                || !"started".equals(s.getStatus())); i++) {
            Thread.sleep(100);
            s = status(agent, "sleeper");
        }
        // The loop may also end by running out of tries, so the expected state is asserted here.
        assertEquals("started", s.getStatus());
        assertNotEquals(notPid, s.getPid());
        return s;
    }

    private KenAgent agent() throws Exception {
        return agent("");
    }

    /** A started agent of a configuration that describes sleeper, a sleep process, with the given keys too. */
    private KenAgent agent(String keys) throws Exception {
        File f = tmp.newFile();
        // keys goes right after processName, so a caller can add keys such as the directory ones
        // of restartProcess2IsServed. runDir and installDir point into the temporary folder, and
        // the process list describes sleeper as sleep with the single argument 60 and a restart
        // delay of 100.
        Files.write(f.toPath(), ("<beegistry><key name='processName'>main</key>" + keys
            + "<key name='runDir'>" + tmp.getRoot() + "/run</key><key name='installDir'>" + tmp.getRoot() + "</key>"
            + "<key name='kenTest'><KenAgent xmlns='exa:com.dalvaza.bee.ken'/></key>"
            + "<key name='ken.agent.process'><KenProcessList xmlns='exa:com.dalvaza.bee.ken'><descriptions>"
            + "<KenProcessDescription xmlns='exa:exa.bee.ken2' xmlns:b='exa:exa.bee'><name>sleeper</name>"
            + "<executable>sleep</executable><args><b:StringValue><b:value>60</b:value></b:StringValue></args>"
            + "<restartDelay>100</restartDelay></KenProcessDescription>"
            + "</descriptions></KenProcessList></key></beegistry>").getBytes(StandardCharsets.UTF_8));
        Queen.loadConfiguration(f.toURI().toString(), "", null);
        KenAgent agent = (KenAgent) Queen.getKey("kenTest");
        agent.start();
        return agent;
    }

    @Test
    public void startsStopsAndRestartsAKilledProcess() throws Exception {
        KenAgent agent = agent();
        try {
            agent.startProcess(new StartProcess().withName("sleeper"));
            KenProcessStatus s = started(agent, 0);
            ProcessHandle p = ProcessHandle.of(s.getPid()).get();
            // The live process's first argument shows the configured argument list reached the
            // command.
            assertEquals("60", p.info().arguments().get()[0]);

            // Killing it from outside counts as an unexpected exit: the agent must start a new
            // process under another pid and count one unexpected restart.
            p.destroyForcibly();
            p.onExit().get();
            s = started(agent, p.pid());
            assertEquals(1, s.getNbUnexpectedRestarts());

            RestartProcess restart = new RestartProcess();
            restart.setName("sleeper");
            restart.setWaitFixedStatus(true);
            // With waitFixedStatus the restart returns with the status started again; the old pid
            // must then be gone and a new one running.
            agent.restartProcess(restart);
            assertEquals("started", status(agent, "sleeper").getStatus());
            // orElse(null) covers the old process having already ended, in which case the liveness
            // check below passes at once.
            p = ProcessHandle.of(s.getPid()).orElse(null);
            s = started(agent, s.getPid());
            assertFalse(p != null && p.isAlive());

            StopProcess stop = new StopProcess();
            stop.setName("sleeper");
            agent.stopProcess(stop);
            // After the stop the status reads stopped and no process with the last pid remains.
            assertEquals("stopped", status(agent, "sleeper").getStatus());
            assertFalse(ProcessHandle.of(s.getPid()).isPresent());
        } finally {
            agent.stop();
        }
        // Even after agent.stop, an unknown process name throws, with the name as the message.
        try {
            status(agent, "nope");
            fail();
        } catch (KenProcessNotFoundException e) {
            assertEquals("nope", e.getMessage());
        }
    }

    /** A registered process gets each of its arguments whole, blanks and all. */
    @Test
    public void registeredProcessGetsArgumentsWithBlanks() throws Exception {
        KenAgent agent = agent();
        try {
            RegisterProcess echo = new RegisterProcess();
            echo.setName("echo");
            // sh -c runs its next argument as a script, so "one two\n" appears in the log only if
            // "echo one two; exec sleep 60" reaches sh as a single argument; exec sleep keeps the
            // process running after the echo.
            echo.setExecutable("sh");
            echo.getArgs().getStringValue().add(new StringValue().withValue("-c"));
            echo.getArgs().getStringValue().add(new StringValue().withValue("echo one two; exec sleep 60"));
            agent.registerProcess(echo);
            agent.startProcess(new StartProcess().withName("echo"));
            // The agent writes the process's standard output to stdout.log in a folder named after
            // the process under runDir; the loop waits until the file has content.
            File log = new File(tmp.getRoot(), "run/echo/stdout.log");
            for (int i = 0; i < 100 && (!log.exists() || log.length() == 0); i++) {
                Thread.sleep(100);
            }
            assertEquals("one two\n", Files.readString(log.toPath()));
        } finally {
            agent.stop();
        }
    }

    /** Stop, start and restart sent back to back, three times: one sleeper runs, the one the status shows. A stop or
     *  restart that comes while a start has not begun finds nothing to stop. */
    @Test(timeout = 120000)
    public void callsSentBackToBackEndInTheLastState() throws Exception {
        KenAgent agent = agent();
        try {
            agent.startProcess(new StartProcess().withName("sleeper"));
            started(agent, 0);
            StopProcess stop = new StopProcess();
            stop.setName("sleeper");
            RestartProcess restart = new RestartProcess();
            restart.setName("sleeper");
            // Three rounds of stop, start and restart sent without waiting; a stop or restart may
            // find nothing running yet, which the two catches accept.
            for (int round = 0; round < 3; round++) {
                try {
                    agent.stopProcess(stop);
                } catch (KenProcessNotRunningException e) {
                    // the restart of the round before has not started it yet
                }
                agent.startProcess(new StartProcess().withName("sleeper"));
                try {
                    agent.restartProcess(restart);
                } catch (KenProcessNotRunningException e) {
                    // the start has not begun yet
                }
            }
            // Once the calls settle, the status pid must stay unchanged for a second and be the
            // only child of this JVM whose command ends in sleep, so no duplicate process survived
            // the races.
            KenProcessStatus s = started(agent, 0);
            Thread.sleep(1000);
            assertEquals(s.getPid(), status(agent, "sleeper").getPid());
            assertEquals(List.of((long) s.getPid()), ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("sleep")).map(ProcessHandle::pid).collect(Collectors.toList()));
        } finally {
            agent.stop();
        }
    }

    /** A monitoring URL without a path: the agent pings its /Ping until the process counts as started, and sends its
     *  /StopRuntime (which ends the process, as a bee process does) at the stop. */
    @Test(timeout = 60000)
    public void monitoringUrlWithoutAPath() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        AtomicLong pid = new AtomicLong();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Records every requested path and answers 200 with no body (length -1); on /StopRuntime
        // it ends the process with the stored pid, as a bee process ends itself on that call.
        http.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            if (x.getRequestURI().getPath().equals("/StopRuntime")) {
                ProcessHandle.of(pid.get()).ifPresent(ProcessHandle::destroy);
            }
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        http.start();
        KenAgent agent = agent();
        try {
            RegisterProcess pinged = new RegisterProcess();
            pinged.setName("pinged");
            pinged.setExecutable("sleep");
            pinged.getArgs().getStringValue().add(new StringValue().withValue("60"));
            // The URL has no path, so the agent's requests must arrive at /Ping and /StopRuntime
            // on this server's root; pings during startup are 100 apart.
            pinged.setMonitoringURL("http://localhost:" + http.getAddress().getPort());
            pinged.setStartupPingInterval(100L);
            agent.registerProcess(pinged);
            agent.startProcess(new StartProcess().withName("pinged"));
            for (int i = 0; i < 100 && !"started".equals(status(agent, "pinged").getStatus()); i++) {
                Thread.sleep(100);
            }
            assertEquals("started", status(agent, "pinged").getStatus());
            // The pid is stored only once the process counts as started, so the handler can end it
            // when /StopRuntime arrives.
            pid.set(status(agent, "pinged").getPid());
            StopProcess stop = new StopProcess();
            stop.setName("pinged");
            agent.stopProcess(stop);
            assertEquals("stopped", status(agent, "pinged").getStatus());
            // Both paths must have been requested; the recorded list is the failure message.
            assertTrue(asked.toString(), asked.contains("/Ping") && asked.contains("/StopRuntime"));
        } finally {
            agent.stop();
            http.stop(0);
        }
    }

    /** Over HTTP, restartProcess2 answers with a RestartProcessAnswer: here, that sleeper was stopped. */
    @Test
    public void restartProcess2IsServed() throws Exception {
        int port;
        // Picks a free port by binding port 0 and releasing it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The extra keys add a DirectoryLoader whose directory has process main serving /ken over
        // HTTP on that port, backed by the agent under kenTest.
        KenAgent agent = agent("<key name='hostname'>localhost</key><key name='installName'>default</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
            + "<BeeProcess name='main'><BeeServer name='default' protocol='http' port='" + port + "'>"
            + "<BeeService name='/ken' beeKey='kenTest' type='java_bee' schemaName='com.dalvaza.bee.ken.KenAgent'/>"
            + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key>");
        DirectoryLoader main = (DirectoryLoader) Queen.getKey("mainjava");
        main.start();
        try {
            RestartProcess2 restart = new RestartProcess2();
            restart.setName("sleeper");
            // sleeper was never started in this test; with noErrorIfStopped the call answers
            // instead of failing, reporting wasStopped true and success false.
            restart.setNoErrorIfStopped(true);
            RestartProcessAnswer answer = (RestartProcessAnswer) DirectoryRPC.dispatch("/ken", "restartProcess2", restart, 0);
            assertTrue(answer.isWasStopped());
            assertFalse(answer.isSuccess());
        } finally {
            main.stop();
            // Removes the loader's DIRECTORY change listener from the global beegistry so it does
            // not outlive the test.
            GlobalBeegistry.instance().removeChangeListener("DIRECTORY", main);
            agent.stop();
        }
    }
}
