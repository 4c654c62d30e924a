/*
 * Listens to a JUnit run and groups its tests into one TestSuite per class name, each holding a
 * TestCase per test with its time, failure and skip flags. Every event goes through testCase,
 * which creates the suite and the case the first time a Description is seen, so any event can be
 * the first one for a test. At the end of the run the suites go to the TestSuiteModelToXml writer
 * in the order their first test was seen, and both maps are cleared.
 */
package com.dalvaza.junit.listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Builds, during a run, the model of each test suite (one per test class): its test cases, their
 * times and their failures; at the end of the run each suite is handed to the writer.
 */
public class TestSuiteModelBuilder extends RunListener {
    private static final Logger logger = Logger.getLogger("junit");

    /** One test case: its time, and its failure if any (an assertion is a failure, else an error). */
    public static class TestCase {
        public String name;
        public long startMs;
        public double seconds;
        public Failure failure;
        public boolean error;
        public boolean skipped;
    }

    /** The test cases of one class. */
    public static class TestSuite {
        public String name;
        public final List<TestCase> testCases = new ArrayList<TestCase>();

        /**
         * Counts the cases that match any flag passed, and an error is never counted as a failure.
         * Example: an assertion failure, an NPE and an ignored test give 1 for each single-flag
         * count.
         */
        public int count(boolean failures, boolean errors, boolean skipped) {
            int n = 0;
            for (TestCase t : testCases) {
                if ((failures && t.failure != null && !t.error) || (errors && t.error) || (skipped && t.skipped)) {
                    n++;
                }
            }
            return n;
        }
    }

    private final TestSuiteModelToXml writer;
    private final Map<String, TestSuite> suites = new LinkedHashMap<String, TestSuite>();
    /**
     * Keyed by Description; entries stay until the run ends, so later events for a test find its
     * case.
     */
    private final Map<Description, TestCase> running = new LinkedHashMap<Description, TestCase>();

    public TestSuiteModelBuilder(TestSuiteModelToXml writer) {
        this.writer = writer;
    }

    private TestCase testCase(Description d) {
        TestCase t = running.get(d);
        if (t == null) {
            String suiteName = d.getClassName();
            TestSuite suite = suites.get(suiteName);
            if (suite == null) {
                suite = new TestSuite();
                suite.name = suiteName;
                suites.put(suiteName, suite);
            }
            t = new TestCase();
            t.name = d.getMethodName() != null ? d.getMethodName() : d.getDisplayName();
            t.startMs = System.currentTimeMillis();
            suite.testCases.add(t);
            running.put(d, t);
        }
        return t;
    }

    @Override
    public void testStarted(Description d) {
        testCase(d);
    }

    @Override
    public void testFinished(Description d) {
        TestCase t = testCase(d);
        // Milliseconds since the case was created, e.g. 1500 ms becomes 1.5.
        t.seconds = (System.currentTimeMillis() - t.startMs) / 1000.0;
    }

    @Override
    public void testFailure(Failure failure) {
        TestCase t = testCase(failure.getDescription());
        t.failure = failure;
        // Anything other than an AssertionError, such as a NullPointerException, marks an error.
        t.error = !(failure.getException() instanceof AssertionError);
    }

    @Override
    public void testAssumptionFailure(Failure failure) {
        testCase(failure.getDescription()).skipped = true;
    }

    @Override
    public void testIgnored(Description d) {
        // JUnit reports an ignored test without testStarted or testFinished, so this creates its
        // case, whose seconds stay 0.
        testCase(d).skipped = true;
    }

    @Override
    public void testRunFinished(Result result) {
        for (TestSuite suite : suites.values()) {
            try {
                // A suite that cannot be written is logged, and the rest are still written.
                writer.write(suite);
            } catch (IOException e) {
                logger.error("Could not write the report of " + suite.name, e);
            }
        }
        suites.clear();
        running.clear();
    }
}
