/*
 * Base for the Robolectric tests: before each test it starts the stub API server and resets static
 * fields of the app that outlive each test's application, and after it runs the looper so late
 * replies land in the same test. waitFor is how tests move the main looper while Volley's
 * background threads deliver replies. replying swaps the JVM's default ProxySelector so chosen
 * calls reach another local server or a refused port. The rest calls the server directly over
 * HttpURLConnection and opens or reads screens.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.valtavio.controller.SessionManager;
import com.valtavio.stub.ApiServer;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The test classes' base: before each test starts the stand-in API (once per test JVM) and resets the app's static state, after it lets replies settle; waits for Volley and Picasso, talks to the stand-in, and opens and reads screens. */
public abstract class TestSupport {
	/**
	 * Read from the stub.port system property, 18089 when it is not set.
	 */
	public static final int PORT = Integer.getInteger("stub.port", 18089);
	/**
	 * The loopback address, so both the app and call reach the server on this machine.
	 */
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";

	@Before
	public void setUp() {
		startStub();
	}

	@After
	public void tearDown() {
		// Half a second of looper time, so replies for this test are not delivered during the next
		// one.
		settle();
	}

	/** Starts the stand-in and puts back the app's static state, which outlives each test's application. */
	public static void startStub() {
		ApiServer.start(PORT);
		// The classes stay loaded across tests, so these lists and flags would otherwise carry one
		// test's results into the next.
		SearchFragment.insurancesList.clear();
		SearchFragment.statesList.clear();
		SearchFragment.specialityList.clear();
		// One chained assignment resets all three flags.
		MainActivity.speciality = MainActivity.insurances = MainActivity.states = false;
		Utils.country = "NOT";
		Utils.US_CA = false;
		Values.practiceId = "";
		SearchResultFragment.providers = new ArrayList<>();
		SearchResultFragment.hashMap = new HashMap<>();
	}

	/** Runs the main looper, moving its clock, until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A ten-second deadline in wall time, checked before each round.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Moves the looper clock by 50 ms, running posted and delayed tasks that fall due; the
			// 20 ms real sleep gives background threads time to post replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs work posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True once the search screen's three spinners hold their lists after the prompt rows. */
	public static boolean searchListsLoaded() {
		// Each count must exceed 1 because position 0 is the prompt row.
		return SearchFragment.mSpinnerInsurances.getCount() > 1 && SearchFragment.mSpinnerStates.getCount() > 1
				&& SearchFragment.mSpinnerSpeciality.getCount() > 1;
	}

	/** Lets replies still in flight reach this test's main looper rather than the next test's. */
	public static void settle() {
		// The condition turns true only once 500 ms of wall time pass, so waitFor keeps running
		// the looper until then.
		long end = System.currentTimeMillis() + 500;
		waitFor("replies in flight", () -> System.currentTimeMillis() > end);
	}

	/** Takes the device off the network or puts it back, as Utils.checkInternet sees it. */
	public static void online(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null there is no active network; otherwise a connected Wi-Fi network.
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Runs the steps while the app's calls whose URL matches the pattern reach another server: one that
	 * answers the body with 200, or, when body is null, none at all (the connection is refused).
	 */
	public static void replying(String pattern, String body, Runnable steps) {
		HttpServer server = null;
		InetSocketAddress other;
		try {
			if (body != null) {
				// Port 0 lets the system choose a free port on loopback.
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", ex -> {
					// The length sent is the UTF-8 byte count, not the character count.
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, bytes.length);
					ex.getResponseBody().write(bytes);
					ex.close();
				});
				server.start();
				other = server.getAddress();
			} else {
				// Binds a free port and closes it at once, so the address has no listener and
				// connections to it are refused.
				try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
					other = new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort());
				}
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// As an HTTP proxy, the other server gets every matching request whatever its path, and
		// its "/" context answers them all.
		Proxy to = new Proxy(Proxy.Type.HTTP, other);
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// find matches anywhere in the URL, so "/providers" also covers
				// "/providers/1/available_times" and "/providers?page=2".
				return List.of(Pattern.compile(pattern).matcher(uri.toString()).find() ? to : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			steps.run();
		} finally {
			// Restored in finally so a failing step does not leave later tests behind the proxy.
			ProxySelector.setDefault(before);
			if (server != null)
				server.stop(0);
		}
	}

	/** How many Volley network dispatcher threads are running. */
	public static long volleyThreads() {
		// Counts threads of Volley's NetworkDispatcher across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** Calls the stand-in directly: method, path under BASE, optional form body. */
	public static JSONObject call(String method, String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new java.net.URL(BASE + path).openConnection();
			c.setRequestMethod(method);
			if (form != null) {
				c.setDoOutput(true);
				// A form body is sent URL-encoded; the caller must encode values itself.
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			// Status 400 and above reads the error stream, so error answers are still parsed as
			// JSON.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// Any answer that is not a JSON object fails the test with an AssertionError.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The names in the stand-in's list at en/apis/v1/path, under key, in the order that it gives them. */
	public static List<String> standInNames(String path, String key) throws JSONException {
		// Each entry must be an object with a name field.
		JSONArray list = call("GET", "en/apis/v1/" + path, null).getJSONArray(key);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			names.add(list.getJSONObject(i).getString("name"));
		return names;
	}

	/** Registers a patient at the stand-in with the form's fields; returns the patient that it answers. */
	public static JSONObject registerPatient(String form) throws JSONException {
		JSONObject answer = call("POST", "en/apis/v1/patients", form);
		// The whole answer is the failure message, so a refusal shows the server's reason.
		assertTrue(answer.toString(), answer.has("patient"));
		return answer.getJSONObject("patient");
	}

	/** Logs the patient in at the stand-in and keeps the session in the app; returns the token. */
	public static String logIn(String email, String password) throws JSONException {
		// The email is URL-encoded; the password is sent as given.
		String token = call("POST", "en/apis/v1/login", "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
				+ "&password=" + password).getString("token");
		// Stores the session in the app's SessionManager, so activities built afterwards start
		// logged in.
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(email, token);
		return token;
	}

	/** Builds the activity for the intent with Robolectric and takes it through setup(). */
	public static <T extends Activity> T buildActivity(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the activity that from started last; asserts that it starts the type. */
	public static Intent nextStartedIntent(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent; when nothing was started the getComponent
		// call fails with a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** As nextStartedIntent, once from has started an activity. */
	public static Intent awaitNextStartedIntent(Activity from, Class<?> type) {
		// peek does not remove the intent, so nextStartedIntent still finds it.
		waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return nextStartedIntent(from, type);
	}

	/** Waits for the activity that from starts, asserts its type and builds it. */
	public static <T extends Activity> T openNextStarted(Activity from, Class<T> type) {
		return buildActivity(type, awaitNextStartedIntent(from, type));
	}

	/** The text of the TextView with the id in an activity, a dialog or a view. */
	public static String text(Object screen, int id) {
		// Looks the id up in an Activity, a Dialog or, otherwise, a View; the view found must be a
		// TextView.
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id)
				: screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The items of a spinner of strings, in order. */
	public static List<String> spinnerItems(Spinner spinner) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add((String) spinner.getItemAtPosition(i));
		return items;
	}
}
