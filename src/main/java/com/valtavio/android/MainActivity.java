/*
 * Splash screen that either loads data on first run or jumps to HomeActivity after a delay. On
 * first run, LoadData marks each of insurances, states and provider types ready when the local
 * database already has rows, or else fetches it into the static SearchFragment lists. Each fetch
 * sets its flag on success, on a parse error and on a network error alike. goTo checks the three
 * flags after each change, so the last flag set opens HomeActivity. Later runs wait
 * SPLASH_TIME_OUT milliseconds, open HomeActivity and schedule the Services alarm.
 */
package com.valtavio.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.controller.DatabaseHelper;
import com.valtavio.controller.Services;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Insurances;
import com.valtavio.model.ProviderType;
import com.valtavio.model.State;
import com.valtavio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	/**
	 * 3000 ms, used only on runs after the first.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	public static ProgressDialog mProgressDialog;
	String methodName;
	String url;
	/**
	 * Readiness flags reset by LoadData and set by the request callbacks; goTo reads them.
	 */
	public static boolean speciality 	= false;
	public static boolean insurances 	= false;
	public static boolean states 		= false;
	public static boolean services 	= true;
	SessionManager manager;
	DatabaseHelper mDatabaseHelper;
	
	/**
	 * Called after each flag change; a call that finds any flag still false does nothing.
	 */
	private void goTo()
	{
		if(speciality && insurances && states)
		{
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		Utils.mContext = getApplicationContext();
		manager = new SessionManager(getApplicationContext());
		Utils.locale = Locale.getDefault().getLanguage();
		if(manager.isFirstTime())
		{
			LoadData();
			System.out.println("First Time");
			manager.notFirstTime();
		}
		else
		{
			System.out.println("Im already used it");
			new Handler().postDelayed(new Runnable()
			{
	 			@Override
	 			public void run()
	 			{
	 				Intent i = new Intent(MainActivity.this, HomeActivity.class);
	 				startActivity(i);
	 				setServices();
	 				finish();
	 			}
	 		}, SPLASH_TIME_OUT);
		}
	}
	/**
	 * Scans the running services for one whose class name equals Services.
	 */
	private boolean isMyServiceRunning()
	{   
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (Services.class.getName().equals(service.service.getClassName()))
	        {
	        	System.out.println(Services.class.getName());
	        	System.out.println(service.service.getClassName());
	            return true;
	        }
	        
	    }
	    return false;
	}
	/**
	 * The first alarm fires 10 seconds from now, then repeats every 611,000,000 ms (about 7 days 1
	 * hour 43 minutes) and wakes the device. The service is also started at once unless it is
	 * already running.
	 */
	private void setServices()
	{
		Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.SECOND, 10);
	    Intent intent = new Intent(getApplicationContext(), Services.class);
	    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
	    AlarmManager alarm = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 611000000, pintent);
	    if(!isMyServiceRunning())
	    	startService(intent);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.splash_screen, menu);
		return true;
	}
	/**
	 * Resets the three flags, then for each dataset either trusts a non-zero row count or requests
	 * the data. Callbacks run on the main thread after this method returns, so when all three
	 * tables have rows, the third goTo here is the one that navigates.
	 */
	public void LoadData()
	{
		speciality 	= false;
		insurances 	= false;
		states 		= false;
		mDatabaseHelper = new DatabaseHelper(getApplicationContext());
		Utils.locale = Locale.getDefault().getLanguage();
		URL.mLanguage = Utils.locale;
		if( mDatabaseHelper.getInsurancesCount() != 0 )
		{
			System.out.println("insurances : We have data");
			insurances = true;
			goTo();
		}
		else
		{
			getInsurances(getApplicationContext());
			System.out.println("insurances : We have NOT data");
		}
		// Runs before any response arrives, so it uses the country already held in Utils;
		// getStates below picks its URL from this flag.
		if(Utils.country.contains("us") || Utils.country.contains("ca"))
			Utils.US_CA = true;
		if( mDatabaseHelper.getStatesCount() != 0 )
		{
			states = true;
			goTo();
		}
		else
		{
			getStates(getApplicationContext());
		}
		if( mDatabaseHelper.getProviderTypeCount() != 0 )
		{
			speciality = true;
			goTo();
		}
		else
		{
			getProviderTypes(getApplicationContext());
		}
	}
	/**
	 * Fetches the insurance list without a country; the reply names the country, which is saved
	 * through SessionManager. Entries fill SearchFragment.insurancesList only, and nothing is
	 * written to the database here.
	 */
	public void getInsurances(final Context context)
    {
    	methodName = getClass().getCanonicalName() + "." + new Object(){}.getClass().getEnclosingMethod().getName();
    	SearchFragment.insurancesList.clear();
    	url = URL.getInsurances(null, Utils.locale);
    	RequestQueue queue = Utils.getRequestQueue(context);
    	JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
		{
            @Override
            public void onResponse(JSONObject response)
            {            	
            	try
				{
            		JSONArray json = response.getJSONArray("insurances");
            		Utils.country =  response.getString("country");
            		
            		SessionManager manager = new SessionManager(context);
            		manager.createCountry(Utils.country);
            			
            		for(int i=0; i<json.length(); i++)
            		{
            			JSONObject object = json.getJSONObject(i);
            			try
            			{
							// A failed decode skips only this entry.
							String name = new String((object.getString("name")).getBytes(),"UTF-8");
							int id  	= object.getInt("id");
		    				Insurances insurance = new Insurances(id, name);
		    				SearchFragment.insurancesList.add(insurance);
            			}
            			catch (UnsupportedEncodingException e)
            			{
							e.printStackTrace();
						}
            		}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
            	// Set outside the try, so a malformed reply still lets the splash move on.
            	insurances = true;
            	goTo();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
            	// A network error also counts as done, so the splash never waits on a failed
            	// request.
            	insurances = true;
            	goTo();
            	Utils.error(error, methodName, url);
            }
        });
    	queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(jsObjRequest);
	}
	public void getStates(Context context)
    {	
		methodName = getClass().getCanonicalName() + "." + new Object(){}.getClass().getEnclosingMethod().getName();
		
    	SearchFragment.statesList.clear();
    	// Zip-code countries fetch states by country; all others fetch the default list.
    	if(Utils.US_CA)
    		url = URL.getStatesZipCode(Utils.country, Utils.locale);
    	else
    		url = URL.getStates(null, Utils.locale);
    	RequestQueue queue = Utils.getRequestQueue(context);
    	JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
		{
            @Override
            public void onResponse(JSONObject response)
            {            	
            	try
				{
            		JSONArray statesJson = response.getJSONArray("states");
            		for(int i=0; i<statesJson.length(); i++)
            		{
            			JSONObject object = statesJson.getJSONObject(i);
        				String name	= object.getString("name");
        				String code	= object.getString("code");
        				State state = new State(name, code);
        				SearchFragment.statesList.add(state);
            		}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
            	states = true;
            	goTo();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            	states = true;
            	goTo();
            	Utils.error(error, methodName, url);
            }
        });
    	queue.add(jsObjRequest);
	}
	/**
	 * Fills SearchFragment.specialityList from provider_types; like the other two fetches, it
	 * marks speciality done whatever the outcome.
	 */
	public void getProviderTypes(final Context context)
    {
    	methodName = getClass().getCanonicalName() + "." + new Object(){}.getClass().getEnclosingMethod().getName();
    	SearchFragment.specialityList.clear();
    	url = URL.getProviderTypes(Utils.locale);
    	RequestQueue queue = Utils.getRequestQueue(context);
    	JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
		{
            @Override
            public void onResponse(JSONObject response)
            {            	
            	System.out.println(response);
            	try
				{
            		JSONArray json = response.getJSONArray("provider_types");
    				for(int i=0; i<json.length(); i++)
            		{
            			JSONObject object = json.getJSONObject(i);
            			try
						{	
            				String name = new String((object.getString("name")).getBytes(),"UTF-8");
            				int id  	= object.getInt("id");
            				ProviderType providerType = new ProviderType(id, name);
            				SearchFragment.specialityList.add(providerType);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
            	}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
            	speciality = true;
            	goTo();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
            	speciality = true;
            	goTo();
            	Utils.error(error, methodName, url);
            }
        });
    	// Clearing the cache forces a network fetch of the list.
    	queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(jsObjRequest);
	}
}
