/*
 * Checks two error paths. A failed API call in LoginActivity must toast a message and post exactly
 * one report whose context names the request and its URL. ACRA, started by MyApplication, must
 * post silent reports to its formUri. Both are read back from the backend by reports(), which GETs
 * a log path and returns its "reports" array. marked() and onlyReport() filter those by a mark
 * made unique with System.nanoTime, so reports left by other tests or runs don't count.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.valtavio.model.MyApplication;
import com.valtavio.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Failed API calls toast and post one report to the logger; ACRA posts handled reports to formUri. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends TestSupport {

	/** A wrong password: the server's 401 text is toasted and one report reaches the logger; a 404 toasts the generic text. */
	@Test
	public void failedCallsToastAndPostOneReport() throws Exception {
		// Built with no extras, so the app is logged out and drawer item 1 is Login.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Selecting drawer item 1 starts LoginActivity, which is then built from that intent.
		home.selectItem(1);
		LoginActivity login = TestSupport.buildActivity(LoginActivity.class, TestSupport.nextStartedIntent(home, LoginActivity.class));
		// The unique password is also the mark: onlyReport(password) needs it in the report's
		// context, so the context must include the request's content.
		String password = "wrong" + System.nanoTime();
		((EditText) login.findViewById(R.id.email)).setText("patient@example.com");
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();

		TestSupport.waitFor("error toast", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one report must carry the mark; a duplicate post from the error path fails here.
		JSONObject report = onlyReport(password);
		assertTrue(report.getString("context"), report.getString("context").contains("LoginActivity.LoginRequest"));
		assertTrue(report.getString("context"), report.getString("context").contains("apis/v1/login"));
		assertTrue(report.getString("details"), report.getString("details").contains("Invalid email or password"));
		// Thread count before the second call; the check at the end compares against it.
		long threads = TestSupport.volleyThreads();

		// A path the stand-in doesn't know (insurances/{country}/...) answers 404.
		String unknown = "zz/none" + System.nanoTime();
		// Utils.country is static and forms part of the insurances path, so an unknown value makes
		// the backend answer 404.
		Utils.country = unknown;
		login.getInsurances("Doe");
		// A 404 has no server message to show, so the generic internal_server_error string is
		// expected.
		String serverError = login.getString(R.string.internal_server_error);
		TestSupport.waitFor("404 toast", () -> serverError.equals(ShadowToast.getTextOfLatestToast()));
		report = onlyReport("insurances/" + unknown);
		assertTrue(report.getString("context"), report.getString("context").contains("LoginActivity.getInsurances"));
		assertTrue(report.getString("details"), report.getString("details").contains("Not found"));
		assertEquals(threads, TestSupport.volleyThreads()); // the call and its report went through the one queue
	}

	/** MyApplication starts ACRA from its annotation; a handled exception is posted to formUri. */
	@Test
	public void acraStartsWithTheAppAndPostsHandledReports() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		// ACRA's state is static and init runs once per JVM: put it aside, let this app start it, then put it back.
		Map<Field, Object> saved = new HashMap<>();
		// Saves and clears every static, non-final field of ACRA except "log", so onCreate below
		// runs ACRA's init as if for the first time.
		for (Field f : ACRA.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("log")) {
				f.setAccessible(true);
				saved.put(f, f.get(null));
				f.set(null, null);
			}
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is cleared, so the assertSame below proves onCreate installed ACRA's
		// reporter.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			app.onCreate();
			assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
			// The formUri comes from the app's ACRA configuration.
			assertEquals("http://crashlog.example/log/android", ACRA.getConfig().formUri());

			String path = "log/acra" + System.nanoTime();
			// Sends reports to a unique log path on the test backend so only this test's report is
			// read back.
			ACRA.getConfig().setFormUri(TestSupport.BASE + path);
			String message = "handled " + System.nanoTime();
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException(message));
			// handleSilentException posts asynchronously, so the path is polled until a report
			// arrives.
			TestSupport.waitFor("ACRA report", () -> reports(path).length() > 0);
			JSONArray kept = reports(path);
			assertEquals(1, kept.length());
			assertTrue(kept.getJSONObject(0).getString("STACK_TRACE").contains(message));
		} finally {
			// Restores ACRA's statics and the default handler even if an assertion failed, so
			// later tests see the state they started with.
			for (Map.Entry<Field, Object> e : saved.entrySet())
				e.getKey().set(null, e.getValue());
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** The logger's reports (POSTed to /log/android) whose context holds the mark; asserts there is exactly one. */
	private static JSONObject onlyReport(String mark) throws Exception {
		// Polls until at least one matching report exists; the sleep then lets a duplicate arrive
		// before counting.
		TestSupport.waitFor("report", () -> !marked(mark).isEmpty());
		Thread.sleep(300); // time for a second report, if any, to arrive
		List<JSONObject> found = marked(mark);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static List<JSONObject> marked(String mark) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = reports("log/android");
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.optJSONObject(i);
			// optString returns "" when a report has no context, so such reports never match.
			if (r.optString("context").contains(mark))
				out.add(r);
		}
		return out;
	}

	private static JSONArray reports(String path) {
		try {
			return TestSupport.call("GET", path, null).getJSONArray("reports");
		} catch (JSONException e) {
			// Wraps the checked exception so reports() can be called inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}
}
