/*
 * Background task that fetches a captcha image into the dialog's view. doInBackground takes the
 * url as params[0] and the referer as params[1], and runs the GET on a client using the query
 * cookies. It decodes the body into a Bitmap, and any failure returns null. onPostExecute runs on
 * the main thread, sets the image (null clears it) and enables the dialog's positive button either
 * way.
 */
package cn.garvevex.android.main.query;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import cn.garvevex.android.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Loads a captcha image (url, referer) on the shared cookies into the query_yzm view, then enables
 * the dialog's OK button.
 */
public class CaptchaTask extends AsyncTask<String, Void, Bitmap> {
	private Context context;
	private View rootView;
	private AlertDialog dlg;

	public CaptchaTask(Context context, View rootView, AlertDialog dlg) {
		this.context = context;
		this.rootView = rootView;
		this.dlg = dlg;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			// createClient attaches the shared cookie store, so this request sends and keeps the
			// same cookies as the query requests.
			HttpResponse response = HttpHelper.createClient(context).execute(HttpHelper.createGet(params[0], params[1]));
			InputStream in = response.getEntity().getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		((ImageView) rootView.findViewById(R.id.imageViewQueryYZM)).setImageBitmap(result);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the image isn't set
	 * and the button isn't enabled.
	 */
	public void cancel() {
		cancel(true);
	}
}
