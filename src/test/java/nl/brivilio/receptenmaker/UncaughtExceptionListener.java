package nl.brivilio.receptenmaker;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Crashlytics wraps the JVM's default uncaught-exception handler and calls System.exit when there is
 * none, which would end the whole test JVM on a background thread's failure (Firebase finds no network
 * here). A default handler set before the first test keeps such failures to a printed line.
 */
public class UncaughtExceptionListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                System.out.println("uncaught on " + thread.getName() + ": " + e));
    }
}
