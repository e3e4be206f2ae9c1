/*
 * Exercises the app's search flow under Robolectric against the stub API server: the search
 * screen's filters, the results list with its day buttons and paging, and the doctor details
 * screen. Most tests build HomeActivity through home(), which waits until the three spinner lists
 * are loaded, then click submit and build the SearchResultFragment activity that it started.
 * Assertions read the rendered views through v, text, show and collect, and compare free times on
 * screen with what the server itself answers for the same provider and day through times. The
 * parameters of the last search stay in SearchResultFragment.hashMap, which sent reads;
 * TestSupport resets it before each test.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtavio.android.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.costum.android.widget.LoadMoreListView;
import com.valtavio.controller.*;
import com.valtavio.model.*;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.net.URLEncoder;
import java.time.*;
import java.time.temporal.TemporalAdjusters;
import java.util.*;

import org.apache.http.message.BasicNameValuePair;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** Search, the results list and the doctor's details, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {
	/**
	 * Computed once when the class loads, so every test in the run shares the same day.
	 */
	private static final LocalDate FIRST = LocalDate.now().plusDays(1); // the first day offered
	/**
	 * The first Friday on or after FIRST; it equals FIRST when tomorrow is a Friday.
	 */
	private static final LocalDate FRIDAY = FIRST.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));

	/** Name, speciality, insurance and zip (US) or state (JO) reach the call; a login keeps its country's choice. */
	@Test
	public void searchSendsTheFiltersOfTheLoggedInCountry() throws Exception {
		// Two patients with phones under different country codes; register gives each a unique
		// email, so the class can run more than once against the same server.
		String us = register("+1-212-5550199").getString("email"), jo = register("+962-79-5550199").getString("email");
		Values.practiceId = new String(""); // no practice: an empty id made at run time, not the literal
		HomeActivity home = home();
		login(home, us);
		// With the first login the state spinner is hidden and the zip field is used instead.
		assertEquals(View.GONE, visibility(home, R.id.spinner_city));
		// Waits until position 1 of the insurance spinner holds the expected plan, which shows the
		// list has been reloaded for this login; selecting earlier would pick from the old list.
		TestSupport.waitFor("US insurances", () -> "Liberty Health Plan".equals(spinner(home, R.id.spinner_insurance).getItemAtPosition(1)));
		((EditText) v(home, R.id.name_search)).setText("carter");
		spinner(home, R.id.spinner_speciality).setSelection(2);
		spinner(home, R.id.spinner_insurance).setSelection(1);
		((EditText) v(home, R.id.zip_code)).setText("10013");
		// search clicks submit and builds the results screen that it starts; names reads one title
		// per row.
		assertEquals(List.of("Dr. Emily Carter"), names(search(home)));
		// sent reads the keys in the order given from the parameters the last search stored.
		assertEquals("{name=carter, provider_type_id=2, insurance_id=4, zip_code=10013}", sent("name", "provider_type_id", "insurance_id", "zip_code"));

		home.selectItem(6); // sign out, back on a new search screen
		login(home, jo);
		// After the second login the zip field is hidden and the state spinner is used.
		assertEquals(View.GONE, visibility(home, R.id.zip_code));
		spinner(home, R.id.spinner_speciality).setSelection(1); // Dentist: Lina Haddad (Amman), Sami Nasser (Irbid)
		spinner(home, R.id.spinner_city).setSelection(1);
		assertEquals(List.of("Dr. Lina Haddad"), names(search(home)));
		// zip_code=null shows the zip typed for the first login is not carried into this search.
		assertEquals("{state=AM, zip_code=null}", sent("state", "zip_code"));
	}

	/** Fault: with a stored country outside US and CA (and no stored states), the chosen state reaches the call. */
	@Test
	public void chosenStateReachesTheProvidersCall() throws Exception {
		// The country is stored before HomeActivity is built, so the screen starts with it rather
		// than with a login.
		new SessionManager(RuntimeEnvironment.getApplication()).createCountry("jo");
		// Only provider types are stored; the states still come from the server.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).createProviderTypes(new ArrayList<>(List.of(new ProviderType(1, "Dentist"))));
		HomeActivity home = home();
		// The state spinner is shown for this stored country.
		assertEquals(View.VISIBLE, visibility(home, R.id.spinner_city));
		spinner(home, R.id.spinner_city).setSelection(2); // Irbid
		assertEquals(List.of("Dr. Rania Saleh", "Dr. Sami Nasser"), names(search(home)));
		assertEquals("{state=IR, zip_code=null}", sent("state", "zip_code"));
	}

	/** Rows show each doctor; previous, next and the picker reload that day, never before the first. */
	@Test
	public void resultRowsAndDaysReload() throws Exception {
		HomeActivity home = home();
		spinner(home, R.id.spinner_speciality).setSelection(1); // Dentist
		SearchResultFragment r = search(home);
		assertRows(r, FIRST);
		// Counted before any day change; the equal count below shows that each reload adds no
		// Volley dispatcher threads.
		long threads = TestSupport.volleyThreads();
		assertEquals("Dr. Lina Haddad|Dentist|12 Al-Abdali St|Amman, AM, 11190|4.5", show(v(row(r, 0), R.id.content)));
		assertEquals("Dr. Sami Nasser|Dentist|40 University St|Irbid, IR, 21110", show(v(row(r, 1), R.id.content)));

		v(r, R.id.decrease_day).performClick(); // the first day already: nothing is asked
		// Joins the day label and the progress dialog state so one assertion shows both that the
		// day stayed and that no request began.
		assertEquals(FIRST + "|false", text(r, R.id.current_day) + "|" + r.mProgressDialog.isShowing());
		pick(r, R.id.current_day_calendar, FRIDAY);
		assertRows(r, FRIDAY);
		v(r, R.id.increase_day).performClick();
		assertRows(r, FRIDAY.plusDays(1));
		v(r, R.id.decrease_day).performClick();
		assertRows(r, FRIDAY);
		assertEquals(threads, TestSupport.volleyThreads()); // every day goes through the one queue
	}

	/** Faults: a search cancelled with Back, or failed by the network, opens no results and lets the user search again. */
	@Test
	public void cancelledOrFailedSearchLetsTheUserSearchAgain() {
		HomeActivity home = home();
		View submit = v(home, R.id.submit);
		// Thread count before the three searches; compared again at the end.
		long threads = TestSupport.volleyThreads();
		submit.performClick();
		// The progress dialog that submit opened.
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// Dialog.cancel() posts its listener behind a reply that may already be queued: call it at once.
		shadowOf(cancelled).getOnCancelListener().onCancel(cancelled);
		// Lets any reply that arrives after the cancel run on this test's looper before checking
		// that no screen was started.
		TestSupport.settle();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(submit.isEnabled());
		// With a null body, calls whose URL contains "/providers" are refused, so this search
		// fails on the network.
		TestSupport.replying("/providers", null, () -> {
			submit.performClick();
			Dialog wait = ShadowDialog.getLatestDialog();
			// The failure must close the waiting dialog.
			TestSupport.waitFor("the failure", () -> !wait.isShowing());
		});
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(submit.isEnabled());
		// A third search, with the network back, must still open results.
		search(home);
		assertEquals(threads, TestSupport.volleyThreads());
	}

	/** Fault: insurances that fail to load, the one list still to come, let go of the waiting screen. */
	@Test
	public void failedInsurancesLetGoOfTheScreen() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// States and provider types are stored first, so insurances is the one list left to load.
		db.createStates(new ArrayList<>(List.of(new State("Amman", "AM"))));
		db.createProviderTypes(new ArrayList<>(List.of(new ProviderType(1, "Dentist"))));
		TestSupport.replying("/insurances", null, () -> {
			// Built inside replying so its insurances request is refused.
			Robolectric.buildActivity(HomeActivity.class).setup();
			Dialog wait = ShadowDialog.getLatestDialog();
			// Passes only if the failed list closes the waiting dialog; otherwise waitFor times
			// out.
			TestSupport.waitFor("the failure", () -> !wait.isShowing());
		});
	}

	/** Fault: lists that arrive after the user left the search screen are still kept, with no crash. */
	@Test
	public void listsArrivingAfterTheScreenIsLeftAreKept() throws Exception {
		// Logs in at the server and stores the session, so HomeActivity starts logged in.
		TestSupport.logIn("patient@example.com", "password123");
		// Only create and start, not setup, so the search screen's list requests are still in
		// flight.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().get(); // the lists are asked for
		home.selectItem(2);
		home.getFragmentManager().executePendingTransactions(); // History takes the screen before the lists are in
		DatabaseHelper db = new DatabaseHelper(home);
		// The three lists must still reach the database after the search screen has been replaced.
		TestSupport.waitFor("stored lists", () -> db.getInsurancesCount() > 0 && db.getStatesCount() > 0 && db.getProviderTypeCount() > 0);
		// History is still the shown fragment, so the late lists neither crashed nor swapped the
		// screen back.
		assertEquals(HistoryActivity.class, home.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
	}

	/** Faults in shared rules: tomorrow on an Arabic device, a time in 12-hour form, the My doctors query. */
	@Test
	public void dayTimeAndQueryRules() {
		Locale device = Locale.getDefault();
		// Switches the JVM's default locale; getCurrentDate must still give tomorrow in the same
		// ISO form as FIRST.toString().
		Locale.setDefault(new Locale("ar"));
		try {
			assertEquals(FIRST.toString(), Utils.getCurrentDate());
		} finally {
			// Put back in finally so a failure leaves no changed locale for later tests.
			Locale.setDefault(device);
		}
		// 14:30 becomes 02:30 PM, with a two-digit hour.
		assertEquals("02:30 PM", Utils.convertTime("14:30"));
		// The My doctors URL is built on BASE with the pair as its query.
		assertEquals(TestSupport.BASE + "en/apis/v1/providers?my_doctors=true",
				URL.getMyDoctors(List.of(new BasicNameValuePair("my_doctors", "true"))));
	}

	/** My doctors, and the fault: after a picked day with no doctors, another picked day loads. */
	@Test
	public void myDoctorsLoadAgainAfterADayWithNone() throws Exception {
		// A fresh patient, so at first there are no doctors to list.
		JSONObject patient = register("+962-79-5550198");
		HomeActivity home = home();
		login(home, patient.getString("email"));
		// When logged in, item 1 starts the results screen for My doctors.
		home.selectItem(1); // My doctors
		SearchResultFragment r = Robolectric.buildActivity(SearchResultFragment.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The first load finishes with no doctors.
		TestSupport.waitFor("no doctors", () -> !r.mProgressDialog.isShowing());
		pick(r, R.id.current_day_calendar, FIRST.plusDays(1));
		TestSupport.waitFor("a day with no doctors", () -> !r.mProgressDialog.isShowing());
		// The empty-results view is shown for the picked day.
		assertEquals(View.VISIBLE, visibility(r, R.id.no_results));

		// The first Monday on or after the day already picked, so this pick is a change of day.
		LocalDate monday = FIRST.plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
		// Books provider 2's first free time on that Monday; the cast assumes the server gives an
		// array of times for that day.
		TestSupport.call("POST", "en/apis/v1/appointments", "token=" + patient.getString("authentication_token")
				+ "&provider_id=2&reason=Fever&day=" + monday + "&start_time=" + ((JSONArray) times(2, monday)).getString(0));
		// Picking the booked day must load again even though the previous day had no doctors.
		pick(r, R.id.current_day_calendar, monday);
		TestSupport.waitFor("the booked day", () -> !r.mProgressDialog.isShowing());
		assertEquals(List.of("Dr. Omar Khalil"), names(r));
	}

	/** Fault: scrolling to the end of the list adds the stand-in's page 2. */
	@Test
	public void scrollingToTheEndAddsPage2() throws Exception {
		SearchResultFragment r = search(home());
		// Page 2 read straight from the server, to compare with what the list appends.
		JSONArray page2 = TestSupport.call("GET", "en/apis/v1/providers?per_page=10&page=2", null).getJSONArray("providers");
		// The first page fills 10 rows.
		assertEquals(10, names(r).size());
		LoadMoreListView list = v(r, R.id.listView);
		// A touch-scroll state, then a window of first item 6 with 4 visible out of 10, so the
		// last row is in view.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 6, 4, 10);
		// Waits for the adapter to grow past the first page.
		TestSupport.waitFor("page 2", () -> list.getAdapter().getCount() > 10);
		assertEquals(10 + page2.length(), names(r).size());
		// Row 10, the first appended row, is page 2's first provider.
		assertEquals(page2.getJSONObject(0).getString("full_name_with_title"), names(r).get(10));
	}

	/** A row opens the doctor's details: cards, contacts, the practice, free times per day. */
	@Test
	public void doctorDetailsShowCardsContactsAndTimes() throws Exception {
		HomeActivity home = home();
		spinner(home, R.id.spinner_speciality).setSelection(1); // Dentist: Lina Haddad, Sami Nasser
		SearchResultFragment r = search(home);
		// details also asserts that the started intent carries FIRST as current_Day.
		DoctorDetialsActivity d = details(r, 0);
		assertEquals("Dentist at Abdali Family Clinic|12 Al-Abdali St|Amman, AM, 11190", show(v(d, R.id.doctor_detials_health_center_layout)));
		assertEquals("Gentle care for anxious patients.", text(d, R.id.additional_text_view));
		// Only the first two schedule rows are checked.
		assertEquals(List.of("Friday|Closed", "Saturday|09:00 - 13:00"), rows(d, R.id.schedule_list_view_card).subList(0, 2));
		ViewPager pager = v(d, R.id.pager);
		// Two comment pages, so the page indicator below is shown.
		assertEquals(2, pager.getAdapter().getCount());
		// instantiateItem builds the second page's view, which show flattens.
		assertEquals("Explained everything clearly.|Khaled|2015-03-02", show((View) pager.getAdapter().instantiateItem(pager, 1)));
		assertEquals(View.VISIBLE, visibility(d, R.id.indicator));
		assertEquals(List.of("Overall rating|4.5", "Wait time|4.0", "Bedside manner|5.0"), rows(d, R.id.ratings_list_view));
		assertEquals(List.of("DDS", "Orthodontics Board"), rows(d, R.id.ceritifctions_list_view_card1));
		assertEquals(List.of("Jordan Health Fund", "Amman Mutual Care"), rows(d, R.id.insurance_list_view_card));
		// The email button's started intent carries the mail intent in EXTRA_INTENT; its data
		// holds the address.
		Intent mail = started(d, R.id.info_email).getParcelableExtra(Intent.EXTRA_INTENT);
		// Phone, website and email joined into one string so one assertion covers all three
		// buttons.
		assertEquals("tel:+962-79-5550001 http://abdali-clinic.example info@abdali-clinic.example", started(d, R.id.info_phone).getDataString()
				+ " " + started(d, R.id.info_website).getDataString() + " " + mail.getData().getSchemeSpecificPart());
		assertEquals(PracticeMapActivity.class.getName(), started(d, R.id.info_map).getComponent().getClassName());
		// The gallery is started with three image entries.
		assertEquals(3, started(d, R.id.info_gallery).getStringArrayListExtra("images").size());
		Intent practice = started(d, R.id.doctor_detials_health_center_layout);
		assertEquals(PracticesActivity.class.getName(), practice.getComponent().getClassName());
		// The practice row passes the whole Practice as a Serializable extra.
		assertEquals("Abdali Family Clinic", ((Practice) practice.getSerializableExtra("practice")).getPractice_name());

		// Free times for FIRST as the server gives them for provider 1.
		assertTimes(d, R.id.doctor_Detials_available_time_card, times(1, FIRST), FIRST);
		long threads = TestSupport.volleyThreads();
		// At the first day the decrease button leaves the label unchanged.
		v(d, R.id.doctor_Detials_decease_c1ard).performClick(); // the first day already: stays
		assertEquals(FIRST.toString(), text(d, R.id.doctor_Detials_current_day_card1));
		reload(d, () -> v(d, R.id.doctor_Detials_incease_card).performClick(), FIRST.plusDays(1));
		reload(d, () -> v(d, R.id.doctor_Detials_decease_c1ard).performClick(), FIRST);
		reload(d, () -> pick(d, R.id.doctor_Detials_calendar_ll, FRIDAY), FRIDAY);
		// None of the three reloads added a dispatcher thread.
		assertEquals(threads, TestSupport.volleyThreads());

		// The second row's doctor, whose details lack the optional cards.
		DoctorDetialsActivity sami = details(r, 1); // no phone, website, statement, ratings, comments, certificates
		for (int id : new int[] {R.id.info_phone, R.id.info_website, R.id.additional_card, R.id.ratings_card, R.id.comment_card_layout, R.id.certification_card_layout})
			assertEquals(View.GONE, visibility(sami, id));
		// true expects the request button and neither a grid nor the no-schedule line.
		assertTimes(sami, R.id.doctor_Detials_available_time_card, true, FIRST);
	}

	/** With one free time left on a day, the row, the details and their reload offer exactly that time. */
	@Test
	public void theLastFreeTimeOfADayIsOffered() throws Exception {
		// A Thursday at least 30 days ahead.
		LocalDate thursday = LocalDate.now().plusDays(30).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
		String token = register("+962-79-5550197").getString("authentication_token");
		// Books three of the four half-hour starts in that range, leaving one.
		for (String time : List.of("09:00", "09:30", "10:00")) // Lina Haddad's Thursday is 09:00 - 11:00
			TestSupport.call("POST", "en/apis/v1/appointments", "token=" + token + "&provider_id=1&day=" + thursday + "&start_time=" + time);
		// Confirms at the server that exactly one time is left before looking at the screens.
		assertEquals("[\"10:30\"]", times(1, thursday).toString());
		HomeActivity home = home();
		spinner(home, R.id.spinner_speciality).setSelection(1); // Dentist
		SearchResultFragment r = search(home);
		// Moves the results to that Thursday before opening the details.
		pick(r, R.id.current_day_calendar, thursday);
		assertRows(r, thursday);
		v(row(r, 0), R.id.content).performClick();
		// The details open on the day the results showed, since the next assertion reads
		// Thursday's times without a pick.
		DoctorDetialsActivity d = TestSupport.openNextStarted(r, DoctorDetialsActivity.class);
		assertTimes(d, R.id.doctor_Detials_available_time_card, times(1, thursday), thursday);
		// A day forward and back again must reload the single time for Thursday.
		reload(d, () -> v(d, R.id.doctor_Detials_incease_card).performClick(), thursday.plusDays(1));
		reload(d, () -> v(d, R.id.doctor_Detials_decease_c1ard).performClick(), thursday);
	}

	/**
	 * System.nanoTime makes each email unique; the phone is URL-encoded because a raw "+" would be
	 * decoded as a space in a form body.
	 */
	private static JSONObject register(String phone) throws Exception {
		return TestSupport.registerPatient("first_name=Sam&last_name=Searcher&email=search" + System.nanoTime()
				+ "@example.com&password=password123&password_confirmation=password123&phone=" + URLEncoder.encode(phone, "UTF-8"));
	}

	/**
	 * setup() takes the activity to resumed; then waits until all three spinners hold more than
	 * the prompt row.
	 */
	private static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestSupport.waitFor("search lists", TestSupport::searchListsLoaded);
		return home;
	}

	private static void login(HomeActivity home, String email) {
		// When logged out, item 1 starts LoginActivity, which is built from the started intent.
		home.selectItem(1);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) v(login, R.id.email)).setText(email);
		((EditText) v(login, R.id.password)).setText("password123");
		// Login is done once the login screen finishes itself.
		v(login, R.id.login_button).performClick();
		TestSupport.waitFor("login", login::isFinishing);
	}

	private static SearchResultFragment search(HomeActivity home) {
		// openNextStarted waits for the started intent, asserts its type and builds the results
		// screen.
		v(home, R.id.submit).performClick();
		return TestSupport.openNextStarted(home, SearchResultFragment.class);
	}

	private static String sent(String... keys) {
		// LinkedHashMap keeps the keys in the order asked, so toString can match a fixed literal;
		// a key not sent prints as null.
		Map<String, String> sent = new LinkedHashMap<>();
		for (String key : keys)
			sent.put(key, SearchResultFragment.hashMap.get(key));
		return sent.toString();
	}

	private static View row(SearchResultFragment r, int i) {
		// A new row view from the adapter, with no recycled view, rather than the one on screen.
		ListView list = v(r, R.id.listView);
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> names(SearchResultFragment r) {
		List<String> names = new ArrayList<>();
		ListView list = v(r, R.id.listView);
		// A list with no adapter yields an empty list rather than failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(text(row(r, i), R.id.textView));
		return names;
	}

	/** The Dentist rows for that day: Lina Haddad's free times as the stand-in gives them, Sami Nasser's request button. */
	private static void assertRows(SearchResultFragment r, LocalDate day) throws Exception {
		// Waits until the progress dialog closes before reading the rows.
		TestSupport.waitFor("reload", () -> !r.mProgressDialog.isShowing());
		assertEquals(day.toString(), text(r, R.id.current_day));
		assertEquals(List.of("Dr. Lina Haddad", "Dr. Sami Nasser"), names(r));
		// The first row is compared with provider 1's free times for the same day.
		assertTimes(row(r, 0), R.id.schedules, times(1, day), day);
		// The second row must show the request button instead of times.
		assertTimes(row(r, 1), R.id.schedules, true, day);
		assertEquals("Request an appointment at " + day, text(row(r, 1), R.id.panding_appointment_button));
	}

	/** A day change on the details screen: the label and the stand-in's free times for the new day. */
	private static void reload(DoctorDetialsActivity d, Runnable change, LocalDate day) throws Exception {
		// change is the click or pick that moves the day.
		change.run();
		// Reload is finished once the progress bar is hidden.
		TestSupport.waitFor("times", () -> visibility(d, R.id.doctor_Detials_progress_bar_linear) == View.GONE);
		assertEquals(day.toString(), text(d, R.id.doctor_Detials_current_day_card1));
		assertTimes(d, R.id.doctor_Detials_available_time_card, times(1, day), day);
	}

	private static Object times(int provider, LocalDate day) throws Exception {
		// Gives the raw value under available_times: a JSONArray of times, or a Boolean, as
		// assertTimes handles.
		return TestSupport.call("GET", "en/apis/v1/providers/" + provider + "/available_times?day=" + day, null).get("available_times");
	}

	/** A grid of the free times, the no-schedule line for the day (times false), or the request button (true). */
	private static void assertTimes(Object root, int gridId, Object times, LocalDate day) {
		AdapterView<?> grid = v(root, gridId);
		// -1 on both sides stands for a hidden grid; for example ["10:30"] expects a visible grid
		// with 1 item, while true or false expects the grid hidden.
		assertEquals(times instanceof JSONArray ? ((JSONArray) times).length() : -1,
				grid.getVisibility() == View.VISIBLE ? grid.getAdapter().getCount() : -1);
		// Unless times is false the no-schedule line must be hidden, shown here as "" on both
		// sides.
		assertEquals(Boolean.FALSE.equals(times) ? "No available times on " + day : "", visibility(root, R.id.no_schedules) == View.VISIBLE ? text(root, R.id.no_schedules) : "");
		// The request button is visible only when times is true.
		assertEquals(Boolean.TRUE.equals(times), visibility(root, R.id.panding_appointment_button) == View.VISIBLE);
	}

	private static void pick(Activity a, int calendar, LocalDate day) {
		// Clicking the calendar view opens a DatePickerDialog, read as the latest dialog.
		v(a, calendar).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are 0-based, so March (3) is passed as 2.
		dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date listener's posted work before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DoctorDetialsActivity details(SearchResultFragment r, int i) {
		v(row(r, i), R.id.content).performClick();
		Intent intent = shadowOf(r).getNextStartedActivity();
		// Class name and day extra joined so one assertion checks both.
		assertEquals(DoctorDetialsActivity.class.getName() + " " + FIRST, intent.getComponent().getClassName() + " " + intent.getStringExtra("current_Day"));
		return Robolectric.buildActivity(DoctorDetialsActivity.class, intent).setup().get();
	}

	private static Intent started(Activity a, int id) {
		v(a, id).performClick();
		// null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T v(Object screen, int id) {
		// Unchecked cast to the caller's view type; a screen that is neither an Activity nor a
		// View throws ClassCastException.
		return (T) (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id));
	}

	private static Spinner spinner(Object screen, int id) {
		return v(screen, id);
	}

	private static int visibility(Object screen, int id) {
		return v(screen, id).getVisibility();
	}

	private static List<String> rows(Activity a, int listId) {
		ListView list = v(a, listId);
		List<String> rows = new ArrayList<>();
		// Each row is built fresh from the adapter and flattened with show.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(show(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The visible texts and ratings in a view, joined by "|". */
	private static String show(View view) {
		List<String> parts = new ArrayList<>();
		// Texts and ratings in view order, depth first.
		collect(view, parts);
		return String.join("|", parts);
	}

	private static void collect(View view, List<String> parts) {
		// Hidden views are skipped with their children, and nested lists are never entered, so
		// their rows do not mix into the parent's text.
		if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView)
			return;
		// Buttons and edit fields are TextViews, so their text is taken here; a RatingBar of 4.5
		// adds "4.5".
		if (view instanceof TextView)
			parts.add(((TextView) view).getText().toString());
		else if (view instanceof RatingBar)
			parts.add(String.valueOf(((RatingBar) view).getRating()));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), parts);
	}
}
