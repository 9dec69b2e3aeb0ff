/*
 * Shows a list of titles in which each selected title is prefixed with a check icon. The selection
 * is kept as a private list of title strings, so two equal titles are selected or cleared
 * together. selectPosition changes that list and calls notifyDataSetChanged, and getView reads it
 * again for each row it draws.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;

/**
 * List of titles in which the selected ones carry a check mark.
 */
public class SelectableListAdapter extends ArrayAdapter<String> {

    /**
     * Applied in each getView call, so a new value shows only when the rows are drawn again.
     */
    public int textColor = Color.BLACK;
    private final boolean multipleSelection;
    private final ArrayList<String> selectedTitles;
    private final boolean deselectable;

    /**
     * @param multipleSelection selectPosition toggles one title instead of replacing the selection
     * @param deselectable selecting a selected title again clears it
     */
    public SelectableListAdapter(Context context, ArrayList<String> titles, boolean multipleSelection,
                                 ArrayList<String> selectedTitles, boolean deselectable) {
        super(context, android.R.layout.simple_list_item_1, titles);
        this.multipleSelection = multipleSelection;
        // The adapter works on a copy, so the caller's list never follows later taps.
        this.selectedTitles = new ArrayList<String>(selectedTitles);
        this.deselectable = deselectable;
    }

    /**
     * Example: in single selection that is not deselectable, tapping the selected "A" clears the
     * list and then adds "A" back, so it stays selected. If deselectable, the same tap leaves
     * nothing selected. In multiple selection, each tap toggles only that title.
     */
    public void selectPosition(int position) {
        String title = getItem(position);
        // Read before the clear below, which would otherwise make every title look unselected.
        boolean selected = selectedTitles.contains(title);
        if (!multipleSelection) {
            selectedTitles.clear();
        }
        if (selected && (multipleSelection || deselectable)) {
            selectedTitles.remove(title);
        } else {
            selectedTitles.add(title);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        String title = getItem(position);
        textView.setTextColor(textColor);
        // Set on every call, so a recycled row never keeps another title's check. Iconify.addIcons
        // then swaps the {fa-check} token for its glyph.
        textView.setText(selectedTitles.contains(title) ? "{fa-check}  " + title : title);
        Iconify.addIcons(textView);
        return textView;
    }
}
