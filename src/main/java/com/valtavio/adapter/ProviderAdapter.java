/*
 * Fills a list of provider rows and starts booking from them. getView reuses or inflates a row,
 * then setData picks one of three states from the provider's available-times string: a grid of
 * time cells through the inner AvailableTimesAdapter, a request button, or a no-schedule message.
 * Tapping a time opens appointment creation or login. Tapping the request button opens a dialog
 * that loads visit reasons with getReasons and, on confirm, posts through createAppointment. The
 * static fields result, providerSelected, timeSelected and pendingAppointmentId hold the user's
 * choice and the login request code, and url, methodName and params are shared between a request
 * and its error handler.
 */
package com.valtavio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.android.CreateAppointmentActivity;
import com.valtavio.android.DoctorDetialsActivity;
import com.valtavio.android.HomeActivity;
import com.valtavio.android.ImagePagerActivity;
import com.valtavio.android.LoginActivity;
import com.valtavio.android.PracticeMapActivity;
import com.valtavio.android.R;
import com.valtavio.android.SearchResultFragment;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.PendingAppointment;
import com.valtavio.model.Provider;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, not a plain Context, because the login flows call
	 * startActivityForResult on it.
	 */
	private Activity context = null;
	/**
	 * Rows and click handlers index this list by position when the click arrives, so the clicked
	 * position must still exist then.
	 */
	private ArrayList<Provider> providers = null;
	/**
	 * Shared by every AvailableTimesAdapter; each constructor overwrites it with an inflater from
	 * its own context.
	 */
	private static LayoutInflater mInflater = null;
	/**
	 * result is the request code for LoginActivity: 2 when login is needed from a time cell and 50
	 * from the dialog's confirm button, so a result handler can tell the two flows apart.
	 * pendingAppointmentId holds the id from the last successful createAppointment response.
	 */
	public static int result = 3, pendingAppointmentId = 0;
	/**
	 * Set to the clicked row's provider just before the request dialog opens.
	 */
	public static Provider provider;
	/**
	 * Provider of the last tapped time cell, stored before the login check so it is still set
	 * after a login round trip.
	 */
	public static Provider providerSelected;
	private String address2 = "", address = "", url, methodName;
	/**
	 * The raw time string from the available-times array, not the text that Utils.convert formats
	 * for display.
	 */
	public static String timeSelected;
	/**
	 * Overwritten by each setData call. Each row's AvailableTimesAdapter keeps its own array, so
	 * this field only holds the most recently bound row's times.
	 */
	private String availableTimes[];
	/**
	 * Filled by the create request's getParams and read by its error handler for reporting.
	 */
	HashMap<String, String> params;

	/*
	 * Dialog specified Views
	 */
	Button pandingConfirm;
	/**
	 * Rebuilt on each showCustomDialog; createAppointment's response handlers dismiss it again.
	 */
	Dialog mDialog;
	ProgressDialog mProgressDialog;
	Spinner mSpinner;
	/**
	 * One map per reason with "name" and "id" keys. Index i matches spinner item i because
	 * getReasons fills both in the same loop.
	 */
	ArrayList<HashMap<String, String>> reasons = new ArrayList<HashMap<String, String>>();

	/**
	 * Also sets the shared Utils.mContext to this activity.
	 */
	public ProviderAdapter(Activity context, ArrayList<Provider> providers) {
		this.context = context;
		this.providers = providers;

		Utils.mContext = context;
	}

	@Override
	public int getCount() {
		return providers.size();

	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Provider, so callers must index providers themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Looks up each row view once, so recycled rows reach their views through the holder without
	 * further lookups.
	 */
	private void initUI(ViewHolder mViewHolder, View convertView) {
		mViewHolder.fullName = (TextView) convertView
				.findViewById(R.id.textView);
		mViewHolder.providerAddress1 = (TextView) convertView
				.findViewById(R.id.provider_address1);
		mViewHolder.providerAddress2 = (TextView) convertView
				.findViewById(R.id.provider_address2);
		mViewHolder.providerType = (TextView) convertView
				.findViewById(R.id.provider_type);
		mViewHolder.mRatingBar = (RatingBar) convertView
				.findViewById(R.id.provider_rating_rate);
		mViewHolder.mAvatar = (ImageView) convertView
				.findViewById(R.id.avatar1);
		mViewHolder.gridView = (GridView) convertView
				.findViewById(R.id.schedules);
		mViewHolder.content = (LinearLayout) convertView
				.findViewById(R.id.content);

		mViewHolder.pandingAppointment = (TextView) convertView
				.findViewById(R.id.panding_appointment_button);
		mViewHolder.content = (LinearLayout) convertView
				.findViewById(R.id.content);
		mViewHolder.noGridView = (TextView) convertView
				.findViewById(R.id.no_schedules);
	}

	/**
	 * Caches a row's views; stored as the row's default tag in getView.
	 */
	static class ViewHolder {
		TextView fullName;
		TextView providerAddress1;
		TextView providerAddress2;
		TextView providerType;
		NetworkImageView avatar;
		RatingBar mRatingBar;
		ImageView mAvatar;
		GridView gridView;
		TextView pandingAppointment;
		TextView noGridView;
		LinearLayout content;

	}

	@SuppressLint({ "InflateParams", "SetTextI18n" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder;

		// A null convertView means no recycled row is available. Any recycled row was built in
		// this branch, so its tag is always a ViewHolder.
		if (convertView == null) {

			LayoutInflater myInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = myInflater.inflate(R.layout.row, null);

			mViewHolder = new ViewHolder();

			initUI(mViewHolder, convertView);

			// Besides the holder, the name and rating views are stored under their own ids as
			// keyed tags.
			convertView.setTag(mViewHolder);
			convertView.setTag(R.id.textView, mViewHolder.fullName);
			convertView.setTag(R.id.provider_rating_rate, mViewHolder.mRatingBar);
		} else
			mViewHolder = (ViewHolder) convertView.getTag();

		mViewHolder.fullName.setText(providers.get(position)
				.getFullNameWithTitle());
		mViewHolder.providerType.setText(providers.get(position)
				.getProviderType());

		// Resets the rating first because a recycled row may still show a previous provider's
		// stars or a hidden bar.
		mViewHolder.mRatingBar.setRating(0);
		mViewHolder.mRatingBar.setVisibility(View.VISIBLE);

		// Button text is "request appointment", "at" and the provider's day passed through
		// Utils.converEnglishToArabic, joined by spaces.
		String sub = context.getResources().getString(
				R.string.request_appointment)
				+ " " + convertView.getResources().getString(R.string.at)
				+ " "
				+ Utils.converEnglishToArabic(providers.get(position).getDay());

		mViewHolder.pandingAppointment.setText(sub);

		/* Set average rating rate */
		float rating = (float) providers.get(position).getAverageRating();
		// A zero average hides the bar instead of showing empty stars; 3.5 shows three and a half
		// stars.
		if (rating != 0)
			mViewHolder.mRatingBar.setRating(rating);
		else
			mViewHolder.mRatingBar.setVisibility(View.GONE);

		Provider provider = providers.get(position);

		// Defaults to the grid state so a recycled row drops its old state. For a JSON-array
		// string setData only sets the grid adapter, so these defaults are what remain visible.
		mViewHolder.gridView.setVisibility(View.VISIBLE);
		mViewHolder.noGridView.setVisibility(View.GONE);
		mViewHolder.pandingAppointment.setVisibility(View.GONE);

		// Listeners are attached on every bind, so each one captures this row's current position.
		setData(mViewHolder, provider, position);
		setClickListeners(mViewHolder, position);

		return convertView;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint({ "SimpleDateFormat", "SetTextI18n" })
	private void setData(ViewHolder mViewHolder, Provider provider,
			final int position) {
		// Utils.getAddress returns a map whose "address1" and "address2" entries fill the two
		// address lines.
		HashMap<String, String> hashMap = Utils.getAddress(provider
				.getPractice());

		mViewHolder.providerAddress1.setText(hashMap.get("address1"));
		mViewHolder.providerAddress2.setText(hashMap.get("address2"));

		// Load Initial data to images view
		Picasso.with(context).load(provider.getAvatarURL())
				.transform(Utils.mTransformation).into(mViewHolder.mAvatar);
		/* Set available times */
		String stringAvailabletimes = provider.getAvailable_times();

		// Parsed even when the string is a flag, e.g. "true" gives {"true"}, but the adapter is
		// only attached to the grid for strings starting with "[".
		availableTimes = getAvailableTimes(stringAvailabletimes);

		AvailableTimesAdapter availableTimesAdapter = new AvailableTimesAdapter(
				context, availableTimes, position);

		// A JSON array of times, even of one time, fills the grid. Any other value is read as a
		// flag: only "true" (any case) shows the request button, and anything else, including "",
		// shows the no-schedule message.
		if (stringAvailabletimes.startsWith("["))
			mViewHolder.gridView.setAdapter(availableTimesAdapter);

		else if ((!Boolean.parseBoolean(stringAvailabletimes)))
			AvailableTimesFalse(mViewHolder, position);

		else if (Boolean.parseBoolean(stringAvailabletimes))
			AvailableTimesTrue(mViewHolder);
	}

	/**
	 * Returns available times
	 * 
	 * @param stringAvailabletimes
	 * @return
	 */
	private String[] getAvailableTimes(String stringAvailabletimes) {
		// Strips brackets and quotes, then splits on commas: ["09:00","09:30"] becomes
		// "09:00,09:30" and then {"09:00", "09:30"}. An empty array "[]" becomes "" and splits to
		// {""}, one empty cell.
		String newString = stringAvailabletimes.replace("[", "")
				.replace("]", "").replace("\"", "");
		return newString.split(",");
	}

	/**
	 * On Click listeners
	 */
	private void setClickListeners(ViewHolder mViewHolder, final int position) {
		// The dialog fills its address lines from the provider's practice, so the address and
		// address2 fields passed here are not shown.
		mViewHolder.pandingAppointment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				provider = providers.get(position);
				showCustomDialog(provider, address, address2);

			}
		});

		mViewHolder.content.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context,
						DoctorDetialsActivity.class);
				Bundle bundle = new Bundle();
				// The provider is passed as a Serializable under the "com.valtavio.model.ser" key.
				bundle.putSerializable("com.valtavio.model.ser",
						providers.get(position));
				// Reads the static SearchResultFragment.currentDay view when tapped, so that view
				// must exist at that time.
				intent.putExtra("current_Day",
						SearchResultFragment.currentDay.getText().toString());
				intent.putExtras(bundle);
				context.startActivity(intent);

			}
		});

	}

	/**
	 * Shows the no-schedule message for the provider's day
	 * 
	 * @param mViewHolder
	 * @param position
	 */
	private void AvailableTimesFalse(ViewHolder mViewHolder, int position) {
		// The day is wrapped in strong tags and parsed with Html.fromHtml, so it shows in bold
		// after the no-schedule text.
		mViewHolder.gridView.setVisibility(View.GONE);
		mViewHolder.pandingAppointment.setVisibility(View.GONE);
		String text = context.getResources().getString(
				R.string.no_schedule_times)
				+ " <strong>"
				+ Utils.converEnglishToArabic(providers.get(position).getDay())
				+ "</strong>";
		mViewHolder.noGridView.setText(Html.fromHtml(text),
				BufferType.SPANNABLE);
		mViewHolder.noGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the request appointment button
	 * 
	 * @param mViewHolder
	 */
	private void AvailableTimesTrue(ViewHolder mViewHolder) {
		// Hides both the grid and the message, leaving only the request button.
		mViewHolder.gridView.setVisibility(View.GONE);
		mViewHolder.noGridView.setVisibility(View.GONE);
		mViewHolder.pandingAppointment.setVisibility(View.VISIBLE);

	}

	/**
	 * Dialog created
	 * 
	 * @param provider
	 * @param addressString
	 * @param addressString2
	 */
	public void showCustomDialog(final Provider provider,
			String addressString, String addressString2) {
		/*
		 * Initialize XML layout
		 */
		mDialog = new Dialog(context);

		// The content view must be set before the findViewById calls below, which search this
		// layout.
		mDialog.setContentView(R.layout.dialog_panding_appointment);
		mDialog.setTitle(R.string.dialog_panding_title);
		mDialog.setCancelable(true);
		mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

		/*
		 * Initialize Dialog views
		 */
		TextView doctorName = (TextView) mDialog
				.findViewById(R.id.panding_doctor_name);
		TextView address = (TextView) mDialog
				.findViewById(R.id.panding_doctor_address1);
		TextView address2 = (TextView) mDialog
				.findViewById(R.id.panding_doctor_address2);
		doctorName.setText(provider.getFullNameWithTitle());
		TextView providerType = (TextView) mDialog
				.findViewById(R.id.panding_provider_type);
		pandingConfirm = (Button) mDialog
				.findViewById(R.id.panding_confimr_button);
		mSpinner = (Spinner) mDialog.findViewById(R.id.panding_reason_spinner);
		// The spinner gets a default adapter now. getReasons replaces it and enables the confirm
		// button only when its response arrives.
		Utils.defaultSpinner(context, mSpinner);
		getReasons(provider.getId());
		HashMap<String, String> hashMap = Utils.getAddress(provider
				.getPractice());

		System.out.println("33hashMap " + hashMap);
		address.setText(hashMap.get("address1"));
		address2.setText(hashMap.get("address2"));
		providerType.setText(provider.getProviderType());

		ImageView mAvatar = (ImageView) mDialog
				.findViewById(R.id.panding_appointment_avatar);
		TextView healthName = (TextView) mDialog
				.findViewById(R.id.panding_health_center);
		healthName.setText(provider.getPractice().getPractice_name());

		// Load Initial data to images view
		Picasso.with(context).load(provider.getAvatarURL())
				.transform(Utils.mTransformation).into(mAvatar);

		LinearLayout layout = (LinearLayout) mDialog
				.findViewById(R.id.panding_appointment_doc_info);

		ImageView mImageViewPhone = (ImageView) layout
				.findViewById(R.id.info_phone);
		ImageView mImageViewWebsite = (ImageView) layout
				.findViewById(R.id.info_website);
		ImageView mImageViewMaps = (ImageView) layout
				.findViewById(R.id.info_map);
		ImageView mImageViewEmail = (ImageView) layout
				.findViewById(R.id.info_email);
		ImageView mImageViewGallery = (ImageView) layout
				.findViewById(R.id.info_gallery);

		// The gallery icon is hidden when the practice has no images. Otherwise a tap opens the
		// pager at image 0, titled with the practice name and " Gallery".
		if (provider.getPractice().getImages().size() == 0)
			mImageViewGallery.setVisibility(View.GONE);

		mImageViewGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(context, ImagePagerActivity.class);
				mIntent.putExtra("images", provider.getPractice().getImages());
				mIntent.putExtra("pos", 0);
				mIntent.putExtra("title", provider.getPractice()
						.getPractice_name() + " Gallery");
				context.startActivity(mIntent);
			}
		});

		mImageViewPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so no call is
				// placed from here.
				Uri mUri = Uri.parse("tel:" + provider.getPhone());
				Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				context.startActivity(mIntent);

			}
		});

		mImageViewWebsite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(provider.getPractice().getWebsite()));
				context.startActivity(i);

			}
		});

		mImageViewEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String emailAddress = provider.getPractice().getEmail();
				// A mailto URI with ACTION_SENDTO matches only email apps, and the subject comes
				// from the email_title string.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", emailAddress, null));

				String title = context.getResources().getString(
						R.string.email_title);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

				context.startActivity(Intent.createChooser(emailIntent,
						"Send email..."));


			}
		});

		// findViewById on a view whose own id matches returns that view, so this sets the listener
		// on the map icon itself.
		mImageViewMaps.findViewById(R.id.info_map).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								PracticeMapActivity.class);
						intent.putExtra("practice", provider.getPractice());
						context.startActivity(intent);

					}
				});

		// Each contact icon is hidden when its field is empty. These getters must return non-null
		// strings, or isEmpty throws.
		if (provider.getPhone().isEmpty())
			mImageViewPhone.setVisibility(View.GONE);

		if (provider.getPractice().getWebsite().isEmpty())
			mImageViewWebsite.setVisibility(View.GONE);

		// The map needs both coordinates, so either one being empty hides it.
		if (provider.getPractice().getLongitude().isEmpty()
				|| provider.getPractice().getLatitude().isEmpty())
			mImageViewMaps.setVisibility(View.GONE);
		if (provider.getPractice().getEmail().isEmpty())
			mImageViewEmail.setVisibility(View.GONE);

		// Logged out: login opens with request code 50 and the dialog stays open. Logged in: the
		// dialog closes and a pending appointment for the provider's day and chosen reason is
		// posted.
		pandingConfirm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SessionManager sessionManager = new SessionManager(context);

				if (!sessionManager.checkLogin()) {
					ProviderAdapter.result = 50;
					context.startActivityForResult(new Intent(context,
							LoginActivity.class), ProviderAdapter.result);

				} else {

					mDialog.dismiss();

					PendingAppointment pendingAppointment = new PendingAppointment();
					pendingAppointment.setProvider(provider);
					pendingAppointment.setPreferredDay(provider.getDay());

					String reasonName = "";
					// The name is read at the spinner's selected index. With no reasons loaded, ""
					// is sent as the reason.
					if (reasons.size() != 0)
						reasonName = reasons.get(
								mSpinner.getSelectedItemPosition()).get("name");

					pendingAppointment.setReason(reasonName);

					createAppointment(pendingAppointment);

				}
			}
		});

		mDialog.show();

	}

	/**
	 *         Get Provider reasons
	 * @param id
	 */
	private void getReasons(int id) {
		System.out.println("providerId: " + id);
		// Stored in a field so the error listener can report it.
		url = URL.getReasons(id);
		// The anonymous class's enclosing method gives
		// "com.valtavio.adapter.ProviderAdapter.getReasons" for error reporting. url and
		// methodName are fields, so the error handler reports whichever request set them last.
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
		}.getClass().getEnclosingMethod().getName();

		// Every call goes through the app's one Volley queue.
		RequestQueue queue = Utils.getRequestQueue(context);
		// A GET with no body; Volley delivers both callbacks on the main thread.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					public void onResponse(JSONObject response) {
						System.out.println("Response =>" + response.toString());
						try {
							final JSONArray json = response
									.getJSONArray("reasons");
							System.out.println(response.getJSONArray("reasons"));

							// The list is replaced only after the "reasons" array is read. A
							// response without that array throws first and leaves the old list and
							// spinner in place.
							reasons = new ArrayList<HashMap<String, String>>();
							ArrayList<String> reasonName = new ArrayList<String>();
							if (json.length() != 0) {

								for (int i = 0; i < json.length(); i++) {
									JSONObject object = json.getJSONObject(i);

									HashMap<String, String> reason = new HashMap<String, String>();
									System.out.println(object.getString("name"));
									try {
										// Re-decodes the name's default-charset bytes as UTF-8. If
										// that throws, the reason is left out of both lists.
										String name = new String(object
												.getString("name").getBytes(),
												"UTF-8");
										reason.put("name", name);
										reason.put("id",
												String.valueOf(object.getInt("id")));
										reasons.add(reason);
										reasonName.add(name);

										// After each reason is added the spinner gets a new
										// adapter over the names so far, so after the loop it
										// lists every reason in response order.
										TextAdapter adapter = new TextAdapter(
												context, reasonName);
										pandingConfirm.setEnabled(true);
										mSpinner.setAdapter(adapter);

									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							} else {
								// An empty reasons array still enables confirm, with an empty
								// spinner, so a reason of "" is sent.
								TextAdapter adapter = new TextAdapter(context,
										reasonName);
								pandingConfirm.setEnabled(true);
								mSpinner.setAdapter(adapter);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						Utils.error(error, methodName, url);
					}
				});

		// remove old request form cache
		queue.getCache().remove(url);
		// Clearing the whole shared cache means this GET is always sent to the network.
		queue.getCache().clear(); 

		queue.add(jsObjRequest);
	}

	/**
	 * One instance per row, showing that row's times as tappable cells. A tap records the time and
	 * the provider, then opens login or appointment creation.
	 */
	public class AvailableTimesAdapter extends BaseAdapter {

		String times[] = null;
		private Activity context;

		int providerPosition;

		public AvailableTimesAdapter(Activity context, String[] times, int providerPosition) {
			this.context = context;
			this.times = times;
			mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.providerPosition = providerPosition;
		}

		public int getCount() {
			// One cell per array entry, including the single empty entry produced for "[]".
			return times.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View vi = convertView;

			// Only a null convertView is inflated; a recycled cell keeps its layout and gets new
			// text and a new listener.
			if (convertView == null)
				vi = mInflater.inflate(R.layout.row_available_times, null);

			TextView button = (TextView) vi.findViewById(R.id.time);
			button.setText(Utils.convert(times[position]));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					SessionManager sessionManager = new SessionManager(context);

					// Stored before the login check so the choice is still set when login returns.
					timeSelected = times[position];
					ProviderAdapter.providerSelected = providers.get(providerPosition);

					if (!sessionManager.checkLogin()) {
						ProviderAdapter.result = 2;
						context.startActivityForResult(new Intent(context,
								LoginActivity.class), ProviderAdapter.result);

					} else {

						Intent intent = new Intent(context,
								CreateAppointmentActivity.class);
						// Both the provider and the raw time are passed to
						// CreateAppointmentActivity, with the same current-day text the details
						// screen receives.
						ProviderAdapter.providerSelected = providers
								.get(providerPosition);
						intent.putExtra("com.valtavio.model.ser",
								providerSelected);
						intent.putExtra("time", timeSelected);
						intent.putExtra(
								"current_Day",
								SearchResultFragment.currentDay.getText()
										.toString());
						context.startActivity(intent);

					}

				}
			});

			return vi;
		}

	}

	// create an appointment
	public void createAppointment(final PendingAppointment appointment) {

		url = URL.createPandingAppointment();
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
		}.getClass().getEnclosingMethod().getName();

		// Indeterminate progress dialog; making it non-cancelable below keeps the user waiting
		// until a response or error closes it.
		mProgressDialog = ProgressDialog.show(context, context.getResources()
				.getString(R.string.please_wait), context.getResources()
				.getString(R.string.progress_dialog_message), true);

		RequestQueue queue = Utils.getRequestQueue(context);
		System.out.println(url);

		mProgressDialog.setCancelable(false);
		// A POST whose form body comes from getParams below; the response is parsed as JSON by
		// hand.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					public void onResponse(String response) {

						try {
							System.out.println(response);
							JSONObject jsonObj = new JSONObject(response);

							// Success is signalled by a "pending_appointment" key. Its id is
							// stored statically, shown in a toast, and HomeActivity starts with
							// index 4.
							if (jsonObj.has("pending_appointment")) {
								Toast.makeText(
										context,
										context.getResources()
												.getString(
														R.string.successfuly_created_appointment),
										Toast.LENGTH_LONG)
										.show();

								ProviderAdapter.pendingAppointmentId = jsonObj
										.getJSONObject("pending_appointment")
										.getInt("id");
								Utils.toast(
										String.valueOf(ProviderAdapter.pendingAppointmentId));
								mDialog.dismiss();
								mProgressDialog.dismiss();

								// move to HomeActivity
								Intent i = new Intent(context,
										HomeActivity.class);

								// NEW_TASK with CLEAR_TASK clears the back stack, so Back does not
								// return to the search screens.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("index", 4);

								context.startActivity(i);

							} else if (jsonObj.has("error")) {
								Toast.makeText(context,
										jsonObj.getString("error"),
										Toast.LENGTH_LONG).show();

								mDialog.dismiss();
								mProgressDialog.dismiss();
							} else {
								mProgressDialog.dismiss();
							}

						} catch (JSONException e) {
							// A body that is not valid JSON closes both dialogs and shows the
							// internal server error text.
							e.printStackTrace();
							mDialog.dismiss();
							mProgressDialog.dismiss();
							Utils.toast(context.getResources().getString(R.string.internal_server_error));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP errors only close the progress dialog and report through
						// Utils.error with the stored params.
						mProgressDialog.dismiss();
						Utils.error(error, methodName, url, params);

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				SessionManager sessionManager = new SessionManager(context);
				HashMap<String, String> userDetails = sessionManager
						.getUserDetails();

				params = new HashMap<String, String>();

				params.put("locale", URL.mLanguage);
				params.put("token", userDetails.get("token"));

				params.put("provider_id", String.valueOf(appointment
						.getProvider().getId()));

				params.put("practice_id", Values.practiceId);
				params.put("preferred_day", appointment.getPreferredDay());
				params.put("reason", appointment.getReason());
				return params;
			}

		};

		// remove old request form cache

		queue.getCache().clear();
		// The cache was already cleared just above, so removing this key has no further effect.
		queue.getCache().remove(url);

		queue.add(postRequest);

	}



}
