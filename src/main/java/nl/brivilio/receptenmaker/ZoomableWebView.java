package nl.brivilio.receptenmaker;

import android.content.Context;
import android.webkit.WebView;

/**
 * Photo page of the viewer: pinch-zoomable, and it tells ImageViewPager whether a zoomed photo
 * can still pan sideways before a swipe turns the page.
 */
public class ZoomableWebView extends WebView {

    public ZoomableWebView(Context context) {
        super(context);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true);
    }

    /**
     * Negative is towards the left edge, positive towards the right, as in canScrollHorizontally.
     */
    public boolean canScrollInDirection(int direction) {
        return canScrollHorizontally(direction);
    }
}
