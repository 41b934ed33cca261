/*
 * Runs the single-query form: a button shows the current city, a dialog with province and city
 * wheels changes it, and a query button checks the form and starts a city querier. The current
 * city is read from HttpHelper.currentCity and a choice is saved through HttpHelper.saveCity.
 * After each change refreshCityView relabels the button, updates the city-dependent form in
 * cityContainer and rebinds the query button. The cities field holds the list of the province last
 * loaded and is shared by the wheel listener, the preselect steps and the OK button. Query
 * failures return to the handler as messages and are shown as dialogs.
 */
package cn.garvevex.android.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import cn.garvevex.android.R;
import cn.garvevex.android.main.adapter.CityAdapter;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.query.CityRules;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.StatisticsHelper;

import java.util.List;

public class QueryFragment extends Fragment {

    private View rootView;
    private View cityContainer;
    private Button cityButton;

    /**
     * Replaced by every loadCities call, so it matches what the city wheel shows; null until the
     * picker dialog is first opened.
     */
    private List<City> cities;

    /**
     * Same failure handling as the car list: only what == 0 gives a dialog.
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
                // A String payload is shown as is, an Integer as a string resource id, null as the
                // generic query_err text; any other type leaves only the title and OK.
                if (msg.obj != null) {
                    if (msg.obj instanceof String) {
                        err.setMessage((String) msg.obj);
                    } else if (msg.obj instanceof Integer) {
                        err.setMessage((Integer) msg.obj);
                        // These three error resources also get a Help button with a topic key of
                        // their own.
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
            default:
                break;
            }
        }
    };

    private void bindViews() {
        cityButton = (Button) rootView.findViewById(R.id.buttonQueryFormSelectCity);
        cityContainer = rootView.findViewById(R.id.layoutQueryFormCityContainer);
    }

    /**
     * Maps a province wheel index to its name in HttpHelper.provinces and that name to its cities,
     * e.g. index 0 loads the first province's list; the city wheel then returns to its first
     * entry, so a new province never keeps a stale city index.
     */
    private void loadCities(WheelVerticalView wheel, int index) {
        String province = HttpHelper.provinces.get(index);
        cities = HttpHelper.citiesByProvince.get(province);
        wheel.setViewAdapter(new CityAdapter<City>(getActivity(), R.layout.item_select_city, R.id.textViewItemSelectCity, cities));
        wheel.setCurrentItem(0, true);
    }

    private void setupCityPicker() {
        // Called before the listener is set so the button shows the saved city and the form
        // matches it when the page first appears.
        refreshCityView();
        cityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                final View dview = inflater.inflate(R.layout.dialog_select_city, null);
                final WheelVerticalView provinceWheel = (WheelVerticalView) dview.findViewById(R.id.wheelDialogSelectCityProvince);
                final WheelVerticalView cityWheel = (WheelVerticalView) dview.findViewById(R.id.wheelDialogSelectCityCity);
                provinceWheel.setViewAdapter(new CityAdapter<String>(getActivity(), R.layout.item_select_city, R.id.textViewItemSelectCity, HttpHelper.provinces));
                // Each time the province wheel stops, the city wheel is refilled for the province
                // now under it.
                provinceWheel.addScrollingListener(new OnWheelScrollListener() {

                    @Override
                    public void onScrollingStarted(AbstractWheel wheel) {
                    }

                    @Override
                    public void onScrollingFinished(AbstractWheel wheel) {
                        loadCities(cityWheel, wheel.getCurrentItem());
                    }
                });
                // Fills the city wheel for the first province so it is not empty before the
                // preselect runs.
                loadCities(cityWheel, 0);
                // Preselect the current city's province, then the city itself once its list is loaded
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = HttpHelper.provinces.indexOf(HttpHelper.findCity(HttpHelper.currentCity.getName()));
                        provinceWheel.setCurrentItem(index, true);
                        // The city search runs another 500 ms later against whatever list cities
                        // then holds; if the current city is not in it, the city wheel keeps its
                        // position.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < cities.size(); i++) {
                                    if (cities.get(i).equals(HttpHelper.currentCity)) {
                                        cityWheel.setCurrentItem(i, true);
                                        break;
                                    }
                                }
                            }
                        }, 500);
                    }
                }, 500);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.select_city);
                dialog.setView(dview);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the chosen city from cities, which works only because loadCities
                        // sets cities and the wheel's adapter together.
                        City city = cities.get(cityWheel.getCurrentItem());
                        HttpHelper.saveCity(getActivity(), city);
                        refreshCityView();
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }
        });
    }

    /**
     * Runs on start and after each city choice; setupQueryButton comes after updateCitySupport so
     * it binds whichever query button cityContainer holds once the form is updated for the city.
     */
    private void refreshCityView() {
        cityButton.setText(HttpHelper.currentCity.getName());
        QueryFormViews.updateCitySupport(getActivity(), cityContainer, HttpHelper.currentCity);
        setupQueryButton();
    }

    private void setupQueryButton() {
        Button query = (Button) cityContainer.findViewById(R.id.buttonQueryForm);
        // If the container has no query button, nothing is bound and the page offers no query.
        if (query != null) {
            query.setText(R.string.query);
            query.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The CarInfo is built from the fields now in cityContainer for the current
                    // city; CityRules.validate decides whether it may be queried.
                    CarInfo carInfo = QueryFormHelper.buildCarInfo(cityContainer, HttpHelper.currentCity);
                    if (CityRules.validate(carInfo)) {
                        QueryFormHelper.createCityQuerier(getActivity(), handler, carInfo, false).start();
                        StatisticsHelper.recordCityQuery(getActivity(), carInfo.getCity().getName());
                        // A valid query is also stored through saveCarInfo with -1 as its last
                        // argument, and its getHphm value is kept under last_car_info in the
                        // default preferences; commit writes synchronously before the click
                        // returns.
                        HttpHelper.saveCarInfo(getActivity(), carInfo, -1);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last_car_info", carInfo.getHphm());
                        editor.commit();
                    } else {
                        // Invalid input starts nothing and only shows the valid_err message.
                        AlertDialog.Builder cad = new AlertDialog.Builder(getActivity());
                        cad.setTitle(R.string.attention);
                        cad.setMessage(R.string.valid_err);
                        cad.setPositiveButton(R.string.ok, null);
                        cad.show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_query_fragment, container, false);
        bindViews();
        setupCityPicker();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume so analytics times each visit to this page under the
        // class name.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
}
