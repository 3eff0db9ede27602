/*
 * Text view that always reports itself as focused, so focus-dependent behaviour such as a marquee
 * acts as if it had focus, even when other views do.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	  public ScrollingTextView(Context context) {
	    super(context);
	  }

	  public ScrollingTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }

	  @Override
	  public boolean isFocused() {
	    // Gives true in every case, whatever the real focus state.
	    return true;
	  }

	  @Override
	  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    // Only focus gains reach super, so super's lost-focus handling never runs.
	    if (focused) {
	      super.onFocusChanged(focused, direction, previouslyFocusedRect);
	    }
	  }

	  @Override
	  public void onWindowFocusChanged(boolean focused) {
	    // Losing window focus is also not passed to super.
	    if (focused) {
	      super.onWindowFocusChanged(focused);
	    }
	  }
	}
