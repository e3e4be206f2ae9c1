/*
 * Shows one provider's detail page. onCreate reads a serialized Provider and a day string from the
 * launching Intent, initUI looks up views and wires click handlers, and initData fills the cards
 * and the available-times grid; initUI must run first because initData writes into the views it
 * finds. The day arrows and the date picker change the shared currentDate and call getResults2,
 * which fetches that day's times through Volley and switches between the time grid, a no-times
 * message and a request-appointment button. provider, currentDate, context and scrollView are
 * static, so each new creation of this activity overwrites them. onActivityResult moves on to
 * appointment creation using the slot TimeAdapter stored.
 */
package com.valtavio.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.adapter.CommentAdapter;
import com.valtavio.adapter.ProviderAdapter;
import com.valtavio.adapter.RatingsAdapter;
import com.valtavio.adapter.ScheduleAdapter;
import com.valtavio.adapter.TextAdapter;
import com.valtavio.adapter.TimeAdapter;
import com.valtavio.controller.URL;
import com.valtavio.model.Insurances;
import com.valtavio.model.Provider;
import com.valtavio.model.Rating;
import com.valtavio.utils.Utils;
import com.valtavio.utils.card.CirclePageIndicator;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-screen state: year, month and day seed the date picker, address1 and address2 are
 * built in initData and reused by the request dialog, and url and methodName are kept for the
 * Volley error callback.
 */
public class DoctorDetialsActivity extends Activity {

	/**
	 * Set from the Intent in onCreate before any view is prepared; every card, click handler and
	 * the response callback read it, and getResults2 writes fresh available_times back into it.
	 */
	public static Provider provider;

	private TextView mTextViewFullName;
	private TextView pandingAppointment;
	private TextView mTextViewHealthName;
	private TextView mTextViewAddress1;
	private TextView mTextViewAddress2;
	private TextView mTextViewCurrentDay;
	private ImageView mAvatar;
	private GridView mGridView;
	private TextView noGridView;
	private ListView mListViewInsurance, mListViewCeritifctions,
			mListViewSchedule, mListViewRatings;
	private LinearLayout  mLayoutInsurance ,mLayoutRating,mLayoutCeritifctions, mLayoutAdditional,mLayoutSchedule,mLayoutDocInfo;
	private String address1 = "", address2 = "";
	private String url;
	private String methodName;
 
	private ImageView mImageViewPhone, mImageViewWebsite, mImageViewEmail,
			mImageViewMaps,mImageViewGallery;

	public static ScrollView scrollView;
	private LinearLayout mProgress;

	public static Context context;

	/**
	 * The day being shown. It arrives from the Intent and is displayed as received, then stored
	 * with English digits so parsing and date arithmetic work; later displays convert it back with
	 * converEnglishToArabic.
	 */
	public static String currentDate;

	DatePickerDialog mDatePickerDialog;
	/**
	 * Picker state with a zero-based month, as Calendar uses; seeded to yesterday in initUI and
	 * overwritten by each accepted pick.
	 */
	int year, month, day;

	/**
	 * When Activity Create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Assigns the static field, so adapters built from context, such as RatingsAdapter and
		// TextAdapter, receive the application context rather than this activity.
		this.context = getApplicationContext();
		Utils.mContext = this.getApplicationContext();
		// Must be read before initUI, which already checks provider's ratings to hide the ratings
		// card.
		provider = (Provider) getIntent().getSerializableExtra(
				"com.valtavio.model.ser");

		scrollView = (ScrollView) findViewById(R.id.scroll1);

		currentDate = getIntent().getStringExtra("current_Day");

		// Order matters: initData writes into views that initUI looks up, and a null view would
		// fail there.
		initUI();
		initData();

		final ScrollView sv = (ScrollView) findViewById(R.id.scroll1);

		// Posted so the scroll runs after layout, once the cards filled by initData have their
		// sizes, bringing the page back to its top.
		sv.post(new Runnable() {
			public void run() {
				sv.scrollTo(0, sv.getTop());

			}
		});

	}

	/**
	 * Walks from the view up through each View ancestor and sets touch interception on every
	 * ScrollView it meets, so all enclosing scroll containers let the inner list keep the gesture
	 * while disallowIntercept is true.
	 */
	private void requestDisallowParentInterceptTouchEvent(View view,
			Boolean disallowIntercept) {
		while (view.getParent() != null && view.getParent() instanceof View) {
			if (view.getParent() instanceof ScrollView) {
				view.getParent().requestDisallowInterceptTouchEvent(
						disallowIntercept);
			}
			view = (View) view.getParent();
		}
	}

	/**
	 * All three colors hold the same value, so every card stripe gets the same tint whichever name
	 * a card passes.
	 */
	private String colorBlue = "#1B7F9E";
	private String colorOragne = "#1B7F9E";
	private String color = "#1B7F9E";

	ArrayList<String> availableTimes = new ArrayList<String>();

	/**
	 * initData to View
	 * */
	private void initData() {
		// initialize the cards from provider
		initStatements(
				getResources().getString(R.string.professional_statement),
				colorOragne);
		initScheduleListView(getResources().getString(R.string.work_schdule),
				color);
		initComments(getResources().getString(R.string.comments), colorBlue);
		initRatingListView(getResources().getString(R.string.ratings),
				colorOragne);

		initCeritifctionsListView(
				getResources().getString(R.string.certifications), color);
		initInsurancesListView(getResources().getString(R.string.insurances),
				colorBlue);

		// display doctor info in the card view
		mTextViewFullName.setText(provider.getFullNameWithTitle());

		// Only the practice name sits inside strong tags, and Html.fromHtml renders that part
		// bold.
		String text = provider.getProviderType() + " "
				+ getResources().getString(R.string.at) + " <strong>"
				+ provider.getPractice().getPractice_name() + "</strong>";

		mTextViewHealthName.setText(Html.fromHtml(text),
				TextView.BufferType.SPANNABLE);

		String street = provider.getPractice().getStreetNumber();// street and
																	// number
		String city = provider.getPractice().getCity();// city name
		String state = provider.getPractice().getState();
		String zipCode = provider.getPractice().getZipCode();// zip code

		// Address line two joins whichever of city, state and zip are non-empty with ", ". City
		// "Springfield", state "IL", zip "62701" gives "Springfield, IL, 62701"; an empty city
		// with the same state and zip gives "IL, 62701".
		if (!street.isEmpty())
			address1 = street;
		if (!city.isEmpty())
			address2 = city;
		if (!state.isEmpty() && address2.length() > 0)
			address2 += ", " + state;
		else if (!state.isEmpty())
			address2 = state;
		if (!zipCode.isEmpty() && address2.length() > 0)
			address2 += ", " + zipCode;
		else if (!zipCode.isEmpty())
			address2 = zipCode;

		mTextViewAddress1.setText(address1);
		mTextViewAddress2.setText(address2);

		// display doctor avatar
		Picasso.with(getApplicationContext())
				.load(provider.getAvatarURL())
				.transform(Utils.mTransformation).into(mAvatar);

		// display all the working time
		String availableTimesString = Utils.isStringNull(provider
				.getAvailable_times());

		// The raw available_times text picks the view: text starting with "[" is a list of slots
		// for the grid; otherwise Boolean.parseBoolean is true only for "true" in any letter case,
		// which shows the request-appointment button, and any other text, such as "false", shows
		// the no-times message with the day in bold.
		String[] availableTimes = Utils.getAvailableTimes(provider
				.getAvailable_times());

		// if have any "booking times" display them
		if (availableTimesString.startsWith("[")) {
			mGridView.setAdapter(new TimeAdapter(this, availableTimes, provider));
		} // no times available
		else if (!Boolean.parseBoolean(availableTimesString)) {
			mGridView.setVisibility(View.GONE);
			pandingAppointment.setVisibility(View.GONE);
			String textNoAppointment = context.getResources().getString(
					R.string.no_schedule_times)
					+ " <strong>" + currentDate
					+ "</strong>";
			noGridView.setText(Html.fromHtml(textNoAppointment),
					TextView.BufferType.SPANNABLE);
			noGridView.setVisibility(View.VISIBLE);
		}
		// NO APPOINMENTS, You can request an appoinment here
		else if (Boolean.parseBoolean(availableTimesString)) {
			mGridView.setVisibility(View.GONE);
			noGridView.setVisibility(View.GONE);
			pandingAppointment.setVisibility(View.VISIBLE);
		}

		// current day
		mTextViewCurrentDay.setText(currentDate);
		// The label keeps the day as received; the stored copy is switched to English digits
		// because Utils.englishParse and Utils.addDays work on that form.
		currentDate = Utils.converArabicToEnglish(currentDate);

		System.out.println("provider.getPhone() : " + provider.getPhone());
		System.out.println("provider.getPractice().getWebsite() : "
				+ provider.getPractice().getWebsite());
		System.out.println("provider.getPractice().getEmail() : "
				+ provider.getPractice().getEmail());
		System.out.println("provider.getPhone() : " + provider.getPhone());

		// remove icons if we don't have info.

		if (provider.getPhone().isEmpty())
			mImageViewPhone.setVisibility(View.GONE);

		// Like the phone icon above, each contact icon is hidden when its data is empty; the map
		// needs both longitude and latitude, and the gallery needs at least one image.
		if (provider.getPractice().getWebsite().isEmpty())
			mImageViewWebsite.setVisibility(View.GONE);

		if (provider.getPractice().getImages().size() == 0)
			mImageViewGallery.setVisibility(View.GONE);
		
		if (provider.getPractice().getLongitude().isEmpty()
				|| provider.getPractice().getLatitude().isEmpty())
			mImageViewMaps.setVisibility(View.GONE);

		if (provider.getPractice().getEmail().isEmpty())
			mImageViewEmail.setVisibility(View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 with a "msg" extra of 1 continues to booking; the provider and time come
		// from the statics TimeAdapter set when a slot was chosen, and the day is passed as
		// currently displayed.
		if (requestCode == 2) {
			if (data != null) {
				int msg = data.getIntExtra("msg", 0);
				if (msg == 1) {
					Intent intent = new Intent(getApplicationContext(),
							CreateAppointmentActivity.class);
					intent.putExtra("com.valtavio.model.ser",
							TimeAdapter.providerSelected);
					intent.putExtra("time", TimeAdapter.timeSelected);
					intent.putExtra("current_Day", mTextViewCurrentDay.getText()
							.toString());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 
	 * UI initilize
	 */
	public void initUI() {
		mLayoutSchedule = (LinearLayout) findViewById(R.id.schedule_card);
		mLayoutInsurance = (LinearLayout) findViewById(R.id.insurance_card);
		mLayoutRating = (LinearLayout) findViewById(R.id.ratings_card);
		// No ratings hides the whole ratings layout; initRatingListView separately hides the inner
		// card when the average rating is 0.0.
		if(provider.getRating().size()==0)
			findViewById(R.id.ratings_card_layout).setVisibility(View.GONE);
		
		
		pandingAppointment = (TextView) findViewById(R.id.panding_appointment_button);
		pandingAppointment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog built by ProviderAdapter is given provider, so the shown day is
				// stored on it first; the two address lines come from initData.
				provider.setDay(currentDate);
				final ProviderAdapter providerAdapter = new ProviderAdapter(
						DoctorDetialsActivity.this, null);
				providerAdapter.showCustomDialog(provider, address1, address2);
			}
		});
		noGridView = (TextView) findViewById(R.id.no_schedules);

		mLayoutCeritifctions = (LinearLayout) findViewById(R.id.certification_card);
		mLayoutAdditional = (LinearLayout) findViewById(R.id.additional_card);

		findViewById(R.id.doctor_Detials_decease_c1ard).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.checkInternet(getApplicationContext())) {

							Date previousDay;
							Date earliestDay;

							try {
								// The previous day is computed and compared with today, both
								// parsed by Utils.englishParse, before anything changes; only when
								// it is today or later does the screen step back, so the arrow
								// stops at today.
								previousDay = Utils.englishParse
										.parse(addDays(currentDate, -1));

								earliestDay = Utils.englishParse.parse(Utils
										.getCurrentDate());
								System.out.println(previousDay);
								System.out.println(earliestDay);
								// never go back before today
								if (previousDay.compareTo(earliestDay) >= 0) {
									mGridView.clearFocus();
									// Progress is shown before the fetch; getResults2's success,
									// parse-failure and error paths each hide it again.
									mProgress.setVisibility(View.VISIBLE);
									currentDate = Utils.addDays(currentDate, -1);
									mTextViewCurrentDay.setText(Utils
											.converEnglishToArabic(currentDate));

									getResults2(provider.getId(), currentDate,
											getApplicationContext());
								}

							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							Utils.toastNoInternet();

						}
					}
				});

		findViewById(R.id.doctor_Detials_incease_card).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.checkInternet(getApplicationContext())) {
							mGridView.clearFocus();
							mProgress.setVisibility(View.VISIBLE);
							// Stepping forward has no upper limit; each tap moves one day and
							// refetches.
							currentDate = Utils.addDays(currentDate, +1);
							mTextViewCurrentDay.setText(Utils
									.converEnglishToArabic(currentDate));

							getResults2(provider.getId(), currentDate,
									getApplicationContext());
						} else {
							Utils.toastNoInternet();

						}
					}
				});

		mTextViewFullName = (TextView) findViewById(R.id.textView_doctor);
		mTextViewHealthName = (TextView) findViewById(R.id.doctor_detials_health_center);
		mTextViewAddress1 = (TextView) findViewById(R.id.doctor_detials_address1);
		mTextViewAddress2 = (TextView) findViewById(R.id.doctor_detials_address2);
		mTextViewCurrentDay = (TextView) findViewById(R.id.doctor_Detials_current_day_card1);

		mAvatar = (ImageView) findViewById(R.id.doctor_detials_avatar);
		mGridView = (GridView) findViewById(R.id.doctor_Detials_available_time_card);
		mProgress = (LinearLayout) findViewById(R.id.doctor_Detials_progress_bar_linear);


		mLayoutDocInfo = (LinearLayout) findViewById(R.id.doc_info);
		mImageViewPhone = (ImageView) mLayoutDocInfo
				.findViewById(R.id.info_phone);

		// start calling, "start dialing"
		mImageViewPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				Uri mUri = Uri.parse("tel:" + provider.getPhone());
				Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				startActivity(mIntent);
			}
		});

		mImageViewWebsite = (ImageView) mLayoutDocInfo
				.findViewById(R.id.info_website);

		mImageViewWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(provider.getPractice().getWebsite()));
				startActivity(i);
			}
		});

		mImageViewEmail = (ImageView) mLayoutDocInfo
				.findViewById(R.id.info_email);
		mImageViewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A mailto URI with ACTION_SENDTO limits the chooser to apps that handle mail; the
				// subject comes from string resources.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts("mailto", provider.getPractice().getEmail(),
								null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
						.getString(R.string.email_title));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

		mImageViewMaps = (ImageView) mLayoutDocInfo.findViewById(R.id.info_map);
		mImageViewGallery = (ImageView) mLayoutDocInfo.findViewById(R.id.info_gallery);
		mImageViewGallery.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(getApplicationContext(), ImagePagerActivity.class);
	                // The gallery opens at the first image, position 0, titled with the practice
	                // name plus " Gallery".
	                intent.putExtra("images",provider.getPractice().getImages() );
	                intent.putExtra("pos", 0);
	                intent.putExtra("title",provider.getPractice().getPractice_name()+" Gallery");
	                startActivity(intent);
	            }
	        });

		// View.findViewById matches the view itself when the id is its own, so the listener goes
		// on mImageViewMaps.
		mImageViewMaps.findViewById(R.id.info_map).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getApplicationContext(),
								PracticeMapActivity.class);
						intent.putExtra("practice", provider.getPractice());
						startActivity(intent);
					}
				});

		// yesterday's date as the date picker's base
		final Calendar cal = Calendar.getInstance();
		// Seeds the picker fields with yesterday; when the dialog is shown its minimum date is set
		// to now.
		cal.add(Calendar.DATE, -1);

		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH); // Note: zero based!
		day = cal.get(Calendar.DAY_OF_MONTH);
		
		findViewById(R.id.doctor_detials_health_center_layout)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						
						Intent intent = new Intent(DoctorDetialsActivity.this,
								PracticesActivity.class);
						intent.putExtra("practice", provider.getPractice());
						intent.putExtra("title",provider.getPractice().getPractice_name());
						startActivity(intent);

					}
				});

		findViewById(R.id.doctor_Detials_calendar_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDatePickerDialog();
					}

				});
		// These fields are looked up again from the whole layout after the listeners above were
		// attached to the views found inside doc_info; initData's visibility checks act on
		// whatever views these lookups return.
		mImageViewWebsite = (ImageView) findViewById(R.id.info_website);
		mImageViewMaps = (ImageView) findViewById(R.id.info_map);
		mImageViewEmail = (ImageView) findViewById(R.id.info_email);
		mTextViewFullName.requestFocus();
	}

	// Date picker
	/**
	 * Update current day after select new day.
	 */
	public void updateDisplay() {
		// Builds yyyy-MM-dd with zero padding: month 2 (zero-based, so March) and day 5 give
		// "-03-05" after the year.
		String mon = String.valueOf(month + 1);
		String dayS = String.valueOf(day);
		if (month + 1 < 10) {
			mon = "0" + String.valueOf(month + 1);
		}
		if (day < 10) {
			dayS = "0" + String.valueOf(day);
		}
		currentDate = year + "-" + mon + "-" + dayS;

		mTextViewCurrentDay.setText(Utils.converEnglishToArabic(currentDate));

		mGridView.clearFocus();
		// The date is stored with English digits and shown converted; getResults2 then refreshes
		// the times for it.
		getResults2(provider.getId(), currentDate, getApplicationContext());
	}

	/**
	 * Show a date picker to select a new day.
	 */
	private void showDatePickerDialog() {

		// A picked date is applied only when online; offline the fields keep the earlier date and
		// a toast is shown.
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int years, int monthOfYear,
					int dayOfMonth) {
				if (Utils.checkInternet(getApplicationContext())) {
					year = years;
					month = monthOfYear;
					day = dayOfMonth;

					mGridView.clearFocus();
					mProgress.setVisibility(View.VISIBLE);
					updateDisplay();
				} else {
					Utils.toastNoInternet();

				}

			}
		};

		// A new dialog is built on each open, seeded from the stored year, month and day.
		mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, year,

		month, day);

		mDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				mDatePickerDialog.dismiss();
			}

		});

		mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				mDatePickerDialog.dismiss();
			}
		});

		// no past days can be picked
		mDatePickerDialog.getDatePicker().setMinDate(new Date().getTime());

		mDatePickerDialog.show();
	}

	/**
	 * Use Json request to get available time.
	 * @param providerId
	 * @param day
	 * @param context
	 */
	public void getResults2(int providerId, String day, final Context context) {
		// Offline it only shows the toast and returns; no request is queued.
		if (!Utils.checkInternet(getApplicationContext())) {
			Utils.toastNoInternet();
			return;
		}

		mGridView.clearFocus();

		// The anonymous class's enclosing method gives this method's name, so methodName is the
		// class name followed by ".getResults2", which Utils.error reports on failure.
		methodName = getClass().getCanonicalName() + "."
				+ new Object() {
				}.getClass().getEnclosingMethod().getName();

		// Here day is the date string parameter, which shadows the day-of-month field.
		url = URL.getAvailableTimes(String.valueOf(providerId), day);

		System.out.println(url);

		// Every call goes through the app's one request queue.
		RequestQueue queue = Utils.getRequestQueue(context);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("Response");
						System.out.println("Response =>" + response.toString());
						try {
							if (response.has("available_times")) {
								// The new value is written back into provider, so code reading
								// provider later, including the TimeAdapter built below, sees this
								// day's slots.
								provider.setAvailable_times(response
										.getString("available_times"));
								String availableTimesString = response
										.getString("available_times");
								String[] availableTimes = Utils.getAvailableTimes(response
										.getString("available_times"));

								System.out.println(availableTimes.length);
								// Same three-way choice as initData, but each branch also sets the
								// other views' visibility, because an earlier day may have hidden
								// the grid or shown the button.
								if (availableTimesString.startsWith("[")) {
									
									mGridView.setVisibility(View.VISIBLE);
									noGridView.setVisibility(View.GONE);
									pandingAppointment.setVisibility(View.GONE);
									mGridView.setAdapter(new TimeAdapter(DoctorDetialsActivity.this,
												availableTimes, provider));

								}
								// no times available
								else if (!Boolean
										.parseBoolean(availableTimesString)) {
									noGridView.setVisibility(View.VISIBLE);
									mGridView.setVisibility(View.GONE);
									pandingAppointment.setVisibility(View.GONE);
									String textNoAppointment = getResources()
											.getString(R.string.no_schedule_times)
											+ " <strong>"
											+ Utils.converEnglishToArabic(currentDate)
											+ "</strong>";
									noGridView.setText(Html
											.fromHtml(textNoAppointment),
											TextView.BufferType.SPANNABLE);
									noGridView.setVisibility(View.VISIBLE);
								}
								// NO APPOINMENTS, You can request an appoinment
								// here
								else if (Boolean
										.parseBoolean(availableTimesString)) {
									mGridView.setVisibility(View.GONE);
									noGridView.setVisibility(View.GONE);
									// The button names the day with Arabic digits after the
									// request-appointment and "at" strings.
									pandingAppointment
											.setText(getResources()
													.getString(
															R.string.request_appointment)
													+ " "
													+ getResources()
															.getString(
																	R.string.at)
													+ " "
													+ Utils.converEnglishToArabic(currentDate));
									pandingAppointment.setVisibility(View.VISIBLE);
								}
							}
							// Progress is hidden whether or not the response had available_times;
							// without that key the views stay as they were.
							mProgress.setVisibility(View.GONE);
						} catch (JSONException e) {
							// A field that cannot be read falls back to the no-times view, whose
							// text stays as last set.
							e.printStackTrace();
							mProgress.setVisibility(View.GONE);
							mGridView.setVisibility(View.GONE);
							noGridView.setVisibility(View.VISIBLE);
							pandingAppointment.setVisibility(View.GONE);

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						mProgress.setVisibility(View.GONE);
						// Network or server failures are reported with the stored method name and
						// url, then the no-times view is shown.
						Utils.error(error, methodName, url);
						mGridView.setVisibility(View.GONE);
						noGridView.setVisibility(View.VISIBLE);
						pandingAppointment.setVisibility(View.GONE);

					}
				});

		// Clearing the queue's cache before adding means no earlier cached reply for this URL is
		// served; the cache belongs to the queue, so every request on it loses its cached entries
		// too.
		queue.getCache().clear();
		queue.getCache().remove(url);
		queue.add(jsObjRequest);
	}

	/**
	 * Parses a date in Utils.englishParse's format, shifts it by days through Calendar, which
	 * carries across month and year ends, and formats it back; -1 on the first of a month gives
	 * the previous month's last day.
	 */
	public String addDays(String date, int days) {
		Date myDate = null;
		Calendar cal = null;
		try {
			myDate = Utils.englishParse.parse(date);

			cal = Calendar.getInstance();
			cal.setTime(myDate);
			cal.add(Calendar.DATE, days);
			Utils.englishParse.parse(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return Utils.englishParse.format(cal.getTime());
	}

	private void initScheduleListView(String title, String color) {
		mListViewSchedule = (ListView) mLayoutSchedule
				.findViewById(R.id.schedule_list_view_card);
		TextView titleTextView = (TextView) mLayoutSchedule
				.findViewById(R.id.title_schedule);
		titleTextView.setText(title);
		// Each card's stripe is tinted through Color.parseColor, which accepts the #RRGGBB strings
		// held in the color fields.
		ImageView stripe = ((ImageView) mLayoutSchedule
				.findViewById(R.id.stripe));
		stripe.setBackgroundColor(Color.parseColor(color));

		// ScheduleAdapter pairs the provider's schedule entries with the day names from the days
		// string array.
		List<String> scheduleDays = provider.getScheduleHashMap();
		String[] days = getResources().getStringArray(R.array.days);

		ScheduleAdapter scheduleAdapter = new ScheduleAdapter(
				getApplicationContext(), scheduleDays, days);
		mListViewSchedule.setAdapter(scheduleAdapter);
	}

	private void initRatingListView(String title, String color) {
		// Only a non-zero average rating fills the list; exactly 0.0 hides this card.
		if(provider.getAverageRating()!=0.0){
		mListViewRatings = (ListView) mLayoutRating
				.findViewById(R.id.ratings_list_view);

		TextView titleTextView = (TextView) mLayoutRating
				.findViewById(R.id.title_ratings);
		titleTextView.setText(title);
	
		ImageView stripe = ((ImageView) mLayoutRating
				.findViewById(R.id.stripe));
		stripe.setBackgroundColor(Color.parseColor(color));

		mListViewRatings.setScrollContainer(false);
		// On every event the parent is allowed to intercept again, and returning false leaves the
		// touch to the list as well.
		mListViewRatings.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		ArrayList<Rating> ratings = provider.getRating();

		RatingsAdapter ratingsAdapter = new RatingsAdapter(context, ratings);

		mListViewRatings.setAdapter(ratingsAdapter);
		}else
			mLayoutRating.setVisibility(View.GONE);
	}

	/**
	 * Drops entries that are exactly "null" and passes the rest through Utils.isStringNull:
	 * "A,null,B" gives A and B. Spaces after commas stay, since split does not trim.
	 */
	public List<String> getStrings(String[] ceritifctionsArray) {
		List<String> strings = new ArrayList<String>();

		for (int i = 0; i < ceritifctionsArray.length; i++)
			if (!ceritifctionsArray[i].equals("null"))
				strings.add(Utils.isStringNull(ceritifctionsArray[i]));

		return strings;
	}

	private void initInsurancesListView(String title, String color) {
		mListViewInsurance = (ListView) mLayoutInsurance
				.findViewById(R.id.insurance_list_view_card);

		// let the list scroll inside the parent scroll view while touched
		mListViewInsurance.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Interception is blocked on down and restored on up or cancel. Other actions,
				// such as move, leave the current setting alone. Returning false lets the list
				// handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					requestDisallowParentInterceptTouchEvent(v, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					requestDisallowParentInterceptTouchEvent(v, false);
				}
				return false;

			}
		});

		TextView titleTextView = (TextView) mLayoutInsurance
				.findViewById(R.id.title_insurance);
		titleTextView.setText(title);
 

		ArrayList<Insurances> insurances = provider.getInsurances();
		// The title is set either way, but an empty insurance list hides this card so no blank
		// list shows.
		if (insurances.size() != 0) {
			ImageView stripe = ((ImageView) mLayoutInsurance
					.findViewById(R.id.stripe));
			stripe.setBackgroundColor(Color.parseColor(color));

			TextAdapter adapter = new TextAdapter(context,
					getStringFromInsurances(insurances));

			mListViewInsurance.setAdapter(adapter);
		} else
			mLayoutInsurance.setVisibility(View.GONE);

	}

	/**
	 * Maps each insurance to its name, keeping list order; an empty input gives an empty list.
	 */
	public List<String> getStringFromInsurances(
			ArrayList<Insurances> insurances) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < insurances.size(); i++) {
			list.add(insurances.get(i).getName());

		}
		return list;

	}

	private void initCeritifctionsListView(String title, String color) {
		mListViewCeritifctions = (ListView) mLayoutCeritifctions
				.findViewById(R.id.ceritifctions_list_view_card1);
		ImageView stripe = ((ImageView) mLayoutCeritifctions
				.findViewById(R.id.certification_stripe));
		stripe.setBackgroundColor(Color.parseColor(color));
		// As with ratings, each touch re-allows the parent to intercept and returns false so the
		// list still handles it.
		mListViewCeritifctions.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		mListViewCeritifctions.setScrollContainer(false);

		TextView titleTextView = (TextView) mLayoutCeritifctions
				.findViewById(R.id.title_certification);
		titleTextView.setText(title);

		String ceritifctionsString = provider.getCertificates();

		// An empty certificate string hides the outer certification layout, not only this card.
		if (ceritifctionsString.length() > 0) {
			String ceritifctionsArray[] = ceritifctionsString.split(",");

			TextAdapter adapter = new TextAdapter(context,
					getStrings(ceritifctionsArray));

			mListViewCeritifctions.setAdapter(adapter);
		} else
			findViewById(R.id.certification_card_layout).setVisibility(
					View.GONE);

	}

	private void initStatements(String title, String color) {
		String additional = provider.getAdditional();

		// The statement card shows only when there is additional text; the same text is then set
		// on it.
		if (!additional.isEmpty()) {
			TextView titleTextView = (TextView) mLayoutAdditional
					.findViewById(R.id.title_additional);
			titleTextView.setText(title);
			ImageView stripe = ((ImageView) mLayoutAdditional
					.findViewById(R.id.stripe));
			stripe.setBackgroundColor(Color.parseColor(color));

			TextView statement = (TextView) mLayoutAdditional
					.findViewById(R.id.additional_text_view);
			statement.setText(provider.getAdditional());
		} else
			mLayoutAdditional.setVisibility(View.GONE);
		
		
	}

	private void initComments(String title, String color) {
		int size = provider.getComments().size();
		// Comments are paged through a ViewPager with the circle indicator bound to it; with no
		// comments the whole comments layout is hidden.
		if (size != 0) {
			TextView titleTextview = (TextView) findViewById(R.id.title_comments);
			titleTextview.setText(title);

			ImageView stripe = ((ImageView) findViewById(R.id.comment_stripe));
			stripe.setBackgroundColor(Color.parseColor(color));

			ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
			PagerAdapter adapter = new CommentAdapter(this, provider.getComments());
			mViewPager.setAdapter(adapter);
			CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mViewPager);
		} else
			findViewById(R.id.comment_card_layout).setVisibility(View.GONE);
	}
}
