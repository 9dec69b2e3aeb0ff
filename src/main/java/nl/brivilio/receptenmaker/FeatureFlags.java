/*
 * Singleton holder whose only check, isEnabled, always returns false for every caller.
 */
package nl.brivilio.receptenmaker;

public final class FeatureFlags {
    public static final FeatureFlags INSTANCE = new FeatureFlags();

    private FeatureFlags() {}

    public final boolean isEnabled() {
        return false;
    }
}
