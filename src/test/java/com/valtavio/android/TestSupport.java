package com.valtavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valtavio.stub.ApiServer;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Starts the stand-in API once per test JVM, waits for Volley and Picasso, and talks to the stand-in. */
public final class TestSupport {
	public static final int PORT = Integer.getInteger("stub.port", 18089);
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";

	private TestSupport() {
	}

	/** Starts the stand-in and puts back the app's static state, which outlives each test's application. */
	public static void startStub() {
		ApiServer.start(PORT);
		SearchFragment.insurancesList.clear();
		SearchFragment.statesList.clear();
		SearchFragment.specialityList.clear();
		MainActivity.speciality = MainActivity.insurances = MainActivity.states = false;
		Utils.country = "NOT";
		Utils.US_CA = false;
		Values.practiceId = "";
		SearchResultFragment.providers = new ArrayList<>();
		SearchResultFragment.hashMap = new HashMap<>();
	}

	/** Runs the main looper, moving its clock, until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the stand-in directly: method, path under BASE, optional form body. */
	public static JSONObject call(String method, String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new java.net.URL(BASE + path).openConnection();
			c.setRequestMethod(method);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
