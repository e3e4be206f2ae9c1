/*
 * A started service whose onStartCommand resets a countdown to three and queues three uncached
 * Volley requests. Each success handler parses its JSON array, then deletes and refills the
 * matching DatabaseHelper table. Every handler and the shared error listener call done once per
 * request. done decrements the count and, at zero, stores today's date through SessionManager if
 * nothing failed, then stops the service. The counter and flag are plain fields, relying on
 * Volley's default delivery of responses on the main thread.
 */
package com.valtavio.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.valtavio.model.Insurances;
import com.valtavio.model.ProviderType;
import com.valtavio.model.State;
import com.valtavio.utils.HandleError;
import com.valtavio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weekly refresh of the stored lookup lists. Each start fetches insurances, states and
 * specialities, rewrites their tables, and once all three answers are in, records the day (only
 * when all three succeeded) and stops.
 */
public class Services extends Service {

    private DatabaseHelper mDatabaseHelper;
    private RequestQueue queue;
    /**
     * Requests still outstanding in this run. It must equal the number of fetch calls in
     * onStartCommand.
     */
    private int pending;
    /**
     * Set by any done(false) and cleared at the start of each run, so a single failure keeps the
     * date from being recorded.
     */
    private boolean failed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // HandleError builds its request queue from Utils.mContext.
        if (Utils.mContext == null)
            Utils.mContext = getApplicationContext();
        mDatabaseHelper = new DatabaseHelper(getApplicationContext());
        queue = Utils.getRequestQueue(getApplicationContext());
        pending = 3;
        failed = false;
        getInsurances();
        getStates();
        getProviderTypes();
        // Not sticky, so if the process is killed mid-run the system does not restart the service;
        // the refresh waits for the next explicit start.
        return START_NOT_STICKY;
    }

    private void getInsurances() {
        fetch("getInsurances", URL.getInsurances(null, Utils.locale), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray json = response.getJSONArray("insurances");
                    // The country from this answer is kept both in Utils and in the session.
                    Utils.country = response.getString("country");
                    new SessionManager(getApplicationContext()).createCountry(Utils.country);
                    ArrayList<Insurances> insurances = new ArrayList<Insurances>();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject object = json.getJSONObject(i);
                        String name = new String(object.getString("name").getBytes(), "UTF-8");
                        insurances.add(new Insurances(object.getInt("id"), name));
                    }
                    // Deletion happens only after the whole array has parsed, so a malformed
                    // answer throws first and leaves the old rows in place.
                    mDatabaseHelper.deleteInsurances();
                    mDatabaseHelper.createInsurances(insurances);
                    done(true);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    done(false);
                }
            }
        });
    }

    private void getStates() {
        String url;
        // Utils.US_CA picks the zip-code endpoint, which takes Utils.country as it stands when
        // this URL is built.
        if (Utils.US_CA)
            url = URL.getStatesZipCode(Utils.country, Utils.locale);
        else
            url = URL.getStates(null, Utils.locale);
        fetch("getStates", url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray json = response.getJSONArray("states");
                    ArrayList<State> states = new ArrayList<State>();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject object = json.getJSONObject(i);
                        states.add(new State(object.getString("name"), object.getString("code")));
                    }
                    // As with insurances, the old rows go only once the new list is complete.
                    mDatabaseHelper.deleteStates();
                    mDatabaseHelper.createStates(states);
                    done(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    done(false);
                }
            }
        });
    }

    private void getProviderTypes() {
        fetch("getProviderTypes", URL.getProviderTypes(Utils.locale), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray json = response.getJSONArray("provider_types");
                    ArrayList<ProviderType> providerTypes = new ArrayList<ProviderType>();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject object = json.getJSONObject(i);
                        String name = new String(object.getString("name").getBytes(), "UTF-8");
                        providerTypes.add(new ProviderType(object.getInt("id"), name));
                    }
                    mDatabaseHelper.deleteProviderType();
                    mDatabaseHelper.createProviderTypes(providerTypes);
                    done(true);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    done(false);
                }
            }
        });
    }

    private void fetch(String method, final String url, Response.Listener<JSONObject> listener) {
        // Gives a full name such as com.valtavio.controller.Services.getStates, which HandleError
        // receives with the URL.
        final String methodName = getClass().getCanonicalName() + "." + method;
        Requests request = new Requests(url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new HandleError(error, methodName, url);
                // A network error counts toward the countdown like a success, so the run still
                // ends, but without the date being recorded.
                done(false);
            }
        });
        // A stored answer would defeat the refresh.
        request.setShouldCache(false);
        queue.add(request);
    }

    private void done(boolean succeeded) {
        if (!succeeded)
            failed = true;
        // Trace for success, error, success: failed turns true on the second call, pending reaches
        // 0 on the third, and stopSelf runs without setUpdateDate.
        if (--pending == 0) {
            if (!failed)
                new SessionManager(getApplicationContext()).setUpdateDate(Utils.englishParse.format(new Date()));
            stopSelf();
        }
    }
}
