/*
 * Static helpers shared by the app. They cover a lazily built Volley queue, error handling that
 * shows a toast and passes each failure to HandleError, and logger POSTs of raw maps. They also
 * switch dates between a dd-MM-yyyy form in the Arabic locale and a yyyy-MM-dd English form, and
 * read JSON fields so that a missing value or "null" becomes an empty string or zero. mContext is
 * shared state read by toast, toastNoInternet, both error overloads, handleError and HandleError,
 * so it must hold a Context before any of them run.
 */
package com.valtavio.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.android.R;
import com.valtavio.controller.Picasso.RoundedTransformationBuilder;
import com.valtavio.controller.URL;
import com.valtavio.model.Practice;
import com.squareup.picasso.Transformation;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class contains methods that contains commonly used methods in all application
 */
public class Utils {

    /**
     * google project id
     */
    public static final String projectId = "YOUR_GCM_PROJECT_ID";
    /**
     * Check the country
     */
    public static String country = "NOT";
    /**
     * Check if the country is US or CA to use the other url
     */
    public static Boolean US_CA = false;
    /**
     * Application context
     */
    public static Context mContext;
    /**
     * Locale
     */
    public static String locale = null;
    public static int id = 55;

    /**
     * URL of api
     */
    public static String url;
    /**
     * Name of api
     */
    public static String methodName;
    /**
     * page reload if user in the home screen and selected the home
     */
    public static boolean reload = true;

    /**
     * The app's one request queue, built on the application context at first use, so its
     * dispatcher threads start once instead of once per request.
     */
    private static RequestQueue requestQueue;

    /**
     * Builds the queue on the first call and returns that same instance afterwards, so the context
     * passed on later calls is ignored. Building it on getApplicationContext keeps it from holding
     * an Activity.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Shared Picasso transformation that draws a 1dp border in the given color with 5dp rounded
     * corners, not an oval.
     */
    public static Transformation mTransformation = new RoundedTransformationBuilder()
            .borderColor(Color.parseColor("#D1D0CE"))
            .borderWidthDp(1)
            .cornerRadiusDp(5)
            .oval(false)
            .build();

    /**
     * Shared across calls. SimpleDateFormat is not thread-safe, so these two formatters should
     * only be used from one thread.
     */
    public static SimpleDateFormat arabicParse = new SimpleDateFormat("dd-MM-yyyy", new Locale("ar"));
    public static SimpleDateFormat englishParse = new SimpleDateFormat("yyyy-MM-dd", new Locale("en"));

    /**
     * Deletes every bracket and double quote, then splits on commas. ["09:00","10:00"] yields
     * {09:00, 10:00}, while "[]" yields a single empty string. Spaces after commas are kept, and a
     * null input throws.
     */
    public static String[] getAvailableTimes(String times) {
        System.out.println(times);
        times = times.replace("[", "");
        times = times.replace("]", "");
        times = times.replace("\"", "");

        return times.split(",");
    }

    /**
     * A parse and format round trip. Lenient parsing rolls over out-of-range fields, and text
     * after the date is ignored. Returns null when the start cannot be parsed.
     */
    public static String parseJsonDate(String stringDate) {
        SimpleDateFormat initFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date myDate;
        String date = null;
        try {
            myDate = initFormat.parse(stringDate);
            date = initFormat.format(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Formats today as yyyy-MM-dd, through the Arabic format and converArabicToEnglish in the else
     * branch. It then adds one day, so the result is tomorrow.
     */
    public static String getCurrentDate() {

        Date date = new Date();
        String stringDate;
        if (Locale.getDefault().getLanguage() != "ar") {

            stringDate = englishParse.format(date);
        } else {
            stringDate = converArabicToEnglish(arabicParse.format(date));
        }

        stringDate = addDays(stringDate, 1);
        System.out.println("stringDate : " + stringDate);

        return stringDate;
    }

    /**
     * Calendar.add carries into the month and year, so the last day of a month plus 1 gives the
     * first of the next, and a negative count goes back. If parsing fails, cal stays null and the
     * format call throws a NullPointerException.
     */
    public static String addDays(String stringDate, int days) {

        Date myDate;
        Calendar cal = null;
        try {

            myDate = englishParse.parse(stringDate);
            cal = Calendar.getInstance();
            cal.setTime(myDate);
            cal.add(Calendar.DATE, days);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return englishParse.format(cal.getTime());
    }

    /**
     * Gives the spinner a one-item adapter that holds the loading_reasons string, using the
     * platform's simple spinner layouts.
     */
    public static void defaultSpinner(Context context, Spinner mSpinner) {
        List<String> list = new ArrayList<String>();
        list.add(context.getResources().getString(R.string.loading_reasons));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
    }

    public static void toast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }

    public static void toastNoInternet() {

        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the other helpers this is an instance method, so it needs a Utils object. It returns
     * true only when the text parses as a JSON object, so a JSON array gives false.
     */
    public boolean isJSONValid(String test) {
        try {
            JSONObject jsonObject = new JSONObject(test);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Handle volley erro
     *
     * @param volleyError Volley error
     * @param methodName  name of api was called
     * @param url         name of url was called
     */

    public static void error(VolleyError volleyError, String methodName, String url) {
        // Shows at most one toast and then logs through HandleError. A 404 gets the generic text.
        // 401 and 420 to 422 show the server's "error" field, or the generic text if the body is
        // not JSON or lacks it. Other codes get the generic text. With no response, nothing is
        // shown but the error is still logged.
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            // Returns early so the HandleError at the end is not created a second time.
            if (response.statusCode == 404) {
                /**
                 * 404 -> Api not found
                 */
                Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));
                new HandleError(volleyError, methodName, url);
                return;
            }
            switch (response.statusCode) {
                case 401:
                case 420:
                case 421:
                case 422: {

                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));
                        Utils.toast(jsonObject.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));

                    }
                    break;
                }

                default: {
                    Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));
                }
            }
        }
        new HandleError(volleyError, methodName, url);
    }

    /**
     * Handle volley erro
     *
     * @param volleyError Volley error
     * @param methodName  name of api was called
     * @param url         name of url was called
     * @param mHashMap    hashmap of the parameters
     */

    public static void error(VolleyError volleyError, String methodName, String url, HashMap<String, String> mHashMap) {
        // The same flow as the three-argument overload, except that the request parameters go to
        // HandleError and appear in the logged context.
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            if (response.statusCode == 404) {
                /**
                 * 404 -> Api not found
                 */
                Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));
                new HandleError(volleyError, methodName, url, mHashMap);
                return;
            }
            switch (response.statusCode) {
                case 401:
                case 420:
                case 421:
                case 422: {

                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));
                        Utils.toast(jsonObject.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));

                    }
                    break;
                }

                default: {
                    Utils.toast(Utils.mContext.getResources().getString(R.string.internal_server_error));
                }
            }
        }
        new HandleError(volleyError, methodName, url, mHashMap);
    }

    /**
     * check if there is internet.
     *
     * @return true if the device have internet, false if the device not connected to internet
     */
    public static boolean checkInternet(Context mContext) {
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }


    public static HashMap<String, String> getAddress(Practice practice) {

        String address = "";
        String address2 = "";
        String streetNumber = practice.getStreetNumber();
        String city = practice.getCity();
        String country = practice.getState();
        String zipCode = practice.getZipCode();
        if (!streetNumber.isEmpty()) {
            address = streetNumber;
        }

        if (!city.isEmpty()) {
            address2 = city;
        }

        if (!country.isEmpty()) {
            if (address2.length() > 0) {
                address2 += ", " + country;
            } else {
                address2 = country;
            }
        }

        if (!zipCode.isEmpty()) {
            if (address2.length() > 0) {
                address2 += ", " + zipCode;
            } else {
                address2 = zipCode;
            }
        }
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("address1", address);
        hashMap.put("address2", address2);
        return hashMap;
    }

    /**
     * Handle error log
     *
     * @param mHashMap parameters of request
     */
    public static void handleError(final HashMap<String, String> mHashMap) {


        // Sends the map as the details field with an empty context field, through the same logger
        // endpoint and shared queue that HandleError uses.
        String url = URL.postLogger();

        RequestQueue queue = getRequestQueue(Utils.mContext);
        System.out.println(url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        System.out.println(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("context", "");
                params.put("details", mHashMap.toString());


                return params;
            }
        };

        queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(postRequest);
    }


    /**
     * Returns the server's "error" text only for a 422 reply whose body is JSON with that key.
     * Every other case gives null: a 401, any other code, a missing response or body, and a 422
     * without the key. Headers are printed whenever a response exists.
     */
    public static String VolleyError(VolleyError volleyError) {

        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            System.out.println(response.headers);
        }

        // Error handling

        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 422:

                    String error = trimMessage(new String(response.data), "error");
                    if (error != null) {
                        return error;
                    }
                    break;
                case 401:
                    // HTTP Status Code: 401 Unauthorized
                    break;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the text is not a JSON object or lacks the key.
     */
    public static String trimMessage(String json, String key) {
        String trimmedString = null;

        try {
            JSONObject obj = new JSONObject(json);
            System.out.println("3json" + json);
            trimmedString = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trimmedString;

    }

    /**
     * Turns 24-hour time into 12-hour time without an AM or PM marker, so 14:30 becomes 02:30 and
     * 00:15 becomes 12:15. An unparseable input leaves date null, and the format call then throws.
     */
    public static String convert(String stringTime) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");


        Date date = null;

        try {
            date = df.parse(stringTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return sdf.format(date);
    }

    /**
     * When the language check passes, a dd-MM-yyyy date is rewritten as yyyy-MM-dd. Otherwise, or
     * when parsing fails, the input comes back unchanged.
     */
    public static String convertDate(String arabicDate) {
        Date date = null;
        if (Locale.getDefault().getLanguage() == "ar") {
            try {
                date = arabicParse.parse(arabicDate);
                arabicDate = englishParse.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return arabicDate;
    }

    /**
     * Only when the default language is Arabic, a yyyy-MM-dd string becomes dd-MM-yyyy. It is
     * parsed twice, once for the printed trace and once for the result. A parse failure returns
     * the input as it is.
     */
    public static String converEnglishToArabic(String arabicDate) {
        System.out.println(Locale.getDefault().getLanguage());
        if (Locale.getDefault().getLanguage().equals("ar")) {
            try {
                System.out.println("arabicParse : " + arabicParse.format(englishParse.parse(arabicDate)));
                arabicDate = arabicParse.format(englishParse.parse(arabicDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return arabicDate;
    }

    /**
     * The reverse of converEnglishToArabic: when the default language is Arabic, dd-MM-yyyy
     * becomes yyyy-MM-dd.
     */
    public static String converArabicToEnglish(String arabicDate) {
        System.out.println(Locale.getDefault().getLanguage());
        if (Locale.getDefault().getLanguage().equals("ar")) {
            try {
                System.out.println("arabicParse : " + englishParse.format(arabicParse.parse(arabicDate)));
                arabicDate = englishParse.format(arabicParse.parse(arabicDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return arabicDate;
    }

    /**
     * A missing key or the literal text "null" yields an empty string. On a JSONException the key
     * name itself is returned instead.
     */
    public static String vaildation(JSONObject jsonObject, String key) {
        String value = "";
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getString(key);
                if (value.equals("null")) {
                    value = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                value = key;
            }
        }
        return value;
    }

    /**
     * A missing key or "null" gives 0. A NumberFormatException from parseDouble is not caught, so
     * text such as "abc" throws.
     */
    public static double vaildationDouble(JSONObject jsonObject, String key) {
        double value = 0;
        if (jsonObject.has(key)) {
            try {
                String text = jsonObject.getString(key);
                if (!text.equals("null")) {
                    value = (Double.parseDouble(text));
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        return value;
    }

    /**
     * The same rule for a bare string: "null" gives 0 and anything else must parse as a double. A
     * null argument throws.
     */
    public static double isDoubleNull(String key) {
        double value = 0;
        if (!key.equals("null")) {
            value = (Double.parseDouble(key));
        }

        return value;
    }

    public static String isStringNull(String key) {
        if (key.equals("null")) {
            key = "";
        }

        return key;
    }

    /**
     * Returns an empty string for a null reference or the text "null". Otherwise the bytes,
     * encoded with the platform default charset, are decoded again as UTF-8, so the text is
     * unchanged only when that default is UTF-8.
     */
    public static String getString(String key) {

        String value = "";

        if (key != null) {

            if (!key.equals("null")) {
                try {
                    value = new String(key.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Turns 24-hour time into 12-hour time with a marker, so 14:30 becomes 02:30 PM under an
     * English default locale. A null input is returned as is. An unparseable string leaves date
     * null, and the format call then throws.
     */
    public static String convertTime(String stringTime) {
        System.out.println("------------------Time : " + stringTime);
        if (stringTime != null) {
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");


            Date date = null;

            try {
                date = sdf.parse(stringTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            stringTime = df.format(date);
        }
        return stringTime;
    }
}
