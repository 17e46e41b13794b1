/*
 * TextView that always reports itself focused and ignores focus-loss callbacks, so focus-dependent
 * TextView behaviour keeps running without real focus.
 */
package com.mivorio.dev286349.app339694;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }    

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      // Only gaining focus is passed to TextView; losses are dropped, matching isFocused always
      // returning true.
      if (focused) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
      }
    }    

    @Override
    public void onWindowFocusChanged(boolean focused) {
      if (focused) {
        super.onWindowFocusChanged(focused);
      }
    }

    @Override
    public boolean isFocused() { 
      return true; 
    }
 }
