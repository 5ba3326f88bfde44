/*
 * A LinearLayout that reads a duration attribute from XML and loads a fade animation when it is
 * built. Its animation listener hides the panel with GONE when an animation it is attached to
 * ends, and SavedState carries a visibility value through a Parcel.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Placeholder of 300; the constructor overwrites it with the styled attribute, which also
     * falls back to 300 when absent.
     */
    private int animationDuration = 300;
    private Animation fadeOutAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking layout space once the
            // animation finishes.
            setVisibility(GONE);
        }
    };

    private boolean animating = false;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Parcelable state that adds one visibility int on top of the base view state.
     */
    static class SavedState extends View.BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Fields must be read in the same order writeToParcel writes them: base state first,
            // then the visibility int.
            savedVisibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedVisibility);
        }

        /**
         * The Parcelable contract needs this creator so the framework can rebuild SavedState from
         * a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


}
