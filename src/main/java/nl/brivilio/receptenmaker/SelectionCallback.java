/*
 * Callback interface whose single method receives the selected StateBase item.
 */
package nl.brivilio.receptenmaker;

public interface SelectionCallback {
    void onItemSelected(StateBase item);
}
