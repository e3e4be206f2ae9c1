/*
 * Sends failed API calls to a remote logger as a POST form with a context field and a details
 * field. The two VolleyError constructors store the error, API name, URL and any parameters, then
 * send at once through handleVolley. The String-and-Context constructor clears the API name and
 * URL and sends the given text through handleException. The Exception constructor only stores its
 * arguments and sends nothing. Both senders use the shared queue from Utils, so Utils.mContext
 * must be set first.
 */
package com.valtavio.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valtavio.controller.URL;

import java.util.HashMap;
import java.util.Map;

public class HandleError {

    String context, detials;

    Exception mException;
    VolleyError volleyError;
    String methodName = "", url = "";
    /**
     * Starts as an empty map so getHashMap can call toString even when no parameters were given.
     * The four-argument constructor replaces it with the caller's map.
     */
    HashMap<String, String> parameters = new HashMap<String, String>();

    /**
     * Handle volley error
     *
     * @param volleyError Error object
     * @param methodName  Name of api was called
     */
    public HandleError(VolleyError volleyError, String methodName, String url) {
        this.volleyError = volleyError;
        this.methodName = methodName;
        this.url = url;
        // Needs Utils.mContext set beforehand: the app's request queue may be built from it.
        handleVolley();
    }

    /**
     * Handle volley error and get the parameters send
     *
     * @param methodName Name of api was called
     */
    public HandleError(VolleyError volleyError, String methodName, String url, HashMap<String, String> parameters) {
        this.volleyError = volleyError;
        this.methodName = methodName;
        this.parameters = parameters;
        this.url = url;
        handleVolley();
    }

    /**
     * Store the exception that was thrown
     *
     * @param mException Exception object
     * @param methodName Name of api was called
     */
    public HandleError(Exception mException, String methodName) {
        this.mException = mException;
        this.methodName = methodName;
    }


    /**
     * The Context argument is passed on, but handleException builds its queue from Utils.mContext
     * instead.
     */
    public HandleError(String error, Context context) {
        methodName = "";
        url = "";
        handleException(error, context);
    }

    /**
     * Builds the map whose toString becomes each report's context field, with the keys path, url
     * and parameters. With no parameters the last value prints as {}.
     */
    public HashMap<String, String> getHashMap() {
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        mHashMap.put("path", methodName);
        mHashMap.put("url", url);
        mHashMap.put("parameters", parameters.toString());

        return mHashMap;
    }

    public void handleException(final String error, final Context context) {
        String url = URL.postLogger();
        // Reports go through the app's one queue. Responses are only printed.
        RequestQueue queue = Utils.getRequestQueue(Utils.mContext);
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

                    // A failed report is dropped here, so a logger that cannot be reached never
                    // starts another report.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams only when it builds the request body, so the fields are
                // read at that moment and not when the request was created.
                params.put("context", getHashMap().toString());
                params.put("details", error);

                System.out.println("params : " + params);
                return params;
            }
        };

        // Empties the whole cache of the shared queue, not only the logger URL, so cached
        // responses of every request made through it are dropped.
        queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(postRequest);
    }


    /**
     * Handle volley errors
     */
    public void handleVolley() {

        String url = URL.postLogger();

        RequestQueue queue = Utils.getRequestQueue(Utils.mContext);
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
                params.put("context", getHashMap().toString());
                String details = "";

                // The details field starts with the Volley message. When the server replied, the
                // raw body is added after ",Network Response=", decoded with the platform default
                // charset. Without a reply, networkResponse is null and only the message is sent.
                details += "Volley Message =" + volleyError.getMessage();

                NetworkResponse response = volleyError.networkResponse;
                if (response != null) {
                    details += ",Network Response=" + new String(response.data);
                }
                params.put("details", details);

                System.out.println("params : " + params);
                return params;
            }
        };

        queue.getCache().clear();
        queue.getCache().remove(url);
        queue.add(postRequest);
    }
}
