/*
 * An ArrayAdapter over the plate prefixes; each row shows the SJC's toString, which is its jc
 * string.
 */
package cn.garvevex.android.main.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.garvevex.android.main.bean.SJC;

import java.util.List;

/**
 * The plate prefixes of the query form; each row shows the prefix.
 */
public class BranchSpinnerAdapter extends ArrayAdapter<SJC> {

	public BranchSpinnerAdapter(Context context, int resource, List<SJC> objects) {
		super(context, resource, objects);
	}
}
