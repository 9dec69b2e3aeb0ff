/*
 * LinearLayout that caps its width and height at given pixel maxima by shrinking the measure specs
 * it passes on, while keeping each spec's mode.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxHeight;
    private final int maxWidth;

    /**
     * Programmatic constructor; a value of 0 or less leaves that dimension unbounded.
     */
    public BoundedLinearLayout(Context context, int maxWidth, int maxHeight) {
        super(context);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
        // Both default to 0, which means unbounded.
        maxWidth = attributes.getDimensionPixelSize(R.styleable.BoundedView_maxWidth, 0);
        maxHeight = attributes.getDimensionPixelSize(R.styleable.BoundedView_maxHeight, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        int newWidthMeasureSpec = widthMeasureSpec;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Only a spec larger than the cap is reduced: with maxWidth 300, an AT_MOST 500 spec
        // becomes AT_MOST 300 and an EXACTLY 200 spec stays as it is; a spec of size 0 is never
        // replaced.
        if (maxWidth > 0 && maxWidth < measuredWidth) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (maxHeight > 0 && maxHeight < measuredHeight) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        // LinearLayout then measures its children against the reduced specs.
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
