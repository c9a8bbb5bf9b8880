package com.fenteren.libraries.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Shows and hides views with an animation. The visibility changes at once (VISIBLE, or GONE for
 * hide), so callers can test it right after the call; a view being hidden is still drawn by its
 * parent until its animation ends.
 */
public final class AnimUtils {

	private AnimUtils() {
	}

	/**
	 * Makes the view VISIBLE and plays the animation. Does nothing if it is visible already.
	 */
	public static void show( View view, int animRes ) {
		if ( view.getVisibility() == View.VISIBLE ) {
			return;
		}
		view.setVisibility( View.VISIBLE );
		view.startAnimation( AnimationUtils.loadAnimation( view.getContext(), animRes ) );
	}

	/**
	 * Plays the animation and makes the view GONE. Does nothing if it is gone already.
	 */
	public static void hide( final View view, int animRes ) {
		if ( view.getVisibility() == View.GONE ) {
			return;
		}
		final Animation animation = AnimationUtils.loadAnimation( view.getContext(), animRes );
		animation.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation a ) {
			}

			@Override
			public void onAnimationEnd( Animation a ) {
				// A finished animation left on a GONE view would keep it drawn. Cleared after the
				// current draw, and only if no other animation (a show) has replaced it.
				view.post( new Runnable() {
					@Override
					public void run() {
						if ( view.getAnimation() == animation ) {
							view.clearAnimation();
						}
					}
				} );
			}

			@Override
			public void onAnimationRepeat( Animation a ) {
			}
		} );
		view.startAnimation( animation );
		view.setVisibility( View.GONE );
	}
}
