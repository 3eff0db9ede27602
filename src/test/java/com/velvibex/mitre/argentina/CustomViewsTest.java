/*
 * Checks the custom views on their own, outside the app's screens: measuring AspectRatioImageView,
 * the scrim drawing of the three ScrimInsets layouts, ScrollingTextView's focus and
 * NestedScrollWebView's nested scrolling. Views are built on the application context, with
 * attribute sets from Robolectric's builder. Three private helpers stand in for collaborators. One
 * is a drawable with a fixed intrinsic size. Another is a canvas that records the rectangles
 * drawn. The third is a FrameLayout parent that records the nested-scroll calls it receives and
 * can claim part of each scroll.
 */
package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.NestedScrollingParent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The custom views. About and Preferences are tried from the menus (NavigationTest, EpisodeTest). */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // keepAspect "width" with a 100x50 drawable: the width is fixed at 200 by the EXACTLY spec
        // and the height becomes 200 * 50 / 100 = 100, well under the 1000 AT_MOST cap.
        AspectRatioImageView view = new AspectRatioImageView(context(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspect, "width").build());
        view.setImageDrawable(new SizedDrawable(100, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // on a screen whose views have no ancestor of the given id the walk ends at the root: no limit
        AspectRatioImageView shown = new AspectRatioImageView(context(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepAspect, "width").addAttribute(R.attr.parentId, "@id/toolbar")
                .addAttribute(R.attr.sizeRatioX, "0.5").build());
        shown.setImageDrawable(new SizedDrawable(100, 50));
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Setting it as the activity's content gives the view a real chain of ancestors for the
        // parentId lookup to walk.
        activity.setContentView(shown);
        shown.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The same 100 as the unattached view, so neither parentId nor the 0.5 sizeRatioX changed
        // the measured height here.
        assertEquals(100, shown.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsPaintTheInsetBands() {
        // The same check runs on all three layouts, since each class draws its own scrim.
        List<ViewGroup> layouts = new ArrayList<>();
        layouts.add(new ScrimInsetsFrameLayout(context(), scrimAttributes()));
        layouts.add(new ScrimInsetsLinearLayout(context(), scrimAttributes()));
        layouts.add(new ScrimInsetsRelativeLayout(context(), scrimAttributes()));
        for (ViewGroup layout : layouts) {
            // Laid out 100 wide and 200 high before any insets arrive, so the expected band spans
            // the layout's full width.
            layout.layout(0, 0, 100, 200);
            layout.setFitsSystemWindows(true);
            // Only the top system-window inset is non-zero, at 24 px, so the scrim should cover
            // just a top band.
            layout.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                    .setSystemWindowInsets(android.graphics.Insets.of(0, 24, 0, 0)).build());
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // The expected band is (0, 0, 100, 24): full width and inset height. The class name
            // labels the failure message.
            assertTrue(layout.getClass().getSimpleName(), canvas.rects.contains(new Rect(0, 0, 100, 24)));
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedForItsMarquee() {
        ScrollingTextView view = new ScrollingTextView(context(), null);
        // The view reports focus straight after construction, with no window and no requestFocus
        // call.
        assertTrue(view.isFocused());
    }

    @Test
    public void nestedScrollWebViewPassesScrollsToItsParent() {
        RecordingParent parent = new RecordingParent(context());
        NestedScrollWebView webView = new NestedScrollWebView(context());
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // DOWN at y 100 and then MOVE at y 130; the expected -30 is the last y minus the new y,
        // 100 - 130.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
        // The finger moved down 30 px at the top of the page: nothing is consumed, all of it is
        // offered to the parent.
        assertEquals(-30, parent.preScrollDy);
        assertEquals(0, parent.scrollDyConsumed);
        assertEquals(-30, parent.scrollDyUnconsumed);

        // a parent that moves the view on screen: the shift goes on the copy, the caller's event keeps its place
        Robolectric.setupActivity(Activity.class).setContentView(parent);
        // From now on each pre-scroll moves the web view down 10 px and reports 10 px as consumed
        // on the y axis.
        parent.shift = 10;
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 150, 0));
        MotionEvent next = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 10, 170, 0);
        webView.onTouchEvent(next);
        assertEquals(170, next.getY(), 0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.util.AttributeSet scrimAttributes() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
    }

    /**
     * A plain ColorDrawable reports no intrinsic size (-1), so these overrides supply the width
     * and height the image view measures from.
     */
    private static final class SizedDrawable extends ColorDrawable {
        private final int width;
        private final int height;

        SizedDrawable(int width, int height) {
            super(Color.BLUE);
            this.width = width;
            this.height = height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }
    }

    /**
     * Only the drawRect(Rect, Paint) overload is recorded. Each rect is copied, so later changes
     * to the caller's Rect object do not alter the list.
     */
    private static final class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects.add(new Rect(rect));
        }
    }

    /**
     * Keeps the dy of the last call to each nested-scroll callback; shift is how far it moves the
     * child and how much it claims on each pre-scroll.
     */
    private static final class RecordingParent extends FrameLayout implements NestedScrollingParent {
        int preScrollDy;
        int scrollDyConsumed;
        int scrollDyUnconsumed;
        int shift;

        RecordingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts every nested scroll on any axis, so the web view's moves reach both
            // callbacks below.
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy = dy;
            // The child is moved by shift and the same amount goes into consumed[1], the y slot,
            // so what the parent claims matches how far the view moved.
            target.offsetTopAndBottom(shift);
            consumed[1] = shift;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrollDyConsumed = dyConsumed;
            scrollDyUnconsumed = dyUnconsumed;
        }
    }
}
