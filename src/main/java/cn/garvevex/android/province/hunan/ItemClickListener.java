/*
 * Opens the detail screen with the row's id, not its position, as the "position" extra. With one
 * header row, the tap at position 2 has id 1 and opens the second image.
 */
package cn.garvevex.android.province.hunan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the tapped result image; the id skips the list header.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
	private Activity activity;

	public ItemClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, HunanGroup1QueryResultDetailActivity.class);
		// The long id is narrowed to int, which holds any list index.
		intent.putExtra("position", (int) id);
		activity.startActivity(intent);
	}
}
