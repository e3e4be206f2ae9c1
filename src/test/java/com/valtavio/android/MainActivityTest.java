/*
 * Starts the app from the manifest's launcher intent and checks the first run: MainActivity loads
 * the insurance, state and speciality lists, opens HomeActivity, fills its spinners and stores the
 * lists in the database. A second test makes the list calls return no arrays and only requires the
 * splash to still open HomeActivity. show() and collect() print each visible screen's texts by
 * walking its view tree.
 */
package com.valtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavio.controller.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric launches the manifest's launcher against the stand-in, as the app's host does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

	@Test
	public void firstRunLoadsListsAndOpensSearch() throws JSONException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valtavio.android");
		// The launcher intent must name MainActivity, the entry point the test drives.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show("splash", splash);
		HomeActivity home = TestSupport.openNextStarted(splash, HomeActivity.class);
		Spinner insurances = home.findViewById(R.id.spinner_insurance);
		Spinner states = home.findViewById(R.id.spinner_city);
		Spinner specialities = home.findViewById(R.id.spinner_speciality);
		// More than one item is required because item 0 is always the prompt.
		TestSupport.waitFor("filled spinners", () -> insurances.getCount() > 1 && states.getCount() > 1
				&& specialities.getCount() > 1);
		show("home", home);

		assertEquals(prompted(R.string.select_insurance, "insurances", "insurances"), TestSupport.spinnerItems(insurances));
		assertEquals(prompted(R.string.select_state, "states", "states"), TestSupport.spinnerItems(states));
		assertEquals(prompted(R.string.select_speciality, "provider_types?practice_id=", "provider_types"),
				TestSupport.spinnerItems(specialities));
		DatabaseHelper db = new DatabaseHelper(home);
		// The database count is the spinner count minus the prompt, so every listed name must be
		// stored.
		assertEquals(insurances.getCount() - 1, db.getInsurancesCount());
		assertEquals(states.getCount() - 1, db.getStatesCount());
		assertEquals(specialities.getCount() - 1, db.getProviderTypeCount());
	}

	/** Faults: first-run lists that come back without their arrays still let the splash open search. */
	@Test
	public void firstRunWithListsMissingStillOpensSearch() {
		// For the length of the block, requests whose path matches insurances or provider_types
		// are answered with an empty object.
		TestSupport.replying("insurances|provider_types", "{}", () -> {
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Only requires that HomeActivity is eventually started.
			TestSupport.awaitNextStartedIntent(splash, HomeActivity.class);
		});
	}

	private static List<String> prompted(int prompt, String path, String key) throws JSONException {
		List<String> names = new ArrayList<>();
		names.add(RuntimeEnvironment.getApplication().getString(prompt));
		names.addAll(TestSupport.standInNames(path, key));
		return names;
	}

	/** Prints the texts that a screen shows, as the start command's output. */
	static void show(String screen, Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("[" + screen + "] " + activity.getTitle() + ": " + texts);
	}

	private static void collect(View view, List<String> texts) {
		// Skips hidden views and everything under them, so only what a user would see is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A spinner is recorded as one entry holding all its items, and its children are not
		// visited.
		if (view instanceof Spinner && ((Spinner) view).getCount() > 0) {
			texts.add(TestSupport.spinnerItems((Spinner) view).toString());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
