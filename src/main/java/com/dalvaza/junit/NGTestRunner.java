/*
 * Runs JUnit 4 test classes with two additions: public no-argument methods whose names start with
 * "test" run even without @Test, and Filter can turn a class or method into an ignored test
 * instead of running it. The main method is a command-line entry point. It takes class names or
 * Class.method names and runs them through JUnitCore with a console printer and optional XML
 * output. It then exits with status 0 only when no run failed and every argument resolved.
 */
package com.dalvaza.junit;

import com.dalvaza.junit.annotations.Filter;
import com.dalvaza.junit.listener.StandardPrinter;
import com.dalvaza.junit.listener.TestSuiteModelBuilder;
import com.dalvaza.junit.listener.TestSuiteModelToXml;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Custom junit test runner, building expanded tests on the fly is needed here
 */
public class NGTestRunner extends BlockJUnit4ClassRunner
{
    /**
     * Filled on the first call to computeTestMethods and returned as-is afterwards, so the
     * reflection scan happens once per runner.
     */
    private List<FrameworkMethod>  testMethods;

    public NGTestRunner(Class< ? > kclass) throws InitializationError
    {
        super(kclass);
    }

    /**
     * Runs the method unless the class or the method is rejected by Filter.
     */
    @Override
    protected void runChild(final FrameworkMethod method, RunNotifier notifier) {
        Description description = describeChild(method);
        // The test class and the method must both pass Filter; otherwise the test is reported as
        // ignored, not failed.
        if(Filter.accept(getTestClass().getJavaClass()) &&
           Filter.accept(method.getMethod())){
            runLeaf(methodBlock(method), description, notifier);
        }
        else {
            notifier.fireTestIgnored(description);
        }
    }

    /**
     * Adds to the default test methods every public method without parameters whose
     * name starts with "test", even when it has no @Test annotation.
     */
    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        if(testMethods == null) {
            testMethods = new ArrayList<FrameworkMethod>(super.computeTestMethods());
            // Ensure expanded tests (which are just methods regexp "test*") are added to the running list
            try{
                // getMethods returns public methods only, inherited ones included, so a
                // superclass's public testXxx() method is picked up too.
                for(Method m : getTestClass().getJavaClass().getMethods()) {
                    FrameworkMethod fM = new FrameworkMethod(m);
                    // contains uses FrameworkMethod equality on the underlying Method, so a method
                    // that already has @Test and is named testFoo is not listed twice.
                    if(m.getName().startsWith("test") && m.getParameterTypes().length == 0 && !testMethods.contains(fM)) {
                        testMethods.add(new FrameworkMethod(m));
                    }
                }
            }
            catch(SecurityException e){
                System.out.println("Blah " + e);
            }
        }

        return testMethods;
    }

    public static void main(String ... args){
        List<Request> methods = new ArrayList<Request>();
        List<Class<?>> classes = new ArrayList<Class<?>>();
        List<Failure> missingClasses = new ArrayList<Failure>();
        String xmlDir = null;
        for(int i=0; i<args.length; ++i){
            String each = args[i];
            if(each.equals("--xmldir")) {
                // The value after --xmldir is consumed by advancing i, so the option needs a
                // following argument.
                xmlDir = args[++i];
                continue;
            }
            if(each.equals("-c") || each.equals("-m")) {
                // Not used
                continue;
            }
            try {
                classes.add(Class.forName(each));
            } catch (ClassNotFoundException e1) {
                boolean failed = true;
                // Not a class: try class.method
                try {
                    // Splits at the last dot: "com.x.FooTest.testBar" gives class "com.x.FooTest"
                    // and method "testBar".
                    int lastDot = each.lastIndexOf(".");
                    if(lastDot != -1) {
                        String className = each.substring(0, lastDot);
                        String methodName = each.substring(lastDot+1);
                        methods.add(Request.method(Class.forName(className), methodName));
                        failed = false;
                    }
                } catch( ClassNotFoundException e) {
                }
                // An argument that resolves neither way becomes a failure carrying the first
                // ClassNotFoundException, which forces exit status 1 even though nothing ran for
                // it.
                if(failed) {
                    System.out.println("Could not find class or method: " + each);
                    Description description = Description.createSuiteDescription(each, new Annotation[0]);
                    Failure failure = new Failure(description, e1);
                    missingClasses.add(failure);
                }
            }
        }

        JUnitCore core = new JUnitCore();
        if(xmlDir != null) {
            core.addListener(new TestSuiteModelBuilder(new TestSuiteModelToXml(xmlDir)));
        }
        core.addListener(new StandardPrinter());
        Result result = null;
        // With no classes, an empty Result still collects the method-run and lookup failures added
        // below.
        if(classes.size() == 0) {
            // No class to run
            result = new Result();
        } else {
            result = core.run(classes.toArray(new Class[0]));
        }

        for(Request method : methods) {
            Result requestResult = core.run(method);
            if(!requestResult.wasSuccessful()) {
                // Only the first failure of each single-method run is copied into the overall
                // result.
                result.getFailures().add(requestResult.getFailures().get(0));
            }
        }

        for(Failure each : missingClasses) {
            result.getFailures().add(each);
        }

        // wasSuccessful is false whenever any failure was added above, giving exit code 1.
        System.exit(result.wasSuccessful()?0:1);
    }
}
