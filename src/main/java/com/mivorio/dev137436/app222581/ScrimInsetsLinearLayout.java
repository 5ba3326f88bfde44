/*
 * A LinearLayout that paints the insetForeground drawable over the system-window inset bands after
 * drawing its children. fitSystemWindows stores the insets and schedules a redraw; draw then
 * paints the four edge strips. It reads the frame layout's styleable, so the same XML attribute
 * works here.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	public interface InsetsCallback {}

	private InsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect insets;
	/**
	 * Reused on each draw to avoid allocation.
	 */
	private Rect scrimBounds = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array != null) {
            scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();
            // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
            setWillNotDraw(true);
        }
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// No insets yet means nothing to paint.
		if (insets != null && scrimDrawable != null) {
			// The side strips run between the top and bottom bands. Example: with height 800, top
			// 40 and bottom 60, the right strip spans y 40 to 740.
			final int sc = canvas.save();
			// Translate canvas to this view's scroll point
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Restore
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Kept as a copy; the padding from super is skipped, and returning true consumes the
		// insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// Schedules the repaint on the next animation frame.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets the drawable invalidate this view; the callback is removed on detach.
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}

}
