/*
 * Feeds the result list with one row per bitmap and reuses row views through a ViewHolder kept in
 * each row's tag. Item ids equal list indexes, which the result screen forwards as the index into
 * the static bitmap list.
 */
package cn.garvevex.android.province.tianjin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.garvevex.android.R;

import java.util.List;

/**
 * 适配器
 */
public class ResultImageAdapter extends BaseAdapter {
	private Context context;
	private List<Bitmap> bitmaps;

	public ResultImageAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	public Bitmap getBitmap(int position) {
		return bitmaps.get(position);
	}

	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return getBitmap(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal indexes into bitmaps, so the caller can use the id even when header rows shift
		// the list positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when there is no recycled view. Keeping the holder in the tag
		// means findViewById runs once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tianjin_query_result_list_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewTianjinQueryResultListItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Bitmap bitmap = getBitmap(position);
		holder.imageView.setImageBitmap(bitmap);
		return convertView;
	}

	static class ViewHolder {
		ImageView imageView;
	}

}
