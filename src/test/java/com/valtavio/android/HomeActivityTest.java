/*
 * Covers the splash on a later run, the Services refresh, and the home drawer for logged-out and
 * logged-in users. The splash test seeds the database, then advances the main looper to time the
 * splash. It checks the alarm and service start the splash schedules and that the home spinners
 * come from stored rows. The Services test seeds stale rows, runs the service and compares the
 * stored lists with the backend's names. The drawer tests click rows through pick() and check the
 * screen through assertShows(); entries() reads the row labels, which change with the session's
 * login state.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavio.controller.DatabaseHelper;
import com.valtavio.controller.Services;
import com.valtavio.controller.SessionManager;
import com.valtavio.model.Insurances;
import com.valtavio.model.ProviderType;
import com.valtavio.model.State;
import com.valtavio.utils.Utils;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Splash on a later run, the weekly refresh service, and the home drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends TestSupport {
	/**
	 * The Robolectric application, used as the context for sessions, the database and the alarm
	 * lookup.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void laterRunWaitsSchedulesServicesAndFillsSpinnersFromDatabase() {
		// Marks the app as already run, so the splash should fill spinners from the database
		// rather than waiting on a first-run load.
		new SessionManager(app).notFirstTime();
		DatabaseHelper db = new DatabaseHelper(app);
		// One cached row per list; each spinner must show exactly the prompt and this row.
		db.createInsurances(new ArrayList<>(List.of(new Insurances(91, "Cached Fund"))));
		db.createStates(new ArrayList<>(List.of(new State("Cached State", "CS"))));
		db.createProviderTypes(new ArrayList<>(List.of(new ProviderType(92, "Cached Type"))));

		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// At 2900 ms nothing has started yet; the next 100 ms must start HomeActivity, so the
		// splash delay lies between 2.9 s and 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = TestSupport.nextStartedIntent(splash, HomeActivity.class);
		assertTrue(splash.isFinishing());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The splash schedules a repeating RTC_WAKEUP alarm that fires Services, with a 611000000
		// ms interval.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(611000000L, alarm.interval);
		// The first trigger is about 10 s from now, with 5 s of slack for test run time.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 10000) < 5000);
		assertEquals(Services.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Besides the alarm, the splash starts Services at once.
		assertEquals(Services.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		HomeActivity home = TestSupport.buildActivity(HomeActivity.class, next);
		TestSupport.settle(); // an answer from the server would replace these lists: give it time to arrive

		// Item 0 of each spinner is its prompt string, followed by the cached names.
		assertEquals(List.of(app.getString(R.string.select_insurance), "Cached Fund"),
				TestSupport.spinnerItems(home.findViewById(R.id.spinner_insurance)));
		assertEquals(List.of(app.getString(R.string.select_state), "Cached State"),
				TestSupport.spinnerItems(home.findViewById(R.id.spinner_city)));
		assertEquals(List.of(app.getString(R.string.select_speciality), "Cached Type"),
				TestSupport.spinnerItems(home.findViewById(R.id.spinner_speciality)));
	}

	@Test
	public void servicesRefreshesStoredListsRecordsDayAndStops() throws JSONException {
		String added = "Refresh Fund " + UUID.randomUUID();
		// Adds a uniquely named insurance on the backend, so the refreshed list must contain a
		// name that no earlier run stored.
		TestSupport.call("POST", "stub/insurances?country=jo&name=" + added.replace(" ", "+"), null);
		DatabaseHelper db = new DatabaseHelper(app);
		// Stale rows the refresh must replace; the exact-equality checks below fail if any
		// survive.
		db.createInsurances(new ArrayList<>(List.of(new Insurances(91, "Stale Fund"))));
		db.createStates(new ArrayList<>(List.of(new State("Stale State", "SS"))));
		// Statics read by the service; with country "us" the states come from
		// "states?zip_code=us".
		Utils.country = "us";
		Utils.US_CA = true;

		// create() then one start command (flags 0, startId 1), as the alarm or splash would
		// deliver it.
		ServiceController<Services> controller = Robolectric.buildService(Services.class).create().startCommand(0, 1);
		SessionManager session = new SessionManager(app);
		// The update date is polled until set, and is then expected to equal today's date.
		TestSupport.waitFor("update date", () -> session.getUpdateDate() != null);

		assertEquals(LocalDate.now().toString(), session.getUpdateDate());
		// The service stops itself once the refresh completes.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		List<String> insurances = new ArrayList<>();
		for (Insurances i : db.getInsurances())
			insurances.add(i.getName());
		// Stored names must equal the backend's list in order, not merely include the added one.
		assertEquals(TestSupport.standInNames("insurances", "insurances"), insurances);
		assertTrue(insurances.contains(added));
		List<String> states = new ArrayList<>();
		for (State s : db.getStates())
			states.add(s.getName());
		assertEquals(TestSupport.standInNames("states?zip_code=us", "states"), states);
		List<String> types = new ArrayList<>();
		for (ProviderType t : db.getProvdierType())
			types.add(t.getName());
		assertEquals(TestSupport.standInNames("provider_types?practice_id=", "provider_types"), types);
	}

	@Test
	public void loggedOutDrawerOpensLoginAndRegisterThenBackToSearchAndFinish() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(List.of("Search", "Login", "Register"), entries(home));
		assertShows(home, "Search", SearchFragment.class, null);
		ListView drawer = home.findViewById(R.id.left_drawer);
		// Reuses row 0's view to build row 2, so a stale "Search" label on a recycled view would
		// fail the next check.
		View recycled = drawer.getAdapter().getView(2, drawer.getAdapter().getView(0, null, drawer), drawer);
		assertEquals("Register", ((TextView) recycled.findViewById(R.id.list_item_name)).getText().toString());

		// Picking Login and then Register starts their activities, while the home screen keeps
		// showing Search.
		pick(home, 1);
		LoginActivity loginScreen = TestSupport.buildActivity(LoginActivity.class,
				TestSupport.nextStartedIntent(home, LoginActivity.class));
		assertTrue(loginScreen.findViewById(R.id.email).isShown());
		pick(home, 2);
		RegisterActivity registerScreen = TestSupport.buildActivity(RegisterActivity.class,
				TestSupport.nextStartedIntent(home, RegisterActivity.class));
		assertTrue(registerScreen.findViewById(R.id.first_name).isShown());

		// The first back press returns to Search without finishing; only a back press while Search
		// is shown finishes the activity.
		home.onBackPressed();
		assertShows(home, "Search", SearchFragment.class, null);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void loggedInDrawerIndexExtraBackAndLogout() throws JSONException {
		String token = TestSupport.logIn("patient@example.com", "password123");

		// The "index" extra 3 opens Upcoming Appointments directly, as BookingTest relies on after
		// a booking.
		Intent upcoming = new Intent(app, HomeActivity.class).putExtra("index", 3);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, upcoming).setup().get();
		assertEquals(List.of("Search", "My Doctors", "History", "Upcoming Appointments", "Pending Appointments",
				"My Account", "Logout"), entries(home));
		assertShows(home, "Upcoming Appointments", HistoryActivity.class, "upcoming");
		// Back from any other screen returns to Search instead of finishing.
		home.onBackPressed();
		assertShows(home, "Search", SearchFragment.class, null);
		assertFalse(home.isFinishing());

		pick(home, 1);
		// My Doctors starts SearchResultFragment and passes its options through the static
		// hashMap, including the session token.
		Intent doctors = TestSupport.nextStartedIntent(home, SearchResultFragment.class);
		assertEquals("true", SearchResultFragment.hashMap.get("my_doctors"));
		assertEquals(token, SearchResultFragment.hashMap.get("token"));
		SearchResultFragment doctorsScreen = TestSupport.buildActivity(SearchResultFragment.class, doctors);
		assertEquals("My Doctors", doctorsScreen.getTitle().toString());
		pick(home, 2);
		assertShows(home, "History", HistoryActivity.class, "history");
		pick(home, 3);
		assertShows(home, "Upcoming Appointments", HistoryActivity.class, "upcoming");
		pick(home, 4);
		assertShows(home, "Pending Appointments", PendingAppointmentActivity.class, null);
		pick(home, 5);
		assertShows(home, "My Account", AccountActivity.class, null);
		home.onBackPressed();
		assertShows(home, "Search", SearchFragment.class, null);

		// Logs out from the History screen, so logout must both reset the drawer and return to
		// Search.
		pick(home, 2);
		pick(home, 6);
		SessionManager session = new SessionManager(app);
		assertFalse(session.isLoggedIn());
		// Logout clears the stored token to an empty string.
		assertEquals("", session.getToken());
		assertEquals(List.of("Search", "Login", "Register"), entries(home));
		assertShows(home, "Search", SearchFragment.class, null);
		assertEquals(app.getString(R.string.sighed_out), ShadowToast.getTextOfLatestToast());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** Clicks a drawer row as the user does, and lets the fragment swap and its loading run. */
	private static void pick(HomeActivity home, int position) {
		ListView drawer = home.findViewById(R.id.left_drawer);
		// Clicks the row's view at that position, as the user would; settle() then lets the
		// fragment swap and its loading run.
		drawer.performItemClick(drawer.getChildAt(position), position, 0);
		TestSupport.settle();
	}

	private static List<String> entries(HomeActivity home) {
		ListView drawer = home.findViewById(R.id.left_drawer);
		// Runs 100 ms of main-looper work so the drawer's rows match the current login state
		// before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < drawer.getChildCount(); i++)
			rows.add(((TextView) drawer.getChildAt(i).findViewById(R.id.list_item_name)).getText().toString());
		return rows;
	}

	private static void assertShows(HomeActivity home, String title, Class<?> fragment, String time) {
		// Runs pending main-looper work so a just-committed fragment transaction is applied before
		// the title and fragment are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, home.getActionBar().getTitle().toString());
		Fragment shown = home.getFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(fragment, shown.getClass());
		assertTrue(shown.getView().isShown());
		// History and Upcoming share HistoryActivity and differ only in their "time" argument,
		// which is checked when given.
		if (time != null)
			assertEquals(time, shown.getArguments().getString("time"));
	}
}
