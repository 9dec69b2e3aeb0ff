/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets on each change.
 */
package nl.brivilio.receptenmaker;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView observableScrollView, int l, int t, int oldl, int oldt);
}
