/*
 * Fades a view in from fully transparent to 80% opacity over 700 ms on an accelerating curve, and
 * holds that opacity once done. postStart and postRestart queue task objects built with this
 * instance on the view's message queue.
 */
package cn.garvevex.android.ads.ycm.android.ads.animations;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

public class FadeinAnimation {

	View mView;

	public FadeinAnimation(View view) {
		mView = view;
	}

	final void postStart() {
		mView.post(new FadeinStartTask(this));
	}

	final void postRestart() {
		mView.post(new FadeinRestartTask(this));
	}

	public void startAnimation() {
		AlphaAnimation am = new AlphaAnimation(0.0f, 0.8f);
		am.setDuration(700);
		am.setFillAfter(true);
		am.setInterpolator(new AccelerateInterpolator());
		am.setAnimationListener(new FadeinAnimationListener(this));
		mView.startAnimation(am);
	}
}
