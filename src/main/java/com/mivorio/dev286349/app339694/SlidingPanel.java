/*
 * LinearLayout panel that opens by docking at the bottom of a RelativeLayout parent and sliding
 * up, and closes by sliding down while fading before becoming GONE. setPanelOpen is the only way
 * to change state and does nothing when asked for the state it already has. The animation length
 * comes from a styled attribute, and SavedState is a parcel type holding one int.
 */
package com.mivorio.dev286349.app339694;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
  /**
   * Milliseconds for the whole animation set; replaced by the attribute value in the constructor.
   */
  private int duration = 300;
  private boolean isOpen = false;
  private Animation fadeAnimation = null;
  
  /**
   * Setting GONE only when the close animation ends keeps the panel drawn while it slides, then
   * frees its layout space.
   */
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    public final void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
  };
  
  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // The TypedArray must be recycled after reading.
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, 300); // Use 300 as a default duration
    styledAttrs.recycle();
    
    // Loaded once and added to each animated close.
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }
  
  public final void setPanelOpen(boolean bVisible, boolean bAnimate) {  
    if (bVisible != isOpen) {
      Rect visRect = new Rect();
      // False when no part of the panel is on screen; a close then skips the animation and hides
      // at once.
      boolean bVis = getLocalVisibleRect(visRect);

      Animation anim = null;
      AnimationSet set = new AnimationSet(true);
      // The state flips before any animation, so repeated calls with the same value during an
      // animation do nothing.
      isOpen = bVisible;
      if (isOpen) {
        // Replaces the layout params with full-width, bottom-aligned RelativeLayout params, so the
        // parent must be a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(params);
        setVisibility(VISIBLE);
        if (bAnimate)
          anim = new TranslateAnimation(0, 0, getHeight(), 0);
      }
      else
      {
        if (bAnimate && bVis) {
          anim = new TranslateAnimation(0, 0, 0, getHeight());
          anim.setAnimationListener(hideListener);
          set.addAnimation(fadeAnimation);
          // Need to schedule the GONE visibility, to remove space
        }
        else {
          setVisibility(GONE);
        }
      }
      
      // An animated open only translates; a close runs fade and slide together. With the default
      // 300 both take 300 ms under the same accelerating interpolator.
      if (bAnimate && anim != null) {
        set.addAnimation(anim);
        set.setDuration(duration);
        set.setInterpolator(new AccelerateInterpolator(1.0f));
        startAnimation(set);
      }
    }
  }
   
  /**
   * The parcel constructor reads the superclass state and then one int, the same order
   * writeToParcel writes them in.
   */
  static class SavedState extends BaseSavedState {
    int savedValue;
  
      private SavedState(Parcel source) {
        super(source);
        savedValue = source.readInt();
      }
  
      @Override
      public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(savedValue);
      }
  
      /**
       * The framework uses this static creator to rebuild SavedState objects and arrays from a
       * parcel.
       */
      public static final Parcelable.Creator<SavedState> CREATOR =
          new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }
  
          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
      };
  }
}
