// Stands in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (no registry serves it): an adapter that knows its grid's column count.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    // Columns of the grid that shows this adapter; the grid sets it after each layout.
    private int columnCount;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.columnCount = columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    // Whether the cell at this position may be dragged to another place.
    public boolean canReorder(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
