/*
 * Base of a per-city violation query: subclasses supply the network steps and the reply parser,
 * and this class fixes their order. The order is loadCaptcha, then onCaptchaLoaded, then
 * showCaptcha on the UI thread, then sendQuery, then executeRequest. Network work runs on new
 * threads. They reach the UI thread again only through a main-looper post or through the handler
 * field, whose messages all use what 0 with a string resource id, a text or no object.
 * progressDialog is shared by every step and closed by dismiss. cancelled, which this class only
 * reads, makes any step that sees it stop without reporting.
 */
package cn.garvevex.android.main.query;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.garvevex.android.R;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One city's violation query. start() runs on the UI thread: the preliminary step
 * (loadCaptcha), then the captcha dialog (showCaptcha), whose OK calls sendQuery(); sendQuery
 * sends the query on a worker thread and ends in executeRequest, which parses the reply and
 * shows the results.
 */
public abstract class QueryTask {
	protected Context context;
	protected Handler handler;
	protected CarInfo carInfo;
	protected boolean updateService;
	protected boolean spendPoint;
	protected ProgressDialog progressDialog;
	/**
	 * Read by worker threads between steps; volatile makes a change from another thread visible to
	 * them.
	 */
	protected volatile boolean cancelled;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setCarInfo(CarInfo carInfo) {
		this.carInfo = carInfo;
	}

	public void setUpdateService(boolean updateService) {
		this.updateService = updateService;
	}

	/**
	 * The entry point, called on the UI thread after the setters. context and handler must be set
	 * first, since every step uses them.
	 */
	public void start() {
		loadCaptcha();
	}

	/** The preliminary network step; a class without one goes on at once. */
	protected void loadCaptcha() {
		onCaptchaLoaded();
	}

	/** The preliminary step is done (called from any thread): go on to the captcha on the UI thread. */
	protected void onCaptchaLoaded() {
		// A fresh Handler on the main looper puts showCaptcha on the UI thread even when a worker
		// thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showCaptcha();
			}
		});
	}

	/** Shows the captcha dialog; a class without a captcha sends the query at once. */
	protected void showCaptcha() {
		sendQuery();
	}

	/** Builds and sends the query, on the UI thread. */
	protected abstract void sendQuery();

	protected abstract List<QueryResult> parseResults(String response) throws Exception;

	/**
	 * Runs the request on the calling worker thread, parses the reply read in the charset and
	 * shows the results. A null list shows nothing (the parser has given its message).
	 */
	protected void executeRequest(HttpUriRequest request, String charset) {
		try {
			HttpResponse response = HttpHelper.createClient(context).execute(request);
			// Checked after the blocking call: a cancel during the request drops the reply without
			// closing the dialog or reporting anything.
			if (cancelled) {
				return;
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Any status but 200 is a QueryException, which handleError reports as a network
				// error.
				throw new QueryException();
			}
			// The whole body is read as a string in the given charset before parsing. A parser
			// exception also goes to handleError.
			List<QueryResult> results = parseResults(EntityUtils.toString(response.getEntity(), charset));
			if (cancelled) {
				return;
			}
			// The dialog is closed before the result screen starts, and also when the parser
			// returns null.
			dismiss();
			if (results != null) {
				Intent intent = new Intent(context, QueryResultActivity.class);
				// Copied into an ArrayList because the Serializable overload of putExtra needs a
				// serializable list type, which List alone is not.
				intent.putExtra("result", new ArrayList<QueryResult>(results));
				intent.putExtra("carinfo", carInfo);
				intent.putExtra("spendpoint", spendPoint);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Loads an ASP.NET page and appends its hidden form state (__VIEWSTATE and the like) to params,
	 * then goes on as after the preliminary step.
	 */
	protected void getPage(final String url, final String charset, final List<NameValuePair> params) {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = HttpHelper.createClient(context).execute(HttpHelper.createGet(url, url));
					if (cancelled) {
						return;
					}
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}
					String page = EntityUtils.toString(response.getEntity(), charset);
					// Each hidden input tag is matched whole, then its name and value are searched
					// inside it; only double-quoted attributes are found.
					Matcher m = Pattern.compile("<input[^>]*type=\"hidden\"[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
					while (m.find()) {
						Matcher name = Pattern.compile("name=\"(__VIEWSTATE\\w*|__EVENTVALIDATION)\"").matcher(m.group());
						Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
						if (name.find()) {
							// Example: a hidden input with name="__VIEWSTATEGENERATOR" value="ab"
							// adds __VIEWSTATEGENERATOR=ab. A hidden input with another name is
							// skipped, and one without a value adds an empty string.
							params.add(new BasicNameValuePair(name.group(1), value.find() ? value.group(1) : ""));
						}
					}
					dismiss();
					// Goes on as after a preliminary step, so showCaptcha runs next on the UI
					// thread, with params now holding the form state.
					onCaptchaLoaded();
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	/** A step failed (called from a worker thread): closes the dialog and says so, unless cancelled. */
	protected void handleError(Exception e) {
		e.printStackTrace();
		dismiss();
		if (!cancelled) {
			// Only I/O failures and QueryException count as network errors. Anything else sends a
			// what-0 message with no object.
			if (e instanceof IOException || e instanceof QueryException) {
				showMessage(R.string.query_err_network);
			} else {
				handler.obtainMessage(0).sendToTarget();
			}
		}
	}

	protected void showMessage(int resId) {
		handler.obtainMessage(0, resId).sendToTarget();
	}

	protected void showMessage(String text) {
		handler.obtainMessage(0, text).sendToTarget();
	}

	/**
	 * Does nothing when no dialog has been shown yet.
	 */
	private void dismiss() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
