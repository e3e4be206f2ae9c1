/*
 * Shows one appointment passed in as the serializable extra "appointment", with its provider,
 * practice and contact shortcuts. The boolean extra "pending" changes the title, replaces the time
 * with a pending label and relabels the date as the preferred day. The "time" extra decides
 * whether the options menu offers deletion: only "upcoming" shows it. Deleting asks for
 * confirmation, sends a DELETE with the session token, and on success restarts HomeActivity on a
 * fresh task. Each contact icon opens mail, the dialer, a browser or the map screen, and is hidden
 * when its data is empty.
 */
package com.valtavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Appointments;
import com.valtavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetailsActivity extends Activity {

	private TextView mReason;
	private ImageView mAvatar;
	private TextView mDate;
	private TextView mTime;
	private TextView mDoctorName;
	private TextView mDoctorCenterName;
	private Appointments appointment;
	private ImageView mImageViewEmail;
	private ImageView mImageViewPhone;
	private ImageView mImageViewWebsite;
	private ImageView mImageViewMaps;
	private int PracticeId;
	private TextView mOtherOptions;
	private String appointmentType;
	private String url;
	private String methodName;
	private TextView mTextViewDate;
	/**
	 * Defaults to false when the intent lacks the "pending" extra.
	 */
	private boolean pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_details);
		Utils.mContext = getApplicationContext();
		Intent intent = getIntent();
		appointment = (Appointments) intent
				.getSerializableExtra("appointment");
		// The appointment extra must be present and carry a provider with a practice, because this
		// chain dereferences each step.
		PracticeId = appointment.getProvider().getPractice().getId();
		pending = intent.getExtras().getBoolean("pending", false);
		if(pending){
			setTitle(getResources().getString(R.string.pending_appointment_title));
		}
		initializeUI();
		initializeData(appointment);

		// Read after the views are filled; onPrepareOptionsMenu calls equals on it, so callers
		// supply the "time" extra.
		appointmentType = intent.getStringExtra("time");
	}

	private void initializeUI() {
		mTextViewDate = (TextView) findViewById(R.id.appointment_date);
		mAvatar = (ImageView) findViewById(R.id.avatar);
		mDate = (TextView) findViewById(R.id.appointment_date_result);
		mTime = (TextView) findViewById(R.id.appointment_time_result);
		mReason = (TextView) findViewById(R.id.appointment_reason_result);
		mOtherOptions = (TextView) findViewById(R.id.appointment_other_option_result);
		mDoctorName = (TextView) findViewById(R.id.appointment_doctor_name);
		mDoctorCenterName = (TextView) findViewById(R.id.appointment_doctor_practice);
		mDoctorCenterName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),
						PracticesActivity.class);
				intent.putExtra("practice", appointment.getProvider().getPractice());
				intent.putExtra(
						"title",
						appointment.getProvider().getPractice()
								.getPractice_name());
				startActivity(intent);
			}
		});
		
		initDoctorInfo();
	}

	private void initDoctorInfo() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.doc_info);
		mImageViewPhone = (ImageView) linearLayout.findViewById(R.id.info_phone);
		mImageViewWebsite = (ImageView) linearLayout
				.findViewById(R.id.info_website);
		mImageViewMaps = (ImageView) linearLayout
				.findViewById(R.id.info_map);
		mImageViewEmail = (ImageView) linearLayout.findViewById(R.id.info_email);
		// The gallery icon in the shared info layout is always hidden on this screen.
		linearLayout.findViewById(R.id.info_gallery).setVisibility(View.GONE);
		mImageViewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mailto address is the practice email; the subject comes from a string
				// resource, and the user chooses the mail app from a chooser.
				Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", appointment.getProvider().getPractice().getEmail(), null));
                mIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_title));
                startActivity(Intent.createChooser(mIntent, "Send email..."));
			}
		});

		mImageViewPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the provider's number filled in; it does
				// not place the call.
				Uri mUri = Uri.parse("tel:" + appointment.getProvider().getPhone());
		        Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
		        startActivity(mIntent);
			}
		});
		
		mImageViewWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Intent.ACTION_VIEW);
                // The practice website string is parsed as given, so it needs a scheme for a
                // browser to handle it.
                mIntent.setData(Uri.parse(appointment.getProvider().getPractice().getWebsite()));
                startActivity(mIntent);
			}
		});
		
		// findViewById on a view checks the view's own id first, so this resolves to
		// mImageViewMaps itself.
		mImageViewMaps.findViewById(R.id.info_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getApplicationContext(), PracticeMapActivity.class);
				mIntent.putExtra("practice", appointment.getProvider().getPractice());
				startActivity(mIntent);
			}
		});
	}

	/**
	 * Collects the localized text for each flag that is set and joins them with " <br> ", which
	 * Html.fromHtml turns into line breaks. HashMap order is unspecified, so lines may not appear
	 * in the order they were added. With isFirstTime and isFollowup set, the result is the two
	 * texts joined by one break. With no flag set, it is an empty string.
	 */
	private String getOtherOptions() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (appointment.isFirstTime()) {
			hashMap.put(getResources().getText(R.string.new_patient_string).toString(), 
					getResources().getText(R.string.new_patient_language).toString());
		}
		if (appointment.isWaitingList()) {
			hashMap.put(getResources().getText(R.string.on_waiting_list_string).toString(), 
					getResources().getText(R.string.on_waiting_list_language).toString());
		}
		if (appointment.isFollowup()) {
			hashMap.put(getResources().getText(R.string.follow_up_string).toString(), 
					getResources().getText(R.string.follow_up_language).toString());
		}
		int i = 0;
		String others = "";
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			System.out.println(entry.getKey());
			System.out.println(entry.getValue());
			i++;
			others +=  entry.getValue();
			// i counts the entries already appended, so the separator goes after every entry
			// except the last; a single entry gets none.
			if (i != hashMap.size())
				others += " <br> ";
		}
		System.out.println("others : " + others);
		return others;
	}

	private void initializeData(Appointments appointment) {
		Picasso.with(getApplicationContext())
				.load(appointment.getProvider().getAvatarURL())
				.transform(Utils.mTransformation).into(mAvatar);
		mDate.setText(Utils.converEnglishToArabic(appointment.getDay()));
		// A pending appointment has no fixed start time, so the time field shows a pending label
		// and the date heading becomes the preferred day.
		if(pending){
			mTime.setText(getResources().getString(R.string.pending));
		    mTextViewDate.setText(getResources().getString(R.string.preferred_day));
		}
		else{
		mTime.setText(Utils.convert(appointment.getStartTime()));
		}
		mReason.setText(appointment.getReason());
		mDoctorName.setText(appointment.getProvider().getFullNameWithTitle());
		mDoctorCenterName
				.setText(appointment.getProvider().getPractice()
						.getPractice_name());
		mOtherOptions.setText(Html.fromHtml(getOtherOptions()));
		
		// Each icon is hidden when its data is empty; the map icon needs both a longitude and a
		// latitude. Calling isEmpty means these getters must not return null.
		if(appointment.getProvider().getPhone().isEmpty())
			mImageViewPhone.setVisibility(View.GONE);
		
		if(appointment.getProvider().getPractice().getWebsite().isEmpty())
			mImageViewWebsite.setVisibility(View.GONE);
		
		if(appointment.getProvider().getPractice().getLongitude().isEmpty() ||
				appointment.getProvider().getPractice().getLatitude().isEmpty())
			mImageViewMaps.setVisibility(View.GONE);
		
		if(appointment.getProvider().getPractice().getEmail().isEmpty())
			mImageViewEmail.setVisibility(View.GONE);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is visible only for "upcoming"; every other type hides it.
		if (appointmentType.equals("upcoming")) {
			menu.findItem(R.id.delete_appointment).setVisible(true);
		} else {
			menu.findItem(R.id.delete_appointment).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_appointment:

			// Deletion happens only through the "Yes" button; "No" has no listener and just closes
			// the dialog.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Are you Sure ")
					.setMessage(
							"Are you sure you are going to cancel the appointment")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Network is checked when the user confirms, not when the menu
									// item is tapped.
									if (Utils.checkInternet(getApplicationContext())) {
										deleteAppointment();
									} else {
										Utils.toastNoInternet();
									}
								}
							}).setNegativeButton("No", null).show();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteAppointment() {
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();

		// The session token is appended as a "token" query parameter on the delete URL.
		url = URL.deleteAppointment(appointment.getId())
				+ "?token="
				+ new SessionManager(getApplicationContext()).getToken();
		RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(
				StringRequest.Method.DELETE, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						System.out.println(response);
						JSONObject object;
						try {
							object = new JSONObject(response);
							// A reply with "appointment" counts as success, and one with "error"
							// shows that message. A reply with neither key, or one that is not
							// JSON, does nothing visible.
							if (object.has("appointment")) {
								System.out.println(R.string.appointment_Deleted);
								Utils.toast(getResources().getString(
										R.string.appointment_Deleted));
								Intent i = new Intent(
										AppointmentDetailsActivity.this,
										HomeActivity.class);
								// CLEAR_TASK together with NEW_TASK removes the existing back
								// stack, so Back cannot return to the details of the deleted
								// appointment.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("index", 3);
								startActivity(i);
							}

							else if (object.has("error")) {
								System.out.println(object.getString("error"));
								Utils.toast(object.getString("error"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are reported with the ".deleteAppointment" method name and the
						// full URL, token included.
						Utils.error(error, methodName, url);
					}
				});
		queue.add(stringRequest);
	}
}
