/*
 * Static holder of the app's shared lists and current city, plus helpers for storing cars, opening
 * pages, checking for updates and building HTTP requests. loadData must run before anything reads
 * provinces, citiesByProvince, platePrefixes, plateTypes or currentCity. It fills them from app
 * resources and preferences, and later calls return at once. Every request built by createGet or
 * createPost goes through route, so setting serverOverride sends all query traffic to one server.
 * createClient gives every request the shared cookie store.
 */
package cn.garvevex.android.main.query;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.bean.HPZL;
import cn.garvevex.android.main.bean.SJC;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The app's shared data (provinces and cities, plate types and prefixes, the current city) and its
 * HTTP helpers.
 */
public class HttpHelper {
	/**
	 * Where requests go instead of the real sites (the stand-in server in stubs/), as
	 * "http://127.0.0.1:PORT"; unset, the sites named in the code are asked.
	 */
	public static String serverOverride = System.getProperty("query.server");
	/**
	 * The address of the app's own pages (update service, feedback, help), e.g. the stand-in server's
	 * "http://127.0.0.1:PORT/pages". The real one is not known, so unset the buttons only say that no
	 * address is set.
	 */
	public static String pagesAddress = System.getProperty("query.pages");

	/**
	 * Province names in file order. Entry i matches platePrefixes entry i, since both are appended
	 * for the same line.
	 */
	public static List<String> provinces = new ArrayList<String>();
	/**
	 * Province name mapped to its cities, in the order the line lists them.
	 */
	public static Map<String, List<City>> citiesByProvince = new HashMap<String, List<City>>();
	public static List<SJC> platePrefixes = new ArrayList<SJC>();
	/**
	 * Filled from the plate_types array; the query form selects a type by its index in this list.
	 */
	public static List<HPZL> plateTypes = new ArrayList<HPZL>();
	/**
	 * Set by loadData from preferences, and afterwards by saveCity.
	 */
	public static City currentCity;

	/** Reads the city and plate lists that ship with the app, and the city last chosen. */
	public static void loadData(Context context) {
		// A second call, for example each time MainActivity is created, would otherwise append
		// every province again.
		if (!provinces.isEmpty()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.cities), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The split is on both ':' and ','. A line "A:b,X,Y" gives [A, b, X, Y]: parts[0]
				// is the province, parts[1] its prefix and the rest its cities. A blank line gives
				// one part and is skipped.
				String[] parts = line.split("[:,]");
				if (parts.length < 2) {
					continue;
				}
				List<City> cities = new ArrayList<City>();
				for (int i = 2; i < parts.length; i++) {
					cities.add(new City(parts[i]));
				}
				provinces.add(parts[0]);
				platePrefixes.add(new SJC(parts[1]));
				citiesByProvince.put(parts[0], cities);
			}
			reader.close();
		} catch (Exception e) {
			// Any read error is rethrown unchecked, so the calling onCreate fails instead of going
			// on silently.
			throw new RuntimeException(e);
		}
		for (String type : context.getResources().getStringArray(R.array.plate_types)) {
			// Each entry is taken as a two-character code, one separator character, then the name:
			// "ab name" gives id "ab" and name "name". An entry shorter than three characters
			// throws here.
			plateTypes.add(new HPZL(type.substring(0, 2), type.substring(3)));
		}
		// Uses the name saveCity stored under "city", or the built-in default name when none is
		// stored.
		currentCity = new City(PreferenceManager.getDefaultSharedPreferences(context).getString("city", "北京"));
	}

	/** The province that holds the city, or null. */
	public static String findCity(String cityName) {
		// A linear search that relies on City.equals comparing names; it returns the first
		// province whose list holds the name.
		for (String province : provinces) {
			if (citiesByProvince.get(province).contains(new City(cityName))) {
				return province;
			}
		}
		return null;
	}

	public static void saveCity(Context context, City city) {
		currentCity = city;
		// commit() writes at once, so loadData on a later start reads the new city.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("city", city.getName()).commit();
	}

	public static void saveCarInfo(Context context, CarInfo carInfo, int index) {
		CarStorage.saveCar(context, carInfo);
	}

	/** Keeps the count of the car's last query on its stored record. */
	public static void recordQueryResult(Context context, CarInfo carInfo, int count) {
		carInfo.setResultCount(count);
		// Only a car already in storage is rewritten; an unsaved car just carries the count in
		// memory until it is saved.
		if (CarStorage.isCarSaved(context, carInfo)) {
			CarStorage.saveCar(context, carInfo);
		}
	}

	/** Asks the update service for the latest version; silent, it shows only a newer one. */
	public static void checkUpdate(final Context context, final boolean silent) {
		// Without pagesAddress nothing is fetched; a silent check ends quietly, while a requested
		// one shows pages_unset.
		if (pagesAddress == null) {
			if (!silent) {
				Toast.makeText(context, R.string.pages_unset, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// The request runs on a new thread, and the handler brings the dialog back to the main
		// thread, where views may be used.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				String[] answer = null;
				try {
					// two lines: the latest versionName and its download address
					answer = EntityUtils.toString(new DefaultHttpClient().execute(
							new HttpGet(pagesAddress + "/update.txt")).getEntity(), "UTF-8").trim().split("\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A final copy for the inner Runnable; null means the request failed.
				final String[] latest = answer;
				handler.post(new Runnable() {

					@Override
					public void run() {
						String ver = versionName(context);
						AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.check_update);
						// The test is string inequality with the first line: any answer other than
						// the installed versionName takes this branch.
						if (latest != null && !latest[0].equals(ver)) {
							dialog.setMessage(context.getString(R.string.update_new, latest[0]))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface d, int which) {
											// The second line of the answer is opened as the
											// download address.
											context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest[1])));
										}
									}).setNegativeButton(R.string.cancel, null).show();
						} else if (!silent) {
							// Reached only when the user asked for the check: a failed request
							// shows query_err_network, an equal version update_none.
							dialog.setMessage(latest == null ? R.string.query_err_network : R.string.update_none)
									.setPositiveButton(R.string.ok, null).show();
						}
					}
				});
			}
		}).start();
	}

	public static void openFeedback(Context context) {
		openPage(context, "/feedback.html");
	}

	public static void openAbout(Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(versionName(context))
				.setPositiveButton(R.string.ok, null).show();
	}

	/** The installed versionName, or "" when it can't be read. */
	private static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The help page at the topic's part, or the whole page for none. */
	public static void openHelpPage(Context context, String topic) {
		// For example, topic "t" gives "/help.html#t", and null gives "/help.html".
		openPage(context, "/help.html" + (topic == null ? "" : "#" + topic));
	}

	/** Opens the page of the app's pages, or says that their address is not set. */
	private static void openPage(Context context, String path) {
		if (pagesAddress == null) {
			Toast.makeText(context, R.string.pages_unset, Toast.LENGTH_SHORT).show();
			return;
		}
		// The path is appended to pagesAddress as it stands.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pagesAddress + path)));
	}

	public static void openQueryPage(Context context, String topic) {
		// Same as openHelpPage with the same topic.
		openHelpPage(context, topic);
	}

	/** [0] the screen's width, [1] its height, in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixel sizes in the current orientation, as DisplayMetrics reports them.
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/** http(s)://HOST/PATH becomes SERVER/HOST/PATH when serverOverride is set. */
	static String route(String url) {
		return serverOverride == null ? url : url.replaceFirst("^https?://", serverOverride + "/");
	}

	public static HttpGet createGet(String url, String referer) {
		HttpGet get = new HttpGet(route(url));
		// The referer is sent as given; unlike the url, it isn't routed.
		get.setHeader("Referer", referer);
		return get;
	}

	public static HttpPost createPost(String url, String referer) {
		HttpPost post = new HttpPost(route(url));
		post.setHeader("Referer", referer);
		return post;
	}

	/** A client on the cookies that every query shares. */
	public static DefaultHttpClient createClient(Context context) {
		DefaultHttpClient client = new DefaultHttpClient();
		// Every client shares QueryFormHelper.cookieStore, so cookies set by one request, such as
		// the captcha fetch, go out with the next.
		client.setCookieStore(QueryFormHelper.cookieStore);
		return client;
	}

	/**
	 * Turns the \\uXXXX escapes of a JSON text into the characters, except those that JSON must
	 * keep escaped (quote, backslash, control characters).
	 */
	public static String decodeUnicode(String json) {
		// Matches a backslash, 'u' and exactly four hex digits, with the digits captured as group
		// 1.
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(json);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			char c = (char) Integer.parseInt(m.group(1), 16);
			boolean keep = c < 0x20 || c == '"' || c == '\\' || m.start() > 0 && json.charAt(m.start() - 1) == '\\';
			// quoteReplacement keeps a '$' or '\' in the text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(keep ? m.group() : String.valueOf(c)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * One generator shared by every randomDigits call.
	 */
	private static final Random random = new Random();

	/**
	 * Each digit 0 to 9 is appended as text, so leading zeros stay: length 4 may give "0371". A
	 * length of 0 or less gives "".
	 */
	public static String randomDigits(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
