package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavio.controller.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, registration and My account against the stand-in, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SessionManager session = new SessionManager(app);

	@Test
	public void loginWithGoodCredentials() throws Exception {
		LoginActivity login = open(home(), 1, LoginActivity.class);
		assertEquals(titles(R.array.not_logged), drawer());
		submitLogin(login, "patient@example.com", "password123");
		TestSupport.waitFor("login", login::isFinishing);
		assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("msg", 0));
		assertEquals("Welcome Mansour!", ShadowToast.getTextOfLatestToast());
		assertEquals(TestSupport.call("POST", "en/apis/v1/login", "email=patient%40example.com&password=password123")
				.getString("token"), session.getToken());
		assertTrue(session.isLoggedIn());
		assertEquals(titles(R.array.activityes), drawer());
	}

	@Test
	public void shortOrEmptyLoginFieldsSendNothing() {
		LoginActivity login = open(home(), 1, LoginActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		submitLogin(login, "", "");
		assertEquals(app.getString(R.string.error_field_required), error(login, R.id.email));
		assertEquals(app.getString(R.string.error_field_required), error(login, R.id.password));
		submitLogin(login, "patient@example.com", "pas");
		assertEquals(app.getString(R.string.error_invalid_password), error(login, R.id.password));
		TestSupport.waitFor("idle", () -> true);
		// No request was queued: LoginRequest opens its progress dialog first.
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
		assertFalse(session.isLoggedIn());
	}

	@Test
	public void wrongPasswordAndReceptionistAreRefused() {
		LoginActivity login = open(home(), 1, LoginActivity.class);
		submitLogin(login, "patient@example.com", "wrongpass");
		TestSupport.waitFor("server error", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
		submitLogin(login, "reception@example.com", "password123");
		TestSupport.waitFor("refusal", () -> app.getString(R.string.error_receptionist)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(session.isLoggedIn());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Faults: a login answer that isn't JSON, or that lacks a field, ends the wait with the server error. */
	@Test
	public void loginAnswerNotJsonOrIncompleteEndsTheWait() {
		LoginActivity login = open(home(), 1, LoginActivity.class);
		for (String answer : new String[] {"<html>Bad gateway</html>", "{\"person_type\":\"Patient\"}"})
			TestSupport.replying("/login", answer, () -> {
				ShadowToast.reset();
				submitLogin(login, "patient@example.com", "password123");
				TestSupport.waitFor("server error", () -> app.getString(R.string.internal_server_error)
						.equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			});
		assertFalse(login.isFinishing());
		assertFalse(session.isLoggedIn());
	}

	@Test
	public void registerFromJordanLogsIn() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("jo");
		LoginActivity login = open(home(), 1, LoginActivity.class);
		click(login, R.id.register_button);
		Intent started = TestSupport.nextStartedIntent(login, RegisterActivity.class);
		RegisterActivity register = TestSupport.buildActivity(RegisterActivity.class, started);
		assertEquals("+962", text(register, R.id.phone_number_code));
		assertEquals(View.VISIBLE, register.findViewById(R.id.phone_number_code_Text_view).getVisibility());
		String email = "reg" + System.nanoTime() + "@example.com";
		fillRegistration(register, email, "secret123", "secret123");
		click(register, R.id.register_button);
		TestSupport.waitFor("registration", register::isFinishing);
		assertEquals("Welcome Khalil!", ShadowToast.getTextOfLatestToast());
		JSONObject patient = TestSupport.call("GET", "en/apis/v1/patients/" + session.getToken(), null).getJSONObject("patient");
		assertEquals(email + " Omar female 1992-03-5 +962-791234567", fields(patient, "email", "first_name", "gender",
				"birthday", "phone"));
		assertTrue(session.isLoggedIn());
		assertEquals(titles(R.array.activityes), drawer());
		// The login screen passes the registration's success on to its own caller.
		shadowOf(login).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("msg", 0));
	}

	/** Fault: outside Jordan the phone is sent after its calling code as typed. */
	@Test
	public void registerOutsideJordanKeepsThePhone() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		RegisterActivity register = open(home(), 2, RegisterActivity.class);
		assertEquals("+1", text(register, R.id.phone_number_code));
		fillRegistration(register, "reg" + System.nanoTime() + "@example.com", "secret123", "secret123");
		click(register, R.id.register_button);
		TestSupport.waitFor("registration", register::isFinishing);
		assertEquals("+1-0791234567", TestSupport.call("GET", "en/apis/v1/patients/" + session.getToken(), null)
				.getJSONObject("patient").getString("phone"));
	}

	@Test
	public void registrationChecksShowTheirErrors() {
		RegisterActivity register = open(home(), 2, RegisterActivity.class);
		click(register, R.id.register_button);
		String required = app.getString(R.string.error_field_required);
		for (int id : new int[] {R.id.first_name, R.id.last_name, R.id.email, R.id.password, R.id.re_enter_password,
				R.id.birthday, R.id.phone_number})
			assertEquals(required, error(register, id));
		fillRegistration(register, "no-at.example.com", "short", "short");
		click(register, R.id.register_button);
		assertEquals(app.getString(R.string.error_invalid_email), error(register, R.id.email));
		assertEquals(app.getString(R.string.error_invalid_password), error(register, R.id.password));
		fillRegistration(register, "ok@example.com", "secret123", "secret124");
		click(register, R.id.register_button);
		assertNull(error(register, R.id.email));
		assertEquals(app.getString(R.string.error_password_not_match), error(register, R.id.password));
		assertEquals(app.getString(R.string.error_password_not_match), error(register, R.id.re_enter_password));
		TestSupport.waitFor("idle", () -> true);
		// Nothing was sent: register() would open its progress dialog after the last date picker.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		assertFalse(register.isFinishing());
	}

	@Test
	public void takenEmailShowsServerError() {
		RegisterActivity register = open(home(), 2, RegisterActivity.class);
		fillRegistration(register, "patient@example.com", "secret123", "secret123");
		click(register, R.id.register_button);
		TestSupport.waitFor("server error", () -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
		assertFalse(session.isLoggedIn());
	}

	@Test
	public void myAccountSavesEdits() throws Exception {
		String email = "acc" + System.nanoTime() + "@example.com";
		String token = TestSupport.registerPatient("first_name=Rami&last_name=Saleh&gender=male"
				+ "&birthday=1980-01-02&email=" + email + "&password=secret123&password_confirmation=secret123&phone=1")
				.getString("authentication_token");
		session.createLoginSession(email, token);
		HomeActivity home = home();
		HomeActivity.mDrawerList.performItemClick(null, 5, 0);
		TestSupport.waitFor("profile", () -> "Rami".equals(text(home, R.id.my_account_first_name)));
		assertEquals("Saleh", text(home, R.id.my_account_last_name));
		assertEquals("1980-01-02", text(home, R.id.my_account_birthday));
		assertEquals(email, text(home, R.id.my_account_email));
		assertEquals(0, ((Spinner) home.findViewById(R.id.my_account_spinner_gander)).getSelectedItemPosition());

		type(home, R.id.my_account_first_name, "Ramiz");
		((Spinner) home.findViewById(R.id.my_account_spinner_gander)).setSelection(1);
		pickDate(home.findViewById(R.id.my_account_birthday), 1981, 10, 23);
		click(home, R.id.update_button);
		TestSupport.waitFor("saved", () -> app.getString(R.string.updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject patient = TestSupport.call("GET", "en/apis/v1/patients/" + token, null).getJSONObject("patient");
		assertEquals("Ramiz Saleh female 1981-11-23", fields(patient, "first_name", "last_name", "gender", "birthday"));

		HomeActivity again = home();
		HomeActivity.mDrawerList.performItemClick(null, 5, 0);
		TestSupport.waitFor("profile again", () -> "Ramiz".equals(text(again, R.id.my_account_first_name)));
		assertEquals("1981-11-23", text(again, R.id.my_account_birthday));
		assertEquals(1, ((Spinner) again.findViewById(R.id.my_account_spinner_gander)).getSelectedItemPosition());

		type(again, R.id.my_account_last_name, "");
		click(again, R.id.update_button);
		assertEquals(app.getString(R.string.error_field_required), error(again, R.id.my_account_last_name));
		TestSupport.waitFor("idle", () -> true);
		assertEquals("Saleh", TestSupport.call("GET", "en/apis/v1/patients/" + token, null)
				.getJSONObject("patient").getString("last_name"));
	}

	private static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestSupport.waitFor("search lists", TestSupport::searchListsLoaded);
		return home;
	}

	/** Clicks a drawer entry and builds the activity that it starts. */
	private static <T extends Activity> T open(HomeActivity home, int entry, Class<T> type) {
		HomeActivity.mDrawerList.performItemClick(null, entry, 0);
		return TestSupport.buildActivity(type, TestSupport.nextStartedIntent(home, type));
	}

	private List<String> titles(int array) {
		return Arrays.asList(app.getResources().getStringArray(array));
	}

	private static List<String> drawer() {
		ListView list = HomeActivity.mDrawerList;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_name))
					.getText().toString());
		return titles;
	}

	private static void submitLogin(LoginActivity login, String email, String password) {
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		click(login, R.id.login_button);
	}

	private static void fillRegistration(RegisterActivity register, String email, String password, String again) {
		type(register, R.id.first_name, "Omar");
		type(register, R.id.last_name, "Khalil");
		type(register, R.id.email, email);
		type(register, R.id.password, password);
		type(register, R.id.re_enter_password, again);
		type(register, R.id.phone_number, "0791234567");
		((Spinner) register.findViewById(R.id.spinner_gander)).setSelection(1);
		pickDate(register.findViewById(R.id.birthday_image), 1992, 2, 5);
	}

	/** Opens the date picker with a click and sets the date with its OK button. */
	private static void pickDate(View opener, int year, int month, int day) {
		opener.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("date set", () -> !dialog.isShowing());
	}

	private static String fields(JSONObject object, String... keys) {
		StringBuilder out = new StringBuilder();
		for (String key : keys)
			out.append(out.length() == 0 ? "" : " ").append(object.optString(key));
		return out.toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Null while there is no such view yet (a fragment still to come), which the waits here rely on; TestSupport.text fails instead. */
	private static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static String error(Activity activity, int id) {
		CharSequence error = ((TextView) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}
}
