/*
 * Single-method listener that AdhFragment calls on its activity after a successful save.
 */
package nl.brivilio.receptenmaker;

public interface ConfigUpdateListener {
    void onConfigurationUpdated();
}
