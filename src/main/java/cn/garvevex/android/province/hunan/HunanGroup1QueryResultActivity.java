/*
 * Shows the result images of a Hunan vehicle query, held in ResultCache.bitmaps, together with the
 * plate number, a back button and a detail button. onCreate reads the CarInfo and the spendpoint
 * flag from the launching Intent, then sets up the buttons and binds the list and empty views.
 * refreshResultView then logs statistics and either shows the empty view or fills the list with a
 * header, a footer and an image adapter. The cached images are shared with the detail screen and
 * recycled here when the activity finishes.
 */
package cn.garvevex.android.province.hunan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.StatisticsHelper;
import cn.garvevex.android.main.util.ViolationChecker;
import cn.garvevex.android.province.tianjin.ResultImageAdapter;

import com.baidu.mobads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class HunanGroup1QueryResultActivity extends Activity {
	/**
	 * Read from the "carinfo" extra in onCreate; initButtons and refreshResultView both
	 * dereference it, so they must run after it is set.
	 */
	CarInfo carInfo;
	/**
	 * Comes from the "spendpoint" extra and is false when the extra is absent; it only decides
	 * whether a spend-point event is logged.
	 */
	private boolean spendPoint;

	final void initButtons() {
		Button hphmButton = (Button) findViewById(R.id.hphm);
		hphmButton.setText(carInfo.getHphm());

		Button backButton = (Button) findViewById(R.id.back);
		backButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.button_icon_loop_left, 0, 0, 0);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new BackButtonListener(this));

		Button detailButton = (Button) findViewById(R.id.detail_button);
		// The detail button shows the no-violation text only when ViolationChecker finds no
		// violation; otherwise it is hidden, though its listener is still attached.
		if (ViolationChecker.hasViolation(this, carInfo)) {
			detailButton.setVisibility(View.GONE);
		} else {
			detailButton.setVisibility(View.VISIBLE);
			detailButton.setEnabled(true);
			detailButton.setText(R.string.none_violation_record);
		}
		detailButton.setOnClickListener(new DetailButtonListener(this));
	}

	/**
	 * Header and footer are added before setAdapter, which older ListView versions require; both
	 * are passed as not selectable, so clicks on them are not treated as items.
	 */
	private void setupResultList(List<Bitmap> resultBitmaps) {
		View headerRecord = getLayoutInflater().inflate(
				R.layout.cardetail_headerrecord, null);
		TextView violationRecordTextView = (TextView) headerRecord
				.findViewById(R.id.cardetail_violation_record);
		violationRecordTextView.setText("存在违法记录");
		listView.addHeaderView(headerRecord, null, false);

		View accessBottom = getLayoutInflater().inflate(
				R.layout.cardetail_accessbottom, null);
		listView.addFooterView(accessBottom, null, false);

		ResultImageAdapter adapter = new ResultImageAdapter(this, resultBitmaps);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ItemClickListener(this));

	}

	private ListView listView;
	private LinearLayout emptyView;

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		emptyView = (LinearLayout) findViewById(R.id.emptyview);
	}

	private void refreshResultView() {
		// query recording increase
		StatisticsHelper.logQueryCity(this, carInfo.getCity().getName());
		if (spendPoint) {
			StatisticsHelper.logSpendPoint(this, carInfo.getCity().getName());
		}
		// An empty cache records zero results, shows the empty view and hides the list.
		if (ResultCache.bitmaps.size() == 0) { // no result
			StatisticsHelper.logResultCount(this, 0);
			HttpHelper.recordQueryResult(this, carInfo, 0);
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			// The recorded count is one less than the number of cached bitmaps, so four bitmaps
			// log 3; the statistics call and the HTTP record use the same value.
			StatisticsHelper.logResultCount(this,
					ResultCache.bitmaps.size() - 1);
			HttpHelper.recordQueryResult(this, carInfo,
					ResultCache.bitmaps.size() - 1);

			// Landscape is requested only when there are results; an empty result keeps the
			// current orientation.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setupResultList(ResultCache.bitmaps);
			Toast.makeText(this, "点击可以放大", Toast.LENGTH_LONG).show();
		}
	}

	private ViewGroup adContainer;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardetailquery_result_hunan_group1_multi_result);
		Intent intent = getIntent();
		carInfo = (CarInfo) intent.getSerializableExtra("carinfo");
		spendPoint = intent.getBooleanExtra("spendpoint", false);
		initButtons();
		// initViews must run before refreshResultView, which uses listView and emptyView.
		initViews();
		refreshResultView();
		
		
		// The ad view is created only after the results are shown; onDestroy calls adView.destroy
		// and relies on it having been set here.
		adContainer = (ViewGroup) findViewById(R.id.list_ad_container);
		adView = new AdView(this,"2350142");
		adContainer.addView(adView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These bitmaps are shared with the detail screen through ResultCache. They are recycled
		// here when the screen is left (a screen recreated for a configuration change shows them
		// again), but the list itself is not emptied.
		for (Bitmap bitmap : ResultCache.bitmaps) {
			if (bitmap != null && isFinishing()) {
				bitmap.recycle();
			}
		}
		adView.destroy();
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
