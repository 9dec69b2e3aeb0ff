package nl.brivilio.receptenmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * Scroll view that reports scroll offsets to a listener and turns horizontal flings into selection
 * callbacks.
 */
public class ObservableScrollView extends NestedScrollView {
    private GestureDetector gestureDetector;
    private SelectionCallback callback;
    private ScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fling detection starts only once a callback is set. Until then every touch goes straight to
     * the scroll view.
     */
    protected void setCallback(SelectionCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(this.getContext(), new FlingListener());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // a recognised fling is not passed on to the scroll view
            if (gestureDetector.onTouchEvent(ev)) {
                return false;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollViewListener != null) {
            // The listener gets the four values in the order the scroll view passed them.
            this.scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling with more than 200 px of vertical travel counts as scrolling, not a swipe.
            if (Math.abs(e1.getY() - e2.getY()) > 200) {
                return false;
            }

            // swipe to the left
            if((e1.getX() - e2.getX()) > 10 && Math.abs(velocityX) > 50) {
                // A swipe needs more than 10 px of horizontal travel and more than 50 px/s of
                // speed. For example, 300 to 250 is a 50 px left swipe and sets swipe left,
                // while a right swipe sets swipe right. The offsets are the fling's start point.
                if (getCallback(ObservableScrollView.this) != null) {
                    StateBase s = new StateBase();
                    s.offsetX = e1.getX();
                    s.offsetY = e1.getY();
                    s.setSwipeLeft();

                    getCallback(ObservableScrollView.this).onItemSelected(s);
                }
                // True is returned even when no callback is set, so the fling is still consumed.
                return true;
            // swipe to the right
            } else if((e2.getX() - e1.getX()) > 10 && Math.abs(velocityX) > 50) {

                if (getCallback(ObservableScrollView.this) != null) {
                    StateBase s = new StateBase();
                    s.offsetX = e1.getX();
                    s.offsetY = e1.getY();
                    s.setSwipeRight();

                    getCallback(ObservableScrollView.this).onItemSelected(s);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    static SelectionCallback getCallback(ObservableScrollView v) {
        return v.callback;
    }
}
