/*
 * A FragmentActivity that runs the app's navigation drawer and swaps screens into the content
 * frame. The drawer titles and icons depend on the login state read from SessionManager at
 * creation. selectItem turns a drawer position into a fragment replacement or an activity launch,
 * and records it in index. Back from any position other than 0 returns to search, while Back from
 * position 0 finishes. Logging out from the drawer rebuilds the list with the logged-out entries
 * and goes to search.
 */
package com.valtavio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.valtavio.adapter.MainListViewAdapter;
import com.valtavio.controller.DatabaseHelper;
import com.valtavio.controller.SessionManager;
import com.valtavio.utils.Utils;
import com.valtavio.utils.Values;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends FragmentActivity {

	private DrawerLayout mDrawerLayout;
	/**
	 * Kept static so that both the list and its adapter can be swapped in place when the user logs
	 * out.
	 */
	public static MainListViewAdapter	 listAdapter;
	public static ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
 	public static Context mContext;
	public static Boolean isLogged;
	private CharSequence mDrawerTitle, mTitle;
	public static String[] actionBarTitles;
	/**
	 * Icons handed to MainListViewAdapter together with the logged-in titles, with nine entries
	 * here and three in icons_logout.
	 */
	public static int[] icons_logged = {R.drawable.list_search,R.drawable.list_my_doctors, R.drawable.list_history,R.drawable.list_incoming, R.drawable.list_pending, R.drawable.list_my_account, R.drawable.list_login, R.drawable.list_my_account, R.drawable.list_my_account };
	public static int[] icons_logout = {R.drawable.list_search, R.drawable.list_login, R.drawable.list_my_account };
	AlertDialog.Builder builder;
	DatabaseHelper databaseHelper,helper;
	Boolean US_CA = false;
	String locale = null;
	 StringBuilder body;
	 String subject,url,methodName;
	/**
	 * The drawer position that is currently shown. It starts from the optional "index" intent
	 * extra, defaulting to 0, and is read by onBackPressed.
	 */
	int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Utils gets the application context here; HistoryActivity later replaces it with its host
		// activity.
		mContext = getApplicationContext();
		Utils.mContext=mContext;
		
		/** Build Alert Dialog */
		builder = new AlertDialog.Builder(getApplicationContext());

		databaseHelper = new DatabaseHelper(getApplicationContext());

		/** GET THE INDEX ITEM FROM INTENT */
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Lets a caller open this activity directly on a particular drawer entry.
			index = extras.getInt("index", 0);

		}
		SessionManager mSessionManager = new SessionManager(
				getApplicationContext());

		// Check if user is logged in
		isLogged = mSessionManager.isLoggedIn();

		// Both titles start as the activity title. Opening the drawer shows mDrawerTitle, and
		// closing it restores mTitle, which setTitle keeps up to date.
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the custom shadow to be displayed at the start of the drawer list
		// overlay
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Creates a list based on the user logged-in status
		if (isLogged) {
			// The logged-in and logged-out title arrays give different positions, so the meaning
			// of each selectItem position depends on isLogged.
			actionBarTitles = getResources().getStringArray(R.array.activityes);
			listAdapter = new MainListViewAdapter(getApplicationContext(),
					actionBarTitles, icons_logged);
		} else {

			actionBarTitles = getResources().getStringArray(R.array.not_logged);
			listAdapter = new MainListViewAdapter(getApplicationContext(),
					actionBarTitles, icons_logout);

		}

		mDrawerList.setAdapter(listAdapter);
		// for On click
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The home button must be enabled for the drawer toggle to receive taps on the app icon.
		getActionBar().setHomeButtonEnabled(true);
		// Set drawer toggle in ActionBar
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);

				// Invalidating makes the framework rebuild the options menu each time the drawer
				// opens or closes.
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {

				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		/**
		 * Show the selected item in the center frame on first creation only;
		 * when savedInstanceState is set the frame is not created again.
		 * */
		if (savedInstanceState == null)
			selectItem(index);

		// Created from the application context.
		helper = new DatabaseHelper(getApplicationContext()
				.getApplicationContext());


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// For example, from History (position 2) Back shows search and resets index to 0, and a
		// second Back finishes the activity.
		if (index != 0) {
			System.out.println("GO TO Search !" + index);
			Fragment mFragment = new SearchFragment();

			FragmentManager mFragmentManager = getFragmentManager();
			mFragmentManager.beginTransaction()
					.replace(R.id.content_frame, mFragment).commit();

			// Restores the title and checked row of position 0 and closes the drawer, as
			// selectItem(0) does.
			setTitle(actionBarTitles[0]);
			mDrawerList.setItemChecked(0, true);
			mDrawerLayout.closeDrawer(mDrawerList);
			index = 0;
		}

		else {
			System.out.println("GO TO Finish !" + index);

			finish();

		}
	}

	/**
	 * Maps a drawer position to a screen for the current login state. index is set first, even for
	 * entries that start another activity, so a later Back returns to search instead of finishing.
	 */
	public void selectItem(int position) {

		index = position;
		// Check if user is logged in
		if (isLogged) {
			
			switch (position) {
			// In the logged-in list, position 0 is search.
			case 0:
				// Home
				Fragment mFragment = new SearchFragment();
				//
				FragmentManager mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();

				setTitle(actionBarTitles[position]);
				break;
			case 1:
				// My doctors
				Intent mIntent = new Intent(this, SearchResultFragment.class);
				Bundle mBundle = new Bundle();
				// The next screen is set up through these static fields before it starts:
				// my-doctors mode plus the query built by getHashMap.
				SearchResultFragment.SeatchType = false;
				SearchResultFragment.hashMap = getHashMap();

				mIntent.putExtra("title",
						getResources().getString(R.string.title_activity_my_doctor_fragment));
				startActivity(mIntent);

				break;
			// History and Upcoming use the same fragment and differ only in the "time" argument it
			// sends to the server.
			case 2:
				// History
				mFragment = new HistoryActivity();
				mBundle = new Bundle();
				mBundle.putString("time", "history"); // Put value here
				mFragment.setArguments(mBundle);
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();

				
				setTitle(actionBarTitles[position]);
				break;
			case 3:
				// Upcoming
				mFragment = new HistoryActivity();
				 mBundle = new Bundle();
				mBundle.putString("time", "upcoming"); // Put value here
				mFragment.setArguments(mBundle);
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();
				setTitle(actionBarTitles[position]);
				break;
			case 4:
				// Pending
				mFragment = new PendingAppointmentActivity();
				mBundle = new Bundle();
				mFragment.setArguments(mBundle);
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();
				// The title comes from a separate string resource, not from the drawer titles.
				setTitle(getResources().getString(R.string.dialog_panding_title));
				break;
			case 5:
				// My Account
				mFragment = new AccountActivity();
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();
				setTitle(actionBarTitles[position]);
				break;
			// isLogged must be false before the recursive selectItem(0), so that call takes the
			// logged-out branch and its list. The return then skips the check and close below for
			// position 6 in the new, shorter list.
			case 6:
				// Logout
				SessionManager mSessionManager = new SessionManager(
						getApplicationContext());
				mSessionManager.logoutUser();
				actionBarTitles = getResources().getStringArray(
						R.array.not_logged);
				listAdapter = new MainListViewAdapter(getApplicationContext(),
						actionBarTitles, icons_logout);
				mDrawerList.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				isLogged = false;
				selectItem(0);
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.sighed_out),
						Toast.LENGTH_LONG).show();
				// selectItem(0) has checked search in the new list and closed the drawer.
				return;

			// Any other logged-in position shows search, titled with that position's entry.
			default:
				// Home(Search)
				mFragment = new SearchFragment();
				//
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();

				setTitle(actionBarTitles[position]);
				break;
			}
			// Don't forget to check it or uncheck it and close it
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
			
		} else {
			// Logged-out positions: 0 is search, 1 is login and 2 is register.
			switch (position) {
			case 0:
				// Home
				Fragment mFragment = new SearchFragment();
				
				FragmentManager mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();

				setTitle(actionBarTitles[position]);
				break;
			// Login and Register start separate activities, and the drawer still marks their row
			// as checked.
			case 1:
				// Login
				Intent mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
				break;

			case 2:
				// Register
				mIntent = new Intent(this, RegisterActivity.class);
				startActivity(mIntent);
				break;

	

			default:
				// Home
				mFragment = new SearchFragment();
				mFragmentManager = getFragmentManager();
				mFragmentManager.beginTransaction()
						.replace(R.id.content_frame, mFragment).commit();
				setTitle(actionBarTitles[position]);
				break;
			}
			// Don't forget to check it or uncheck it and close it
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Builds the my-doctors query: blank filters, the session token, "my_doctors" set to true, and
	 * the day after today as "day". When Utils.US_CA is set it adds an empty zip_code, otherwise
	 * an empty state.
	 */
	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	public HashMap<String, String> getHashMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("name", "");
		hashMap.put("provider_type_id", "");
		hashMap.put("country", "");
		hashMap.put("practice_id", Values.practiceId);
		hashMap.put("detailed_ratings", "true");
		SessionManager mSessionManager = new SessionManager(
				getApplicationContext());
		hashMap.put("token", mSessionManager.getToken());
		hashMap.put("detailed_ratings", "true");
		hashMap.put("insurance_id", "");
		// getCurrentDate already gives tomorrow as yyyy-MM-dd; Utils.parseJsonDate converts it for
		// the request.
		hashMap.put("day", Utils.parseJsonDate(getCurrentDate()));
		hashMap.put("my_doctors", "true");

		if (Utils.US_CA)
			hashMap.put("zip_code", "");
		else
			hashMap.put("state", "");

		return hashMap;
	}

	/**
	 * Formats today as yyyy-MM-dd and has Utils.addDays move it forward by one day.
	 */
	private String getCurrentDate() {
		Date today = new Date();
		String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
		formattedDate = Utils.addDays(formattedDate, 1);
		return formattedDate;

	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Every drawer tap goes through selectItem with the tapped row's position.
			selectItem(position);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// mTitle is stored so that onDrawerClosed can restore this title after the drawer is
		// shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// syncState runs here, after any saved drawer state is restored, so the indicator matches
		// whether the drawer is open.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The toggle is told about configuration changes so its drawer indicator keeps up.
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

}
