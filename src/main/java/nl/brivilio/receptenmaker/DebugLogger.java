/*
 * Provides static logging hooks for subclasses; both bodies are empty, so calls produce no output.
 */
package nl.brivilio.receptenmaker;

public abstract class DebugLogger {

    protected static void logWithValue(String message, Object object) {
    }

    protected static void logInfo(String message) {
    }

}
