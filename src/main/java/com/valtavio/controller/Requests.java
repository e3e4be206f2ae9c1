/*
 * Builds a Volley request whose response is one JSON object. It stores the URL, the method, the
 * form parameters and the success listener. Volley reads the parameters through getParams when it
 * builds a request body. On a worker thread it turns the raw response into JSONObject. It then
 * hands the result to the listener.
 */
package com.valtavio.controller;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Requests extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public Requests(String url, Map<String, String> params,
                    Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        // This constructor always sends GET.
        super(Method.GET, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    public Requests(int method, String url, Map<String, String> params,
                    Response.Listener<JSONObject> reponseListener,
                    Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;

        try {
            // The charset comes from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when none is given. A bad encoding or invalid JSON becomes a ParseError,
            // which Volley sends to the error listener instead of the success listener.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on the main thread, so the listener can touch the UI. The listener
        // must not be null.
        listener.onResponse(response);
    }


}
