// Stands in for org.askerov.dynamicgrid.DynamicGridView (no registry serves it): the app never starts drag-reordering, so a plain GridView.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class DynamicGridView extends GridView {
    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
