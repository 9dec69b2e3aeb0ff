/*
 * Callback interface whose single method receives an on/off boolean state.
 */
package nl.brivilio.receptenmaker;

public interface BooleanCallback {
    void onToggled(boolean on);
}
