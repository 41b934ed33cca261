/*
 * Keeps the saved cars in the private "cars" preferences, keyed by plate. Each value is a CarInfo
 * written with Java serialization and encoded as Base64. saveCar and deleteCar commit at once, and
 * loadCars reads every entry back in plate order. Because the key is the plate, changing a car's
 * plate takes a delete of the old key as well as a save.
 */
package cn.garvevex.android.main.query;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.garvevex.android.main.bean.CarInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The saved cars: preferences "cars", one entry per plate, the value a serialized CarInfo in Base64.
 */
public class CarStorage {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("cars", Context.MODE_PRIVATE);
	}

	/** The saved cars sorted by plate, each checked against the current CityRules; empty when none. */
	public static List<CarInfo> loadCars(Context context) {
		List<CarInfo> cars = new ArrayList<CarInfo>();
		// The TreeMap orders entries by key, so cars come back sorted by plate string; the
		// preferences map itself has no order.
		for (Object value : new TreeMap<String, Object>(prefs(context).getAll()).values()) {
			try {
				// A value that isn't a String, isn't Base64 or won't deserialize throws here and
				// is skipped with a stack trace, so the other cars still load.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode((String) value, Base64.DEFAULT)));
				CarInfo car = (CarInfo) in.readObject();
				// The result is not used; the car is listed whether it passes or not.
				CityRules.validate(car);
				cars.add(car);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cars;
	}

	/** Stores the car under its plate, replacing a car of the same plate. */
	public static void saveCar(Context context, CarInfo carInfo) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(carInfo);
			out.close();
			// commit() writes before returning, so a following isCarSaved or loadCars sees the
			// car.
			prefs(context).edit().putString(carInfo.getHphm(), Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteCar(Context context, CarInfo carInfo) {
		prefs(context).edit().remove(carInfo.getHphm()).commit();
	}

	public static boolean isCarSaved(Context context, CarInfo carInfo) {
		return prefs(context).contains(carInfo.getHphm());
	}
}
