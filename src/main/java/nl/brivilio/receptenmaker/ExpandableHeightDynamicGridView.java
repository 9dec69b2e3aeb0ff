/*
 * A DynamicGridView that can size itself to the full height of its content instead of the height
 * its parent offers. While the expanded flag is set, onMeasure asks the grid to measure with a
 * nearly unlimited height. It then copies the measured height into the layout params.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.askerov.dynamicgrid.DynamicGridView;

public class ExpandableHeightDynamicGridView extends DynamicGridView {
    /**
     * Read on every measure pass. It defaults to false, so the grid behaves like a plain
     * DynamicGridView until setExpanded(true) is called.
     */
    boolean expanded = false;
    public ExpandableHeightDynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

       // Expanded GridView
        public boolean isExpanded() {
            return expanded;
         }

        @Override
           public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
              if (isExpanded()) {
                  // MEASURED_SIZE_MASK with AT_MOST is the largest height a measure spec can
                  // carry. The grid therefore measures every row instead of stopping at the
                  // available space.
                  int expandSpec = View.MeasureSpec.makeMeasureSpec(
                         View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
                 super.onMeasure(widthMeasureSpec, expandSpec);
                 // getLayoutParams() is used without a null check, so the view must be attached to
                 // a parent before it is measured in expanded mode.
                 ViewGroup.LayoutParams params = getLayoutParams();
                 params.height = getMeasuredHeight();
              } else {
                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
              }
          }

          /**
           * Does not request a new layout; the change takes effect on the next measure pass.
           */
          public void setExpanded(boolean expanded) {
               this.expanded = expanded;
        }
}
