/*
 * Screen that shows a chosen provider and time slot, lets the user pick a visit reason and toggle
 * waiting-list, new-patient and follow-up options, then confirms and posts an appointment.
 * onCreate binds views in initializeUI before initializeData reads the Provider, time and day from
 * the launching Intent, fills those views and starts the asynchronous reasons request. The three
 * switches keep boolean flags in step with two option maps that showCustomDialog reads to list the
 * chosen options. Confirming from the dialog calls createAppointment, whose POST sends the flags,
 * the reason captured in mReason and the session token; on success it stores the new id and opens
 * HomeActivity in a fresh task. The url and methodName fields are shared by both request methods,
 * and the callbacks read them when they fire rather than capturing them.
 */
package com.valtavio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.adapter.TextAdapter;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Provider;
import com.valtavio.utils.HandleError;
import com.valtavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAppointmentActivity extends Activity {

	/**
	 * The Next button opens the confirmation dialog only when Utils.checkInternet reports a
	 * connection.
	 */
	Button next;
	/**
	 * waiting, newPatient and followUp mirror the three switch images and are sent as "true" or
	 * "false" strings. After any click, newPatient and followUp are never both true, because
	 * turning one on clears the other.
	 */
	boolean waiting = false;
	boolean newPatient = false;
	boolean followUp = false;
	ImageView waitingSelect;
	TextView fullName, dateWithTime, providerType, healthName, address;
	ImageView newPatientSelect, followUpSelect;
	ProgressDialog mProgressDialog;
	Dialog dialog;
	Spinner reason;
	JsonObjectRequest jsObjRequest;
	/**
	 * Static, so it outlives this activity instance. It holds the "id" from the last successful
	 * create response and stays 0 until then.
	 */
	public static int appointmentId = 0;
	/**
	 * Captured when the dialog is built, so getParams sends the spinner choice as it was when the
	 * dialog opened, or "" when no reasons were loaded.
	 */
	String mReason = "";
	/**
	 * Assigned only inside getParams, so it is null until a POST body has been built; the POST
	 * error listener passes it to Utils.error.
	 */
	HashMap<String, String> userDetails;
	/**
	 * Keyed by "onWaitingList", "newPatient" and "followUp", with values from the *_string
	 * resources; showCustomDialog joins them with " ," separators.
	 */
	HashMap<String, String> otherOptions = new HashMap<String, String>();
	/**
	 * Same keys as otherOptions but holding the *_language resource texts; these are the ones
	 * shown in the dialog, joined with <br> and rendered as HTML.
	 */
	HashMap<String, String> otherOptionsDisplay = new HashMap<String, String>();
	ImageView ImageViewGallery, mAvatar;
	ImageView mImageViewPhone, mImageViewWebsite, mImageViewMaps,
			mImageViewEmail;
	String url, methodName;
	Provider provider;
	/**
	 * Raw values from the Intent extras "time" and "current_Day". time is shown through
	 * Utils.convert but sent unchanged as start_time; day goes through Utils.converArabicToEnglish
	 * before sending.
	 */
	String time, day;
	/**
	 * Spinner labels, index-aligned with reasons, so a spinner position maps to the reasons entry
	 * with the same index.
	 */
	List<String> reasonName;
	/**
	 * Each entry holds "name" and "id" strings. The list is empty until getReasons succeeds, and
	 * showCustomDialog then falls back to an empty reason.
	 */
	ArrayList<HashMap<String, String>> reasons = new ArrayList<HashMap<String, String>>();

	Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Utils.mContext is set before the other Utils calls below run. initializeUI must come
		// before initializeData, because initializeData writes to the views that initializeUI
		// looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_appointment);
		Utils.mContext = getApplicationContext();
		initializeUI();
		initializeData();
	}

	/**
	 * The single loading row has no matching entry in reasons; it stays until getReasons installs
	 * a new adapter.
	 */
	private void defaultSpinner() {
		List<String> name = new ArrayList<String>();
		name.add(getApplicationContext().getResources().getString(
				R.string.loading_reasons));
		TextAdapter adapter = new TextAdapter(getApplicationContext(), name);
		reason.setAdapter(adapter);
	}

	/**
	 * Expects the Provider extra to be present with a non-null practice. Each contact icon gets a
	 * click handler and is hidden when its backing value is an empty string.
	 */
	public void initializeData() {
		// The placeholder goes in first, so the spinner shows it while the reasons request is in
		// flight.
		defaultSpinner();
		provider = (Provider)getIntent().getSerializableExtra("com.valtavio.model.ser");
		time = getIntent().getStringExtra("time");
		day = getIntent().getStringExtra("current_Day");
		// Asynchronous; the spinner is replaced in the response callback, not here.
		getReasons(provider.getId());
		Picasso.with(getApplicationContext()).load(provider.getAvatarURL())
				.into(mAvatar);
		fullName.setText(Utils.getString( provider.getFullNameWithTitle()));
		providerType.setText(Utils.getString( provider.getProviderType()));
		healthName.setText(Utils.getString(provider.getPractice()
				.getPractice_name()));
		HashMap<String, String> hashMap = Utils.getAddress(provider.getPractice());
		// Of the map returned by Utils.getAddress, only "address1" is shown.
		address.setText(hashMap.get("address1"));
		dateWithTime.setText(day + " , " + Utils.convert(time));

		// The icons are looked up inside this container; the dialog looks up the same ids inside
		// its own container.
		LinearLayout layout = (LinearLayout) findViewById(R.id.create_appointment_doc_info);

		mImageViewPhone = (ImageView) layout.findViewById(R.id.info_phone);
		mImageViewWebsite = (ImageView) layout.findViewById(R.id.info_website);
		mImageViewMaps = (ImageView) layout.findViewById(R.id.info_map);
		mImageViewEmail = (ImageView) layout.findViewById(R.id.info_email);
		ImageViewGallery = (ImageView) layout.findViewById(R.id.info_gallery);

		ImageViewGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ImagePagerActivity.class);
				// The gallery opens at index 0 with the practice's image list, titled with the
				// practice name followed by " Gallery".
				intent.putExtra("images", provider.getPractice().getImages());
				intent.putExtra("pos", 0);
				intent.putExtra("title", provider.getPractice()
						.getPractice_name() + " Gallery");
				startActivity(intent);
			}
		});

		mImageViewPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri mUri = Uri.parse("tel:" + provider.getPhone());
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				startActivity(mIntent);
			}
		});

		mImageViewWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(provider.getPractice().getWebsite()));
				startActivity(i);
			}
		});

		mImageViewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts("mailto", provider.getPractice().getEmail(),
								null));
				// Here the subject comes from the email_title resource; the dialog's email icon
				// uses the practice name instead.
				emailIntent
						.putExtra(Intent.EXTRA_SUBJECT, getResources()
								.getString(R.string.email_title));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

		// View.findViewById returns the view itself when its own id matches, so the listener is
		// set on mImageViewMaps.
		mImageViewMaps.findViewById(R.id.info_map).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								PracticeMapActivity.class);
						intent.putExtra("practice", provider.getPractice());
						startActivity(intent);
					}
				});

		// These checks call isEmpty directly, so each getter must return a non-null string.
		if (provider.getPhone().isEmpty()) {
			mImageViewPhone.setVisibility(View.GONE);
		}

		if (provider.getPractice().getWebsite().isEmpty()) {
			mImageViewWebsite.setVisibility(View.GONE);
		}

		// The map icon is hidden when either coordinate is empty, since the map screen needs both.
		if (provider.getPractice().getLongitude().isEmpty()
				|| provider.getPractice().getLatitude().isEmpty()) {
			mImageViewMaps.setVisibility(View.GONE);
		}

		if (provider.getPractice().getEmail().isEmpty()) {
			mImageViewEmail.setVisibility(View.GONE);
		}

	}

	/**
	 * Looks up views and wires the three switches and the Next button. It reads no provider data,
	 * so it can run before the Intent is read.
	 */
	private void initializeUI() {

		next = (Button) findViewById(R.id.next_button);
		reason = (Spinner) findViewById(R.id.reason_spinner);
		fullName = (TextView) findViewById(R.id.doctor_name_create);
		dateWithTime = (TextView) findViewById(R.id.appointment_time);
		providerType = (TextView) findViewById(R.id.provider_type_create);
		healthName = (TextView) findViewById(R.id.health_center_create);
		address = (TextView) findViewById(R.id.doctor_address);
		waitingSelect = (ImageView) findViewById(R.id.waiting_switch);
		newPatientSelect = (ImageView) findViewById(R.id.new_patient_switch);
		followUpSelect = (ImageView) findViewById(R.id.follow_up_switch);
		mAvatar = (ImageView) findViewById(R.id.create_appointment_avatar);

		// Each switch changes its flag, its image and both option maps together, so the four stay
		// consistent.
		waitingSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Off: drop "onWaitingList" from both maps. On: store the on_waiting_list_string
				// and on_waiting_list_language texts under that key.
				if (waiting) {
					waitingSelect.setImageResource(R.drawable.switch_off);
					otherOptions.remove("onWaitingList");
					otherOptionsDisplay.remove("onWaitingList");
					waiting = false;
				} else {
					
					waitingSelect.setImageResource(R.drawable.switch_select);
					otherOptions.put("onWaitingList", getResources()
							.getText(R.string.on_waiting_list_string)
							.toString());
					otherOptionsDisplay.put("onWaitingList", getResources()
							.getText(R.string.on_waiting_list_language)
							.toString());
					waiting = true;
				}
			}
		});

		newPatientSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (newPatient) {
					newPatientSelect.setImageResource(R.drawable.switch_off);
					otherOptions.remove("newPatient");
					otherOptionsDisplay.remove("newPatient");
					newPatient = false;
					System.out.println("SDfsdfsdf");
				} else {
					// new patient and follow-up exclude each other
					newPatientSelect.setImageResource(R.drawable.switch_select);
					// followUp is cleared in its flag, image and both maps, so the dialog never
					// lists a stale follow-up entry next to new patient.
					followUpSelect.setImageResource(R.drawable.switch_off);
					followUp = false;
					otherOptions.remove("followUp");
					otherOptionsDisplay.remove("followUp");
					otherOptions.put("newPatient", getResources()
							.getText(R.string.new_patient_string).toString());
					otherOptionsDisplay.put("newPatient", getResources()
							.getText(R.string.new_patient_language).toString());
					System.out
							.println("_--------------------------------");
					newPatient = true;
				}
			}
		});

		followUpSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (followUp) {
					followUpSelect.setImageResource(R.drawable.switch_off);
					otherOptions.remove("followUp");
					otherOptionsDisplay.remove("followUp");
					followUp = false;
				} else {
					// Mirror of the new-patient switch: turning follow-up on clears newPatient in
					// its flag, image and both maps.
					followUpSelect.setImageResource(R.drawable.switch_select);
					newPatientSelect.setImageResource(R.drawable.switch_off);
					newPatient = false;
					otherOptions.remove("newPatient");
					otherOptionsDisplay.remove("newPatient");
					otherOptions.put("followUp", getResources()
							.getText(R.string.follow_up_string).toString());
					otherOptionsDisplay.put("followUp", getResources()
							.getText(R.string.follow_up_language).toString());
					followUp = true;
				}
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login is not checked here; the dialog's Confirm button checks it.
				if (Utils.checkInternet(getApplicationContext())) {
					showCustomDialog();
				} else {
					Utils.toastNoInternet();
				}

			}
		});

	}

	/**
	 * Builds a new Dialog on every call and stores it in the dialog field, which the POST
	 * callbacks later dismiss. It captures the spinner choice into mReason, repeats the contact
	 * icons with their own handlers, lists the chosen options and wires Close and Confirm.
	 */
	private void showCustomDialog() {

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.confirmation_dialog);
		dialog.setTitle(R.string.confirmation_appointment);
		dialog.setCancelable(true);

		TextView doctorName = (TextView) dialog
				.findViewById(R.id.dialog_doctor_name);
		TextView date = (TextView) dialog.findViewById(R.id.dialog_date_result);
		TextView timeTextView = (TextView) dialog
				.findViewById(R.id.dialog_time_result);
		TextView reasonTextView = (TextView) dialog
				.findViewById(R.id.dialog_reason_result);
		TextView other = (TextView) dialog
				.findViewById(R.id.dialog_others_result);
		TextView provdierType = (TextView) dialog
				.findViewById(R.id.dialog_provider_type);
		provdierType.setText(Utils.getString(provider.getProviderType()));
		date.setText(Utils.getString(day));
		ImageView mAvatar = (ImageView) dialog
				.findViewById(R.id.dialog_doctor_avatar);
		Picasso.with(getApplicationContext()).load(provider.getAvatarURL())
				.into(mAvatar);

		timeTextView.setText(Utils.convert(Utils.getString(time)));
		// The name comes from the header TextView, so it shows what initializeData wrote there.
		doctorName.setText(Utils.getString(fullName.getText().toString()));
		// While reasons is empty the spinner holds a placeholder row or nothing, and this check
		// keeps that position from indexing reasons. Example: with three reasons loaded and
		// position 1 selected, mReason becomes reasons.get(1).get("name").
		if (reasons.size() != 0) {
			mReason = reasons.get(this.reason.getSelectedItemPosition()).get(
					"name");
		} else {
			mReason = "";
		}

		reasonTextView.setText(mReason);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.doc_info_dialog);

		ImageView mImageViewPhone = (ImageView) layout
				.findViewById(R.id.info_phone);
		ImageView mImageViewWebsite = (ImageView) layout
				.findViewById(R.id.info_website);
		ImageView mImageViewMaps = (ImageView) layout.findViewById(R.id.info_map);
		ImageView mImageViewEmail = (ImageView) layout
				.findViewById(R.id.info_email);
		View mImageViewGallery = layout.findViewById(R.id.info_gallery);

		// The gallery icon is hidden in the dialog; the other four follow the same empty-value
		// rules as in the header.
		mImageViewGallery.setVisibility(View.GONE);
		mImageViewPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri mUri = Uri.parse("tel:" + provider.getPhone());
				Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				startActivity(mIntent);
			}
		});

		mImageViewWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(provider.getPractice().getWebsite()));
				startActivity(i);
			}
		});

		mImageViewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts("mailto", provider.getPractice().getEmail(),
								null));
				// Unlike the header's email icon, the subject here is the practice name.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, provider
						.getPractice().getPractice_name());
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

		mImageViewMaps.findViewById(R.id.info_map).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								PracticeMapActivity.class);
						intent.putExtra("practice", provider.getPractice());
						startActivity(intent);
					}
				});

		if (provider.getPhone().isEmpty()) {
			mImageViewPhone.setVisibility(View.GONE);
		}

		if (provider.getPractice().getWebsite().isEmpty()) {
			mImageViewWebsite.setVisibility(View.GONE);
		}

		if (provider.getPractice().getLongitude().isEmpty()
				|| provider.getPractice().getLatitude().isEmpty()) {
			mImageViewMaps.setVisibility(View.GONE);
		}

		if (provider.getPractice().getEmail().isEmpty()) {
			mImageViewEmail.setVisibility(View.GONE);
		}
		String others = "";
		String othersDisplay = "";
		int i = 0;
		for (HashMap.Entry<String, String> entry : otherOptions.entrySet()) {

			System.out.println(entry.getKey());
			System.out.println(entry.getValue());
			// i counts entries, so a separator goes between items but not after the last. Example:
			// with two options chosen, i becomes 1 and then 2, and " ," is added only after the
			// first. HashMap order is unspecified, so the order can differ from the click order.
			i++;
			others += entry.getValue();
			if (i != otherOptions.size()) {
				others += " ,";
			}
		}
		i = 0;
		for (HashMap.Entry<String, String> entry : otherOptionsDisplay
				.entrySet()) {

			System.out.println(entry.getKey());
			System.out.println(entry.getValue());
			i++;
			// <br> becomes a line break through Html.fromHtml; with no options chosen the text is
			// empty.
			othersDisplay += entry.getValue();
			if (i != otherOptionsDisplay.size()) {
				othersDisplay += " <br> ";
			}
		}

		System.out.println("othersDisplay : " + othersDisplay);
		other.setText(Html.fromHtml(othersDisplay));
		Button close = (Button) dialog.findViewById(R.id.close_button);
		Button button = (Button) dialog.findViewById(R.id.confirm_button);

		// The Close label is upper-cased at runtime, whatever case the layout gives it.
		close.setText(close.getText().toString().toUpperCase());
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Connectivity is checked again at confirm time. A user who is not logged in is
				// sent to LoginActivity and the dialog stays open; otherwise the POST starts.
				if (Utils.checkInternet(getApplicationContext())) {
					SessionManager manager = new SessionManager(
							getApplicationContext());
					if (!manager.checkLogin()) {
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class));
					} else {
						createAppointment();
					}
				} else {
					Utils.toastNoInternet();
				}
			}
		});

		dialog.show();

	}

	/**
	 * Shows a cancelable progress dialog until a response arrives. Success and "error" responses
	 * dismiss both dialogs; a network error dismisses only the progress dialog, leaving the
	 * confirmation open; a JSON object with neither key dismisses nothing.
	 */
	public void createAppointment() {
		url = URL.createAppointment();
		// name of the current method, used in error reports
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();

		mProgressDialog = ProgressDialog.show(
				this,
				getResources()
						.getString(R.string.please_wait),
				getResources().getString(
						R.string.appointment_progress_dialog_message), true);
		RequestQueue queue = Utils.getRequestQueue(this);
		System.out.println(url);
		mProgressDialog.setCancelable(true);
		StringRequest postRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							System.out.println(response);

							// A body that is not a JSON object goes to the catch below, which
							// reports it through HandleError, closes both dialogs and shows the
							// internal server error toast.
							JSONObject jsonObj = new JSONObject(response);

							if (jsonObj.has("appointment")) {

								Utils.toast(getResources()
										.getString(
												R.string.successfuly_created_appointment));

								appointmentId = jsonObj.getJSONObject(
										"appointment").getInt("id");

								dialog.dismiss();
								mProgressDialog.dismiss();
								Intent i = new Intent(CreateAppointmentActivity.this,
										HomeActivity.class);
								// CLEAR_TASK with NEW_TASK removes this activity and everything
								// beneath it before HomeActivity starts with the "index" extra set
								// to 3.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
										| Intent.FLAG_ACTIVITY_NEW_TASK);

								i.putExtra("index", 3);
								startActivity(i);
								

							} else if (jsonObj.has("error")) {

								// The server's error text is shown as received.
								Utils.toast(jsonObj.getString("error"));

								dialog.dismiss();
								mProgressDialog.dismiss();
							}

						} catch (JSONException e) {

							e.printStackTrace();
							
							new HandleError(e, methodName);
							dialog.dismiss();
							mProgressDialog.dismiss();
							Utils.toast(getResources().getString(R.string.internal_server_error));
						}

						

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// url and userDetails are read from the fields as they stand when the
						// error fires.
						Utils.error(error, methodName, url, userDetails);
						
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				SessionManager manager = new SessionManager(
						getApplicationContext());

				userDetails = manager.getUserDetails();

				Map<String, String> params = new HashMap<String, String>();
				params.put("locale", URL.mLanguage);
				params.put("token", userDetails.get("token"));
				params.put("provider_id", String.valueOf(provider.getId()));
				params.put("start_time", time);
				params.put("day", Utils.converArabicToEnglish(day));
				params.put("reason", mReason);
				// Example: with only follow-up on, this sends followup=true, first_time=false and
				// waiting_list=false.
				params.put("followup", String.valueOf(followUp));
				params.put("first_time", String.valueOf(newPatient));
				params.put("waiting_list", String.valueOf(waiting));
				
				System.out.println("map : " + params.keySet());
				return params;
			}
		};

		// The queue's cache is cleared before the request is added.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(postRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.create_appointment, menu);
		return true;
	}

	/**
	 * Loads the provider's reasons into the spinner. Its methodName resolves to
	 * "com.valtavio.android.CreateAppointmentActivity.getReasons".
	 */
	private void getReasons(int providerId) {

		// methodName is also rewritten by createAppointment, so HandleError receives whichever
		// value was set last.
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();

		System.out.println("providerId: " + providerId);
		url = URL.getReasons(providerId);
		final RequestQueue queue = Utils
				.getRequestQueue(getApplicationContext());
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						System.out.println("Response =>" + response.toString());

						JSONArray json;
						try {
							// A response without a "reasons" array goes to the JSONException
							// catch, which leaves reasons and reasonName as they were and the
							// spinner on its placeholder.
							json = response.getJSONArray("reasons");
							System.out.println(response
									.getJSONArray("reasons"));
							// Both lists are replaced rather than appended to, so a repeated call
							// does not duplicate entries.
							reasons = new ArrayList<HashMap<String, String>>();
							reasonName = new ArrayList<String>();
							if (json.length() != 0) {
								for (int i = 0; i < json.length(); i++) {
									JSONObject object = json.getJSONObject(i);
									HashMap<String, String> reasonEntry = new HashMap<String, String>();
									System.out.println(object.getString("name"));
									String name;
									try {
										name = new String(object
												.getString("name").getBytes(),
												"UTF-8");

										// An entry is added to reasons and reasonName together
										// only after every read succeeds, so the two lists stay
										// index-aligned even if the loop stops part way.
										reasonEntry.put("name", name);
										reasonEntry.put("id",
												String.valueOf(object
														.getInt("id")));
										reasons.add(reasonEntry);

										reasonName.add(name);
										TextAdapter adapter;
										// A new adapter is set after each added entry, and Next is
										// enabled once at least one reason is in place.
										adapter = new TextAdapter(
												getApplicationContext(),
												reasonName);
										CreateAppointmentActivity.this.reason.setAdapter(adapter);
										next.setEnabled(true);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										new HandleError(e, methodName);
									}

								}
							} else {
								// An empty array installs an adapter over the empty list, which
								// removes the placeholder and leaves Next untouched.
								TextAdapter adapter = new TextAdapter(
										getApplicationContext(), reasonName);
								reason.setAdapter(adapter);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							new HandleError(e, methodName);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the failure is reported and the spinner keeps its
						// placeholder row.
						new HandleError(error, methodName, url);
					}
				});

		// Removing and clearing the cache before adding leaves no cached copy from an earlier
		// request to answer this GET.
		queue.getCache().remove(url);
		queue.getCache().clear();
		queue.add(jsObjRequest);
	}

}
