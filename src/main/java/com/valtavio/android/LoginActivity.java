/*
 * Signs a user in from an email and password form and hands the outcome back to the activity that
 * started it. attemptLogin checks the fields before LoginRequest sends a POST, and the JSON reply
 * goes to login. login refuses receptionists, opens a session, adjusts static views in
 * SearchFragment and HomeActivity for the account's country, and finishes with result extra msg=1.
 * When the country differs from the stored one, getInsurances refetches the insurance list, saves
 * it through DatabaseHelper and rebinds the insurance spinner. Registration runs as a
 * sub-activity, and its success is passed back the same way.
 */
package com.valtavio.android;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.valtavio.utils.Values;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity
{
	private EditText email;
	private EditText password;
	/**
	 * url and methodName are overwritten by each request and read back by that request's error
	 * listener, so a later request changes what an earlier one reports.
	 */
	String url;
	String methodName;
	/**
	 * Filled by getParams when the POST body is built, then handed to the error report.
	 */
	HashMap<String, String> params;
	private String mEmail;
	private String mPassword;
	Button register;
	Button login;
	CheckBox showPassword;
	LinearLayout mLinearLayoutShowPassword;
	ProgressDialog mProgressDialog;
	DatabaseHelper databaseHelper;
	Animation shake ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.mContext = getApplicationContext();
		// Loaded once and replayed on each field that fails validation.
		shake 	= AnimationUtils.loadAnimation(this, R.anim.shake);
		setContentView(R.layout.fragment_login);	
		databaseHelper = new DatabaseHelper(getApplicationContext());
		initilizePasswordEmail();
		initilizeRegisterButton();
		initilizeLoginButton();
	}
	
	private void initilizePasswordEmail()
	{
		password 	= (EditText) findViewById(R.id.password);
		email 		= (EditText) findViewById(R.id.email);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// IME_NULL also covers a hardware Enter key, so either the custom login action or
				// Enter submits.
				if (id == R.id.login || id == EditorInfo.IME_NULL)
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		mLinearLayoutShowPassword = (LinearLayout)findViewById(R.id.show_password_layout);		
		mLinearLayoutShowPassword.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{
				// setChecked below fires the checkbox listener, which then sets the masking to
				// match the new checked state, so that listener decides the final result.
				if (showPassword.isChecked())
				{
					password.setTransformationMethod(null);
					showPassword.setChecked(false);
				}
				else
				{
					password.setTransformationMethod(new PasswordTransformationMethod());
					showPassword.setChecked(true);
				}
			}
		});
		// The layout listener above reads this field only on a click, which happens after this
		// assignment.
		showPassword = (CheckBox) findViewById(R.id.show_password);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					password.setTransformationMethod(null);
				}
				else
				{
					password.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}
	private void initilizeRegisterButton()
	{
		register = (Button) findViewById(R.id.register_button);
		register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// Request code 2 is kept in the shared ProviderAdapter.result, which
				// onActivityResult and setResult read again.
				ProviderAdapter.result = 2;
				startActivityForResult(new Intent(getApplicationContext(), RegisterActivity.class), ProviderAdapter.result);
			}
		});
	}	
	private void initilizeLoginButton()
	{
		login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the code used to start RegisterActivity. A registration that returns msg 1
		// counts as signed in, so the same result is passed up and this screen closes. A return
		// with no data leaves the form open.
		if(requestCode == 2)
		{
			if (null != data)
			{
				int msg = data.getIntExtra("msg", 0);
				if (msg == 1)
				{
					Intent intentMessage = new Intent();
					intentMessage.putExtra("msg", 1);
					setResult(ProviderAdapter.result, intentMessage);
					finish();
				}
			}
		}
	}
	public void attemptLogin()
	{
		email.setError(null);
		password.setError(null);
		mEmail		= email.getText().toString();
		mPassword 	= password.getText().toString();
		boolean cancel = false;
		View focusView = null;
		if (TextUtils.isEmpty(mPassword))
		{
			password.setError(getString(R.string.error_field_required));
			focusView 	= password;
			cancel 		= true;
			password.startAnimation(shake);
		}
		else if (mPassword.length() < 4)
		{
			password.setError(getString(R.string.error_invalid_password));
			focusView 	= password;
			cancel 		= true;
			password.startAnimation(shake);
		}
		if (TextUtils.isEmpty(mEmail))
		{
			email.setError(getString(R.string.error_field_required));
			focusView = email;
			cancel 	= true;
			email.startAnimation(shake);
		}
		else if (!(mEmail.contains("@") && mEmail.contains(".")) )
		{
			email.setError(getString(R.string.error_invalid_email));
			focusView 	= email;
			cancel 		= true;
			email.startAnimation(shake);
		}
		else if (mEmail.length() < 6)
		{
			email.setError(getString(R.string.error_invalid_email));
			focusView 	= email;
			cancel 		= true;
			email.startAnimation(shake);
		}
		if (cancel)
		{
			focusView.requestFocus();
		}
		else
		{
			// Sends only when a connection exists; otherwise only a toast is shown.
			if(Utils.checkInternet(getApplicationContext()))
				LoginRequest(getApplicationContext(), mEmail, mPassword);
			else
				Utils.toastNoInternet();
		}		
	}
	/**
	 * Posts the credentials as form parameters to the login URL. A reply that parses as a JSON
	 * object goes to login, and any other text gets the server-error toast.
	 */
	public void LoginRequest(Context context, final String email, final String password)
	{	
		url = URL.postLogin();
		// The anonymous class's enclosing method gives the running method's name, e.g.
		// "com.valtavio.android.LoginActivity.LoginRequest", for error reports.
		methodName = getClass().getCanonicalName() + "." + new Object(){}.getClass().getEnclosingMethod().getName();
		RequestQueue queue = Utils.getRequestQueue(context);
	    // Dismissed in the error listener, or once the response is handled or found unreadable.
	    mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait));
		mProgressDialog.show();
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
			new Response.Listener<String>()
	        {
	            @Override
	            public void onResponse(String response)
	            {
	            	try
					{
						JSONObject jsonObj = new JSONObject(response);
						login(jsonObj, email);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						mProgressDialog.dismiss();
						Utils.toast(getResources().getString(R.string.internal_server_error));
					}
	            }
	        },
	        new Response.ErrorListener()
	        {
	            @Override
	            public void onErrorResponse(VolleyError error)
	            {
	            	mProgressDialog.dismiss();
	            	Utils.error(error, methodName, url, params);
	            }
	        }
	        ) {

        	@Override
        	protected Map<String, String> getParams()
        	{
        		// Stored in the field so the error listener can include the sent values in its
        		// report.
        		params = new HashMap<String, String>();
        		params.put("email", email);
        		params.put("password", password);
        		return params;
        	}
        };
        queue.add(postRequest);
	}
	/**
	 * Reads person_type, country, token and last_name; a missing key throws JSONException and
	 * lands in the server-error branch. Receptionist accounts are refused with both fields shaken
	 * and no session created.
	 */
	public void login(JSONObject jsonObject, String email)
	{
		try
		{
			if(!jsonObject.getString("person_type").equals("Receptionist"))
			{
				System.out.println(jsonObject.getString("person_type"));
				// Lowercased before the comparison and the us/ca test below, so "US" becomes "us".
				String country = jsonObject.getString("country").toLowerCase();
		    	String token  	= jsonObject.getString("token");
				String last_name  	= jsonObject.getString("last_name");
				Utils.toast(getResources().getString(R.string.welcome) + " "+last_name+"!");
				SessionManager manager = new SessionManager(getApplicationContext());
				manager.createLoginSession(email, token);
				System.out.println(country);
				System.out.println(manager.getCountry());
				Utils.country = country;
				// Only a change of country drops the cached insurances and refetches them.
				// createCountry records the new value, so a later login with the same country
				// skips this step.
				if(!country.equals(manager.getCountry()))
				{
					databaseHelper.deleteInsurances();
					getInsurances(last_name);
					manager.createCountry(country);
				}
				// Substring test: "us" or "ca" anywhere in the country selects the zip-code field
				// over the state spinner.
				if(Utils.country.contains("us") || Utils.country.contains("ca"))
				{
					SearchFragment.mEditTextZipCode	.setVisibility(View.VISIBLE);
					SearchFragment.mSpinnerStates	.setVisibility(View.GONE);
					Utils.US_CA = true;
				}
				else
				{
					SearchFragment.mEditTextZipCode	.setVisibility(View.GONE);
					SearchFragment.mSpinnerStates	.setVisibility(View.VISIBLE);
					Utils.US_CA = false;
				}
				// A practice search hides the location inputs and sends neither zip code nor state.
				if(!Values.practiceId.isEmpty())
				{
					SearchFragment.mEditTextZipCode	.setVisibility(View.GONE);
					SearchFragment.mSpinnerStates	.setVisibility(View.GONE);
					SearchFragment.mSpinnerInsurances.setVisibility(View.GONE);
					Utils.US_CA = false;
				}
				// Switches the navigation drawer to the logged-in titles and icons and refreshes
				// it.
				HomeActivity.actionBarTitles = getResources().getStringArray(R.array.activityes);	
				HomeActivity.listAdapter = new MainListViewAdapter(getApplicationContext(), HomeActivity.actionBarTitles, HomeActivity.icons_logged);
				HomeActivity.mDrawerList.setAdapter(HomeActivity.listAdapter);	
				HomeActivity.listAdapter.notifyDataSetChanged();
				this.email		.setText("");
				this.password	.setText("");
				HomeActivity.isLogged = true;
				// Asks the Google services framework package for a C2DM registration; the
				// broadcast PendingIntent identifies this app to it.
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
				registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
				getApplicationContext().startService(registrationIntent);
				Intent intentMessage = new Intent();
				
				mProgressDialog.dismiss();
				
				
				intentMessage.putExtra("msg", 1);
				// msg 1 under the shared result code tells the caller the login succeeded.
				setResult(ProviderAdapter.result, intentMessage);
				finish();
			}
			else
			{
				this.email	.startAnimation(shake);
				password.startAnimation(shake);
				
            	Utils.toast(getResources().getString(R.string.error_receptionist));
            	
            	mProgressDialog.dismiss();
            	
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mProgressDialog.dismiss();
			Utils.toast(getResources().getString(R.string.internal_server_error));
		}
	}
	/**
	 * Replaces SearchFragment.insurancesList with the server's list for Utils.country, saves it
	 * through DatabaseHelper and rebinds the insurance spinner. The response also overwrites
	 * Utils.country and the stored country with the server's value. A JSONException stops the loop
	 * and skips both the save and the rebind, leaving the list partly filled.
	 */
	public void getInsurances(String lastName)
    {	
		
		SearchFragment.insurancesList.clear();
		Utils.locale = Locale.getDefault().getLanguage();
		URL.mLanguage = Utils.locale;
		methodName = getClass().getCanonicalName() + "." + new Object(){}.getClass().getEnclosingMethod().getName();

    	url = URL.getInsurancesWithCountry(Utils.country);
    	System.out.println(url);
    	RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
    	JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
		{
            @Override
            public void onResponse(JSONObject response)
            {            	
            	try
				{
            		JSONArray json = response.getJSONArray("insurances");
            		Utils.country =  response.getString("country");
            		SessionManager manager = new SessionManager(getApplicationContext());
            		manager.createCountry(Utils.country);
            		for(int i=0; i<json.length(); i++)
            		{
            			JSONObject object = json.getJSONObject(i);
            			try
            			{
							// Encodes with the platform default charset and decodes as UTF-8; a
							// failure here drops only this entry.
							String name = new String((object.getString("name")).getBytes(),"UTF-8");
							int id  	= object.getInt("id");
		    				Insurances insurances = new Insurances(id, name);
		    				SearchFragment.insurancesList.add(insurances);
            			}
            			catch (UnsupportedEncodingException e)
            			{
							e.printStackTrace();
						}
            		}
            		
            		databaseHelper.createInsurances(SearchFragment.insurancesList);
            		insurancesAdapter(SearchFragment.insurancesList, getApplicationContext());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
            	Utils.error(error, methodName, url);
            }
        });
    	// Clearing the whole cache makes the GET go to the network instead of being answered from
    	// a stored copy.
    	queue.getCache().clear();
        queue.getCache().remove(url);
    	queue.add(jsObjRequest);
	}
	/**
	 * Binds the insurance spinner to a TextAdapter over the prompt plus the insurance names.
	 */
	public void insurancesAdapter(ArrayList<Insurances> insurancesList, Context context)
	{	
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item,
				getInsurancesStrings(insurancesList));
		TextAdapter adapter = new TextAdapter(getApplicationContext(), getInsurancesStrings(insurancesList));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SearchFragment.mSpinnerInsurances.setAdapter(adapter);
	}
	/**
	 * Puts a prompt at index 0, so spinner position n matches insurancesList index n-1; an empty
	 * list yields only the prompt.
	 */
	public List<String> getInsurancesStrings(ArrayList<Insurances> insurancesList)
	{		
		List<String> insurancesStringsList = new ArrayList<String>();
		insurancesStringsList.add("Select an insurance ...");
		for (int i = 0; i < insurancesList.size(); i++)
		{
			insurancesStringsList.add(insurancesList.get(i).getName());
		}	
		return insurancesStringsList;
	}
}
