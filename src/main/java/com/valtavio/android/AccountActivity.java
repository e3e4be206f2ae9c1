/*
 * Shows the logged-in patient's profile form, loads it from the server and sends edits back.
 * onCreateView builds the views and gender spinner, then calls getPatient when online. getPatient
 * reads the session token, GETs the patient, fills the fields and seeds year, month and day for
 * the date picker. The Update button runs validation, and when every required field is filled,
 * update sends a PUT with the form values using the token that getPatient stored. So update relies
 * on getPatient having run first, and url and methodName are overwritten by each request.
 */
package com.valtavio.android;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Fragment {

	private EditText mFirstName;
	private EditText mLastName;
	private TextView mBirthday;
	private EditText mEmail;
	private Spinner mGender;
	private Button mUpdate;

	private String firstNameString;
	private String lastNameString;
	private String birthdayString;
	private List<String> gender;

	private ProgressDialog mProgressDialog;
	private com.valtavio.utils.ProgressDialog mProgressDialogLoading;

	/**
	 * Set only in getPatient and reused by update; it stays null if the fragment was created
	 * without network.
	 */
	private String token;
	/**
	 * year, month and day follow Calendar conventions, so month is zero-based.
	 */
	private int year;
	private int month;
	private int day;


	/**
	 * Both are shared by the two requests; the error listeners read them when a failure arrives,
	 * so a report names whichever request set them last.
	 */
	private String url;
	private String methodName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stores the hosting activity in Utils.mContext before any of the Utils calls below run.
		Utils.mContext = this.getActivity();
		mProgressDialogLoading = new com.valtavio.utils.ProgressDialog(getActivity());
		View mView;
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			mView = inflater.inflate(R.layout.activity_account, container,
					false);
		else
			mView = inflater.inflate(R.layout.activity_account, container,
					false);

		initUI(mView);
		genderAdapter();
		// Without network the form stays empty and no request is made.
		if (!Utils.checkInternet(this.getActivity())) {
			Utils.toastNoInternet();
		} else {
			getPatient();
		}
		return mView;
	}

	private void initUI(View mView) {
		mFirstName = (EditText) mView.findViewById(R.id.my_account_first_name);
		mLastName = (EditText) mView.findViewById(R.id.my_account_last_name);
		mBirthday = (TextView) mView.findViewById(R.id.my_account_birthday);
		mBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int years,
							int monthOfYear, int dayOfMonth) {
						year = years;
						month = monthOfYear;
						day = dayOfMonth;
						updateDisplay();

					}
				};

				// year, month and day hold the birthday loaded from the server, then the last
				// date picked.
				DatePickerDialog d = new DatePickerDialog(getActivity(), mDateSetListener,
						year, month, day);
				Calendar calendar = Calendar.getInstance();
				// The maximum date is the current moment, so a future birthday cannot be picked.
				d.getDatePicker().setMaxDate(calendar.getTimeInMillis());
				d.show();
			}
		});
		mEmail = (EditText) mView.findViewById(R.id.my_account_email);
		mGender = (Spinner) mView.findViewById(R.id.my_account_spinner_gander);
		mUpdate = (Button) mView.findViewById(R.id.update_button);
		mUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.checkInternet(getActivity())) {
					validation();
				} else {
					Utils.toastNoInternet();
				}

			}

		});

	}

	/**
	 * The day is appended without padding; for example, year 1990, month 2 and day 5 give
	 * 1990-03-5, and month 10 gives 1990-11-5.
	 */
	private void updateDisplay() {
		// month is zero-based; pad single-digit months with a leading zero
		if (month + 1 >= 10) {

			mBirthday.setText(new StringBuilder().append(year).append("-")
					.append(month + 1).append("-").append(day));

		} else {
			String monthString = "0" + String.valueOf(month + 1);
			mBirthday.setText(new StringBuilder().append(year).append("-")
					.append(monthString).append("-").append(day));
		}
	}

	private void getPatient() {
		SessionManager manager = new SessionManager(getActivity());
		token = manager.getUserDetails().get("token");
		// The anonymous class's enclosing method is getPatient, so this yields the canonical class
		// name followed by ".getPatient" for error reports.
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();
		url = URL.getPatient(token);
		mProgressDialogLoading.show();
		RequestQueue queue = Utils.getRequestQueue(getActivity());
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				JsonObjectRequest.Method.GET, url, null,

				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							// If the response has no "patient" object, a JSONException is caught,
							// the dialog is dismissed and the fields stay as they were.
							JSONObject object = response
									.getJSONObject("patient");
							handleRequest(object);
							mProgressDialogLoading.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							mProgressDialogLoading.dismiss();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.error(error, methodName, url);
						mProgressDialogLoading.dismiss();
					}
				}) {

		};

		// Empties the queue's entire cache before enqueueing, so this GET and any other cached
		// responses are fetched fresh.
		queue.getCache().clear();
		queue.getCache().remove(url);

		queue.add(jsObjRequest);
	}

	private void handleRequest(JSONObject object) {
		mFirstName.setText(Utils.vaildation(object, "first_name"));
		mLastName.setText(Utils.vaildation(object, "last_name"));
		mBirthday.setText(Utils.vaildation(object, "birthday"));
		// The picker opens on the loaded birthday, or on today when there is none to read.
		Calendar birthday = Calendar.getInstance();
		try {
			birthday.setTime(Utils.englishParse.parse(mBirthday.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		year = birthday.get(Calendar.YEAR);
		month = birthday.get(Calendar.MONTH);
		day = birthday.get(Calendar.DAY_OF_MONTH);
		// Run after the spinner adapter is set in onCreateView, so a selection of 0 or 1 exists.
		int pos  = position(Utils.vaildation(object, "gender"));
		System.out.println(pos);
		mGender.setSelection(pos);
		mEmail.setText(Utils.vaildation(object, "email"));
	}

	/**
	 * Maps "male" to 0 and any other value to 1; getGender reverses this, mapping 0 to "male" and
	 * anything else to "female".
	 */
	private int position(String gender) {
		return gender.equals("male") ? 0 : 1;
	}

	private void genderAdapter() {
		
		gender = new ArrayList<String>();
		String[] strings = getResources().getStringArray(R.array.gender);
		// Only the first two entries of the array are used, so the resource needs at least two, in
		// male-then-female order to match position and getGender.
		gender.add(strings[0]);
		gender.add(strings[1]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, gender);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGender.setAdapter(adapter);
	}

	/**
	 * Checks run in the order birthday, first name, last name, and each failure overwrites
	 * focusView. So with an empty first and last name, focus goes to the last name. Email is
	 * neither checked nor sent.
	 */
	private void validation() {
		// Reset errors.
		mEmail.setError(null);
		mBirthday.setError(null);
		mFirstName.setError(null);
		mLastName.setError(null);

		firstNameString = mFirstName.getText().toString();
		lastNameString = mLastName.getText().toString();
		birthdayString = mBirthday.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(birthdayString)) {
			mBirthday.setError(getString(R.string.error_field_required));
			focusView = mBirthday;
			cancel = true;
		}

		if (TextUtils.isEmpty(firstNameString)) {
			mFirstName.setError(getString(R.string.error_field_required));
			focusView = mFirstName;
			cancel = true;
		}

		if (TextUtils.isEmpty(lastNameString)) {
			mLastName.setError(getString(R.string.error_field_required));
			focusView = mLastName;
			cancel = true;
		}
		if (cancel) {
			// cancel is true only when some check set focusView, so it is not null here.
			focusView.requestFocus();
		} else {
			update();
		}
	}

	private void update() {
		url = URL.putPateint(token);
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();
		// Made cancelable on the next lines, so the user can dismiss it while the PUT is still
		// pending.
		mProgressDialog = ProgressDialog.show(getActivity(), "", getResources()
				.getString(R.string.please_wait), true);

		RequestQueue queue = Utils.getRequestQueue(getActivity());
        System.out.println(url);
		mProgressDialog.setCancelable(true);

		StringRequest putRequest = new StringRequest(Request.Method.PUT, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						System.out.println(response);
						try {

							// Success is shown only when the reply contains "patient"; any other
							// JSON reply gives no message, and the dialog is dismissed either way.
							JSONObject object = new JSONObject(response);
							if (object.has("patient")) {
								Toast.makeText(getActivity(),
										R.string.updated_successfully,
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", error.toString());
						Utils.error(error, methodName, url);
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("first_name", firstNameString);
				params.put("last_name", lastNameString);
				params.put("gender",
						 getGender(mGender.getSelectedItemPosition())
						);
				params.put("birthday", birthdayString);
				System.out.println(params);
				return params;
			}
		};
		// Same cache clearing as in getPatient before the PUT is queued.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(putRequest);
	}
	
	private String getGender(int position) {
		return position == 0 ? "male" : "female";
	}
}
