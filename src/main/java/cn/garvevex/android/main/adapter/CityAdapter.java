/*
 * Generic ArrayAdapter for the city and province wheels; textViewResourceId names the TextView
 * inside each row that receives the item's text.
 */
package cn.garvevex.android.main.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The items of a city or province wheel; each row shows the item's toString().
 */
public class CityAdapter<T> extends ArrayAdapter<T> {

	public CityAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
