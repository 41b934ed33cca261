/*
 * Shows a short toast of the none_violation_record string in the activity given to the
 * constructor. It opens no screen and changes no state.
 */
package cn.garvevex.android.province.hunan;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import cn.garvevex.android.R;

/**
 * The title bar's "no violation" button, shown only when the query found nothing: tells so.
 */
public class DetailButtonListener implements View.OnClickListener {
	private Activity activity;

	public DetailButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Toast.makeText(activity, R.string.none_violation_record, Toast.LENGTH_SHORT).show();
	}
}
