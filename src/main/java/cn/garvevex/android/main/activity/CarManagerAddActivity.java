/*
 * Shows a saved car in the query form so it can be edited, and on save replaces the stored record.
 * onCreate reads the car from the "carinfo" extra, finds the form container and fills it through
 * fillForm. carInfo and container are set once there, and both fillForm and the save handler read
 * them. The save handler rebuilds a CarInfo from the form and runs CityRules.validate on it. If it
 * passes, the handler swaps the stored record and closes the screen; if not, it shows an alert and
 * the screen stays open.
 */
package cn.garvevex.android.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.query.CarStorage;
import cn.garvevex.android.main.query.CityRules;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormHelper;
import cn.garvevex.android.main.query.QueryFormViews;

/**
 * Edits a saved car (extra "carinfo"; CarManagerFragment starts it only in mode 1, edit). Saving
 * replaces the stored car with the edited one.
 */
public class CarManagerAddActivity extends Activity {

    /**
     * The car as it was stored. Its plate is the key that the save handler deletes, and its city
     * is reused for the rebuilt car.
     */
    private CarInfo carInfo;
    private View container;

    /**
     * A null value leaves the box as the layout has it, so a record lacking a field doesn't blank
     * or break the form.
     */
    private void setText(int id, String value) {
        if (value != null) {
            ((EditText) container.findViewById(id)).setText(value);
        }
    }

    private void fillForm() {
        City city = carInfo.getCity();
        ((TextView) findViewById(R.id.textViewCarManagerAddCity)).setText(city.getName());
        // QueryFormViews adapts the form to this city's rules before any values are filled in.
        QueryFormViews.updateCitySupport(this, container, city);
        ((Spinner) container.findViewById(R.id.spinnerQueryFormHPZL)).setSelection(HttpHelper.plateTypes.indexOf(carInfo.getHpzl()));
        QueryFormViews.setupPlatePrefixSpinner((Spinner) container.findViewById(R.id.spinnerQueryFormSJC), this, carInfo.getSjc().getJc(), true);
        setText(R.id.editTextQueryFormHPHM, carInfo.getCarno());
        setText(R.id.editTextQueryFormEin, carInfo.getEin());
        setText(R.id.editTextQueryFormVin, carInfo.getVin());
        setText(R.id.editTextQueryFormDJZSBH, carInfo.getDjzsbh());
        setText(R.id.editTextQueryFormUsername, carInfo.getUsername());
        setText(R.id.editTextQueryFormPassword, carInfo.getPassword());
        setText(R.id.editTextQueryFormSFZ, carInfo.getSfz());
        setText(R.id.editTextQueryFormOwner, carInfo.getOwner());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_manager_add_activity);
        carInfo = (CarInfo) getIntent().getSerializableExtra("carinfo");
        container = findViewById(R.id.layoutQueryFormCityContainer);
        fillForm();

        Button save = (Button) container.findViewById(R.id.buttonQueryForm);
        save.setText(R.string.save_car);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The city comes from the stored car, not from the form.
                CarInfo car = QueryFormHelper.buildCarInfo(container, carInfo.getCity());
                if (CityRules.validate(car)) {
                    // Delete before save: saveCar keys by the new plate, so an edited plate would
                    // otherwise leave the old key as a second car. With an unchanged plate, the
                    // save simply rewrites the same key.
                    CarStorage.deleteCar(CarManagerAddActivity.this, carInfo);
                    CarStorage.saveCar(CarManagerAddActivity.this, car);
                    finish();
                } else {
                    AlertDialog.Builder cad = new AlertDialog.Builder(CarManagerAddActivity.this);
                    cad.setTitle(R.string.attention);
                    cad.setMessage(R.string.valid_err);
                    cad.setPositiveButton(R.string.ok, null);
                    cad.show();
                }
            }
        });
    }
}
