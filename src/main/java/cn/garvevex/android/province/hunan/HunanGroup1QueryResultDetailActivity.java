/*
 * Shows one cached result image full screen, doubled in size and centred, and lets the user move
 * and zoom it through an ImageTouchListener. The image comes from ResultCache.bitmaps at the index
 * passed as the "position" extra.
 */
package cn.garvevex.android.province.hunan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import cn.garvevex.android.R;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.ImageTouchListener;

import com.umeng.analytics.MobclickAgent;

public class HunanGroup1QueryResultDetailActivity extends Activity {

	private ImageView imageView;
	private Bitmap bitmap;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardetailquery_result_hunan_group1_multi_result_detail);

		// A missing extra falls back to index 0; ResultCache.bitmaps must hold an entry at this
		// index, or get throws.
		position = getIntent().getIntExtra("position",0);
		bitmap = ResultCache.bitmaps.get(position);

		imageView = (ImageView) findViewById(R.id.imageview);
		
		imageView.setOnTouchListener(new ImageTouchListener());
		
		imageView.setImageBitmap(bitmap);
		Matrix matrix = new Matrix();
		matrix.setScale(2f, 2f);
		
		// center the doubled image, never shifting it past the left edge
		float dx = (HttpHelper.getScreenSize(this)[0] - bitmap.getWidth() * 2)/2;
		dx = dx < 0 ? 0 : dx;
		// The vertical offset also subtracts 25 and is not clamped, so an image taller than half
		// the screen gets a negative dy and starts above the top edge.
		float dy = (HttpHelper.getScreenSize(this)[1] - bitmap.getHeight() * 2 - 25)/2;
		
		matrix.postTranslate(dx,dy);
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
