/*
 * Linear layout that saves the system window insets it receives and paints a scrim drawable over
 * the top, bottom, left and right inset bands, over its children. It reads the same
 * ScrimInsetsFrameLayout styleable, so both layouts share the insetForeground attribute.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

  private Drawable scrimDrawable;

  private Rect insets;

  private Rect scrimBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Uses the frame layout's styleable, so the same XML attribute works on this class.
    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (typedArray != null) {
      scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

      typedArray.recycle();

      // Drawing is off while there are no insets, since without insets there is nothing to paint.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // The scrim is painted after super.draw, so it lies over the children.
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null) {
      if (scrimDrawable != null) {
        int sc = canvas.save();
        // Shifting by the scroll position pins the bands to the visible window rather than to the
        // scrolled content.
        canvas.translate(getScrollX(), getScrollY());

        // Draw the scrim in the top region
        scrimBounds.set(0, 0, width, insets.top);
        // Example: width 720, height 1280, insets left 0, top 48, right 0, bottom 96 give a top
        // band (0,0,720,48) and a bottom band (0,1184,720,1280). The left and right bands cover
        // only y 48 to 1184, so corners are never painted twice.
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw the scrim on the bottom region
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw the scrim on the left region
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw the scrim on the right region
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
      }
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy is kept, so later changes to the caller's rect leave the stored insets unchanged.
    this.insets = new Rect(insets);
    // Drawing is enabled only when there is a drawable to paint into the new insets.
    setWillNotDraw(scrimDrawable == null);

    ViewCompat.postInvalidateOnAnimation(this);

    // Returning true without calling super consumes the insets instead of turning them into
    // padding.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
      // Registering as callback lets the drawable ask this view to redraw, and the registration is
      // dropped again on detach.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public interface OnInsetsCallback {
  }

  public void setOnInsetsCallback(OnInsetsCallback cb) {
    this.insetsCallback = cb;
  }
}
