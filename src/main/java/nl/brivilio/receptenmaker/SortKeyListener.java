/*
 * Callback that SortFragment's host activity implements to receive the sortKey of the tapped
 * option.
 */
package nl.brivilio.receptenmaker;

public interface SortKeyListener
{
    void onSortKeySelected(String sortKey);
}
