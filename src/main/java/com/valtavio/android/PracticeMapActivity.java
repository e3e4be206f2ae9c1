/*
 * Reads a Practice from the intent and shows its name and coordinates as plain text. It then tries
 * to open those coordinates as a geo: URI in another app, and closes itself when such an app
 * exists.
 */
package com.valtavio.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.valtavio.model.Practice;

/**
 * Stand-in for a map screen (no map renderer can be had): shows the practice's name and
 * coordinates as text, and hands them on as a geo: view intent when an app can take it.
 * Extras: "practice"; "title", "latitude" and "longitude" are optional.
 */
public class PracticeMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Practice practice = (Practice) intent.getSerializableExtra("practice");
		String name = practice.getPractice_name();
		// Explicit extras win over the practice's own coordinates even when they are empty, since
		// only their presence is checked.
		String latitude = intent.hasExtra("latitude") ? intent.getStringExtra("latitude") : practice.getLatitude();
		String longitude = intent.hasExtra("longitude") ? intent.getStringExtra("longitude") : practice.getLongitude();
		setTitle(intent.hasExtra("title") ? intent.getStringExtra("title") : name);

		TextView text = new TextView(this);
		text.setText(name + "\n" + latitude + ", " + longitude);
		setContentView(text);

		String where = latitude + "," + longitude;
		Intent geo = new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + where + "?q=" + where + "(" + Uri.encode(name) + ")"));
		// With empty coordinates, or no app that handles the URI, this text screen stays.
		// Otherwise it hands off and finishes, so Back skips it.
		if (!latitude.isEmpty() && !longitude.isEmpty()
				&& geo.resolveActivity(getPackageManager()) != null) {
			startActivity(geo);
			finish();
		}
	}
}
