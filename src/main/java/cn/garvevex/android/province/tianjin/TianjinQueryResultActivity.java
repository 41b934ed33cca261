/*
 * Shows the outcome of a Tianjin query. It reads the car, spend flag and count from the intent,
 * logs statistics, and then shows either a no-result view or a landscape list of result images.
 * The images come from the static QueryIllegalTask.resultBitmaps, not from the intent. Tapping a
 * row opens the detail screen with that image's index. The ad banner is attached in onResume and
 * removed in onPause, and the bitmaps are recycled when the screen finishes.
 */
package cn.garvevex.android.province.tianjin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garvevex.android.R;
import cn.garvevex.android.ad.manager.AdViewBannerManager;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.query.CarStorage;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.StatisticsHelper;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TianjinQueryResultActivity extends Activity {
	private CarInfo carInfo;
	private boolean spendPoint;
	private int resultCount;
	private ViewGroup adContainer;
	private View adView;
	// 查询结果列表
	private ListView listView;
	// 未找到结果的View
	private LinearLayout noResultView;

	/**
	 * 设置标题栏
	 */
	private void setupTitleBar() {
		((Button) findViewById(R.id.buttonTitleMiddle)).setText(carInfo.getHphm());

		Button buttonTitleLeft = (Button) findViewById(R.id.buttonTitleLeft);
		buttonTitleLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back, 0, 0, 0);
		buttonTitleLeft.setVisibility(View.VISIBLE);
		buttonTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonTitleRight = (Button) findViewById(R.id.buttonTitleRight);
		// The save button appears only for a car not yet stored. After saving, setupTitleBar runs
		// again and hides the button because the car is now saved.
		if (!CarStorage.isCarSaved(this, carInfo)) {
			buttonTitleRight.setVisibility(View.VISIBLE);
			buttonTitleRight.setEnabled(true);
			buttonTitleRight.setText(R.string.save_car);
		} else {
			buttonTitleRight.setVisibility(View.GONE);
		}
		buttonTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsHelper.logEvent(TianjinQueryResultActivity.this, "查询结果-保存按钮");
				CarStorage.saveCar(TianjinQueryResultActivity.this, carInfo);
				setupTitleBar();
			}
		});
	}

	/**
	 * 显示结果
	 */
	private void showResults(List<Bitmap> resultBitmaps) {
		// 构造页眉
		View queryResultListHeaderView = getLayoutInflater().inflate(
				R.layout.query_result_list_header, null);
		TextView textViewResultListHeaderTotal = (TextView) queryResultListHeaderView
				.findViewById(R.id.textViewResultListHeaderTotal);
		textViewResultListHeaderTotal.setText(getString(R.string.result_count, resultCount));
		// Header and footer are added before setAdapter, which older Android versions require.
		// Passing false makes them unselectable.
		listView.addHeaderView(queryResultListHeaderView, null, false);

		// 构造页脚
		View queryResultListFooterView = getLayoutInflater().inflate(
				R.layout.query_result_list_footer, null);
		listView.addFooterView(queryResultListFooterView, null, false);

		// 处理列表
		ResultImageAdapter adapter = new ResultImageAdapter(this, resultBitmaps);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TianjinQueryResultActivity.this,
						TianjinQueryResultDetailActivity.class);
				// The id is used rather than the position because the position counts the header
				// row. The first image has position 1 but id 0, which is its index in
				// resultBitmaps.
				intent.putExtra("position", (int) id);
				startActivity(intent);
			}
		});
	}

	private void findViews() {
		listView = (ListView) findViewById(R.id.listViewQueryResult);
		noResultView = (LinearLayout) findViewById(R.id.layoutQueryResultNone);
	}

	private void refreshResults() {
		StatisticsHelper.logQueryCity(this, carInfo.getCity().getName());

		if (spendPoint) {
			StatisticsHelper.logSpendPoint(this, carInfo.getCity().getName());
		}

		// resultCount defaults to 0 when the extra is missing, so this branch also covers a
		// missing count.
		if (resultCount == 0) {
			StatisticsHelper.logResultCount(this, 0);
			HttpHelper.recordQueryResult(this, carInfo, 0);
			noResultView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			StatisticsHelper.logResultCount(this, resultCount);
			HttpHelper.recordQueryResult(this, carInfo, resultCount);
			// Requesting landscape can recreate the activity, which runs onCreate and this method
			// again with the same extras.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			noResultView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			showResults(QueryIllegalTask.resultBitmaps);

			Toast.makeText(this, "点击可以放大", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_result_activity);

		Intent intent = getIntent();
		// These extra names must match the keys QueryIllegalTask puts into the intent.
		carInfo = (CarInfo) intent.getSerializableExtra("carinfo");
		spendPoint = intent.getBooleanExtra("spendpoint", false);
		resultCount = intent.getIntExtra("resultCount", 0);

		// setupTitleBar needs carInfo, so it must run after the extras are read. refreshResults
		// needs the views found by findViews, so it must run after that.
		setupTitleBar();
		findViews();
		refreshResults();

		adContainer = (ViewGroup) findViewById(R.id.layoutQueryResultAdContainer);
		AdViewBannerManager.getInstance(this).requestAd(this,
				"YOUR_ADVIEW_APP_KEY");
		adView = AdViewBannerManager.getInstance(this).getAdViewLayout(this,
				"YOUR_ADVIEW_APP_KEY");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		List<Bitmap> resultBitmaps = QueryIllegalTask.resultBitmaps;
		// Only when the screen is left: a screen recreated for a configuration change shows them
		// again. The list is null after the process was restarted.
		if (!isFinishing() || resultBitmaps == null) {
			return;
		}
		for (Bitmap b : resultBitmaps) {
			if (b != null) {
				b.recycle();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);

		// Because the banner is removed here and re-added in onResume, it is attached only while
		// the screen is visible and never added twice.
		if (adContainer != null) {
			adContainer.removeAllViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);

		if (adContainer != null) {
			adContainer.addView(adView);
		}
	}
}
