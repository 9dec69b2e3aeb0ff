// Stands in for com.woozzu.android.widget.IndexableListView (no registry serves it): a ListView with an index bar of its SectionIndexer adapter's sections.
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class IndexableListView extends ListView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean indexBarShown;
    private boolean touchingIndexBar;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    // The index bar takes the place of the platform's fast-scroll thumb.
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexBarShown = enabled;
        invalidate();
    }

    private SectionIndexer getIndexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getShownSections() {
        SectionIndexer indexer = getIndexer();
        if (!indexBarShown || indexer == null) {
            return null;
        }
        Object[] sections = indexer.getSections();
        return sections != null && sections.length > 0 ? sections : null;
    }

    private float getBarWidth() {
        return 20 * getResources().getDisplayMetrics().density;
    }

    private float getBarLeft() {
        return getWidth() - getPaddingRight() - getBarWidth();
    }

    private float getCellHeight(int sectionCount) {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) sectionCount;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getShownSections();
        if (sections == null) {
            return;
        }
        float cellHeight = getCellHeight(sections.length);
        paint.setTextSize(Math.min(cellHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        float x = getBarLeft() + getBarWidth() / 2;
        for (int i = 0; i < sections.length; i++) {
            float baseline = getPaddingTop() + cellHeight * i + (cellHeight + paint.getTextSize()) / 2;
            canvas.drawText(String.valueOf(sections[i]), x, baseline, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getShownSections() != null && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getX() >= getBarLeft()) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = getShownSections();
        if (sections != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getX() >= getBarLeft()) {
                touchingIndexBar = true;
            }
            if (touchingIndexBar) {
                int section = (int) ((event.getY() - getPaddingTop()) / getCellHeight(sections.length));
                section = Math.max(0, Math.min(sections.length - 1, section));
                setSelection(getIndexer().getPositionForSection(section));
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touchingIndexBar = false;
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
