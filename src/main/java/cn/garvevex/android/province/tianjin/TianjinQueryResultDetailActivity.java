/*
 * Shows one result image full screen, chosen by the "position" extra from the static
 * QueryIllegalTask.resultBitmaps. It starts centered through an image matrix, and the attached
 * touch listener then moves and zooms it.
 */
package cn.garvevex.android.province.tianjin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import cn.garvevex.android.R;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.ImageTouchListener;

import com.umeng.analytics.MobclickAgent;

public class TianjinQueryResultDetailActivity extends Activity {
	private int position;
	private Bitmap bitmap;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tianjin_query_result_detail_activity);

		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);

		// The index comes from the list's item id and defaults to 0 when the extra is missing.
		bitmap = QueryIllegalTask.resultBitmaps.get(position);

		imageView = (ImageView) findViewById(R.id.imageViewTianjinQueryResultDetailActivity);
		imageView.setOnTouchListener(new ImageTouchListener());
		
		imageView.setImageBitmap(bitmap);
		Matrix matrix = new Matrix();
		// Centers horizontally and clamps at 0 so a wide image starts at its left edge. For
		// example, a width of 800 and a bitmap of 1000 gives -100, clamped to 0. The vertical
		// offset also subtracts 25 and is not clamped: a height of 800 and a bitmap of 475 gives
		// (800-475-25)/2 = 150.
		float dx = (HttpHelper.getScreenSize(this)[0] - bitmap.getWidth()) / 2;
		if (dx < 0) {
			dx = 0;
		}
		matrix.postTranslate(dx, (HttpHelper.getScreenSize(this)[1] - bitmap.getHeight() - 25) / 2);
		imageView.setImageMatrix(matrix);

		Toast.makeText(this, "单指移动,双指缩放", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}
}
