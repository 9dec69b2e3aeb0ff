/*
 * A ViewPager that lets ZoomableWebView pages decide whether a horizontal drag scrolls inside
 * them. For those pages canScroll passes dx negated to canScrollInDirection, and a true result
 * keeps the pager from changing pages.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPager extends ViewPager {
    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ZoomableWebView) {
            return ((ZoomableWebView) v).canScrollInDirection(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
