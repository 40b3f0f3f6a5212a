/*
 * A JUnit RunListener whose only work is done when the run starts: it installs a default handler
 * that prints the thread's name and the stack trace to standard error, neither rethrowing nor
 * exiting, so the run goes on.
 */
package testsupport;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM a default uncaught-exception handler before any test starts, as a device's
 * runtime has one. Crashlytics chains to the default handler it finds and, finding none, ends the
 * process, which would end the whole test run on any exception left on a background thread.
 */
public class UncaughtExceptionsPrinted extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception on " + thread.getName() + ":");
            e.printStackTrace();
        });
    }
}
