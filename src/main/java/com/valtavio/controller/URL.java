/*
 * Static builders that return the endpoint URL strings for the API and the log collector. Every
 * API builder calls getLocale each time, so the language segment follows the system locale at that
 * moment. getLocale also writes the language into Utils.locale and mLanguage. Query strings come
 * from URLEncodedUtils.format, which percent-encodes names and values and joins them with "&".
 * Ids, tokens and other path values are joined in as given.
 */
package com.valtavio.controller;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.valtavio.utils.HandleError;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every API URL is apidValtavio, then the device language, then version, then the path. With
 * language "en", the states URL ends in "/en/apis/v1/states".
 */
public class URL {

    /**
     * System.getProperty returns the second argument when the property is unset, so these defaults
     * apply unless a property overrides them at startup.
     */
    public static final String valtavioLogger = System.getProperty("valtavio.logger", "http://logs.clinic-booking.example/log/android");
    public static final String apidValtavio = System.getProperty("valtavio.api", "https://api.clinic-booking.example/");
    public static final String version = "/apis/v1/";
    /**
     * Starts as "en" and is overwritten with the device language whenever getLocale runs.
     */
    public static String mLanguage = "en";

    public static String getParamString() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("practice_id", Values.practiceId));
        // With Values.practiceId "12", this returns "practice_id=12".
        String paramString = URLEncodedUtils.format(params, "utf-8");
        return paramString;

    }

    public static String postNotification(String token) {
        // The token becomes the last path segment, as in ".../notification_token/abc".
        String url = apidValtavio + getLocale() + version + "notification_token/" + token;
        System.out.println("----------------" + url);
        return url;
    }

    public static String getStates(String country, String language) {
        String url = apidValtavio + getLocale() + version + "states";
        System.out.println("----------------" + url);
        return url;
    }

    public static String createAppointment() {
        String url = apidValtavio + getLocale() + version + "appointments";
        System.out.println("----------------" + url);
        return url;
    }

    public static String createPandingAppointment() {
        String url = apidValtavio + getLocale() + version + "pending_appointments";
        System.out.println("----------------" + url);
        return url;
    }

    public static String getPatient(List<NameValuePair> params) {
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = apidValtavio + getLocale() + version + "patients?" + paramString;
        System.out.println("----------------" + url);
        return url;
    }

    public static String deleteAppointment(int id) {
        String url = apidValtavio + getLocale() + version + "appointments/" + id;
        System.out.println("----------------" + url);
        return url;
    }

    private static String getLocale() {
        // The locale is read on every call, so a change of system language shows up in the next
        // URL built.
        Utils.locale = Locale.getDefault().getLanguage();

        mLanguage = Utils.locale;

        // If no language is found, the segment falls back to "us" and the device details are
        // reported through HandleError. mLanguage was set before this check, so it keeps the null
        // in that case.
        if (Utils.locale == null) {
            Utils.locale = "us";
            new HandleError(getDeviceInfo().toString(), Utils.mContext);
        }
        return Utils.locale;
    }

    private static HashMap<String, String> getDeviceInfo() {
        // Needs Utils.mContext set before any URL falls into the null-locale branch.
        Configuration config = Utils.mContext.getResources()
                .getConfiguration();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("Error", "The Locale in android app in NULL");
        params.put("locale", config.locale.toString());
        params.put("MANUFACTURER", Build.MANUFACTURER);
        params.put("SDK", Build.VERSION.SDK);
        params.put("DEVICE", Build.DEVICE);
        params.put("CODENAME", Build.BOARD);
        params.put("MODEL", Build.MODEL);
        params.put("PRODUCT", Build.PRODUCT);

        return params;
    }

    public static String getAppointments(List<NameValuePair> params, int page) {
        String paramString = URLEncodedUtils.format(params, "utf-8");
        // The page is appended after the encoded params: with [status=open] and page 2 this gives
        // "appointments?status=open&page=2". With empty params it gives "appointments?&page=2".
        String url = apidValtavio + getLocale() + version + "appointments?" + paramString + "&page=" + page;
        System.out.println("----------------" + url);
        return url;
    }

    public static String getPendingAppointments(List<NameValuePair> params,
                                                int page) {
        String paramString = URLEncodedUtils.format(params, "utf-8");
        // Same shape as getAppointments, on the pending appointments path.
        String url = apidValtavio + getLocale() + version + "pending_appointments?"
                + paramString + "&page=" + page;
        System.out.println("----------------" + url);
        return url;
    }

    public static String getProvidersByPracticesId(int id) {
        String url = apidValtavio + getLocale() + version + "providers?" + "practice_id="
                + id;
        System.out.println("----------------" + url);
        return url;
    }

    public static String getStatesZipCode(String country, String language) {

        // The country argument becomes the zip_code query value, as given and without encoding.
        String url = apidValtavio + getLocale() + version + "states?" + "zip_code="
                + country;
        System.out.println("----------------" + url);
        return url;
    }

    public static String getInsurances(String country, String language) {
        String url = apidValtavio + getLocale() + version + "insurances";
        return url;
    }

    public static String getInsurancesWithCountry(String country) {
        // The country is placed as a path segment after insurances.
        String url = apidValtavio + getLocale() + version + "insurances/" + country;
        return url;
    }

    public static String getPractices(int practices, String language) {
        String url = apidValtavio + getLocale() + version + "practices/" + practices;
        return url;
    }

    public static String postPateint() {
        String url = apidValtavio + getLocale() + version + "patients";
        return url;
    }

    public static String postLogger() {
        // This returns the logger base unchanged: no language segment and no version path, and
        // getLocale is not called.
        String url = valtavioLogger;
        return url;
    }

    public static String putPateint(String token) {
        String url = apidValtavio + getLocale() + version + "patients/" + token;

        return url;
    }

    public static String getProviderTypes(String language) {
        // The practice id from getParamString is always appended, so this gives
        // "provider_types?practice_id=..." whatever language is passed.
        String url = apidValtavio + getLocale() + version + "provider_types?"
                + getParamString();
        return url;


    }

    public static String postLogin() {
        String url = apidValtavio + getLocale() + version + "login";
        return url;
    }

    public static String getReasons(int providerId) {
        // The provider id sits between providers and reasons, as in ".../providers/7/reasons".
        String url = apidValtavio + getLocale() + version + "providers/"
                + providerId + "/reasons";
        return url;
    }

    public static String getPatient(String token) {
        String url = apidValtavio + getLocale() + version + "patients/" + token;
        return url;
    }

    public static String deleteAppoitment(String id) {
        String url = apidValtavio + getLocale() + version + "appointments/" + id;
        return url;
    }

    public static String getMyDoctors(List<NameValuePair> params) {
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = apidValtavio + getLocale() + version + "providers?"
                + paramString;
        return url;
    }

    public static String getProviders(List<NameValuePair> params) {
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = apidValtavio + getLocale() + version + "providers?"
                + paramString;
        System.out.println(url);
        Log.e("URL", url);
        return url;
    }

    public static String getAvailableTimes(List<NameValuePair> params) {
        // Same query building as getProviders, on the available_times path.
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = apidValtavio + getLocale() + version + "available_times?"
                + paramString;
        System.out.println(url);
        Log.e("URL", url);
        return url;
    }

    public static String getAvailableTimes(String id, String day) {
        // With id "7" and day "mon", the URL ends in "providers/7/available_times?day=mon". Both
        // values are inserted as given.
        String url = apidValtavio + getLocale() + version + "providers/" + id
                + "/available_times?" + "day=" + day;
        System.out.println(url);
        Log.e("URL", url);
        return url;
    }

}
