/*
 * List adapter for the saved cars. Each CarInfo gets one row showing its plate, its city's name
 * and the last result count through car_result_count. Rows are inflated once and reused when the
 * ListView passes back a recycled view.
 */
package cn.garvevex.android.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;

import java.util.List;

/**
 * The saved cars: plate, city and the count of the last query. Item ids are positions.
 */
public class CarInfoAdapter extends BaseAdapter {
	private Context context;
	private List<CarInfo> carInfos;

	public CarInfoAdapter(Context context, List<CarInfo> carInfos) {
		this.context = context;
		this.carInfos = carInfos;
	}

	/**
	 * Only swaps the list; the ListView redraws after notifyDataSetChanged is called on this
	 * adapter.
	 */
	public void setData(List<CarInfo> carInfos) {
		this.carInfos = carInfos;
	}

	@Override
	public int getCount() {
		return carInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return carInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions shift when the list is replaced, so an id does not follow a car across
		// setData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_car_info, parent, false);
		}
		// Every text is set from this car, so a reused row keeps nothing of the previous one.
		CarInfo carInfo = carInfos.get(position);
		((TextView) convertView.findViewById(R.id.textViewItemCarInfoHphm)).setText(carInfo.getHphm());
		((TextView) convertView.findViewById(R.id.textViewItemCarInfoCity)).setText(carInfo.getCity().getName());
		((TextView) convertView.findViewById(R.id.textViewItemCarInfoResult))
				.setText(context.getString(R.string.car_result_count, carInfo.getResultCount()));
		return convertView;
	}
}
