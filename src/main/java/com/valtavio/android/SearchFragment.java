/*
 * Builds a provider search form with a name field, a zip code field and speciality, insurance and
 * state spinners, then sends the search and opens the results screen. LoadData fills each
 * spinner's list from the static in-memory list first, then from the local database, and only then
 * from the server. Each server response replaces that table's database rows and refills its
 * spinner. On a click, getParam builds the query and getHashMap builds a copy for
 * SearchResultFragment; a Volley GET runs, and the parsed providers go into static fields of
 * SearchResultFragment before its screen is started. The static lists, Utils.country, Utils.US_CA
 * and Values.practiceId are shared with the rest of the app.
 */
package com.valtavio.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.adapter.TextAdapter;
import com.valtavio.controller.DatabaseHelper;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Insurances;
import com.valtavio.model.Practice;
import com.valtavio.model.Provider;
import com.valtavio.model.ProviderType;
import com.valtavio.model.State;
import com.valtavio.utils.ConnectionDetector;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment{
/**
 * Static, so it points at the view bound by the latest intiUI call; LoadData shows it only when
 * the session country matches the US/CA check.
 */
public static EditText mEditTextZipCode;
private EditText mEditTextName;
	/**
	 * Each spinner's row 0 is a prompt string, so row n shows element n - 1 of the matching static
	 * list.
	 */
	public static Spinner mSpinnerStates = null , mSpinnerInsurances = null, mSpinnerSpeciality = null;
	private Button nButtonSearch = null;
	private LinearLayout mProgress = null, noResults = null;
	/**
	 * The listeners set these to the list index, where both the prompt row and row 1 give 0;
	 * getParam reads the spinner positions directly, not these fields.
	 */
	private int specialitySelected = 0, insurancesSelected = 0, statesSelected = 0 ;
	private ConnectionDetector mConnectionDetector;
	private ProgressDialog mProgressDialog;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * These static lists outlive a single fragment instance, which lets a later LoadData reuse
	 * them without touching the database or network. The fetch methods clear and refill them in
	 * place.
	 */
	public static ArrayList<ProviderType> specialityList = new ArrayList<ProviderType>();
	public static ArrayList<Insurances> insurancesList = new ArrayList<Insurances>();
	public static ArrayList<State> statesList = new ArrayList<State>();
	ArrayList<Provider> providers = new ArrayList<Provider>();
	/**
	 * Each fetch response sets one flag: the insurances response sets statesReload, the states
	 * response sets insurancesReload and the provider types response sets specialityReload; goTo
	 * reads all three.
	 */
	boolean specialityReload = false ,  insurancesReload = false , statesReload = false;
	String providerTypeId , insuranceId , stateCode;
	AsyncTask<Void, Void, Void> mRegisterTask;
	com.valtavio.utils.ProgressDialog pd;
	/**
	 * Holds the queue of the latest search so the dialog's cancel listener can cancel by tag.
	 */
	RequestQueue queue;
	public SearchFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		// Both branches inflate the same layout, so orientation does not change the view used.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rootView = inflater.inflate(R.layout.fragment_search, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_search, container, false);
		}
		mConnectionDetector = new ConnectionDetector(getActivity());
		mDatabaseHelper = new DatabaseHelper(getActivity());
		SessionManager sessionManager = new SessionManager(getActivity());
		// LoadData assigns Utils.country again from the session, without lowercasing it.
		Utils.country = sessionManager.getCountry().toLowerCase();
		// intiUI must run before LoadData, which sets visibility and adapters on the views that
		// intiUI binds.
		intiUI(rootView);
		LoadData();
		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	/**
	 * Binds the form views into fields and attaches listeners. The spinner adapters are set later
	 * by LoadData or by a fetch response.
	 */
	public void intiUI(View rootView){
		mSpinnerStates = (Spinner) rootView.findViewById(R.id.spinner_city);
		mEditTextZipCode = (EditText) rootView.findViewById(R.id.zip_code);
		mEditTextName = (EditText) rootView.findViewById(R.id.name_search);
		mSpinnerInsurances = (Spinner) rootView.findViewById(R.id.spinner_insurance);
		mSpinnerSpeciality = (Spinner) rootView.findViewById(R.id.spinner_speciality);
		nButtonSearch = (Button) rootView.findViewById(R.id.submit);
		mProgress = (LinearLayout) rootView.findViewById(R.id.progress_bar);
		initStatesSpinner();
		initInsurancesSpinner();
		initSpecialitySpinner();
		nButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no connection, only a toast is shown; no request is made and the button
				// stays enabled.
				if(Utils.checkInternet(getActivity()))
					getResults();
				else
					Utils.toastNoInternet();
			}
		});
		
	}
	/**
	 * Used both as the PendingIntent request code and as the notification id, so each new
	 * notification from this method replaces the previous one.
	 */
	private static final int NOTIFY_ME_ID=412434;
	/**
	 * Posts a notification that opens HomeActivity with an "index" extra of 0 when index is 0 and
	 * 3 otherwise. For example, index 2 with the name "Ann" gives pos 3 and the text "3 , 2 ,
	 * Ann".
	 */
	private void showNotification(Context context, final int index, String fullName) {
		CharSequence tickerText = fullName;
		int icon = R.drawable.valtavio_logo;
		long when = System.currentTimeMillis();
		Notification notification;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
		                                    Context.NOTIFICATION_SERVICE);
		notification = new Notification(icon, tickerText,when);
		CharSequence contentTitle = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		
		int pos;
		if (index == 0 ) {
			pos = 0;
		} else {
			pos = 3;
		}

		
		notificationIntent.putExtra("index", pos);
		// NEW_TASK with CLEAR_TASK starts HomeActivity in a fresh task in place of the existing
		// back stack.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFY_ME_ID, 
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		notification.setLatestEventInfo(context, contentTitle, pos+" , "+index+" , "+fullName,
				contentIntent);
		// AUTO_CANCEL removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(NOTIFY_ME_ID, notification);
	}
	/**
	 * Keeps statesSelected in step with the states spinner; for example, row 3 gives index 2.
	 */
	private void initStatesSpinner(){
	
		mSpinnerStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// On selecting a spinner item
				
				if( pos == 0){
					statesSelected = 0;
				}else{
					statesSelected = pos - 1;
				}
				System.out.println(statesSelected);

				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Same mapping for the insurances spinner: the prompt row and row 1 both give index 0.
	 */
	private void initInsurancesSpinner(){
		
		mSpinnerInsurances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// On selecting a spinner item
				
				if( pos == 0){
					System.out.println("empty");
					insurancesSelected = 0;
				}else{
					insurancesSelected = pos - 1;
				}
				System.out.println(insurancesSelected);

				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Same mapping for the speciality spinner: row n > 0 gives index n - 1.
	 */
	private void initSpecialitySpinner(){
		mSpinnerSpeciality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// On selecting a spinner item
				
				if( pos == 0){
					System.out.println("empty");
					specialitySelected = 0;
				}else{
					specialitySelected = pos - 1;
				}
				System.out.println(specialitySelected);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Picks between the zip code field and the states spinner, then loads the insurance, state and
	 * speciality lists in that order. Each list comes from memory, then the database, then the
	 * network, and the spinner is filled from whichever source answers. After that, any
	 * MainActivity refresh flags rewrite the matching database tables.
	 */
	public void LoadData() {
		SessionManager sessionManager = new SessionManager(getActivity());
		Utils.country = sessionManager.getCountry();
		// Substring test: a country value containing "us" or "ca" selects the zip code field.
		// Utils.US_CA also decides which URL getStates uses and whether getParam sends zip_code or
		// state.
		if (Utils.country.contains("us") || Utils.country.contains("ca")) {
			mEditTextZipCode.setVisibility(View.VISIBLE);
			mSpinnerStates.setVisibility(View.GONE);
			Utils.US_CA = true;
		} else {
			mEditTextZipCode.setVisibility(View.GONE);
			mSpinnerStates.setVisibility(View.VISIBLE);
			Utils.US_CA = false;
		}
		// With a practice id, the insurance, state and zip inputs stay hidden whatever the country.
		if((!Values.practiceId.isEmpty())){/*search for practice is true*/
			mSpinnerInsurances.setVisibility(View.GONE);
			mSpinnerStates.setVisibility(View.GONE);
			mEditTextZipCode.setVisibility(View.GONE);
			Utils.US_CA = false;
		}
		// The device language goes into both URL.mLanguage and every fetch URL built here.
		Utils.locale = Locale.getDefault().getLanguage();
		URL.mLanguage = Utils.locale;
		// Of the three lists, only the insurances path checks connectivity and shows the offline
		// dialog. It does so even when cached data is used.
		if (insurancesList.size() != 0) {
			insurancesAdapter(insurancesList,getActivity());
			System.out.println("insurancesList We have data");
			if(!Utils.checkInternet(getActivity())){
				//no internet
				 showDialog();
			}
		} else if (mDatabaseHelper.getInsurancesCount() != 0) {
			insurancesList=mDatabaseHelper.getInsurances();
			System.out.println("getInsurances from DB");
			insurancesAdapter(insurancesList,getActivity());
			if(!Utils.checkInternet(getActivity())){
				//no internet
				 showDialog();
			}
		} else {
			// The only place mProgressDialog is created; goTo returns at once while it is still
			// null.
			if(Utils.checkInternet(getActivity())){
				mProgressDialog = ProgressDialog.show(getActivity(), "", "Please Wait...");
				getInsurances(getActivity());
			} else {
				//no internet and no data in DB
				 showDialog();
			}
		}
		// States and provider types are requested without a connectivity check. Their error
		// listeners do nothing, so a failed fetch leaves the spinner without an adapter from this
		// call.
		if (statesList.size() != 0) {
			System.out.println("statesList We have data");
			statesAdapter(statesList,getActivity());
		} else if (mDatabaseHelper.getStatesCount() != 0) {
			statesList=mDatabaseHelper.getStates();
			System.out.println("getStates from DB");
			statesAdapter(statesList,getActivity());
		} else {
			getStates(getActivity());
		}
		if (specialityList.size() != 0) {
			System.out.println("specialityList We have data");
			providerTypeAdapter(specialityList,getActivity());
		} else if (mDatabaseHelper.getProviderTypeCount() != 0) {
			specialityList=mDatabaseHelper.getProvdierType();
			System.out.println("getProvdierType from DB");
			providerTypeAdapter(specialityList,getActivity());
		} else {
			getProviderTypes(getActivity());
		}
		// Runs once per set flag, because the flag is cleared here. If getProviderTypes was just
		// called above, specialityList was already cleared, so the table is rewritten empty until
		// the response rewrites it again.
		if(MainActivity.speciality){
			mDatabaseHelper.deleteProviderType();
			mDatabaseHelper.createProviderTypes(specialityList);
			System.out.println("SplashScreenActivity.speciality");
			MainActivity.speciality = false;
		}
		if(MainActivity.insurances){
			mDatabaseHelper.deleteInsurances();
			mDatabaseHelper.createInsurances(insurancesList);
			MainActivity.insurances = false;
			System.out.println("SplashScreenActivity.insurances");
		}
		if(MainActivity.states){
			mDatabaseHelper.deleteStates();
			mDatabaseHelper.createStates(statesList);
			MainActivity.states = false;
			System.out.println("SplashScreenActivity.states");
		}
		
		
	}

	/**
	 * Shows an informational dialog whose single button only closes it.
	 */
	private void showDialog(){
		new AlertDialog.Builder(getActivity())
		.setMessage(getResources().getString(R.string.no_internet_connection))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {}
		 })
		.setIcon(R.drawable.valtavio_logo)
		.show();
	}
	/**
	 * The spinner gets a TextAdapter over the prompt row followed by the insurance names.
	 */
	public void insurancesAdapter( ArrayList<Insurances> insurancesList,Context context){
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, getInsurancesStrings(insurancesList));
		TextAdapter adapter = new TextAdapter(getActivity(),getInsurancesStrings(insurancesList));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerInsurances.setAdapter(adapter);
		
	}
	public void statesAdapter(ArrayList<State> states,Context context){
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, getStateStrings(states));
		TextAdapter adapter = new TextAdapter(context,getStateStrings(states));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerStates.setAdapter(adapter);
		
	}
	/**
	 * Same pattern for specialities: a prompt row, then one row per ProviderType.
	 */
	public void providerTypeAdapter(ArrayList<ProviderType> providerTypes,Context context){
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, getProviderTypeStrings(providerTypes));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		TextAdapter adapter = new TextAdapter(getActivity(),getProviderTypeStrings(providerTypes));
		mSpinnerSpeciality.setAdapter(adapter);
		
	}
	/**
	 * Function to get states list
	 * */
	public List<String> getStateStrings(ArrayList<State> arrayList) {
		// With two states, this gives three rows: the prompt, then the names in list order, which
		// keeps row i + 1 equal to list index i.
		List<String> stateStrings = new ArrayList<String>();

		stateStrings.add(getResources().getString(R.string.select_state));
		for (int i = 0; i < arrayList.size(); i++) {
			stateStrings.add(arrayList.get(i).getName());
		}
		return stateStrings;
	}
	/**
	 * Function to get provider type list
	 * */
	public List<String> getProviderTypeStrings(ArrayList<ProviderType> arrayList) {
		// Same layout: the prompt row first, then the names in list order.
		List<String> providerTypeStrings = new ArrayList<String>();

		providerTypeStrings.add(getResources().getString(R.string.select_speciality));
		for (int i = 0; i < arrayList.size(); i++) {
			providerTypeStrings.add(arrayList.get(i).getName());
		}
		return providerTypeStrings;
	}
	/**
	 * Function to get insurances list
	 * */
	public List<String> getInsurancesStrings(ArrayList<Insurances> arrayList) {
		// Same layout: the prompt row first, then the names in list order.
		List<String> insurancesStrings = new ArrayList<String>();

		insurancesStrings.add(getResources().getString(R.string.select_insurance));
		for (int i = 0; i < arrayList.size(); i++) {
			insurancesStrings.add(arrayList.get(i).getName());
		}
		return insurancesStrings;
	}
	
	/**
	 * Clears the static list before the request, so the list stays empty until the response
	 * arrives. Both the JSON failure path and the error listener dismiss mProgressDialog, which
	 * LoadData creates before calling this method.
	 */
	public void getInsurances (final Context context){
		insurancesList.clear();
		String url = URL.getInsurances(null,Utils.locale);
		RequestQueue queue = Utils.getRequestQueue(context);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray json = response.getJSONArray("insurances");
							// The server's country value replaces Utils.country and is stored in
							// the session, where the next LoadData reads it.
							Utils.country = response.getString("country");
							SessionManager sessionManager = new SessionManager(context);
							sessionManager.createCountry(Utils.country);
							for (int i = 0; i < json.length(); i++) {
								JSONObject object = json.getJSONObject(i);
								try {
									// An UnsupportedEncodingException here skips only this entry;
									// the loop goes on with the next one.
									String insuranceName = new String(object.getString("name").getBytes(),"UTF-8");
									int id = object.getInt("id");
									Insurances insurances = new Insurances(id,insuranceName);
									SearchFragment.insurancesList.add(insurances);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							 // The fresh list replaces the database rows, so a later LoadData with
							 // empty memory can fill the spinner from the database.
							 mDatabaseHelper.deleteInsurances();
							 mDatabaseHelper.createInsurances(insurancesList);
							 // Kept even when the user has left this screen; only its spinners are gone.
							 if (isAdded())
								 insurancesAdapter(insurancesList,getActivity());
							statesReload = true;
							goTo();
						} catch (JSONException e) {
							e.printStackTrace();
							mProgressDialog.dismiss();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
					}
				});
		 // Clearing the whole cache and then the entry for this URL makes the GET go to the
		 // network rather than return a cached reply.
		 queue.getCache().clear();
		 queue.getCache().remove(url);
		queue.add(jsObjRequest);
	}
	
	public void getStates (Context context){
		statesList.clear();
		String url ;
		// The US/CA branch passes the country to a zip-code variant of the states URL; otherwise
		// the plain states URL is used.
		if(Utils.US_CA){
			url = URL.getStatesZipCode(Utils.country,Utils.locale);
		}else{
			url = URL.getStates(null,Utils.locale);
		}
		RequestQueue queue = Utils.getRequestQueue(context);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray statesJson = response.getJSONArray("states");
							for (int i = 0; i < statesJson.length(); i++) {
								JSONObject object = statesJson.getJSONObject(i);
								String stateName = object.getString("name");
								String code = object.getString("code");
								State state = new State(stateName , code);
								SearchFragment.statesList.add(state);
							}
							 // Like insurances, the states table is replaced only after the whole
							 // array has parsed; a JSONException leaves the old rows in place.
							 mDatabaseHelper.deleteStates();
							 mDatabaseHelper.createStates(statesList);
							 if (isAdded())
								 statesAdapter(statesList,getActivity());
							 insurancesReload  = true ;
							 // goTo may dismiss the insurance progress dialog even though this
							 // fetch never opened it.
							 goTo();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		 queue.add(jsObjRequest);
	}
	
	/**
	 * Clears specialityList before the request, like the other fetches. Unlike getStates, it also
	 * clears the Volley cache.
	 */
	public void getProviderTypes (Context context){
		String url = URL.getProviderTypes(Utils.locale);
		specialityList.clear();
   	    RequestQueue queue = Utils.getRequestQueue(context);
     	JsonObjectRequest jsObjRequest = new JsonObjectRequest
		        (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

		            @Override
		            public void onResponse(JSONObject response) {
		            	try {
							JSONArray json = response.getJSONArray("provider_types");
							for (int i = 0; i < json.length(); i++) {
								JSONObject object = json.getJSONObject(i);
								try {
									String providerTypeName = new String(object.getString("name").getBytes(),"UTF-8");
									int id = object.getInt("id");
									ProviderType providerType = new ProviderType(id,providerTypeName);
									specialityList.add(providerType);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							 // The database is replaced only after every entry has been read, so a
							 // parse error keeps the earlier rows.
							 mDatabaseHelper.deleteProviderType();
							 mDatabaseHelper.createProviderTypes(specialityList);
							 if (isAdded())
								 providerTypeAdapter(specialityList,getActivity());
							 specialityReload = true ;
							 goTo();
		            	} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		        }, new Response.ErrorListener() {

		            @Override
		            public void onErrorResponse(VolleyError error) {
		            }
		        });
		 queue.getCache().clear();
		 queue.getCache().remove(url);
		 queue.add(jsObjRequest);
	}
	
	/**
	 * Both branches call dismiss, so whichever of the three responses arrives first closes the
	 * dialog.
	 */
	private void goTo(){
		// the progress dialog is only shown when insurances are fetched from the server
		if (mProgressDialog == null) {
			return;
		}
		if((specialityReload)&&(insurancesReload)&&(statesReload)){
			mProgressDialog.dismiss();
		}
		else{
			mProgressDialog.dismiss();
		}
	}
	private String getCurrentDate(){
    	// Formats the current date as yyyy-MM-dd and passes it to Utils.addDays with 1; the
    	// results are read through Utils.parseJsonDate.
    	Date date = new Date();
		String stringDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
    	return Utils.addDays(stringDate , 1 ) ;
    }
	/**
	 * Builds the search query. Each spinner's row 0 is the prompt, so a position above 0 maps to
	 * list index position - 1, and the prompt row sends an empty id. It also sets providerTypeId,
	 * insuranceId and stateCode, which getHashMap reads afterwards.
	 */
	private List<NameValuePair> getParam() {
		// The name is sent even when it is empty. page is fixed at 1 and country and my_doctors
		// are sent empty. For example, speciality row 3 sends the id of specialityList element 2.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name",mEditTextName.getText().toString()));
		if(mSpinnerSpeciality.getSelectedItemPosition() > 0) {
			providerTypeId = String.valueOf(specialityList.get(mSpinnerSpeciality.getSelectedItemPosition()-1).getId());
		}else {
			providerTypeId = "";
		}
		params.add(new BasicNameValuePair("provider_type_id",providerTypeId));
		params.add(new BasicNameValuePair("detailed_ratings","true"));
		params.add(new BasicNameValuePair("practice_id",Values.practiceId));
		params.add(new BasicNameValuePair("page",String.valueOf(1)));
		if(mSpinnerInsurances.getSelectedItemPosition()  > 0) {
			insuranceId = String.valueOf(insurancesList.get(mSpinnerInsurances.getSelectedItemPosition()-1).getId());
		}else {
			insuranceId = "";
		}
		params.add(new BasicNameValuePair("insurance_id",insuranceId));
		// The token is read from the session on each call, so a token refreshed elsewhere is used
		// at once.
		params.add(new BasicNameValuePair("token",new SessionManager(getActivity()).getToken()));
		params.add(new BasicNameValuePair("country",""));
		// day comes from Utils.getCurrentDate, not from this class's getCurrentDate, which
		// getHashMap uses.
		params.add(new BasicNameValuePair("day",Utils.getCurrentDate()));
		params.add(new BasicNameValuePair("my_doctors",""));
		// Exactly one of zip_code or state is sent, chosen by the same flag that LoadData set.
		if(Utils.US_CA){
			params.add(new BasicNameValuePair("zip_code",mEditTextZipCode.getText().toString()));
		}else{
			if(mSpinnerStates.getSelectedItemPosition()  > 0) {
				stateCode = String.valueOf(statesList.get(mSpinnerStates.getSelectedItemPosition()-1).getCode());
			}else {
				stateCode = "";
			}
			params.add(new BasicNameValuePair("state",stateCode));
		}
		System.out.println("parma : " + params);
		return params;
	}
	
	/**
	 * Reads providerTypeId, insuranceId and stateCode as left by the last getParam call. If
	 * getParam has not run, those keys map to null.
	 */
	public HashMap<String,String> getHashMap(){
		// Holds the same filters as getParam for the results screen, but has no page or country
		// key. Its day value is built from this class's getCurrentDate.
		HashMap<String,String> hashMap = new HashMap<String , String>();
		hashMap.put("name",mEditTextName.getText().toString());
		hashMap.put("provider_type_id",providerTypeId);
		hashMap.put("practice_id",Values.practiceId);
		hashMap.put("detailed_ratings","true");
		hashMap.put("token",new SessionManager(getActivity()).getToken());
		hashMap.put("detailed_ratings","true");
		hashMap.put("insurance_id",insuranceId);
		hashMap.put("day", Utils.parseJsonDate(getCurrentDate()));
		hashMap.put("my_doctors","");
		if(Utils.US_CA){
			hashMap.put("zip_code",mEditTextZipCode.getText().toString());
		}else{
			hashMap.put("state",stateCode);
		}
		
		return hashMap;
	}
	
	/**
	 * Function to get results
	 * */
	public void getResults() {
			// The button stays disabled while a search is in flight, to block duplicate requests.
			// It is re-enabled on a response, a failure, or a cancel.
			nButtonSearch.setEnabled(false);
			// A new dialog and queue are taken for each search, and the queue field is
			// overwritten, so a cancel always targets the latest search.
			pd = new com.valtavio.utils.ProgressDialog(getActivity());
			queue = Utils.getRequestQueue(getActivity());
			// Cancelling the dialog closes it, cancels this search's request, tagged with this
			// fragment, and lets the user search again.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		            pd.dismiss();
		            queue.cancelAll(SearchFragment.this);
		            nButtonSearch.setEnabled(true);
		        }
		    });
			pd.show();
			// This list object is the one handed to SearchResultFragment.providers on the previous
			// success, so clearing it also empties what that screen received.
			providers.clear();
			// getParam must run before getHashMap, because getHashMap copies providerTypeId,
			// insuranceId and stateCode as getParam last set them.
			List<NameValuePair> params = getParam();
			// The old map is cleared and then replaced by a new one.
			SearchResultFragment.hashMap.clear();
			SearchResultFragment.hashMap = getHashMap();
			String url = URL.getProviders(params);
			System.out.println("url is : " + url);
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					com.android.volley.Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								Log.d("LOG",response.toString());
								// When total is 0, the providers array is not read; an empty list
								// is still published and the results screen still opens.
								int total = response.getInt("total");	
								if(total != 0) {
									JSONArray providersJson = response.getJSONArray("providers");
									// This instance is only used here to call its parsing methods
									// on each provider object.
									SearchResultFragment searchResultFragment = new SearchResultFragment();
									for (int i = 0; i < providersJson.length(); i++) {
										JSONObject object = providersJson.getJSONObject(i);
										System.out.println("object =>"+object.toString());
										Provider provider = searchResultFragment.getProvider(object,Utils.parseJsonDate(getCurrentDate()) , getActivity());
										// Every provider must carry schedules, practice and
										// insurances. If any is missing, a JSONException ends the
										// whole response: the dialog closes and the button is
										// re-enabled, but no screen opens and providers stays
										// partly filled.
										JSONObject objectSchedule = object.getJSONObject("schedules");
										List<String> strings = searchResultFragment.getSchedule(objectSchedule);
										provider.setScheduleHashMap(strings);
										JSONObject objectPractice = object.getJSONObject("practice");
										Practice practice = searchResultFragment.getPractice(objectPractice);
										provider.setPractice(practice);
										JSONArray objectInsurances = object.getJSONArray("insurances");
										ArrayList<Insurances> arrayList = searchResultFragment.getInsurances(objectInsurances);
										provider.setInsurances(arrayList);
										providers.add(provider);
									}
								}
								// Publishes the results through static fields that the new screen
								// reads; the list is assigned, not copied.
								SearchResultFragment.providers = providers;
								SearchResultFragment.SeatchType = true;
								Intent intent = new Intent(getActivity(),SearchResultFragment.class);
								intent.putExtra("title", getResources().getString(R.string.title_activity_search_result_fragment));
								// The button is re-enabled before navigating, so returning to this
								// screen allows a new search.
								nButtonSearch.setEnabled(true);
								startActivity(intent);
								System.out.println(response);
								pd.dismiss();
							} catch (JSONException e) {
								e.printStackTrace();
								pd.dismiss();
								nButtonSearch.setEnabled(true);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							pd.dismiss();
							nButtonSearch.setEnabled(true);
						}
					});
			 // The tag lets cancelAll(SearchFragment.this) in the cancel listener find this
			 // request. Volley delivers no callback for a cancelled request, so neither listener
			 // runs afterwards.
			 jsObjRequest.setTag(SearchFragment.this);
			 // Clears the cache as the list fetches do, so the search result is always fetched
			 // from the network.
			 queue.getCache().clear();
			 queue.getCache().remove(url);
			queue.add(jsObjRequest);
		} 
}
