/*
 * Drives the booking and appointment-request flows end to end under Robolectric. Each test logs in
 * a fresh patient from patient(), or stays logged out, and reaches a day's search results through
 * results(). It then clicks a time cell or the request button and checks both the screens that
 * follow and what the backend returns through TestSupport.call. Each test picks its own day
 * through day() and uses its own patient, so bookings from one test do not change what another
 * reads. The logged-out tests use toLogin() to assert that the login screen is the only activity
 * started.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtavio.android.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavio.utils.Utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking a free time and requesting an appointment, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends TestSupport {
	/**
	 * Prefix for every backend path these tests build; the helpers append resources such as
	 * "appointments" or "providers/5/available_times?day=...".
	 */
	private static final String API = "en/apis/v1/";

	@Test
	public void bookFreeTimeFromResultsRowOpensUpcomingWithItHighlighted() throws JSONException {
		// The token is kept to read this patient's upcoming appointments at the end. Being logged
		// in is what lets the cell click open the booking screen; the logged-out test instead gets
		// the login screen.
		String token = TestSupport.logIn(patient(), "secret123");
		LocalDate day = day(61, DayOfWeek.MONDAY);
		// Takes the third free time of provider 5 on that day from the backend, so the test
		// follows whatever slots the server offers.
		String time = free(5, day).getString(2);
		SearchResultFragment results = results("Carter", day);
		// The schedules grid shows times through Utils.convert, so cell() matches the converted
		// text, not the raw server time.
		cell(row(results).findViewById(R.id.schedules), time).performClick();
		CreateAppointmentActivity booking = TestSupport.openNextStarted(results, CreateAppointmentActivity.class);
		assertEquals("Dr. Emily Carter", text(booking, R.id.doctor_name_create));
		assertEquals("Hudson Street Medical", text(booking, R.id.health_center_create));
		// The screen joins the day and the converted time with " , ", for example "<day> ,
		// <converted time>".
		assertEquals(day + " , " + Utils.convert(time), text(booking, R.id.appointment_time));
		View nextButton = booking.findViewById(R.id.next_button);
		// The next button is polled until enabled before the spinner is read; only after that is
		// the reason list expected to be filled.
		TestSupport.waitFor("reasons", nextButton::isEnabled);
		Spinner reasons = booking.findViewById(R.id.reason_spinner);
		assertEquals(List.of("Vaccination", "Fever"), TestSupport.spinnerItems(reasons));
		// Index 1 is "Fever", which the dialog and the stored appointment must carry later.
		reasons.setSelection(1);

		ImageView newPatient = booking.findViewById(R.id.new_patient_switch);
		ImageView followUp = booking.findViewById(R.id.follow_up_switch), waiting = booking.findViewById(R.id.waiting_switch);
		// After new patient and then follow-up are clicked, only follow-up is on, so the two
		// switches exclude each other: expected "[false, true]".
		newPatient.performClick();
		followUp.performClick();
		assertEquals("[false, true]", on(newPatient, followUp));
		// Clicking new patient again turns it on and follow-up off, and waiting turns on as well,
		// giving "[true, false, true]".
		newPatient.performClick();
		waiting.performClick();
		assertEquals("[true, false, true]", on(newPatient, followUp, waiting));

		nextButton.performClick();
		// The confirmation dialog opened by next. Its four fields are joined with "|" so that one
		// failed assertion shows them all.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Dr. Emily Carter|" + day + "|" + Utils.convert(time) + "|Fever", text(dialog, R.id.dialog_doctor_name) + "|"
				+ text(dialog, R.id.dialog_date_result) + "|" + text(dialog, R.id.dialog_time_result) + "|"
				+ text(dialog, R.id.dialog_reason_result));
		String others = text(dialog, R.id.dialog_others_result);
		// Only switches left on may be named in the extra-options text: new patient and waiting
		// list, not follow-up.
		assertTrue(others, others.contains("new patient") && others.contains("waiting list") && !others.contains("follow-up"));
		dialog.findViewById(R.id.confirm_button).performClick();
		// Confirming completes off the main flow, so the test polls until an activity start is
		// queued before reading it.
		TestSupport.waitFor("Home", () -> shadowOf(booking).peekNextStartedActivity() != null);
		Intent homeIntent = shadowOf(booking).getNextStartedActivity();
		// Index 3 is the drawer position that HomeActivity titles "Upcoming Appointments", as the
		// check below confirms.
		assertEquals(3, homeIntent.getIntExtra("index", 0));

		// The patient is new, so exactly one upcoming appointment must exist: the one just booked.
		JSONArray upcoming = TestSupport.call("GET", API + "appointments?time=upcoming&token=" + token, null).getJSONArray("appointments");
		assertEquals(1, upcoming.length());
		JSONObject b = upcoming.getJSONObject(0);
		// The flags must mirror the final switch state: first_time true, followup false,
		// waiting_list true.
		assertEquals(day + " " + time + " Fever true false true", b.get("day") + " " + b.get("start_time") + " " + b.get("reason") + " "
				+ b.get("first_time") + " " + b.get("followup") + " " + b.get("waiting_list"));
		// Once booked, the time must no longer appear as a quoted entry in provider 5's free times
		// for that day.
		assertFalse(free(5, day).toString().contains("\"" + time + "\""));

		HomeActivity home = TestSupport.buildActivity(HomeActivity.class, homeIntent);
		assertEquals("Upcoming Appointments", home.getActionBar().getTitle().toString());
		ListView list = home.findViewById(R.id.history_list_view);
		TestSupport.waitFor("upcoming row", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("Dr. Emily Carter", text(row, R.id.history_doctor_name));
		// The first upcoming row must be painted with the new_appointment colour, the highlight
		// for the booking just made.
		assertEquals(home.getResources().getColor(R.color.new_appointment),
				((ColorDrawable) row.findViewById(R.id.content).getBackground()).getColor());
	}

	@Test
	public void requestFromResultsRowOpensPendingListingIt() throws JSONException {
		// The token is needed to list this patient's pending appointments afterwards.
		String token = TestSupport.logIn(patient(), "secret123");
		// A Sunday; on this row the test expects the request button to be visible.
		LocalDate day = day(64, DayOfWeek.SUNDAY);
		SearchResultFragment results = results("Nasser", day);
		TextView request = row(results).findViewById(R.id.panding_appointment_button);
		assertEquals(View.VISIBLE, request.getVisibility());
		// The request button's label must end with the chosen day in ISO form.
		assertTrue(request.getText().toString(), request.getText().toString().endsWith(day.toString()));
		request.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Dr. Sami Nasser", text(dialog, R.id.panding_doctor_name));
		View confirm = dialog.findViewById(R.id.panding_confimr_button);
		// Confirm is waited on until it is enabled before the spinner is read, as on the booking
		// screen.
		TestSupport.waitFor("reasons", confirm::isEnabled);
		Spinner reasons = dialog.findViewById(R.id.panding_reason_spinner);
		assertEquals(List.of("Check-up", "Toothache", "Cleaning"), TestSupport.spinnerItems(reasons));
		// Index 2 selects "Cleaning".
		reasons.setSelection(2);
		confirm.performClick();
		TestSupport.waitFor("Home", () -> shadowOf(results).peekNextStartedActivity() != null);
		Intent homeIntent = shadowOf(results).getNextStartedActivity();
		// Index 4 is the drawer position titled "Pending Appointments".
		assertEquals(4, homeIntent.getIntExtra("index", 0));

		JSONArray pending = TestSupport.call("GET", API + "pending_appointments?token=" + token, null).getJSONArray("pending_appointments");
		assertEquals(1, pending.length());
		JSONObject p = pending.getJSONObject(0);
		// The stored request carries the preferred day, the chosen reason and provider id 4, the
		// doctor found by the "Nasser" search.
		assertEquals(day + " Cleaning 4", p.get("preferred_day") + " " + p.get("reason") + " " + p.getJSONObject("provider").get("id"));

		HomeActivity home = TestSupport.buildActivity(HomeActivity.class, homeIntent);
		assertEquals("Pending Appointments", home.getActionBar().getTitle().toString());
		ListView list = home.findViewById(R.id.pending_list_view);
		TestSupport.waitFor("pending row", () -> list.getChildCount() > 0);
		assertEquals("Dr. Sami Nasser", text(list.getChildAt(0), R.id.history_doctor_name));
		assertEquals(day.toString(), text(list.getChildAt(0), R.id.history_time));
	}

	@Test
	public void bookingASlotTakenMeanwhileShowsTheServersError() throws JSONException {
		// Logs the app in; the returned token is not needed here.
		TestSupport.logIn(patient(), "secret123");
		LocalDate day = day(68, DayOfWeek.TUESDAY);
		// Second free time of provider 1 on that day; the same time is later booked directly by
		// another patient.
		String time = free(1, day).getString(1);
		SearchResultFragment results = results("Haddad", day);
		// Clicking the row body, not a time cell, opens the doctor's details screen, whose own
		// grid is used next.
		row(results).findViewById(R.id.content).performClick();
		DoctorDetialsActivity details = TestSupport.openNextStarted(results, DoctorDetialsActivity.class);
		cell(details.findViewById(R.id.doctor_Detials_available_time_card), time).performClick();
		CreateAppointmentActivity booking = TestSupport.openNextStarted(details, CreateAppointmentActivity.class);
		TestSupport.waitFor("reasons", booking.findViewById(R.id.next_button)::isEnabled);
		// Opens the confirmation dialog but does not confirm yet, leaving a window for the slot to
		// be taken.
		booking.findViewById(R.id.next_button).performClick();
		// A second fresh patient books the same slot through the API, so the app's later confirm
		// reaches the server after the slot is gone.
		String other = TestSupport.logIn(patient(), "secret123");
		assertTrue(TestSupport.call("POST", API + "appointments", "token=" + other + "&provider_id=1&day=" + day + "&start_time=" + time)
				.has("appointment"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		// The toast must show the server's own message text.
		TestSupport.waitFor("error toast", () -> "This time is already taken".equals(ShadowToast.getTextOfLatestToast()));
		// No activity is started on this failure, so the user stays on the booking screen.
		assertNull(shadowOf(booking).getNextStartedActivity());
	}

	@Test
	public void loggedOutBookingGoesThroughLoginToTheBookingScreen() throws JSONException {
		String email = patient();
		LocalDate day = day(72, DayOfWeek.WEDNESDAY);
		String time = free(5, day).getString(3);
		SearchResultFragment results = results("Carter", day);
		cell(row(results).findViewById(R.id.schedules), time).performClick();
		// Logged out, the time click starts LoginActivity for a result instead of the booking
		// screen.
		IntentForResult toLogin = toLogin(results);

		LoginActivity login = TestSupport.buildActivity(LoginActivity.class, toLogin.intent);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("secret123");
		login.findViewById(R.id.login_button).performClick();
		// The login screen finishes once the login succeeds; its result extra "msg" is expected to
		// be 1.
		TestSupport.waitFor("login", login::isFinishing);
		assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("msg", 0));
		// Hands the login result back to the results screen as Android would, which must then
		// continue to the booking screen.
		shadowOf(results).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		CreateAppointmentActivity booking = TestSupport.openNextStarted(results, CreateAppointmentActivity.class);
		assertEquals("Dr. Emily Carter", text(booking, R.id.doctor_name_create));
		assertEquals(day + " , " + Utils.convert(time), text(booking, R.id.appointment_time));
		// Reasons must load on the booking screen reached after login too.
		TestSupport.waitFor("reasons", booking.findViewById(R.id.next_button)::isEnabled);
	}

	@Test
	public void loggedOutRequestOpensLoginFirst() {
		LocalDate day = day(75, DayOfWeek.SUNDAY);
		SearchResultFragment results = results("Nasser", day);
		row(results).findViewById(R.id.content).performClick();
		DoctorDetialsActivity details = TestSupport.openNextStarted(results, DoctorDetialsActivity.class);
		// The request path starts from the details screen here; confirming the dialog while logged
		// out must lead to login.
		details.findViewById(R.id.panding_appointment_button).performClick();
		View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.panding_confimr_button);
		TestSupport.waitFor("reasons", confirm::isEnabled);
		confirm.performClick();
		toLogin(details);
	}

	/** Registers a fresh patient; returns the email (password secret123). */
	private static String patient() throws JSONException {
		// System.nanoTime makes each email unique, so registration never collides with another
		// call's patient.
		String email = "booking" + System.nanoTime() + "@example.com";
		TestSupport.registerPatient("first_name=Rami&last_name=Test&email=" + email
				+ "&password=secret123&password_confirmation=secret123");
		return email;
	}

	/** A day weeks ahead, different per test, so that other tests' bookings don't matter. */
	private static LocalDate day(int ahead, DayOfWeek weekday) {
		// Moves to the first given weekday on or after today plus ahead days. For example, if
		// today + 61 falls on a Thursday, MONDAY gives the Monday four days later, so the result
		// lies from ahead to ahead + 6 days out.
		return LocalDate.now().plusDays(ahead).with(TemporalAdjusters.nextOrSame(weekday));
	}

	private static JSONArray free(int provider, LocalDate day) throws JSONException {
		// Returns the provider's free times for the day as the backend lists them; callers pick
		// entries by index with getString.
		return TestSupport.call("GET", API + "providers/" + provider + "/available_times?day=" + day, null)
				.getJSONArray("available_times");
	}

	/** Home, search by name, then the results screen moved to the day through its date picker. */
	private static SearchResultFragment results(String name, LocalDate day) {
		// A fresh HomeActivity with an empty intent each time, so every search starts from the
		// home screen.
		HomeActivity home = TestSupport.buildActivity(HomeActivity.class, new Intent());
		((EditText) home.findViewById(R.id.name_search)).setText(name);
		home.findViewById(R.id.submit).performClick();
		SearchResultFragment results = TestSupport.openNextStarted(home, SearchResultFragment.class);
		ListView list = results.findViewById(R.id.listView);
		// Remembers the first adapter so the wait below can tell the chosen day's results from the
		// initial list.
		Object before = list.getAdapter();
		results.findViewById(R.id.current_day_calendar).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, hence getMonthValue() - 1; a March date passes 2.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for both a new adapter and at least one row, since an empty new list would leave
		// row() with nothing to return.
		TestSupport.waitFor("results of " + day, () -> list.getAdapter() != before && list.getChildCount() > 0);
		// The day label must show the picked date in ISO form, the same text the request button
		// and dialogs use.
		assertEquals(day.toString(), text(results, R.id.current_day));
		return results;
	}

	private static View row(SearchResultFragment results) {
		// The first row; the tests rely on a name search putting the searched doctor at position
		// 0.
		return ((ListView) results.findViewById(R.id.listView)).getChildAt(0);
	}

	/** The grid cell that shows the time. */
	private static View cell(ViewGroup grid, String time) {
		// Each child is cast to TextView and compared with the converted time, the form the grid
		// displays.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i)).getText().toString().equals(Utils.convert(time)))
				return grid.getChildAt(i);
		// Fails as an assertion naming the raw time, so a missing slot reads as a test failure.
		throw new AssertionError("no cell for " + time);
	}

	private static IntentForResult toLogin(Activity from) {
		// Consumes the start-for-result that must be queued; it fails if the last start was a
		// plain one.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		// The same intent is also queued as a plain start and is consumed here as well.
		assertEquals(started.intent, shadowOf(from).getNextStartedActivity());
		// Nothing else is queued, which proves no booking screen or other activity was opened
		// alongside login.
		assertNull(shadowOf(from).peekNextStartedActivity());
		return started;
	}

	private static String on(ImageView... switches) {
		List<Boolean> on = new ArrayList<>();
		for (ImageView s : switches)
			on.add(shadowOf(s.getDrawable()).getCreatedFromResId() == R.drawable.switch_select);
		// Returns the list's string form, such as "[true, false]", so a test checks several
		// switches with one string.
		return on.toString();
	}
}
