/*
 * Scales a view from nothing up to 1.4 times its size about its centre over 700 ms, speeding up as
 * it goes, and keeps the final scale. postStart and postRestart queue task objects built with this
 * instance on the view's message queue, and the animation listener gets this instance too.
 */
package cn.garvevex.android.ads.ycm.android.ads.animations;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class EnlargementAnimation {

	View mView;

	public EnlargementAnimation(View view) {
		mView = view;
	}

	final void postStart() {
		mView.post(new EnlargementStartTask(this));
	}

	final void postRestart() {
		mView.post(new EnlargementRestartTask(this));
	}

	public void startAnimation() {
		ScaleAnimation sa = new ScaleAnimation(0.0f, 1.4f, 0.0f, 1.4f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(700);
		sa.setFillAfter(true);
		sa.setInterpolator(new AccelerateInterpolator());
		sa.setAnimationListener(new EnlargementAnimationListener(this));
		mView.startAnimation(sa);
	}
}
