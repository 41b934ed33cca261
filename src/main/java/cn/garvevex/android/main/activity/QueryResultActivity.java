/*
 * Shows the result of one query: the violations from the intent, the car's plate in the title bar,
 * and a save button while the car isn't stored. onCreate reads the extras "result", "carinfo" and
 * "spendpoint", builds the title bar and list, then logs statistics and records the result count.
 * HttpHelper.recordQueryResult writes the count onto the car, and rewrites the stored record only
 * if the car is already saved. The inner adapter reads the results field directly, so results must
 * be set before setupList runs.
 */
package cn.garvevex.android.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.CarStorage;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.StatisticsHelper;

import java.util.ArrayList;

/**
 * Lists the violations of a query, with the plate in the title bar and a button that saves the car.
 */
public class QueryResultActivity extends Activity {

    /**
     * The queried car; its plate is both the title text and the storage key.
     */
    private CarInfo carInfo;
    /**
     * False when the extra is absent; it only decides whether a spent point is logged.
     */
    private boolean spendPoint;
    private ArrayList<QueryResult> results;

    /**
     * Runs again after a save to hide the button, since isCarSaved then reports true. Each run
     * sets new click listeners, which replace the earlier ones.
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
        // The button shows only for an unsaved car; once saved it is GONE, so the same car can't
        // be saved twice from here.
        if (!CarStorage.isCarSaved(this, carInfo)) {
            buttonTitleRight.setVisibility(View.VISIBLE);
            buttonTitleRight.setText(R.string.save_car);
        } else {
            buttonTitleRight.setVisibility(View.GONE);
        }
        buttonTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // By the time of a click, onCreate has already set the result count on carInfo, so
                // the stored record includes it.
                CarStorage.saveCar(QueryResultActivity.this, carInfo);
                setupTitleBar();
            }
        });
    }

    private void setupList() {
        ListView listView = (ListView) findViewById(R.id.listViewQueryResult);
        // Inflated with a null parent because the ListView attaches it as a header; the text is
        // result_count filled with the number of results.
        View header = getLayoutInflater().inflate(R.layout.query_result_list_header, null);
        ((TextView) header.findViewById(R.id.textViewResultListHeaderTotal)).setText(getString(R.string.result_count, results.size()));
        // The header and footer carry no data (null) and can't be selected (false).
        listView.addHeaderView(header, null, false);
        listView.addFooterView(getLayoutInflater().inflate(R.layout.query_result_list_footer, null), null, false);
        listView.setAdapter(new ResultAdapter());
        // With no results the adapter reports no rows, and layoutQueryResultNone can show in place
        // of the list.
        listView.setEmptyView(findViewById(R.id.layoutQueryResultNone));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_result_activity);

        Intent intent = getIntent();
        results = (ArrayList<QueryResult>) intent.getSerializableExtra("result");
        carInfo = (CarInfo) intent.getSerializableExtra("carinfo");
        spendPoint = intent.getBooleanExtra("spendpoint", false);

        setupTitleBar();
        setupList();

        // The city is always logged, the spent point only when the flag is set, then the result
        // count.
        StatisticsHelper.logQueryCity(this, carInfo.getCity().getName());
        if (spendPoint) {
            StatisticsHelper.logSpendPoint(this, carInfo.getCity().getName());
        }
        StatisticsHelper.logResultCount(this, results.size());
        // Sets the count on carInfo; for a saved car this also rewrites its stored record.
        HttpHelper.recordQueryResult(this, carInfo, results.size());
    }

    /**
     * Rows come straight from results and ids are positions. The header and footer are added by
     * the ListView and aren't counted here.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as given; every field is set again below, so no old value
            // survives.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.query_result_item, parent, false);
            }
            QueryResult result = results.get(position);
            setText(convertView, R.id.textViewQueryResultItemWfsj, R.string.result_wfsj, result.getWfsj());
            setText(convertView, R.id.textViewQueryResultItemWfdd, R.string.result_wfdd, result.getWfdd());
            setText(convertView, R.id.textViewQueryResultItemWfxw, R.string.result_wfxw, result.getWfxw());
            setText(convertView, R.id.textViewQueryResultItemWfjf, R.string.result_wfjf, result.getWfjf());
            setText(convertView, R.id.textViewQueryResultItemFkje, R.string.result_fkje, result.getFkje());
            setText(convertView, R.id.textViewQueryResultItemFxjg, R.string.result_fxjg, result.getFxjg());
            setText(convertView, R.id.textViewQueryResultItemClzt, R.string.result_clzt, result.getClzt());
            return convertView;
        }

        /** A field the site did not give (null) is hidden. */
        private void setText(View item, int id, int format, String value) {
            // Visibility is set on every call, so a recycled row whose field was hidden shows it
            // again when the next result has a value.
            TextView textView = (TextView) item.findViewById(id);
            textView.setVisibility(value == null ? View.GONE : View.VISIBLE);
            textView.setText(getString(format, value));
        }
    }
}
