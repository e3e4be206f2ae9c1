package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.valtavio.android.TestSupport.awaitNextStartedIntent;
import static com.valtavio.android.TestSupport.call;
import static com.valtavio.android.TestSupport.registerPatient;
import static com.valtavio.android.TestSupport.text;
import static com.valtavio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavio.adapter.HistoryAdapter;
import com.valtavio.controller.SessionManager;
import com.valtavio.model.Appointments;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Appointment lists, details and cancel; the practice page, its gallery and map. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest extends TestSupport {
	/** A Wednesday far ahead, which other tests don't book. */
	private static final LocalDate DAY = LocalDate.now().plusDays(347).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
	private static final String UPCOMING = "appointments?time=upcoming", PENDING = "pending_appointments?";

	@Test
	public void historyAndUpcomingPageRefreshAndOpenDetails() throws JSONException {
		String token = register();
		for (int i = 1; i <= 11; i++)
			book(token, 5, String.format("%02d:%02d", 9 + i / 2, i % 2 * 30), "");
		HomeActivity home = home(2);
		waitFor("no history", () -> home.findViewById(R.id.history_no_appointment).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.no_appointments), ShadowToast.getTextOfLatestToast());

		home.selectItem(3);
		ListView list = list(home, R.id.history_list_view, 10);
		assertEquals(expected(token, UPCOMING, 10), rows(list));
		ListAdapter shown = list.getAdapter();
		long threads = TestSupport.volleyThreads();
		scrollToEnd(list);
		waitFor("page 2", () -> list.getAdapter().getCount() == 11);
		assertEquals(expected(token, UPCOMING, 11), rows(list));
		assertSame(shown, list.getAdapter()); // page 2 is added to the list shown, which keeps its place

		book(token, 5, "09:00", "");
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh_appointments));
		waitFor("refresh", () -> list.getAdapter().getCount() > 0 && rows(list).get(0).endsWith("09:00 at " + DAY));
		assertEquals(expected(token, UPCOMING, 10), rows(list));
		assertEquals(threads, TestSupport.volleyThreads()); // each page and refresh goes through the one queue

		Intent open = click(list, 1);
		assertEquals(AppointmentDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("upcoming", open.getStringExtra("time"));
		assertEquals("09:30", ((Appointments) open.getSerializableExtra("appointment")).getStartTime());
	}

	@Test
	public void pendingPagesAndOpensPendingDetails() throws JSONException {
		String token = register();
		for (int i = 0; i < 21; i++)
			call("POST", "en/apis/v1/pending_appointments", "locale=en&token=" + token
					+ "&provider_id=4&practice_id=2&reason=Request+" + i + "&preferred_day=" + DAY.plusDays(i));
		HomeActivity home = home(4);
		ListView list = list(home, R.id.pending_list_view, 10);
		ListAdapter shown = list.getAdapter();
		long threads = TestSupport.volleyThreads();
		for (int rows : new int[] {20, 21}) {
			scrollToEnd(list);
			waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
			assertEquals(expected(token, PENDING, rows), rows(list));
		}
		assertSame(shown, list.getAdapter());
		assertEquals(threads, TestSupport.volleyThreads());

		AppointmentDetailsActivity details = build(click(list, 2), AppointmentDetailsActivity.class);
		assertEquals(home.getString(R.string.pending_appointment_title), details.getTitle());
		assertEquals(home.getString(R.string.pending), text(details, R.id.appointment_time_result));
		assertEquals(home.getString(R.string.preferred_day), text(details, R.id.appointment_date));
		assertEquals(DAY.plusDays(2).toString(), text(details, R.id.appointment_date_result));
		assertEquals("Request 2", text(details, R.id.appointment_reason_result));
		assertFalse(menu(details).findItem(R.id.delete_appointment).isVisible());
	}

	/**
	 * Faults: opened offline, a list lets go of the screen; a load-more made offline, or failed by the
	 * network, loads that page when asked again.
	 */
	@Test
	public void offlineOrFailedLoadMoreLoadsThatPageLater() throws JSONException {
		String token = register();
		for (int i = 1; i <= 11; i++) {
			call("POST", "en/apis/v1/appointments", "token=" + token + "&provider_id=5&day=" + DAY.plusWeeks(1)
					+ "&start_time=" + String.format("%02d:%02d", 9 + i / 2, i % 2 * 30));
			call("POST", "en/apis/v1/pending_appointments", "token=" + token + "&provider_id=4&preferred_day=" + DAY.plusDays(i));
		}
		for (int[] screen : new int[][] {{3, R.id.history_list_view}, {4, R.id.pending_list_view}}) {
			ShadowToast.reset();
			TestSupport.online(false);
			home(screen[0]);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			TestSupport.online(true);
			ListView list = list(home(screen[0]), screen[1], 10);
			TestSupport.online(false);
			ShadowToast.reset();
			scrollToEnd(list);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
			TestSupport.online(true);
			TestSupport.replying("page=2", null, () -> {
				scrollToEnd(list);
				TestSupport.settle();
			});
			scrollToEnd(list);
			waitFor("page 2", () -> list.getAdapter().getCount() == 11);
		}
	}

	@Test
	public void upcomingDetailsShowAndCancel() throws JSONException {
		String token = register();
		book(token, 6, "13:00", "&reason=ECG&first_time=true&followup=true");
		book(token, 6, "13:30", "");
		AppointmentDetailsActivity details = details(2);
		assertEquals(DAY.toString(), text(details, R.id.appointment_date_result));
		assertEquals("01:00", text(details, R.id.appointment_time_result));
		assertEquals("ECG", text(details, R.id.appointment_reason_result));
		String options = text(details, R.id.appointment_other_option_result);
		assertTrue(options, options.contains(details.getString(R.string.new_patient_language))
				&& options.contains(details.getString(R.string.follow_up_language)));
		assertEquals("Dr. James Brooks", text(details, R.id.appointment_doctor_name));
		assertEquals("Hudson Street Medical", text(details, R.id.appointment_doctor_practice));
		assertEquals("VGVGG", icons(details.findViewById(R.id.doc_info)));

		RoboMenu menu = menu(details);
		assertTrue(menu.findItem(R.id.delete_appointment).isVisible());
		details.onOptionsItemSelected(menu.findItem(R.id.delete_appointment));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent back = awaitNextStartedIntent(details, HomeActivity.class);
		assertEquals(details.getString(R.string.appointment_Deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(3, back.getIntExtra("index", 0));
		List<String> left = List.of("Dr. James Brooks | 01:30 at " + DAY);
		assertEquals(left, expected(token, UPCOMING, 50));
		assertEquals(left, rows(list(build(back, HomeActivity.class), R.id.history_list_view, 1)));
	}

	@Test
	public void practiceOpensFromDetailsWithItsGrid() throws JSONException {
		book(register(), 1, "09:00", "");
		AppointmentDetailsActivity details = details(1);
		details.findViewById(R.id.appointment_doctor_practice).performClick();
		PracticesActivity practice = build(awaitNextStartedIntent(details, PracticesActivity.class), PracticesActivity.class);
		assertEquals("Abdali Family Clinic", text(practice, R.id.practice_name));
		assertEquals("", text(practice, R.id.practice_address1));
		assertEquals("Amman, AM", text(practice, R.id.practice_address2));
		assertEquals("GGVGG", icons(practice.findViewById(R.id.doc_info_practices)));

		AdapterView<?> grid = practice.findViewById(R.id.practice_tools);
		grid.performItemClick(null, 1, 1);
		assertEquals(practice.getString(R.string.no_images), ShadowToast.getTextOfLatestToast());
		grid.performItemClick(null, 0, 0);
		SearchResultFragment doctors = build(awaitNextStartedIntent(practice, SearchResultFragment.class), SearchResultFragment.class);
		assertEquals("Abdali Family Clinic Doctors", doctors.getTitle());
		ListView list = list(doctors, R.id.listView, 2);
		for (int i = 0; i < 2; i++)
			assertEquals(i == 0 ? "Dr. Lina Haddad" : "Dr. Omar Khalil",
					text(list.getAdapter().getView(i, null, list), R.id.textView));
	}

	@Test
	public void galleryAndMapOfAFullPractice() throws JSONException {
		book(register(), 1, "09:30", "");
		SearchResultFragment doctors = build(awaitNextStartedIntent(home(1), SearchResultFragment.class), SearchResultFragment.class);
		ListView list = list(doctors, R.id.listView, 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.content).performClick();
		DoctorDetialsActivity doctor = build(awaitNextStartedIntent(doctors, DoctorDetialsActivity.class), DoctorDetialsActivity.class);
		doctor.findViewById(R.id.doctor_detials_health_center_layout).performClick();
		PracticesActivity practice = build(awaitNextStartedIntent(doctor, PracticesActivity.class), PracticesActivity.class);
		assertEquals("12 Al-Abdali St", text(practice, R.id.practice_address1));
		assertEquals("Amman, AM, 11190", text(practice, R.id.practice_address2));
		assertEquals("Family medicine and dentistry in central Amman.", text(practice, R.id.practice_description));
		assertEquals("VVVVV", icons(practice.findViewById(R.id.doc_info_practices)));
		waitFor("logo", () -> ((ImageView) practice.findViewById(R.id.practice_image)).getDrawable() != null);

		AdapterView<?> grid = practice.findViewById(R.id.practice_tools);
		grid.performItemClick(null, 1, 1);
		Intent gallery = awaitNextStartedIntent(practice, ImagePagerActivity.class);
		ImagePagerActivity pager = build(gallery, ImagePagerActivity.class);
		assertEquals("Abdali Family Clinic Gallery", pager.getTitle());
		ViewPager view = (ViewPager) content(pager);
		assertEquals(3, view.getAdapter().getCount());
		assertEquals(gallery.getIntExtra("pos", -1), view.getCurrentItem());
		waitFor("image", () -> ((ImageView) view.getChildAt(0)).getDrawable() != null);

		grid.performItemClick(null, 2, 2);
		Intent map = awaitNextStartedIntent(practice, PracticeMapActivity.class);
		PracticeMapActivity plain = build(map, PracticeMapActivity.class);
		assertEquals("Abdali Family Clinic Map", plain.getTitle());
		assertEquals("Abdali Family Clinic\n31.9632, 35.9106", ((TextView) content(plain)).getText().toString());
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(plain.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(plain.getPackageManager()).addIntentFilterForActivity(maps, geo);
		PracticeMapActivity handed = build(map, PracticeMapActivity.class);
		String where = shadowOf(handed).getNextStartedActivity().getDataString();
		assertTrue(where, where.startsWith("geo:31.9632,35.9106?q=31.9632,35.9106(Abdali"));
		assertTrue(handed.isFinishing());
	}

	/** A fresh patient, registered at the stand-in, its session kept as RegisterActivity does. */
	private static String register() throws JSONException {
		String email = "appts" + System.nanoTime() + "@example.com";
		String token = registerPatient("first_name=Ayla&last_name=Test&gender=female"
				+ "&birthday=1990-01-01&password=secret123&password_confirmation=secret123&phone=%2B962-790000000&email=" + email)
				.getString("authentication_token");
		SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
		session.createLoginSession(email, token);
		session.createCountry("jo");
		return token;
	}

	private static void book(String token, int provider, String time, String more) throws JSONException {
		JSONObject answer = call("POST", "en/apis/v1/appointments", "locale=en&token=" + token
				+ "&provider_id=" + provider + "&day=" + DAY + "&start_time=" + time + more);
		assertTrue(answer.toString(), answer.has("appointment"));
	}

	private static HomeActivity home(int index) {
		return build(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("index", index), HomeActivity.class);
	}

	/** Opens the first of the given number of upcoming rows. */
	private static AppointmentDetailsActivity details(int rows) {
		return build(click(list(home(3), R.id.history_list_view, rows), 0), AppointmentDetailsActivity.class);
	}

	private static <T extends Activity> T build(Intent intent, Class<T> type) {
		T activity = TestSupport.buildActivity(type, intent);
		waitFor("idle", () -> true);
		return activity;
	}

	private static ListView list(Activity activity, int id, int rows) {
		waitFor(rows + " rows", () -> {
			ListView list = activity.findViewById(id);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
		});
		return activity.findViewById(id);
	}

	private static void scrollToEnd(ListView list) {
		int total = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		((AbsListView.OnScrollListener) list).onScroll(list, total - 5, 5, total);
	}

	private static Intent click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** Each row as "doctor | time". */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.history_doctor_name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.history_time)).getText());
		}
		return out;
	}

	/** The first rows of the patient's list at the stand-in, as rows() gives them. */
	private static List<String> expected(String token, String path, int rows) throws JSONException {
		JSONArray all = call("GET", "en/apis/v1/" + path + "&per_page=50&token=" + token, null)
				.getJSONArray(path.startsWith("pending") ? "pending_appointments" : "appointments");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < Math.min(rows, all.length()); i++) {
			JSONObject a = all.getJSONObject(i);
			out.add(a.getJSONObject("provider").getString("full_name_with_title") + " | " + (a.has("start_time")
					? HistoryAdapter.convert(a.getString("start_time")) + " at " + a.getString("day") : a.getString("preferred_day")));
		}
		return out;
	}

	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Phone, website, map, email and gallery icons: V shown, G gone. */
	private static String icons(View info) {
		StringBuilder out = new StringBuilder();
		for (int id : new int[] {R.id.info_phone, R.id.info_website, R.id.info_map, R.id.info_email, R.id.info_gallery})
			out.append(info.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
		return out.toString();
	}

	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
