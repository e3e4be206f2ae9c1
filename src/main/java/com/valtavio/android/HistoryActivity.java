/*
 * A Fragment that pages through the signed-in user's appointments for the "time" argument it is
 * given, such as "history" or "upcoming". Each page is a Volley GET built by getParams and
 * getAppoitment. The JSON response is parsed through getAppointments, getProvider and getPractice
 * into Appointments objects and appended to one shared appointmentsList, which the HistoryAdapter
 * displays. Scrolling to the end asks for the next page, the refresh menu item restarts from page
 * 1, and a failed request steps the page back. Tapping a row opens AppointmentDetailsActivity with
 * that appointment.
 */
package com.valtavio.android;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.valtavio.adapter.HistoryAdapter;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Appointments;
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

public class HistoryActivity extends Fragment {
	/**
	 * Value of the "time" argument; it is sent as the "time" request parameter and passed on to
	 * the details screen.
	 */
	private String mTime;
	private HistoryAdapter mHistoryAdapter;
	ProgressDialog mProgressDialog;
	String methodName, url;
	LoadMoreListView mListView;
	LinearLayout noAppointments;
	/**
	 * One-based page number sent as "page", and the page size sent as "per_page". mPage goes up
	 * before each load-more, back down when a request after page 1 fails, and back to 1 on
	 * refresh.
	 */
	private int mPage = 1, mPerPage = 10;
	/**
	 * Holds the rows of every loaded page in order; the adapter is built on this same instance, so
	 * a row position is also an index into this list.
	 */
	ArrayList<Appointments> appointmentsList = new ArrayList<Appointments>();
	/**
	 * Set to false while an appointments request is outstanding and back to true when its response
	 * or error is handled.
	 */
	boolean enable = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Points the shared Utils context at the host activity before any Utils call below.
		Utils.mContext = getActivity();
		View rootView;
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rootView = inflater.inflate(R.layout.activity_history, container,
					false);
		} else {
			rootView = inflater.inflate(R.layout.activity_history, container,
					false);
		}
		// Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
		this.setHasOptionsMenu(true);
		/** GET DATA FROM BUNDEL */
		mTime = getArguments().getString("time", "");
		/** Progress Dialog */
		mProgressDialog = new ProgressDialog(getActivity());
		/** ListView */
		mListView = (LoadMoreListView) rootView
				.findViewById(R.id.history_list_view);
		// The clicked position indexes appointmentsList directly, because the adapter shows that
		// same list in the same order.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				Intent mIntent = new Intent(getActivity(),
						AppointmentDetailsActivity.class);
				// putExtra only accepts the appointment because Appointments is Serializable or
				// Parcelable.
				mIntent.putExtra("appointment", appointmentsList.get(postion));
				mIntent.putExtra("time", mTime);
				startActivity(mIntent);
			}
		});

		// Runs when the list is scrolled to its end.
		mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {

				if (Utils.checkInternet(getActivity())) {// validate Internet
															// connection
					mPage++;
					// getParams reads mPage, so the increment above must happen first. For
					// example, with page 2 loaded this asks for page 3.
					getAppoitment(getParams());
				} else {
					Utils.toastNoInternet();
					// Lets the next scroll to the end ask again.
					mListView.onLoadMoreComplete();
				}
			}
		});

		// The dialog is shown before the first request, and every response, error and
		// no-connection path below dismisses it.
		mProgressDialog.show();
		/** History,Upcoming,pending no appointment view */
		noAppointments = (LinearLayout) rootView
				.findViewById(R.id.history_no_appointment);
		/** Load Appointments */
		if (Utils.checkInternet(getActivity())) // validate Internet connection
			getAppoitment(getParams());
		else {
			// No request is sent here, so no listener will dismiss the dialog, and it is dismissed
			// now.
			Utils.toastNoInternet();
			mProgressDialog.dismiss();
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.appointment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returned to the framework; true means the refresh item was handled here.
		boolean flag = true;
		switch (item.getItemId()) {
		// Refresh goes back to page 1 and empties the list first, so the response rebuilds the
		// rows from the start instead of appending after the old ones.
		case R.id.refresh_appointments: {
			mProgressDialog.show();
			mPage = 1;
			appointmentsList.clear();
			getAppoitment(getParams());
			break;
		}
		default:
			// Any item other than refresh is left to the default handling.
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Builds the query parameters from the session token, the current locale, the time argument,
	 * the current page, the page size and the practice id. For example, the third page of upcoming
	 * appointments sends time=upcoming, page=3, per_page=10.
	 */
	private List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SessionManager mSessionManager = new SessionManager(getActivity());
		HashMap<String, String> mHashMap = mSessionManager.getUserDetails();
		params.add(new BasicNameValuePair("locale", URL.mLanguage));
		params.add(new BasicNameValuePair("token", mHashMap.get("token")));
		params.add(new BasicNameValuePair("time", mTime));
		params.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		params.add(new BasicNameValuePair("per_page", String.valueOf(mPerPage)));
		params.add(new BasicNameValuePair("practice_id", Values.practiceId));
		return params;
	}

	/**
	 * Sends one page request and wires its result back into the list. Parsing, adapter updates,
	 * dialog dismissal and load-more completion all happen in the Volley callbacks below.
	 */
	private void getAppoitment(List<NameValuePair> params) {
		RequestQueue queue = Utils.getRequestQueue(getActivity()); // Queue
																	// request
																	// for
																	// volley
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();
		// methodName, resolved above through the anonymous class's enclosing method, and url are
		// kept in fields so the error listener can report them.
		url = URL.getAppointments(params, mPage);

		// The empty-state view stays hidden while loading and is shown again only when the server
		// reports zero pages.
		noAppointments.setVisibility(View.GONE);
		enable = false;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A missing total_pages makes getInt throw, which leads to the
							// JSONException cleanup below.
							int totalPages = response.getInt("total_pages");
							// Zero total pages means the user has no appointments of this kind:
							// the empty-state view and a toast are shown, and nothing is added.
							if (totalPages != 0) {
								if (response.has("appointments")) {

									// Response
									JSONArray JsonArrayResult = response
											.getJSONArray("appointments");
									// Each element is appended after the rows already loaded. For
									// example, a second page of 10 follows 10 earlier rows,
									// leaving 20 entries.
									for (int i = 0; i < JsonArrayResult.length(); i++) {
										JSONObject object = JsonArrayResult
												.getJSONObject(i);
										System.out.println(object);

										// A malformed element still gives an Appointments object,
										// filled only up to the field that failed.
										Appointments appointments = getAppointments(object);
										appointmentsList.add(appointments);
									}

									// The adapter shows the whole accumulated list: it is set once, and
									// a later page or refresh only tells it that the list changed, so
									// the list keeps its scroll position.
									if (mListView.getAdapter() == null) {
										mHistoryAdapter = new HistoryAdapter(
												getActivity(), appointmentsList);
										mListView.setAdapter(mHistoryAdapter);
									} else
										mHistoryAdapter.notifyDataSetChanged();

									mProgressDialog.dismiss();
								} else {
									// A response without an "appointments" key leaves the list
									// unchanged.
									mProgressDialog.dismiss();
									mListView.onLoadMoreComplete();
								}
							} else {
								noAppointments.setVisibility(View.VISIBLE);
								mProgressDialog.dismiss();

								Utils.toast(getResources().getString(
										R.string.no_appointments));
							}
							// On every path that does not throw, the list is released so a further
							// scroll can trigger the next load-more.
							enable = true;
							mListView.onLoadMoreComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							mListView.onLoadMoreComplete();
							enable = true;
							mProgressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed page is asked for again by the next load-more.
						if (mPage > 1)
							mPage--;
						// The dialog is dismissed and the list is released, as on success, before
						// the error is reported.
						mProgressDialog.dismiss();
						mListView.onLoadMoreComplete();
						enable = true;
						Utils.error(error, methodName, url);
					}
				}) {
		};
		// Clears the whole Volley cache and the entry for this url, so the request reaches the
		// server instead of returning a cached page.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(jsObjRequest);// add the request to request queue
	}

	/** get appointments */
	private Appointments getAppointments(JSONObject object) {
		// Required fields are read with getInt, getString and getBoolean, which throw on a missing
		// or mistyped key. The exception is caught and the object filled so far is returned.
		Appointments appointments = null;
		try {
			appointments = new Appointments();
			appointments.setId(object.getInt("id"));
			appointments.setDay(object.getString("day"));
			appointments.setEndTime(object.getString("end_time"));
			appointments.setFileNumber(object.getString("file_number"));
			appointments.setFollowup(object.getBoolean("followup"));
			appointments.setFirstTime(object.getBoolean("first_time"));
			appointments.setPatient_name(object.getString("patient_name"));
			appointments.setRelationId(object.getString("relation_id"));
			appointments.setReason(object.getString("reason"));
			appointments.setStartTime(object.getString("start_time"));
			appointments.setWaitingList(object.getBoolean("waiting_list"));
			JSONObject providerObject = object.getJSONObject("provider");
			System.out.println(providerObject);

			appointments.setProvider(getProvider(providerObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appointments;
	}

	/**
	 * The id and average_rating must be present. The text fields go through Utils.vaildation, and
	 * the rating string is converted by Utils.isDoubleNull. The nested "practice" object is parsed
	 * last.
	 */
	private Provider getProvider(JSONObject object) {
		Provider provider = null;
		try {
			provider = new Provider();
			provider.setId(object.getInt("id"));
			provider.setFirstName(Utils.vaildation(object, "first_name"));
			provider.setLastName(Utils.vaildation(object, "last_name"));
			provider.setFullNameWithTitle(Utils.vaildation(object,
					"full_name_with_title"));
			provider.setProviderType(Utils.vaildation(object, "provider_type"));
			provider.setAvatarURL(Utils.vaildation(object, "avatar_url"));
			provider.setPhone(Utils.vaildation(object, "phone"));
			provider.setAverageRating(Utils.isDoubleNull(object
					.getString("average_rating")));

			provider.setPractice(getPractice(object.getJSONObject("practice")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return provider;
	}

	/**
	 * Email and website are set to empty strings here, and latitude and longitude are read from
	 * the "lat" and "long" keys.
	 */
	private Practice getPractice(JSONObject object) {
		System.out.println(object);
		Practice practice = new Practice();
		try {
			practice.setId(object.getInt("id"));
			practice.setPractice_name(Utils
					.vaildation(object, "practice_name"));
			practice.setCity(Utils.vaildation(object, "city"));
			practice.setState(Utils.vaildation(object, "state"));
			practice.setCountry(Utils.vaildation(object, "country"));
			practice.setEmail("");
			practice.setWebsite("");

			practice.setLatitude(Utils.vaildation(object, "lat"));
			practice.setLongitude(Utils.vaildation(object, "long"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return practice;
	}

}
