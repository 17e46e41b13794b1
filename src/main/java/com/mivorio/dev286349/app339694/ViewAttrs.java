package com.mivorio.dev286349.app339694;

/**
 * The styled attributes of the app's custom views.
 */
public final class ViewAttrs {
  private ViewAttrs() {
  }

  public static final class Styleable {
    /** Index 0: the slide duration in milliseconds. */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
  }
}
