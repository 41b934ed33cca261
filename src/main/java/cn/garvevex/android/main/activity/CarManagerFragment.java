/*
 * Lists the saved cars and lets the user query, edit or delete each one. onResume reloads the list
 * from CarStorage into the shared carInfos field and the adapter, and shows a hint when it is
 * empty. A tap on a valid car starts a city querier, whose failures come back as messages to the
 * handler and are shown as dialogs. A tap on an invalid car, or the first entry of the long-press
 * menu, opens CarManagerAddActivity with mode 1 and the car; the second entry deletes the car and
 * reloads the list.
 */
package cn.garvevex.android.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import cn.garvevex.android.R;
import cn.garvevex.android.main.adapter.CarInfoAdapter;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.query.CarStorage;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormHelper;
import cn.garvevex.android.main.query.StatisticsHelper;

import java.util.ArrayList;
import java.util.List;

public class CarManagerFragment extends Fragment {

    private View rootView;
    private ListView listView;
    private CarInfoAdapter carAdapter;
    /**
     * Starts empty so the adapter can be built in onCreateView; refreshCarList later replaces this
     * reference rather than filling it, and the listeners read the field on each click, so they
     * always index the newest list.
     */
    private List<CarInfo> carInfos = new ArrayList<CarInfo>();

    /**
     * Receives the querier's outcome; only what == 0 is acted on, as a failure dialog, and other
     * codes are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A query may end after the user has left the screen: its message then goes unshown.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
            case 0:
                AlertDialog.Builder err = new AlertDialog.Builder(getActivity());
                err.setTitle(R.string.attention);
                // The payload decides the text: a String is shown as is, an Integer is taken as a
                // string resource id, null falls back to the generic query_err text, and any other
                // type leaves a dialog with only the title and OK.
                if (msg.obj != null) {
                    if (msg.obj instanceof String) {
                        err.setMessage((String) msg.obj);
                    } else if (msg.obj instanceof Integer) {
                        err.setMessage((Integer) msg.obj);
                        // Three known error resources also get a Help button that opens the help
                        // page with a topic key of its own; other resource ids show only OK.
                        if ((Integer) msg.obj == R.string.query_err_network) {
                            err.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HttpHelper.openHelpPage(getActivity(), "q8");
                                }
                            });
                        } else if ((Integer) msg.obj == R.string.query_err_info) {
                            err.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HttpHelper.openHelpPage(getActivity(), "q9");
                                }
                            });
                        } else if ((Integer) msg.obj == R.string.query_err_limit) {
                            err.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HttpHelper.openHelpPage(getActivity(), "q10");
                                }
                            });
                        }
                    }
                } else {
                    err.setMessage(R.string.query_err);
                }
                err.setPositiveButton(R.string.ok, null);
                err.show();
                break;
            }
        }
    };

    /**
     * Must run before initList, which uses listView.
     */
    private void bindViews() {
        listView = (ListView) rootView.findViewById(R.id.listViewMainCarManager);
    }

    private void initList() {
        // The adapter is built over the initial, empty carInfos; the data arrives through
        // refreshCarList in onResume.
        carAdapter = new CarInfoAdapter(getActivity(), carInfos);
        listView.setAdapter(carAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into carInfos, so this assumes the adapter's ids
                // equal list positions.
                final CarInfo carInfo = carInfos.get((int) id);
                // A valid car is queried at once and counted as both a query and a click for its
                // city; an invalid one gets a dialog whose OK opens the editor for that car
                // instead.
                if (carInfo.isValid()) {
                    QueryFormHelper.createCityQuerier(getActivity(), handler, carInfo, true).start();
                    StatisticsHelper.recordCityQuery(getActivity(), carInfo.getCity().getName());
                    StatisticsHelper.recordCityClick(getActivity(), carInfo.getCity().getName());
                } else {
                    AlertDialog.Builder cad = new AlertDialog.Builder(getActivity());
                    cad.setTitle(carInfo.getHphm());
                    cad.setMessage(R.string.valid_err2);
                    cad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), CarManagerAddActivity.class);
                            // Mode 1 with the car as the carinfo extra opens the editor on this
                            // existing car; onResume picks up the changes on return.
                            intent.putExtra("mode", 1);
                            intent.putExtra("carinfo", carInfo);
                            startActivity(intent);
                        }
                    });
                    cad.setNegativeButton(R.string.cancel, null);
                    cad.show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final CarInfo carInfo = carInfos.get((int) id);
                AlertDialog.Builder cad = new AlertDialog.Builder(getActivity());
                cad.setTitle(carInfo.getHphm());
                cad.setItems(new String[] { "修改", "删除" }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            Intent intent = new Intent(getActivity(), CarManagerAddActivity.class);
                            intent.putExtra("mode", 1);
                            intent.putExtra("carinfo", carInfo);
                            startActivity(intent);
                            break;
                        case 1:
                            CarStorage.deleteCar(getActivity(), carInfo);
                            // Reload after deleting so the list and the empty hint match storage.
                            refreshCarList();
                            break;
                        }
                    }
                });
                cad.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    /**
     * Needs carAdapter, so it must not run before initList. The hint depends only on the stored
     * count: 0 cars gives VISIBLE, 1 or more gives GONE.
     */
    private void refreshCarList() {
        carInfos = CarStorage.loadCars(getActivity());
        carAdapter.setData(carInfos);
        carAdapter.notifyDataSetChanged();
        TextView hint = (TextView) rootView.findViewById(R.id.textViewMainCarManagerHint);
        if (carInfos.size() == 0) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_carmanager_fragment, container, false);
        bindViews();
        initList();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        // Reloading on every resume also brings in cars added or edited in CarManagerAddActivity.
        refreshCarList();
    }
}
