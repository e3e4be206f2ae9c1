/*
 * Loads the signed-in user's pending appointments one page at a time and shows them in a list that
 * grows when the user scrolls to its end. onCreateView sets up the list and sends the first
 * request. Each load-more raises mPage and calls getPendingAppoitments with parameters from
 * getParams. The Volley response is parsed through getPendingAppointments, getProvider and
 * getPractice into Appointments objects, which are appended to one shared list. That same list
 * backs both the adapter and the item click, so a tapped position maps straight to its
 * appointment, and a total_pages of zero shows the empty-state layout instead.
 */
package com.valtavio.android;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.costum.android.widget.LoadMoreListView;
import com.valtavio.adapter.PandingAppointmentAdapter;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Appointments;
import com.valtavio.model.Patient;
import com.valtavio.model.PendingAppointment;
import com.valtavio.model.Practice;
import com.valtavio.model.Provider;
import com.valtavio.utils.ProgressDialog;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingAppointmentActivity extends Fragment {

	LinearLayout noAppointments;
	LoadMoreListView mListView;
	PandingAppointmentAdapter mPandingAdapter;
	ProgressDialog mProgressDialog;
	/**
	 * Page number sent with each request, starting at 1; it rises on each online load-more and
	 * drops back after a failed page.
	 */
	private int mPage = 1;
	private int mPerPage = 10;
	ArrayList<PendingAppointment> pendingAppointments = new ArrayList<PendingAppointment>();
	/**
	 * Holds every loaded page in arrival order, so page 2 rows follow page 1; it is the adapter's
	 * data and is never cleared here.
	 */
	ArrayList<Appointments> list = new ArrayList<Appointments>();
	/**
	 * methodName and url are kept in fields so the error listener can report which request failed.
	 */
	String methodName;
	String url;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rootView = inflater.inflate(R.layout.activity_panding_appointment,
					container, false);
		} else {
			rootView = inflater.inflate(R.layout.activity_panding_appointment,
					container, false);
		}
		setHasOptionsMenu(true);
		mProgressDialog = new ProgressDialog(getActivity());
		mListView = (LoadMoreListView) rootView
				.findViewById(R.id.pending_list_view);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {
				Intent intent = new Intent(getActivity(),
						AppointmentDetailsActivity.class);
				// The position indexes the same list the adapter shows, so the tapped row and the
				// extra always match.
				intent.putExtra("appointment", list.get(postion));
				intent.putExtra("time", getResources().getString(R.string.pending));
				intent.putExtra("pending", true);
				startActivity(intent);
			}
		});
		mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			public void onLoadMore() {
				// mPage is incremented only when online, so an offline load-more leaves the page
				// number unchanged and lets the next scroll to the end ask again.
				if (Utils.checkInternet(getActivity())) {
					mPage += 1;
					getPendingAppoitments(getParams());
				} else {
					Utils.toastNoInternet();
					mListView.onLoadMoreComplete();
				}

			}
		});
		// The dialog is shown before the online check so it covers the first load; the offline
		// branch dismisses it at once, the online one from the response or error listener.
		mProgressDialog.show();
		noAppointments = (LinearLayout) rootView
				.findViewById(R.id.pending_no_appointment);
		if (Utils.checkInternet(getActivity())) {
			getPendingAppoitments(getParams());
			
		} else {
			Utils.toastNoInternet();
			mProgressDialog.dismiss();
		}
		return rootView;
	}

	/**
	 * Builds the query for one page from the locale, the session token, page, per_page (10 rows)
	 * and Values.practiceId. It reads mPage when called, so callers must change mPage first.
	 */
	private List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SessionManager manager = new SessionManager(getActivity());
		HashMap<String, String> userDetails = manager.getUserDetails();
		params.add(new BasicNameValuePair("locale", URL.mLanguage));
		params.add(new BasicNameValuePair("token", userDetails.get("token")));
		params.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		params.add(new BasicNameValuePair("per_page", String
				.valueOf(mPerPage)));
		params.add(new BasicNameValuePair("practice_id", Values.practiceId));
		return params;

	}

	private void getPendingAppoitments(List<NameValuePair> params) {
		RequestQueue queue = Utils.getRequestQueue(getActivity());
		// The anonymous class's enclosing method is this one, so methodName ends in
		// ".getPendingAppoitments" for error reports.
		methodName = (this.getClass().getCanonicalName() + "." +new Object(){}.getClass().getEnclosingMethod().getName());
		url = URL.getPendingAppointments(params,mPage);
		// Hidden on every request so an earlier empty state doesn't stay over newly loaded rows.
		noAppointments.setVisibility(View.GONE);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							
							// getInt throws if total_pages is missing; the catch then ends the
							// load-more and closes the dialog.
							int totalPages = response.getInt("total_pages");
							if(totalPages != 0){
							if (response.has("pending_appointments")) {
								JSONArray jsonArray = response
										.getJSONArray("pending_appointments");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									System.out.println(object);
									Appointments pendingAppointment = getPendingAppointments(object);
									list.add(pendingAppointment);
								}
								// The adapter is set once over the whole accumulated list; a later
								// page only tells it that the list grew, so the list keeps its place.
								if (mListView.getAdapter() == null) {
									mPandingAdapter = new PandingAppointmentAdapter(
											getActivity(), list);
									mListView.setAdapter(mPandingAdapter);
								} else
									mPandingAdapter.notifyDataSetChanged();
								mListView.onLoadMoreComplete();
								mProgressDialog.dismiss();
							} else {
								mProgressDialog.dismiss();
								mListView.onLoadMoreComplete();
							}
							}else{
								noAppointments.setVisibility(View.VISIBLE);
								mProgressDialog.dismiss();
							}
							mProgressDialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							mListView.onLoadMoreComplete();
							mProgressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed page is asked for again by the next load-more.
						if (mPage > 1)
							mPage--;
						mProgressDialog.dismiss();
						mListView.onLoadMoreComplete();
						Utils.error(error, methodName ,url);
					}
				}) {
		};
		// Emptying the cache before queueing means an earlier response for this URL cannot be
		// returned in place of current server data.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(jsObjRequest);
	}

	/**
	 * id, preferred_day, provider, patient_id and patient_name are read with getters that throw
	 * when the key is absent. The exception is caught and the object is returned with only the
	 * fields set before it, and the caller adds it to the list as it is.
	 */
	private Appointments getPendingAppointments(JSONObject object) {
		Appointments pendingAppointment = null;
		try {
			pendingAppointment = new Appointments();
			pendingAppointment.setId(object.getInt("id"));
			pendingAppointment.setDay(object.getString("preferred_day"));
			JSONObject providerObject = object.getJSONObject("provider");
			System.out.println(providerObject);
			pendingAppointment.setReason(Utils.vaildation(object,"reason"));
			Patient patient = new Patient();
			patient.setId(object.getInt("patient_id"));
			patient.setFirstName(object.getString("patient_name"));
			// Only the patient's name is copied onto the appointment, carried through the
			// Patient's first name.
			pendingAppointment.setPatient_name(patient.getFirstName());
			pendingAppointment.setProvider(getProvider(object
					.getJSONObject("provider")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pendingAppointment;
	}

	/**
	 * The id and the nested practice must be present, or the catch returns the provider with later
	 * fields unset. The text fields go through Utils.vaildation, and average_rating is read as a
	 * string and passed to Utils.isDoubleNull.
	 */
	private Provider getProvider(JSONObject object) {
		Provider provider = null;
		try {
			provider = new Provider();
			provider.setId(object.getInt("id"));
			provider.setFirstName(Utils.vaildation(object,"first_name"));
			provider.setLastName(Utils.vaildation(object,"last_name"));
			provider.setFullNameWithTitle(Utils.vaildation(object,"full_name_with_title"));
			provider.setProviderType(Utils.vaildation(object,"provider_type"));
			provider.setAvatarURL(Utils.vaildation(object,"avatar_url"));
			provider.setPhone(Utils.vaildation(object,"phone"));
			provider.setAverageRating(Utils.isDoubleNull(object
					.getString("average_rating")));
			provider.setPractice(getPractice(object.getJSONObject("practice")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return provider;
	}

	private Practice getPractice(JSONObject object) {
		System.out.println(object);
		// Created before the try, so the returned practice is never null even when a key is
		// missing.
		Practice practice = new Practice();
		try {
			practice.setId(object.getInt("id"));
			practice.setPractice_name(Utils.vaildation(object,"practice_name"));
			practice.setCity(Utils.vaildation(object,"city"));
			practice.setState(Utils.vaildation(object,"state"));
			practice.setCountry(Utils.vaildation(object,"country"));
			// Email and website are not read from this JSON and are set to empty strings.
			practice.setEmail("");
			practice.setWebsite("");
			practice.setLatitude(Utils.vaildation(object,"lat"));
			practice.setLongitude(Utils.vaildation(object,"long"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return practice;

	}
}
