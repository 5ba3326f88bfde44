/*
 * ImageView that tints its drawable with a color filter picked from a ColorStateList for the
 * current drawable state. The list comes from the tint styled attribute during construction, from
 * setTintList, or from a single color through bindTintColor. drawableStateChanged reapplies the
 * filter, so a stateful list follows state changes. The mode defaults to SRC_IN.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        // With no tint list, any existing color filter is left as it is.
        if (tintList == null)
            return;

        // Color 0 is the fallback when the list has no entry for the current state.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void applyTintFromAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // A Resources.NotFoundException is swallowed, which leaves the view untinted.
        try {
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is preferred so AppCompatResources can resolve a color state list
                // resource; otherwise an inline color is read from the attribute.
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0)
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);

                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * Wraps the observable's current int in a single-color list, so the same tint applies in every
     * state.
     */
    public static void bindTintColor(TintableImageView tintableImageView, ObservableInt colorObservable) {
        tintableImageView.setTintList(ColorStateList.valueOf(colorObservable.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // Null clears any filter. Otherwise the filter is set at once and the view is redrawn.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change color with state, so other lists are not reapplied.
        if (tintList != null && tintList.isStateful()) applyTint();
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        applyTintFromAttributes(context, attributeSet, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        applyTintFromAttributes(context, attributeSet, 0);
    }

    /**
     * No attributes are read here, so the view has no tint until setTintList is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

}
