/*
 * A ScrollView that does not take over touch gestures that start inside one chosen inner view, so
 * that view can scroll by itself. With no view set, it intercepts touches like a plain ScrollView.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewSupportInnerScroll extends ScrollView {

    public ScrollViewSupportInnerScroll(Context context) {
        super(context);
    }

    public ScrollViewSupportInnerScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewSupportInnerScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View scrollableView;

    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollableView == null) {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false leaves the gesture to the child. Raw coordinates are screen-based, which
        // matches getLocationOnScreen in inRegion.
        if (inRegion(event.getRawX(), event.getRawY(), scrollableView)) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    private boolean inRegion(float x, float y, View view) {
        int[] loc = new int[]{0, 0};
        view.getLocationOnScreen(loc);

        // Every edge is excluded: for a view at (100, 200) sized 50 by 40, (120, 220) is inside,
        // but (100, 220) and (150, 220) are not.
        return (loc[0] + view.getWidth() > x) && (loc[1] + view.getHeight() > y) && (loc[0] < x) && (loc[1] < y);
    }
}
