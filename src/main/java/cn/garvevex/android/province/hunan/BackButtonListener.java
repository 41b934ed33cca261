/*
 * Finishes the activity given to the constructor, whichever view was clicked, so the screen
 * beneath comes back.
 */
package cn.garvevex.android.province.hunan;

import android.app.Activity;
import android.view.View;

/**
 * Closes the screen.
 */
public class BackButtonListener implements View.OnClickListener {
	private Activity activity;

	public BackButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
