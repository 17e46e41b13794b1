/*
 * Robolectric tests for two custom views: a marquee ScrollingTextView that should still report
 * focus after losing it, and a SlidingPanel whose show and hide animations take their length from
 * a styled attribute. Both tests share the activity field.
 */
package com.mivorio.dev286349.app339694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
  /**
   * JUnit builds a new ViewsTest for each test method, so each test gets a fresh activity that
   * setup() has taken through create, start and resume.
   */
  Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void scrollingTextViewKeepsReportingFocus() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.ellipsize, "marquee").addAttribute(android.R.attr.singleLine, "true").build();
    ScrollingTextView text = new ScrollingTextView(activity, attrs);
    // Both focus-loss callbacks are sent, yet the view is still expected to report itself focused.
    text.onFocusChanged(false, View.FOCUS_DOWN, null);
    text.onWindowFocusChanged(false);
    assertTrue(text.isFocused());
  }

  /** Opens a panel in a laid-out RelativeLayout, then hides it, running the slide to its end; then shows and hides it at once. */
  void slide(AttributeSet attrs, int duration) {
    SlidingPanel panel = new SlidingPanel(activity, attrs);
    panel.setMinimumHeight(50);
    RelativeLayout parent = new RelativeLayout(activity);
    parent.addView(panel);
    panel.setPanelOpen(true, true);
    parent.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
    parent.layout(0, 0, 320, 480);
    assertEquals(View.VISIBLE, panel.getVisibility());
    // The expected top of 430 is the parent's 480 height minus the panel's 50 minimum height.
    assertEquals(430, panel.getTop());
    assertEquals(duration, panel.getAnimation().getDuration());

    panel.setPanelOpen(false, true);
    AnimationSet hide = (AnimationSet) panel.getAnimation();
    assertTrue(hide.getAnimations().get(0) instanceof AlphaAnimation);
    // An Animation must be initialized before getTransformation; the sizes are the 320x50 panel
    // inside the 320x480 parent.
    hide.initialize(320, 50, 320, 480);
    // A transformation at time 0 starts the set, and the panel must stay visible while it runs.
    hide.getTransformation(0, new Transformation());
    assertEquals(View.VISIBLE, panel.getVisibility());
    // At a time equal to the duration the set ends, and only then should the panel become GONE.
    hide.getTransformation(duration, new Transformation());
    assertEquals(View.GONE, panel.getVisibility());

    // Without animation the visibility changes at once.
    panel.setPanelOpen(true, false);
    assertEquals(View.VISIBLE, panel.getVisibility());
    panel.setPanelOpen(false, false);
    assertEquals(View.GONE, panel.getVisibility());
  }

  @Test
  public void slidingPanelSlidesForItsStyledDuration() {
    slide(Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build(), 500);
    // With no duration attribute, the panel is expected to fall back to 300.
    slide(Robolectric.buildAttributeSet().build(), 300);
  }
}
