/*
 * Builds and fills the vehicle query form and its dialogs. updateCitySupport looks up a
 * QueryRequest for the chosen city through CityRules; when one exists it shows the form and lets
 * fillFormFields show, hide, clear and length-limit each input by that request, otherwise it shows
 * only the not-supported text. The two spinner helpers bind the plate-type and plate-prefix lists
 * held in HttpHelper. showProgressDialog and showCaptchaDialog tie dialogs to a QueryTask:
 * cancelling the progress dialog sets the task's cancelled flag, and confirming the captcha dialog
 * appends the answer to the caller's parameter list and calls the task's sendQuery.
 */
package cn.garvevex.android.main.query;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.garvevex.android.R;
import cn.garvevex.android.main.adapter.BranchSpinnerAdapter;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.bean.HPZL;
import cn.garvevex.android.main.bean.QueryRequest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryFormViews {

	/**
	 * Shows a progress dialog for a running query and returns it so the caller can dismiss it
	 * later. Back can cancel it, but touches outside cannot. A cancel only sets task.cancelled, so
	 * work already in flight keeps running and has to check that flag itself.
	 */
	public static ProgressDialog showProgressDialog(
			final QueryTask task, Context context) {
		final ProgressDialog dlg = new ProgressDialog(context);
		dlg.setTitle(R.string.wait);
		dlg.setMessage(context.getString(R.string.querying));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancelled = true;
			}
		});
		return dlg;
	}

	/**
	 * A null request from CityRules for the city's name means the city cannot be queried. Exactly
	 * one of the two views is left visible. On every supported call the fields are reset, so
	 * values from a previously chosen city do not carry over.
	 */
	public static void updateCitySupport(Context context, View rootView, City city) {
		TextView textViewQueryFormCityNotSupport = (TextView) rootView
				.findViewById(R.id.textViewQueryFormCityNotSupport);
		LinearLayout layoutQueryFormCitySupport = (LinearLayout) rootView
				.findViewById(R.id.layoutQueryFormCitySupport);
		QueryRequest request = CityRules.getRequest(city.getName());
		if (request != null) {
			textViewQueryFormCityNotSupport.setVisibility(View.GONE);
			layoutQueryFormCitySupport.setVisibility(View.VISIBLE);
			fillFormFields(context, layoutQueryFormCitySupport, request);
		} else {
			textViewQueryFormCityNotSupport.setVisibility(View.VISIBLE);
			layoutQueryFormCitySupport.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies one QueryRequest to the form. The prefix spinner is preselected with getCurSJC() and
	 * the HPHM box is seeded with getFirstCharHPHM(). EIN, VIN and DJZSBH share one rule on their
	 * int value: -1 hides the row, 0 shows it with the unlimited hint and no length filter, and
	 * any other value n shows it with the limited hint and caps input at n characters. The other
	 * rows are toggled by the request's boolean flags, and every text box is emptied first.
	 */
	private static void fillFormFields(final Context context,
			LinearLayout layoutQueryFormCitySupport, QueryRequest request) {
		// HPZL
		Spinner spinnerQueryFormHPZL = (Spinner) layoutQueryFormCitySupport
				.findViewById(R.id.spinnerQueryFormHPZL);
		setupPlateTypeSpinner(context, spinnerQueryFormHPZL);
		// SJC
		Spinner spinnerQueryFormSJC = (Spinner) layoutQueryFormCitySupport
				.findViewById(R.id.spinnerQueryFormSJC);
		// HPHM
		EditText editTextQueryFormHPHM = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormHPHM);
		// setup
		setupPlatePrefixSpinner(spinnerQueryFormSJC, context, request.getCurSJC(), true);
		editTextQueryFormHPHM.setText(request.getFirstCharHPHM());
		// EIN
		final LinearLayout layoutQueryFormEin = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormEin);
		TextView textViewQueryFormEin = (TextView) layoutQueryFormCitySupport
				.findViewById(R.id.textViewQueryFormEin);
		EditText editTextQueryFormEin = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormEin);
		editTextQueryFormEin.setText("");
		final int ein = request.getEin();
		if (ein != -1) {
			layoutQueryFormEin.setVisibility(View.VISIBLE);
			if (ein != 0) {
				// With ein 17, for example, the hint is hint_limited formatted with 17, and typing
				// stops at 17 characters.
				editTextQueryFormEin.setHint(context.getString(R.string.hint_limited, ein));
				editTextQueryFormEin.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(ein)
				});
			} else {
				editTextQueryFormEin.setHint(R.string.hint_unlimited);
				// An empty array is set rather than leaving the filters alone, because a
				// LengthFilter set for an earlier city would otherwise still cap this box.
				editTextQueryFormEin.setFilters(new InputFilter[] {});
			}
			// Rebuilding from toString() drops any span from an earlier call, so spans do not
			// stack. The span covering the whole label only makes it look like a link; the click
			// is handled by the listener below.
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					textViewQueryFormEin.getText().toString());
			ssb.setSpan(new URLSpan(""), 0, ssb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewQueryFormEin.setText(ssb);
			textViewQueryFormEin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HttpHelper.openQueryPage(context, "q2");
				}
			});
		} else {
			layoutQueryFormEin.setVisibility(View.GONE);
		}
		// VIN
		final LinearLayout layoutQueryFormVin = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormVin);
		TextView textViewQueryFormVin = (TextView) layoutQueryFormCitySupport
				.findViewById(R.id.textViewQueryFormVin);
		EditText editTextQueryFormVin = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormVin);
		editTextQueryFormVin.setText("");
		final int vin = request.getVin();
		if (vin != -1) {
			layoutQueryFormVin.setVisibility(View.VISIBLE);
			if (vin != 0) {
				editTextQueryFormVin.setHint(context.getString(R.string.hint_limited, vin));
				editTextQueryFormVin.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(vin)
				});
			} else {
				editTextQueryFormVin.setHint(R.string.hint_unlimited);
				editTextQueryFormVin.setFilters(new InputFilter[] {});
			}
			// Same link treatment as the EIN label, but this one opens page q3.
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					textViewQueryFormVin.getText().toString());
			ssb.setSpan(new URLSpan(""), 0, ssb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewQueryFormVin.setText(ssb);
			textViewQueryFormVin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HttpHelper.openQueryPage(context, "q3");
				}
			});
		} else {
			layoutQueryFormVin.setVisibility(View.GONE);
		}
		// DJZSBH
		final LinearLayout layoutQueryFormDJZSBH = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormDJZSBH);
		TextView textViewQueryFormDJZSBH = (TextView) layoutQueryFormCitySupport
				.findViewById(R.id.textViewQueryFormDJZSBH);
		EditText editTextQueryFormDJZSBH = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormDJZSBH);
		editTextQueryFormDJZSBH.setText("");
		final int djzsbh = request.getDjzsbh();
		if (djzsbh != -1) {
			layoutQueryFormDJZSBH.setVisibility(View.VISIBLE);
			if (djzsbh != 0) {
				editTextQueryFormDJZSBH.setHint(context.getString(R.string.hint_limited, djzsbh));
				editTextQueryFormDJZSBH.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(djzsbh)
				});
			} else {
				editTextQueryFormDJZSBH.setHint(R.string.hint_unlimited);
				editTextQueryFormDJZSBH.setFilters(new InputFilter[] {});
			}
			// Same link treatment as the EIN label, but this one opens page q4.
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					textViewQueryFormDJZSBH.getText().toString());
			ssb.setSpan(new URLSpan(""), 0, ssb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewQueryFormDJZSBH.setText(ssb);
			textViewQueryFormDJZSBH.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HttpHelper.openQueryPage(context, "q4");
				}
			});
		} else {
			layoutQueryFormDJZSBH.setVisibility(View.GONE);
		}
		// hint
		TextView textViewQueryFormHint = (TextView) layoutQueryFormCitySupport
				.findViewById(R.id.textViewQueryFormHint);
		// A null hint hides the line rather than showing an empty text view.
		if (request.getHint() != null) {
			textViewQueryFormHint.setVisibility(View.VISIBLE);
			textViewQueryFormHint.setText(request.getHint());
		} else {
			textViewQueryFormHint.setVisibility(View.GONE);
		}
		// username
		final LinearLayout layoutQueryFormUsername = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormUsername);
		// The username, password, SFZ and owner rows have no length rule. Only the request's
		// boolean decides whether they are visible, and their text is still cleared each time.
		EditText editTextQueryFormUsername = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormUsername);
		editTextQueryFormUsername.setText("");
		if (request.isUsername()) {
			layoutQueryFormUsername.setVisibility(View.VISIBLE);
		} else {
			layoutQueryFormUsername.setVisibility(View.GONE);
		}
		// password
		final LinearLayout layoutQueryFormPassword = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormPassword);
		EditText editTextQueryFormPassword = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormPassword);
		editTextQueryFormPassword.setText("");
		if (request.isPassword()) {
			layoutQueryFormPassword.setVisibility(View.VISIBLE);
		} else {
			layoutQueryFormPassword.setVisibility(View.GONE);
		}
		// sfz
		final LinearLayout layoutQueryFormSFZ = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormSFZ);
		EditText editTextQueryFormSFZ = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormSFZ);
		editTextQueryFormSFZ.setText("");
		if (request.isSfz()) {
			layoutQueryFormSFZ.setVisibility(View.VISIBLE);
		} else {
			layoutQueryFormSFZ.setVisibility(View.GONE);
		}
		// owner
		final LinearLayout layoutQueryFormOwner = (LinearLayout) layoutQueryFormCitySupport
				.findViewById(R.id.layoutQueryFormOwner);
		EditText editTextQueryFormOwner = (EditText) layoutQueryFormCitySupport
				.findViewById(R.id.editTextQueryFormOwner);
		editTextQueryFormOwner.setText("");
		if (request.isOwner()) {
			layoutQueryFormOwner.setVisibility(View.VISIBLE);
		} else {
			layoutQueryFormOwner.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds HttpHelper.plateTypes with the platform's simple item layouts and preselects the
	 * second entry, at index 1, rather than the first.
	 */
	public static void setupPlateTypeSpinner(Context context,
			Spinner spinner) {
		// adapter
		ArrayAdapter<HPZL> adapter = new ArrayAdapter<HPZL>(
				context, android.R.layout.simple_spinner_item,
						HttpHelper.plateTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 应用设配器
		spinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// set default
		spinner.setSelection(1);
	}

	/**
	 * Shows a dialog where the user types a captcha. The OK button starts disabled, and the
	 * dialog, its view and the context go to a CaptchaTask run with captchaUrl and refererUrl;
	 * cancelling the dialog cancels that task. OK adds the trimmed answer to formParams under
	 * fieldName and then calls task.sendQuery. The caller's list is changed in place, so it must
	 * be the same list that sendQuery reads.
	 */
	public static void showCaptchaDialog(final Context context,
			final QueryTask task,
			final List<NameValuePair> formParams, String captchaUrl,
			final String refererUrl, final String fieldName, String hint) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated with no parent because the builder attaches the view to the dialog.
		View rootView = layoutInflater.inflate(R.layout.query_yzm, null);
		final EditText editTextQueryYZM = (EditText) rootView.findViewById(R.id.editTextQueryYZM);
		editTextQueryYZM.setHint(hint);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.yzm_input);
		builder.setView(rootView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				formParams.add(new BasicNameValuePair(fieldName, editTextQueryYZM.getText().toString().trim()));
				task.sendQuery();
			}
		});
		final AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(false);
		// An AlertDialog creates its buttons only when shown, so getButton has to come after
		// builder.show().
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		final CaptchaTask captchaTask = new CaptchaTask(context, rootView, dlg);
		captchaTask.execute(captchaUrl, refererUrl);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				captchaTask.cancel();
			}
		});
	}

	/**
	 * Binds HttpHelper.platePrefixes through BranchSpinnerAdapter and selects the entry whose
	 * getJc() equals prefix. If the entries at indexes 3 and 5 both match, index 3 is chosen,
	 * because the loop stops at the first match. The enabled flag lets callers lock the spinner;
	 * fillFormFields passes true.
	 */
	public static void setupPlatePrefixSpinner(Spinner spinnerQueryFormSJC,
			Context context, String prefix, boolean enabled) {
		// adapter
		BranchSpinnerAdapter adapter = new BranchSpinnerAdapter(
				context, android.R.layout.simple_spinner_item,
						HttpHelper.platePrefixes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Falls back to index 0 when no prefix's getJc() matches. prefix must not be null, since
		// equals is called on it.
		int index = 0;
		for (int j = 0; j < HttpHelper.platePrefixes.size(); j++) {
			if (prefix.equals(HttpHelper.platePrefixes.get(j).getJc())) {
				index = j;
				break;
			}
		}
		// 应用设配器
		spinnerQueryFormSJC.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// set default
		spinnerQueryFormSJC.setSelection(index);
		spinnerQueryFormSJC.setEnabled(enabled);
	}

}
