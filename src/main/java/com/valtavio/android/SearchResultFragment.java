/*
 * Shows a paged list of providers (doctors) for one chosen day and lets the user move that day
 * forward or back, pick it from a calendar, or scroll for more results. onCreate wires the views
 * and controls. If the static SeatchType is true, it shows the static providers list that was
 * filled before launch. Otherwise it fetches that list through getResults(hashMap). Every day
 * change writes the new day into hashMap under "day", clears providers and calls getResults again.
 * getResults builds the query in getParam, sends a Volley GET, and in its response turns each JSON
 * provider into a Provider through getProvider and its helpers, appending to providers, which the
 * ProviderAdapter displays. SeatchType and hashMap are static and read in onCreate, so they must
 * be set before this activity starts; a null SeatchType fails on unboxing.
 */
package com.valtavio.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.costum.android.widget.LoadMoreListView;
import com.valtavio.adapter.ProviderAdapter;
import com.valtavio.controller.SessionManager;
import com.valtavio.controller.URL;
import com.valtavio.model.Comment;
import com.valtavio.model.Insurances;
import com.valtavio.model.Practice;
import com.valtavio.model.Provider;
import com.valtavio.model.Rating;
import com.valtavio.utils.ProgressDialog;
import com.valtavio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity, not a fragment; it expects its launch intent to carry extras with a "title" string,
 * which initUI reads without a null check.
 */
public class SearchResultFragment extends FragmentActivity {


    ProviderAdapter adapter;
    /**
     * Static so its text, the day written through converEnglishToArabic, can be read outside this
     * instance; onActivityResult passes that text on as "current_Day".
     */
    public static TextView currentDay;
    public static Provider provider;
    ArrayList<String> providerIds = new ArrayList<>();
    /**
     * Static list shared with the adapter: the adapter is built on this same list, so appending in
     * onResponse and calling notifyDataSetChanged is enough to show new rows. Day changes clear it
     * before refetching because responses only append.
     */
    public static ArrayList<Provider> providers = new ArrayList<>();
    /**
     * Search parameters read by getParam under fixed keys; only "day" is written in this class, by
     * the day controls.
     */
    public static HashMap<String, String> hashMap = new HashMap<>();
    ArrayList<HashMap<String, String>> availableTimesMaps = new ArrayList<>();
    HashMap<String, String> availableTimesMap = new HashMap<>();
    ImageView increaseDay, decreaseDay;
    LinearLayout noDoctors;
    ArrayList<String> availableTimes = new ArrayList<>();
    Locale locale = new Locale("es_US");
    /**
     * Shared "yyyy-MM-dd" formatter used by addDays, getCurrentDate, setCurrentDate and the
     * decrease check; all of these run on the main thread (click handlers and Volley callbacks).
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", locale);
    /**
     * Set by load-more and read then reset by getParam, so only the very next request is sent as a
     * page request.
     */
    boolean onScrolling = false;
    double averageRating;
    boolean firstTime = false;
    /**
     * One-based page number of the last page asked for; onResponse rolls it back when a page comes
     * back empty so the same page is asked again on the next scroll.
     */
    private int page = 1;
    public static Boolean SeatchType;
    /**
     * Starts at 10 and grows by 10 per load-more; non-paging requests send it as per_page so a day
     * change after scrolling fetches as many rows as were loaded. Example: after two load-mores
     * page is 3 and perPage is 30, so the next day change asks for 30 rows at once.
     */
    private int perPage = 10;
    String currentDayString;
    /**
     * The day being shown, as "yyyy-MM-dd"; every request's "day" parameter is taken from it.
     */
    private String dateChaning;
    public static Boolean US_CA;
    boolean clearProvider = true;
    static final int DATE_DIALOG_ID = 3;
    /**
     * Initial values for the date picker, with month zero-based as in Calendar; the picker
     * callback overwrites them with the last picked day.
     */
    private int year;
    private int month;
    private int day;
    private DatePicker datePicker;
    DatePickerDialog mDatePickerDialog;
    private LoadMoreListView listView;
    ProgressDialog mProgressDialog;
    boolean requestPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        mProgressDialog = new ProgressDialog(this);

        // Must run before the next line, which relies on currentDay and dateChaning being set
        // here.
        initUI();

        currentDay.setText(Utils.converEnglishToArabic(dateChaning));
        currentDayString = dateChaning;

        initCalender();

        initListView();

        initDecreaseImageView();

        initIncreaseImageView();

        // True means providers was filled before this screen opened, so the list is only displayed
        // and no request is made.
        if (SeatchType) {
            getResultFromSearch();

        } else {
            // Cleared first because getResults only appends what the server returns.
            providers.clear();

            mProgressDialog.show();
            getResults(hashMap);

        }


    }

    private void initUI() {
        setTitle(getIntent().getExtras().getString("title"));
        // The first day shown is tomorrow: today's date from getCurrentDate plus one day.
        dateChaning = addDays(getCurrentDate(), 1);
        System.out.println("dateChaning :::" + dateChaning);
        increaseDay = (ImageView) findViewById(R.id.increase_day);
        decreaseDay = (ImageView) findViewById(R.id.decrease_day);
        currentDay = (TextView) findViewById(R.id.current_day);
        noDoctors = (LinearLayout) findViewById(R.id.no_results);
        listView = (LoadMoreListView) findViewById(R.id.listView);
    }

    private void initListView() {

        // Each scroll to the end asks for the next page of 10: page goes up by one and onScrolling
        // makes getParam send per_page 10 with that page. Example: the first load-more sends page
        // 2, per_page 10. providers is not cleared here, so the new rows are appended below the
        // old ones.
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (Utils.checkInternet(getApplicationContext())) {

                    page++;
                    perPage = perPage + 10;
                    onScrolling = true;
                    getResults(hashMap);
                } else {
                    Utils.toastNoInternet();
                }
            }
        });
    }

    private void initCalender() {
        // The picker's starting values are one day before today; the picker's minimum date, set in
        // showDatePickerDialog, is now.
        final Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.DATE, -1);
        year = mCalendar.get(Calendar.YEAR);
        month = mCalendar.get(Calendar.MONTH);
        day = mCalendar.get(Calendar.DAY_OF_MONTH);

        findViewById(R.id.current_day_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
    }

    private void initDecreaseImageView() {
        decreaseDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Moves one day back only if that day is not before today. Example: if tomorrow is
                // shown, the previous day is today, compareTo gives 0 and the move is allowed; if
                // today is shown, yesterday compares below 0 and nothing happens. A ParseException
                // leaves the day unchanged.
                if (Utils.checkInternet(getApplicationContext())) {
                    Date previousDate = null;

                    try {
                        previousDate = format.parse(addDays(dateChaning, -1));
                        Date currentDate = format.parse(Utils.getCurrentDate());
                        System.out.println("currentDate : " + currentDate);
                        System.out.println("previousDate : " + previousDate);

                        if (previousDate.compareTo(currentDate) >= 0) {
                            dateChaning = Utils.addDays(dateChaning, -1);
                            currentDay.setText(Utils.converEnglishToArabic(dateChaning));

                            hashMap.put("day", dateChaning);
                            // The list is cleared and refetched with the new day; this path does
                            // not check or set requestPending.
                            mProgressDialog.show();
                            providers.clear();
                            getResults(hashMap);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.toastNoInternet();
                }

            }
        });

    }

    private void initIncreaseImageView() {
        increaseDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkInternet(getApplicationContext())) {
                    // No upper limit: each click moves one day forward and refetches.
                    dateChaning = Utils.addDays(dateChaning, 1);

                    currentDay.setText(Utils.converEnglishToArabic(dateChaning));
                    hashMap.put("day", dateChaning);
                    mProgressDialog.show();
                    providers.clear();
                    getResults(hashMap);
                } else {
                    Utils.toastNoInternet();
                }


            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("ProviderAdapter.result : " + ProviderAdapter.result);
        System.out.println("requestCode : " + requestCode);
        if (2 == ProviderAdapter.result) {
            if (data != null) {
                int msg = data.getIntExtra("msg", 0);
                if (msg == 1) {
                    Intent intent = new Intent(getApplicationContext(), CreateAppointmentActivity.class);
                    intent.putExtra("com.valtavio.model.ser", ProviderAdapter.providerSelected);
                    intent.putExtra("time", ProviderAdapter.timeSelected);
                    intent.putExtra("current_Day", currentDay.getText().toString());
                    startActivity(intent);
                }
            }
        }

        if (50 == ProviderAdapter.result) {
            if (data != null) {
                int msg = data.getIntExtra("msg", 0);
            }
        }

    }

    /**
     * Show a date picker to select a new day.
     */
    private void showDatePickerDialog() {
        // A picked day is applied only when there is a connection: year, month and day are stored,
        // the progress dialog is shown, and updateDisplay builds the new day and requests it.
        DatePickerDialog.OnDateSetListener mDateSetListener =

                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int years, int monthOfYear,
                                          int dayOfMonth) {

                        if (Utils.checkInternet(getApplicationContext())) {

                            year = years;
                            month = monthOfYear;
                            day = dayOfMonth;
                            mProgressDialog.show();
                            updateDisplay();
                        } else {

                            Utils.toastNoInternet();
                        }
                    }
                };
        mDatePickerDialog = new DatePickerDialog(this,
                mDateSetListener, year, month, day);

        mDatePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDatePickerDialog.dismiss();
            }
        });
        mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mDatePickerDialog.dismiss();
            }
        });
        // The minimum is the current moment, so days before today cannot be picked.
        mDatePickerDialog.getDatePicker().setMinDate(new Date().getTime());
        mDatePickerDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Parses and reformats with the same "yyyy-MM-dd" pattern; on a ParseException it returns
     * null.
     */
    private static String parseJsonDate(String string) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String formatted = null;
        try {
            formatted = output.format(input.parse(string));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Builds "yyyy-MM-dd" from year, month and day, zero-padding month and day. Example: month 2
     * (zero-based, so March) and day 5 give "03" and "05". month is zero-based, hence the + 1
     * before padding.
     */
    public void updateDisplay() {
        String monthString = String.valueOf(month + 1);
        String dayString = String.valueOf(day);
        System.out.println("month" + monthString);
        if (month + 1 < 10) {
            monthString = "0" + String.valueOf(month + 1);
        }

        if (day < 10) {
            dayString = "0" + String.valueOf(day);
        }
        dateChaning = year + "-" + monthString + "-" + dayString;

        currentDay.setText(Utils.converEnglishToArabic(dateChaning));
        hashMap.put("day", dateChaning);

        // The list is cleared before the pending check, so a blocked request still empties the
        // rows.
        providers.clear();
        // requestPending blocks a second request until the pending one is answered; every response
        // and error clears it.
        if (!requestPending) {
            getResults(hashMap);

            requestPending = true;
        }

    }

    /**
     * Parses dateChaning and sets year, month and day on the datePicker field. A ParseException
     * leaves date null, so the following setTime receives null.
     */
    public void setCurrentDate() {
        Calendar calendar = Calendar.getInstance();

        Date date = null;
        try {
            date = format.parse(dateChaning);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        datePicker.init(year, month, day, null);
    }


    /**
     * Builds a Practice from the "practice" JSON. A JSONException, such as a missing or
     * non-integer "id" or a bad "images" entry, makes it return null instead of a partly filled
     * object. Images are set only when the "images" key is present.
     */
    public Practice getPractice(JSONObject objectPractice) {
        Practice practice = new Practice();
        try {
            practice.setId(objectPractice.getInt("id"));
            practice.setPractice_name(Utils.vaildation(objectPractice, "practice_name"));
            practice.setCity(Utils.vaildation(objectPractice, "city"));
            practice.setWebsite(Utils.vaildation(objectPractice, "website"));
            practice.setEmail(Utils.vaildation(objectPractice, "email"));
            practice.setStreetNumber(Utils.vaildation(objectPractice, "street_number"));
            practice.setFax(Utils.vaildation(objectPractice, "fax"));
            practice.setPublicPhone(Utils.vaildation(objectPractice, "public_phone"));
            practice.setDescription(Utils.vaildation(objectPractice, "description"));
            practice.setLogo(Utils.vaildation(objectPractice, "logo_url"));
            practice.setZipCode(Utils.vaildation(objectPractice, "zip_code"));
            practice.setTimezone(Utils.vaildation(objectPractice, "timezone"));
            practice.setState(Utils.vaildation(objectPractice, "state"));
            practice.setCountry(Utils.vaildation(objectPractice, "country"));

            practice.setLatitude(Utils.vaildation(objectPractice, "lat"));
            practice.setLongitude(Utils.vaildation(objectPractice, "long"));

            ArrayList<String> images = new ArrayList<>();

            if (objectPractice.has("images")) {
                JSONArray jsonArray = objectPractice.getJSONArray("images");
                for (int i = 0; i < jsonArray.length(); i++) {
                    images.add(Utils.vaildation(jsonArray.getJSONObject(i), "image_url"));
                }
                practice.setImages(images);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            practice = null;
        }

        return practice;

    }

    /**
     * Returns seven strings in fixed order, Friday first through Thursday, so index 0 is Friday.
     * If any day key is missing, the whole result is null.
     */
    public List<String> getSchedule(JSONObject objectSchedule) {
        List<String> stringList = new ArrayList<>();
        try {
            stringList.add(objectSchedule.getString("Friday"));
            stringList.add(objectSchedule.getString("Saturday"));
            stringList.add(objectSchedule.getString("Sunday"));
            stringList.add(objectSchedule.getString("Monday"));
            stringList.add(objectSchedule.getString("Tuesday"));
            stringList.add(objectSchedule.getString("Wednesday"));
            stringList.add(objectSchedule.getString("Thursday"));

        } catch (JSONException e) {
            e.printStackTrace();
            stringList = null;
        }

        return stringList;
    }

    /**
     * Entries that fail to parse, such as a missing "id" or "name", are skipped, and the rest are
     * still returned.
     */
    public ArrayList<Insurances> getInsurances(JSONArray objectInsurances) {
        ArrayList<Insurances> insurances = new ArrayList<>();

        Insurances insurance;

        for (int j = 0; j < objectInsurances.length(); j++) {

            JSONObject objectInsurance;
            try {
                objectInsurance = objectInsurances.getJSONObject(j);

                insurance = new Insurances();
                insurance.setId(objectInsurance.getInt("id"));

                insurance.setName(objectInsurance.getString("name"));
                insurances.add(insurance);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return insurances;
    }

    /**
     * As with insurances, a comment missing "comment", "created_at" or "author" is dropped and the
     * others are kept.
     */
    public ArrayList<Comment> getComments(JSONArray objectComments) {
        ArrayList<Comment> comments = new ArrayList<>();
        Comment comment;
        for (int j = 0; j < objectComments.length(); j++) {

            JSONObject objectComment;
            try {
                objectComment = objectComments.getJSONObject(j);
                comment = new Comment();
                comment.setComment(objectComment.getString("comment"));
                comment.setCreatedAt(objectComment.getString("created_at"));
                comment.setAuthor(objectComment.getString("author"));
                comments.add(comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    /**
     * On a JSONException it returns the Provider filled up to the failing field; later fields stay
     * unset. The ratings list, when set, starts with an overall entry built from average_rating.
     * If "ratings" is empty or the literal "null", that overall entry is the only one. If the key
     * is absent, no ratings are set.
     */
    public Provider getProvider(JSONObject object, String day, Context context) {
        Provider provider = new Provider();
        try {
            provider.setId(object.getInt("id"));
            provider.setDay(day);
            provider.setFirstName(Utils.vaildation(object, "first_name"));
            provider.setLastName(Utils.vaildation(object, "last_name"));
            provider.setAdditional(Utils.vaildation(object, "additional"));
            provider.setAffiliation(Utils.vaildation(object, "affiliation"));
            provider.setCertificates(Utils.vaildation(object, "certificates"));
            Log.d("MyApp", provider.getCertificates().toString());
            provider.setAvailable_times(Utils.vaildation(object, "available_times"));
            provider.setPhone(Utils.vaildation(object, "phone"));
            provider.setFullNameWithTitle(Utils.vaildation(object, "full_name_with_title"));

            provider.setAvatarURL(Utils.vaildation(object, "avatar_url"));
            // Stored in the field rather than a local because getRatings reads it; this must run
            // before getRatings is called below.
            averageRating = Utils.vaildationDouble(object, "average_rating");
            provider.setAverageRating(averageRating);
            provider.setProviderType(Utils.vaildation(object, "provider_type"));
            // getBoolean throws when "private" is missing, which skips every field parsed after
            // it.
            provider.setPrivateDoctor(object.getBoolean("private"));
            if (object.has("ratings")) {
                if (!"null".equals(object.getString("ratings"))) {

                    JSONArray jsonRatings = object.getJSONArray("ratings");
                    if (jsonRatings.length() > 0 && jsonRatings != null) {
                        provider.setRating(getRatings(object, jsonRatings, context));
                    } else {
                        ArrayList<Rating> ratings = new ArrayList<>();
                        Rating rating = new Rating();
                        rating.setAttribute(context.getResources().getString(R.string.overall_rating));
                        rating.setRating(averageRating);
                        ratings.add(rating);
                        provider.setRating(ratings);
                    }


                } else {
                    ArrayList<Rating> ratings = new ArrayList<>();
                    Rating rating = new Rating();
                    rating.setAttribute(context.getResources().getString(R.string.overall_rating));
                    rating.setRating(averageRating);
                    ratings.add(rating);
                    provider.setRating(ratings);
                }
            }

            // Schedules, practice and insurances parsed here are parsed again in onResponse, which
            // replaces them with the same values.
            JSONObject objectSchedule = object.getJSONObject("schedules");
            List<String> strings = getSchedule(objectSchedule);
            provider.setScheduleHashMap(strings);

            JSONObject objectPractice = object.getJSONObject("practice");
            Practice practice = getPractice(objectPractice);
            provider.setPractice(practice);

            JSONArray objectInsurances = object.getJSONArray("insurances");
            ArrayList<Insurances> insurances = getInsurances(objectInsurances);
            provider.setInsurances(insurances);

            JSONArray objectComments = object.getJSONArray("comments");
            ArrayList<Comment> comments = getComments(objectComments);
            provider.setComments(comments);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return provider;
    }

    /**
     * Every key is added even when hashMap has no value for it. A page request sends per_page 10
     * and page; any other request sends per_page as perPage and no page. Example: onScrolling true
     * with page 3 gives per_page=10 and page=3. The static Utils.US_CA, not this class's US_CA
     * field, chooses between zip_code and state.
     */
    private List<NameValuePair> getParam(HashMap<String, String> bundle) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("name", bundle.get("name")));
        params.add(new BasicNameValuePair("detailed_ratings", bundle.get("detailed_ratings")));

        params.add(new BasicNameValuePair("provider_type_id", bundle.get("provider_type_id")));

        params.add(new BasicNameValuePair("practice_id", bundle.get("practice_id")));
        if (onScrolling) {
            params.add(new BasicNameValuePair("per_page", String.valueOf(10)));

            params.add(new BasicNameValuePair("page", String.valueOf(page)));

        } else {
            params.add(new BasicNameValuePair("per_page", String.valueOf(perPage)));
        }
        // Reset here so that a day change after a load-more is not sent as a page request.
        onScrolling = false;

        params.add(new BasicNameValuePair("insurance_id", bundle.get("insurance_id")));
        // The session token goes into the query with the other parameters.
        params.add(new BasicNameValuePair("token", new SessionManager(getApplicationContext()).getToken()));
        params.add(new BasicNameValuePair("country", bundle.get("country")));
        params.add(new BasicNameValuePair("day", bundle.get("day")));
        params.add(new BasicNameValuePair("my_doctors", bundle.get("my_doctors")));
        if (Utils.US_CA) {
            params.add(new BasicNameValuePair("zip_code", bundle.get("zip_code")));
        } else {
            params.add(new BasicNameValuePair("state", bundle.get("state")));
        }

        System.out.println("onScrolling" + onScrolling + " ," + params);
        return params;
    }

    public void getResults(final HashMap<String, String> bundle) {
        // Hidden up front; the response shows it again only when no providers result.
        noDoctors.setVisibility(View.GONE);

        List<NameValuePair> params = getParam(bundle);

        String url = URL.getProviders(params);

        System.out.println("1url is : " + url);

        // The app's one queue. Clearing its cache makes the response always come from
        // the network for the current day.
        RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Provider provider;
                        requestPending = false;
                        try {
                            // A total of 0 shows the no-results view and leaves page and perPage
                            // as they were.
                            int total = response.getInt("total");
                            if (total != 0) {

                                if ((response.has("providers"))) {

                                    JSONArray providersJson = response.getJSONArray("providers");

                                    if (providersJson.length() != 0) {
                                        for (int i = 0; i < providersJson.length(); i++) {

                                            JSONObject object = providersJson.getJSONObject(i);
                                            System.out.println("object =>" + object.toString());
                                            provider = getProvider(object, bundle.get("day"), getApplicationContext());

                                            JSONObject objectSchedule = object.getJSONObject("schedules");
                                            List<String> strings = getSchedule(objectSchedule);
                                            provider.setScheduleHashMap(strings);

                                            JSONObject objectPractice = object.getJSONObject("practice");
                                            Practice practice = getPractice(objectPractice);
                                            provider.setPractice(practice);

                                            JSONArray objectInsurances = object.getJSONArray("insurances");
                                            ArrayList<Insurances> insurances = getInsurances(objectInsurances);
                                            provider.setInsurances(insurances);

                                            providers.add(provider);
                                        }

                                    } else {
                                        // An empty providers array undoes the load-more's page
                                        // step but keeps its perPage growth; page never drops
                                        // below 1. Example: an empty page 3 sets page back to 2,
                                        // so the next scroll asks for page 3 again.
                                        if (page == 1) {
                                            page = 1;

                                        } else {
                                            page--;
                                        }
                                    }
                                } else {

                                    // A response without a "providers" key undoes both the page
                                    // and the perPage step of the load-more.
                                    if (page == 1) {
                                        page = 1;
                                    } else {
                                        page--;
                                        perPage = perPage - 10;
                                    }
                                }
                                if (providers.size() != 0) {
                                    // the adapter is only created for the first page
                                    if (page == 1) {
                                        noDoctors.setVisibility(View.GONE);
                                        adapter = new ProviderAdapter(SearchResultFragment.this,
                                                providers);
                                        listView.setAdapter(adapter);

                                    }
                                    // Ends the list's loading footer so the next scroll to the end
                                    // can trigger another load-more.
                                    listView.onLoadMoreComplete();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    noDoctors.setVisibility(View.VISIBLE);
                                }

                                mProgressDialog.dismiss();
                            } else {
                                noDoctors.setVisibility(View.VISIBLE);
                            }
                            mProgressDialog.dismiss();

                        } catch (JSONException e) {
                            // A malformed response still ends the loading footer and closes the
                            // progress dialog so the screen is not left waiting.
                            e.printStackTrace();
                            listView.onLoadMoreComplete();
                            mProgressDialog.dismiss();
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors only clear the pending flag and the loading
                        // state; the list keeps whatever it held.
                        requestPending = false;
                        listView.onLoadMoreComplete();
                        mProgressDialog.dismiss();
                    }
                });
        queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(jsObjRequest);
    }

    /**
     * Displays the preloaded providers list without a request, or the no-results view when it is
     * empty.
     */
    private void getResultFromSearch() {
        if (providers.size() != 0) {
            noDoctors.setVisibility(View.GONE);
            adapter = new ProviderAdapter(SearchResultFragment.this,
                    providers);
            listView.setAdapter(adapter);
            listView.onLoadMoreComplete();
            adapter.notifyDataSetChanged();
        } else {
            noDoctors.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Today's date as "yyyy-MM-dd", taken from the device clock and default time zone.
     */
    public String getCurrentDate() {
        Date date = new Date();
        String stringDate = format.format(date);
        return stringDate;
    }

    /**
     * Returns the availableTimes field at once; the request fills it later in its callback, so the
     * returned list is empty at return unless earlier calls added to it. Times are appended across
     * calls and are not cleared here. The day sent is today's date, not dateChaning. Errors are
     * ignored.
     */
    public ArrayList<String> getavailableTimes(String id) {

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("day", getCurrentDate()));

        params.add(new BasicNameValuePair("id", id));

        String url = URL.getAvailableTimes(params);
        RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray availableTimesJson = response.getJSONArray("available_times");

                            for (int i = 0; i < availableTimesJson.length(); i++) {
                                availableTimes.add(availableTimesJson.getString(i));
                            }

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
        return availableTimes;
    }

    static RequestQueue queue;

    /**
     * The first entry is the overall rating taken from the averageRating field that getProvider
     * set just before the call. Each JSON entry then adds an attribute and rating pair. On a
     * JSONException the entries parsed so far are returned.
     */
    private ArrayList<Rating> getRatings(JSONObject object, JSONArray jsonArray, Context context) {

        ArrayList<Rating> ratings = new ArrayList<>();

        try {
            JSONObject jsonObject;
            Rating ratingOverAll = new Rating();
            ratingOverAll.setAttribute(context.getResources().getString(R.string.overall_rating));
            ratingOverAll.setRating(averageRating);
            ratings.add(ratingOverAll);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Rating rating = new Rating();
                rating.setAttribute(jsonObject.getString("attribute"));
                rating.setRating(jsonObject.getDouble("rating"));
                ratings.add(rating);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return ratings;
    }

    /**
     * The literal "null" gives 0. Any other text goes to Double.parseDouble, which throws
     * NumberFormatException for non-numbers; a null argument throws NullPointerException.
     */
    public double isDoubleNull(String string) {
        double doubleNull;
        if (!string.equals("null")) {
            doubleNull = Double.parseDouble(string);
        } else {
            doubleNull = 0;
        }
        return doubleNull;
    }

    /**
     * Parses a "yyyy-MM-dd" date, adds the given number of days through Calendar, which rolls over
     * months and years, and formats it back. Example: adding 1 to the last day of a month gives
     * the first of the next. Negative counts move back. If parsing fails, cal stays null and the
     * return line throws NullPointerException.
     */
    public String addDays(String date, int days) {

        Date myDate = null;
        Calendar cal = null;
        try {
            myDate = format.parse(date);
            cal = Calendar.getInstance();
            cal.setTime(myDate);
            cal.add(Calendar.DATE, days);
            myDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return format.format(cal.getTime());
    }


}
