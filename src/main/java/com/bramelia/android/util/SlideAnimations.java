/*
 * Moves views in and out of view with translation, scale, and loaded view animations. slideTo
 * works out an offset from the direction and the show flag and animates translation on the
 * matching axis. slideIntoPlace animates translation back to zero. slideUpOut and slideDownIn run
 * animation resources and set the view's visibility when each ends. scaleDown shrinks a view to
 * nothing.
 */
package com.bramelia.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bramelia.android.AppAnimations;

public class SlideAnimations {
	/**
	 * Direction codes for the methods below; the offset switches also handle 4, and the axis
	 * checks also take 2, as bare numbers.
	 */
	public static int DIRECTION_LEFT = 0, DIRECTION_UP = 1, DIRECTION_DOWN = 3;

	private static int getHiddenOffset(View view, int direction){
		// Stays -1 for a direction not listed. Example: width 300 with DIRECTION_LEFT gives -300,
		// one full width to the left.
		int offset = -1;

		switch (direction) {
		case 0:
			offset = -view.getWidth();
			break;
		case 3:
			offset = view.getHeight();
			break;
		case 4:
			offset = view.getHeight();
			break;
		case 1:
			offset = -view.getHeight();
			break;
		}
		return offset;
	}

	private static int getShowOffset(View view, int direction) {

	    // Distance is the longer side plus the navigation bar height. Example: a 300x200 view with
	    // a 48 px bar and DIRECTION_UP gives -(300 + 48) = -348.
	    int navigationBarHeight, distance = ( view.getWidth() > view.getHeight() ? view.getWidth() : view.getHeight() );
        navigationBarHeight = AppUtils.getNavigationBarHeight(view.getContext());

        switch (direction)
        {
            case 4: distance = (distance + navigationBarHeight);   break;
            case 3: distance = (distance + navigationBarHeight);   break;
            case 1: distance = -(distance + navigationBarHeight);   break;
            case 0: distance = -(distance + navigationBarHeight);   break;
            // A direction not listed yields a one-pixel offset of -1.
            default: distance = -1;   break;
        }
		return distance;
	}

	public static void slideIntoPlace(final View view, int direction,
			int durationMsec) {
		// Vertical codes animate translationY, left and 2 animate translationX, and any other code
		// animates nothing.
		if ((direction == DIRECTION_UP) || (direction == DIRECTION_DOWN)) {
			// Zero translation returns the view to its laid-out position.
			view.animate().translationY(0).setDuration(durationMsec);
		}
		if ((direction == DIRECTION_LEFT) || (direction == 2)) {
			view.animate().translationX(0).setDuration(durationMsec);
		}
	}

	public static void slideTo(final View view, int direction,
			int durationMsec, boolean show) {
		int translation;
		if (show) {
			// show picks the longer offset that includes the navigation bar; otherwise the offset
			// is the view's own width or height.
			translation = getShowOffset(view, direction);
		} else {
			translation = getHiddenOffset(view, direction);
		}
		if ((direction == DIRECTION_UP) || (direction == DIRECTION_DOWN)) {
			view.animate().translationY(translation).setDuration(durationMsec);
		}
		if ((direction == DIRECTION_LEFT) || (direction == 2)) {
			view.animate().translationX(translation).setDuration(durationMsec);
		}
	}

	public static void slideUpOut(Context context, final View view, int durationMsec) {

		Animation slideup = AnimationUtils.loadAnimation(context, AppAnimations.push_up_out);
		slideup.setDuration(durationMsec);

		slideup.setAnimationListener(new Animation.AnimationListener() {

		    @Override
		    public void onAnimationEnd(Animation animation) {
		        // Hidden only after the animation ends, so the view stays drawn while it slides
		        // out; INVISIBLE keeps its layout space.
		        view.setVisibility(View.INVISIBLE);
		    }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

		});
		view.startAnimation(slideup);
	}

	public static void slideDownIn(Context context, final View view, int durationMsec) {
		Animation slidedown = AnimationUtils.loadAnimation(context, AppAnimations.push_down_in);
		slidedown.setDuration(durationMsec);

		slidedown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			    // Visibility changes only when the animation ends, not when it starts.
			    view.setVisibility(View.VISIBLE);

			}
		});
		view.startAnimation(slidedown);
	}

	public static void scaleDown(final View view, int durationMsec) {
		// Scales about the view's pivot, which defaults to its center; visibility is left
		// unchanged.
		view.animate().scaleX(0).scaleY(0)
				.setDuration(durationMsec);
	}
}
