/*
 * Registers a new patient account from a sign-up form. onCreate loads the layout, builds the
 * gender choices and wires the form, then fills the phone prefix from the dialing code that
 * matches the network country. The register button validates the fields and, when a connection
 * exists, posts them to the server. A reply with a patient starts a login session, updates static
 * state in HomeActivity and SearchFragment, sets a result and closes the screen; a reply with an
 * error shows it. When the returned country differs from the stored one, the insurance list is
 * fetched again, saved to the database and put into the search spinner.
 */
package com.valtavio.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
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
import com.valtavio.adapter.MainListViewAdapter;
import com.valtavio.adapter.ProviderAdapter;
import com.valtavio.adapter.TextAdapter;
import com.valtavio.controller.DatabaseHelper;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Insurances;
import com.valtavio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private EditText firstName, lastName, password, repassword, email,
			phoneNumber, phoneNumberCode;
	private Button register;
	private TextView birthday;
	private Spinner genderSpinner;
	/**
	 * Text copied from the form by registerValidation and read later by getParams when Volley
	 * builds the request body, so it holds the values from the last button press.
	 */
	private String firstNameString, lastNameString, passwordString,
			rePasswordString, emailString, birthdayString, phoneNumberString;
	private List<String> gender;
	/**
	 * Month is 0-based, as in Calendar and DatePicker. The values are seeded with today in initUI
	 * and replaced by each pick, so reopening the picker shows the last choice.
	 */
	private int year, month, day;
	private ProgressDialog mProgress;
	/**
	 * Reassigned by each request builder before it queues its request, and read by that request's
	 * error listener when it passes them to Utils.error.
	 */
	private String url, methodName;
	private DatabaseHelper databaseHelper;
	/**
	 * Filled in getParams and kept in a field so the error listener can hand the sent fields to
	 * Utils.error.
	 */
	HashMap<String, String> params;
	/**
	 * Upper-case ISO code of the network country, set by GetCountryZipCode; getPhoneNumberString
	 * and viewForExample compare it with "JO".
	 */
	private String countryID = "";
	private String countryZipCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.mContext = getApplicationContext();
		Configuration config = getResources().getConfiguration();
		// Both orientations load the same layout.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			setContentView(R.layout.activity_register);
		} else {

			setContentView(R.layout.activity_register);

		}
		databaseHelper = new DatabaseHelper(getApplicationContext());
		// Must run before initUI, because genderAdapter at the end of initUI reads the gender
		// list.
		getGender();
		initUI();
		// GetCountryZipCode sets countryID as a side effect, so it has to run before
		// viewForExample reads it.
		phoneNumberCode.setText("+" + GetCountryZipCode());
		viewForExample();
		firstName.requestFocus();
	}

	private void getGender() {
		// Only the first two entries of the array are used; their order must match getGender(int),
		// which maps position 0 to "male".
		String[] strings = getResources().getStringArray(R.array.gender);
		gender = new ArrayList<String>();
		gender.add(strings[0]);
		gender.add(strings[1]);
	}

	/**
	 * Returns the dialing code for the network country and stores that country's ISO code in
	 * countryID.
	 */
	private String GetCountryZipCode() {
		String CountryZipCode = countryZipCode;
		TelephonyManager manager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The network ISO code is upper-cased, for example "jo" becomes "JO", to match the second
		// field of each array entry.
		countryID = manager.getNetworkCountryIso().toUpperCase();
		String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < countryCodes.length; i++) {
			// Each entry is split on a comma. Field 0 is returned and field 1 is compared with
			// countryID, and the first match wins. With no match, the countryZipCode field is
			// returned unchanged.
			String[] fields = countryCodes[i].split(",");
			if (fields[1].trim().equals(countryID.trim())) {
				CountryZipCode = fields[0];
				break;
			}
		}
		return CountryZipCode;
 
	}

	/**
	 * For JO only, drops one leading character whose code is at or below '0', so "0791" becomes
	 * "791". Other countries pass through as typed. It is only called after the phone field has
	 * been checked as non-empty, so charAt(0) exists.
	 */
	private String getPhoneNumberString(String phoneNumber) {
		if ("JO".equals(countryID.trim())) {
			char zero = '0';
			if (phoneNumber.charAt(0) <= zero) {
				phoneNumber = phoneNumber.substring(1);
			}
		}

		return phoneNumber;
	}

	private void viewForExample() {
		TextView phoneNumberExample = (TextView) findViewById(R.id.phone_number_code_Text_view);
		// The example hint stays hidden for any country other than JO.
		if ("JO".equals(countryID.trim())) {
			phoneNumberExample.setVisibility(View.VISIBLE);
		}
	}

	private void initUI() {
		register = (Button) findViewById(R.id.register_button);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				registerValidation();

			}
		});
		findViewById(R.id.birthday_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Copies the picked values into the shared year, month and day fields and rewrites
				// the birthday label.
				DatePickerDialog.OnDateSetListener mDateSetListener =
						new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int years, int monthOfYear,
							int dayOfMonth) {
						year = years;
						month = monthOfYear;
						day = dayOfMonth;
						updateDisplay();
					}
				};

				// The dialog opens on the current year, month and day fields: today on the first
				// open, the last pick after that.
				DatePickerDialog dialog = new DatePickerDialog(RegisterActivity.this, mDateSetListener, year, month, day);

				Calendar calendar = Calendar.getInstance();
				// Capping the picker at the current time keeps future birthdays out.
				dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
				dialog.show();

			}
		});
		firstName = (EditText) findViewById(R.id.first_name);
		lastName = (EditText) findViewById(R.id.last_name);
		phoneNumber = (EditText) findViewById(R.id.phone_number);
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.re_enter_password);
		birthday = (TextView) findViewById(R.id.birthday);
		phoneNumberCode = (EditText) findViewById(R.id.phone_number_code);

		// Seeds the picker with today's date.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		email = (EditText) findViewById(R.id.email);
		genderSpinner = (Spinner) findViewById(R.id.spinner_gander);

		genderAdapter();
	}

	// updates the date in the birth date field
	private void updateDisplay() {

		// Month indices 9 to 11 become two-digit months after adding one. Lower indices get a
		// leading zero, so index 2 gives "03". The day is appended as is.
		if (month >= 9) {
			birthday.setText(new StringBuilder()
					// Month is 0 based so add 1
					.append(year).append("-").append(month + 1).append("-")
					.append(day));
		} else {

			String monthString = "0" + String.valueOf(month + 1);
			birthday.setText(new StringBuilder()
					// Month is 0 based so add 1
					.append(year).append("-").append(monthString).append("-")
					.append(day));
		}
	}

	private void genderAdapter() {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				RegisterActivity.this, android.R.layout.simple_spinner_item,
				gender);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(dataAdapter);
	}

	/**
	 * Removes error marks left from the previous attempt before the checks run again.
	 */
	private void clearErrors() {
		email.setError(null);
		password.setError(null);
		repassword.setError(null);
		birthday.setError(null);
		firstName.setError(null);
		lastName.setError(null);
		password.setError(null);
		phoneNumber.setError(null);
	}

	/**
	 * Each failing check sets an error on its field and overwrites focusView, so the field of the
	 * last failing check in the order below gets focus. For example, an empty email together with
	 * different passwords focuses the password field.
	 */
	private void registerValidation() {
		clearErrors();
		firstNameString = firstName.getText().toString();
		lastNameString = lastName.getText().toString();
		passwordString = password.getText().toString();
		rePasswordString = repassword.getText().toString();
		emailString = email.getText().toString();
		birthdayString = birthday.getText().toString();
		phoneNumberString = phoneNumber.getText().toString();
		boolean cancel = false;
		View focusView = null;
		if (TextUtils.isEmpty(passwordString)) {
			password.setError(getString(R.string.error_field_required));
			focusView = password;
			cancel = true;
		} else if (passwordString.length() < 8) {
			password.setError(getString(R.string.error_invalid_password));
			focusView = password;
			cancel = true;
		}
		if (TextUtils.isEmpty(emailString)) {
			email.setError(getString(R.string.error_field_required));
			focusView = email;
			cancel = true;
		} else if (!emailString.contains("@")) {
			email.setError(getString(R.string.error_invalid_email));
			focusView = email;
			cancel = true;
		}
		if (TextUtils.isEmpty(birthdayString)) {
			birthday.setError(getString(R.string.error_field_required));
			focusView = birthday;
			cancel = true;
		}
		if (TextUtils.isEmpty(firstNameString)) {
			firstName.setError(getString(R.string.error_field_required));
			focusView = firstName;
			cancel = true;
		}
		if (TextUtils.isEmpty(lastNameString)) {
			lastName.setError(getString(R.string.error_field_required));
			focusView = lastName;
			cancel = true;
		}
		if (TextUtils.isEmpty(phoneNumberString)) {
			phoneNumber.setError(getString(R.string.error_field_required));
			focusView = phoneNumber;
			cancel = true;
		} else {
			// The sent phone is the prefix, a hyphen and the local number. For example, prefix
			// "+44" and local "0712" give "+44-0712", while for JO the leading zero is dropped
			// first.
			phoneNumberString = phoneNumberCode.getText().toString() + "-"+ getPhoneNumberString(phoneNumber.getText().toString());
		}
		if (TextUtils.isEmpty(rePasswordString)) {
			repassword.setError(getString(R.string.error_field_required));
			focusView = repassword;
			cancel = true;
		}
		// This runs even when a field is empty, so a filled password with an empty confirmation
		// also marks both fields as not matching.
		if (!passwordString.equals(rePasswordString)) {
			repassword.setError(getString(R.string.error_password_not_match));
			password.setError(getString(R.string.error_password_not_match));
			focusView = password;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt registration and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// The request is sent only when every check passed and Utils reports a connection.
			if (Utils.checkInternet(getApplicationContext()))
				register();
			else
				Utils.toastNoInternet();
		}

	}

	private void register() {
		url = URL.postPateint();
		// The anonymous class's enclosing method yields
		// "com.valtavio.android.RegisterActivity.register", which Utils.error uses to tag
		// failures.
		methodName = this.getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();
		mProgress = ProgressDialog.show(this, "Please wait ...", "logging ...",
				true);

		RequestQueue queue = Utils.getRequestQueue(this);
		System.out.println(url);
		// Back dismisses only the dialog; the queued request still runs and its listeners still
		// fire.
		mProgress.setCancelable(true);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							// A reply that is not a JSON object goes to the catch, which closes
							// the dialog and shows the internal server error message.
							JSONObject jsonObj = new JSONObject(response);

							newPatient(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
							mProgress.dismiss();
							Utils.toast(getResources().getString(R.string.internal_server_error));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						Utils.error(error, methodName, url, params);
						mProgress.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {

				params = new HashMap<String, String>();

				params.put("first_name", firstNameString);
				params.put("last_name", lastNameString);
				params.put("gender",
						getGender(genderSpinner.getSelectedItemPosition()));
				params.put("birthday", birthdayString);
				params.put("email", emailString);
				params.put("password", passwordString);
				params.put("password_confirmation", rePasswordString);
				params.put("phone", phoneNumberString);

				return params;
			}

		};
		// The queue's cache is cleared before the request is added.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(postRequest);
	}

	/**
	 * Position 0 sends "male" and any other position sends "female".
	 */
	private String getGender(int position) {
		if (position == 0) {
			return "male";
		} else {
			return "female";
		}

	}

	/**
	 * Handles the registration reply: a "patient" object logs the user in, and an "error" string
	 * is shown in a toast.
	 */
	private void newPatient(JSONObject jsonObject) {
		String lastName = null;
		if (jsonObject.has("patient")) {
			try {
				JSONObject object = jsonObject.getJSONObject("patient");
				String AuthenticationToken = Utils.vaildation(object,
						"authentication_token");
				String email = Utils.vaildation(object, "email");
				SessionManager manager = new SessionManager(
						getApplicationContext());
				// Any earlier session is ended before a new one is stored with the returned email
				// and token.
				manager.logoutUser();
				manager.createLoginSession(email, AuthenticationToken);
				lastName = Utils.vaildation(object, "last_name");
				// If "country" is missing, getString throws and the catch skips the country
				// update, but the rest of the success path below still runs. The value is
				// lower-cased so it compares with the stored country.
				String country = object.getString("country").toLowerCase();
				System.out.println("country : " + country);
				System.out.println("manager :" + manager.getCountry());
				Utils.country = country;
				// Only when the country changes: the cached insurances are deleted, a refetch is
				// queued and the new country is stored right away. The GET reply later stores the
				// server's country again.
				if (!country.equals(manager.getCountry())) {
					databaseHelper.deleteInsurances();
					getInsurances(lastName);
					manager.createCountry(country);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This is a substring test, so any country string containing "us" or "ca" shows the
			// zip code field instead of the states spinner.
			if (Utils.country.contains("us") || Utils.country.contains("ca")) {
				SearchFragment.mEditTextZipCode.setVisibility(View.VISIBLE);
				SearchFragment.mSpinnerStates.setVisibility(View.GONE);
				Utils.US_CA = true;
			} else {
				SearchFragment.mEditTextZipCode.setVisibility(View.GONE);
				SearchFragment.mSpinnerStates.setVisibility(View.VISIBLE);
				Utils.US_CA = false;
			}
			// Rebuilds the static drawer list in HomeActivity with the logged-in icons and marks
			// the user as logged in.
			HomeActivity.actionBarTitles = getResources().getStringArray(R.array.activityes);
			HomeActivity.listAdapter = new MainListViewAdapter(getApplicationContext(),
					HomeActivity.actionBarTitles, HomeActivity.icons_logged);
			HomeActivity.mDrawerList.setAdapter(HomeActivity.listAdapter);
			HomeActivity.listAdapter.notifyDataSetChanged();
			HomeActivity.isLogged = true;

			mProgress.dismiss();
			Utils.toast(getResources().getString(R.string.welcome) + " "
					+ lastName + "!");
			Intent intentMessage = new Intent();
			intentMessage.putExtra("msg", 1);
			// Sets the result code from ProviderAdapter.result with "msg" set to 1 so the calling
			// screen can tell that registration succeeded.
			setResult(ProviderAdapter.result, intentMessage);
			finish();

		} else if (jsonObject.has("error")) {
			try {
				Toast.makeText(getApplicationContext(),
						jsonObject.getString("error"), Toast.LENGTH_LONG)
						.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs on every path, including a reply with neither key. On success it repeats the
		// earlier dismiss.
		mProgress.dismiss();

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int years, int monthOfYear,
				int dayOfMonth) {
			year = years;
			month = monthOfYear;
			day = dayOfMonth;
			updateDisplay();
		}
	};

	/**
	 * Fetches the insurances for Utils.country, stores them in SearchFragment.insurancesList and
	 * the database, and then refreshes the search spinner.
	 */
	private void getInsurances(final String lastName) {
		SearchFragment.insurancesList.clear();

		// The device language is copied into URL.mLanguage before the request URL is built.
		Utils.locale = Locale.getDefault().getLanguage();
		URL.mLanguage = Utils.locale;
		methodName = this.getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();
		url = URL.getInsurancesWithCountry(Utils.country);
		System.out.println(url);
		RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							JSONArray json = response.getJSONArray("insurances");

							// The country in the reply replaces Utils.country and is saved in the
							// session.
							Utils.country = response.getString("country");
							SessionManager manager = new SessionManager(
									getApplicationContext());
							manager.createCountry(Utils.country);
							// The list is cleared again on reply, so entries from an earlier fetch
							// do not pile up.
							SearchFragment.insurancesList.clear();
							for (int i = 0; i < json.length(); i++) {
								JSONObject jsonObject = json.getJSONObject(i);
								try {
									// The name goes through a byte round trip and is decoded as
									// UTF-8. An encoding exception skips only that entry, not the
									// whole list.
									String name =
											new String(jsonObject
													.getString("name")
													.getBytes(), "UTF-8");
									int id = jsonObject.getInt("id");
									Insurances insurances = new Insurances(id,
											name);
									SearchFragment.insurancesList
											.add(insurances);

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
							// The whole list is stored in the database before the spinner is
							// rebuilt from it.
							databaseHelper
									.createInsurances(SearchFragment.insurancesList);

							insurancesAdapter(SearchFragment.insurancesList,
									getApplicationContext());

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.error(error, methodName, url);

					}
				});
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(jsObjRequest);

	}

	private void insurancesAdapter(ArrayList<Insurances> insurancesList,
			Context context) {
		// The spinner's old adapter is removed before a TextAdapter over the same strings is set.
		SearchFragment.mSpinnerInsurances.setAdapter(null);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_item,
				getInsurancesStrings(insurancesList));
		TextAdapter adapter = new TextAdapter(getApplicationContext(),
				getInsurancesStrings(insurancesList));
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SearchFragment.mSpinnerInsurances.setAdapter(adapter);

	}

	private List<String> getInsurancesStrings(
			ArrayList<Insurances> insurancesList) {
		List<String> insurancesStringsList = new ArrayList<String>();
		// The placeholder takes position 0, so insurance i appears at position i + 1, and an empty
		// list yields only the placeholder.
		insurancesStringsList.add("Select an insurance ...");
		for (int i = 0; i < insurancesList.size(); i++) {
			insurancesStringsList.add(insurancesList.get(i).getName());
		}
		return insurancesStringsList;
	}
}
