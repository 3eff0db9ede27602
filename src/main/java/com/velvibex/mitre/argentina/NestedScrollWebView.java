/*
 * Makes a WebView act as a nested-scrolling child, so a parent that supports nested scrolling can
 * take part of each vertical drag. Every NestedScrollingChild method forwards to one helper
 * created in init, passing the touch scroll type where the helper takes one. onTouchEvent drives
 * the protocol: a down starts a vertical nested scroll, each move offers the delta to the parent
 * before and after the view's own share, and up, cancel or a pointer change stops it. Window
 * shifts reported by the parent are added to a copy of the event, so the WebView's coordinates
 * don't jump when the parent moves it.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Custom {@link WebView} to allow nested scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Assigned by init in every constructor; all nested-scroll calls go through it, so it must
     * exist before any of them run.
     */
    private NestedScrollingChildHelper childHelper;

    /**
     * Y of the previous touch, corrected by parent shifts, from which each move's delta is taken.
     */
    private int lastTouchY;
    /**
     * Running total of how far the parent has shifted this view during the current gesture; reset
     * on each down and applied to every copied event.
     */
    private int nestedOffsetY;

    /**
     * Out-arrays reused by every move to receive the parent's consumed pixels and window offset;
     * index 1 holds the vertical part.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Procedure to be called in all constructors to initialize the NestedScrollingChildHelper.
     */
    private void init() {
        // setNestedScrollingEnabled forwards to the helper, so the helper must be assigned before
        // this call.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed,
                                        final int dxUnconsumed, final int dyUnconsumed,
                                        final int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Moves hand this shifted copy to the WebView, leaving the caller's event untouched.
        final MotionEvent vtev = MotionEvent.obtain(ev);
        final int actionMasked = ev.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        final int y = (int) ev.getY();
        // Shift the copy by the offset gathered so far, so its Y stays in the frame the gesture
        // started in.
        vtev.offsetLocation(0, nestedOffsetY);

        int dy;

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                // Only the vertical axis is offered to the parent.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved up and content should scroll down; for
                // example, a last Y of 500 and a current Y of 470 give dy 30.
                dy = lastTouchY - y;

                // The parent gets the first chance; what it consumes is removed from dy, and its
                // window shift is applied to the copy and to the running offset.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldY = getScrollY();
                // Subtracting the parent's shift measures the next delta against where the finger
                // now sits relative to the moved view.
                lastTouchY = y - scrollOffset[1];
                // Clamped at the top, so any part of the move that would pass zero is left
                // unconsumed: scrollY 10 and dy -30 give newScrollY 0, dyConsumed -10 and
                // dyUnconsumed -20 for the parent.
                final int newScrollY = Math.max(0, oldY + dy);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dy - dyConsumed;

                // Reports the consumed and leftover distance; if the parent scrolls with the
                // leftover, its window shift is folded into lastTouchY, the copy and the running
                // offset.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView scrolls itself from the shifted copy, which is recycled once it has
                // been handled.
                final boolean handled = super.onTouchEvent(vtev);
                vtev.recycle();
                return handled;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // Pointer changes end the nested scroll just as up and cancel do; the original
                // event still goes to the WebView.
                stopNestedScroll();
                return super.onTouchEvent(ev);
        }

        // Any other action is not passed to the WebView and is reported as unhandled.
        return false;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Uses the touch type, the same type hasNestedScrollingParent and stopNestedScroll pass to
        // the helper.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
