package com.mivorio.dev137436.app222581;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Runnable that starts an animation on a view, holding the view only weakly.
 */
final class DelayedAnimationStarter implements Runnable {

	/** Weak reference to the target view */
	private final WeakReference<View> viewRef;
	/** The animation to start when run */
	private final Animation animation;

	/**
	 * Creates a weak reference wrapper around the target view.
	 * 
	 * @param v The view to animate (may be null)
	 * @param animation The animation to start
	 */
	public DelayedAnimationStarter(final View v, final Animation animation) {
		super();
		// Held weakly so a pending post does not keep the view alive; once the view is collected,
		// run does nothing.
		viewRef = new WeakReference<View>(v); // weak ref to the view
		this.animation = animation; // holds the animation to start
	}

	/**
	 * Starts the animation if the view is still referenced, the animation is set,
	 * and the view is not GONE.
	 */
	@Override
	public final void run() {
		final View v = viewRef.get();
		final Animation anim = animation;
		if (v != null && anim != null) {
			// Only GONE is skipped, so INVISIBLE views still start the animation.
			if (v.getVisibility() != View.GONE) {
				v.startAnimation(anim);
			}
		}
	}
}
