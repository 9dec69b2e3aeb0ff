/*
 * Offers one shared do-nothing logger, NO_OP; the private constructor keeps outside code from
 * creating any other NoOpLog.
 */
package app.security.keychain;

public abstract class AppLog {

    // Logger whose calls all do nothing.
    public static final class NoOpLog {
        private NoOpLog() {
        }

        public final void logException(Throwable exception) {
        }

        public final void logInfo(String message) {
        }

        public final void logWarning(String message) {
        }
    }

    public static final NoOpLog NO_OP = new NoOpLog();
}
