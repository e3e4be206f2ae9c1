/*
 * Shows one practice that the caller passes as a serialized "practice" extra: its name, logo,
 * description and address, a row of contact icons, and a three-cell grid for its doctors, gallery
 * and map. onCreate must read the practice before initUI, which finds the views and attaches the
 * click handlers. initUI must run before getPractices, which fills those views and hides any icon
 * whose value is empty. Nothing is fetched here; the doctors cell passes search filters to
 * SearchResultFragment through static fields and opens it.
 */
package com.valtavio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavio.controller.SessionManager;
import com.valtavio.model.Practice;
import com.valtavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PracticesActivity extends Activity {

	private ImageView mImageViewPhone;
	private ImageView mImageViewEmail;
	private ImageView mImageViewWebsite;
	private ImageView mImageViewMaps;
	private ImageView mImageViewGallery;
	private LayoutInflater mInflater = null;
	private LinearLayout mLayoutDoctor;
	private GridView mGridView;
	private LinearLayout mProgress;
	private ImageView practicesImage;
	private TextView mTextViewPracticesName;
	private TextView mTextViewAddress1;
	private TextView mTextViewAddress2;
	private TextView mTextViewDescription;
	private Practice practice;
	/**
	 * titles and icons are parallel arrays: index 0 is doctors, 1 gallery and 2 maps, and the grid
	 * click switch uses the same positions.
	 */
	private int titles[] = { R.string.doctors, R.string.gallery, R.string.maps};
	private int icons[] = {R.drawable.doctors, R.drawable.gallery, R.drawable.map};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practices);
		// The extras and their "practice" entry must be present, since every later step reads this
		// object.
		practice = (Practice) getIntent().getExtras().getSerializable("practice");
		String title = practice.getPractice_name();
		setTitle(title);
		initUI();
		getPractices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.practices, menu);
		return true;
	}

	private void initDoctorInfo() {
		mLayoutDoctor = (LinearLayout) findViewById(R.id.doc_info_practices);
		mImageViewPhone = (ImageView) mLayoutDoctor.findViewById(R.id.info_phone);
		mImageViewEmail = (ImageView) mLayoutDoctor.findViewById(R.id.info_email);
		mImageViewWebsite = (ImageView) mLayoutDoctor.findViewById(R.id.info_website);
		mImageViewMaps = (ImageView) mLayoutDoctor.findViewById(R.id.info_map);
		mImageViewGallery = (ImageView) mLayoutDoctor.findViewById(R.id.info_gallery);
		mImageViewMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),PracticeMapActivity.class);
				intent.putExtra("practice",practice);
				startActivity(intent);
			}
		});
		mImageViewPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the public phone filled in; the user still
				// places the call.
				Uri mUri = Uri.parse("tel:" + practice.getPublicPhone());
				Intent mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				startActivity(mIntent);
			}
		});

		mImageViewWebsite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(practice.getWebsite()));
				startActivity(i);
			}
		});
		// With no images the gallery icon is hidden here, so its click handler below runs only
		// when images exist.
		if (practice.getImages().size() == 0) {
			mImageViewGallery.setVisibility(View.GONE);
		}
		mImageViewGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),ImagePagerActivity.class);
				intent.putExtra("images" , practice.getImages());
				// The pager opens on the first image.
				intent.putExtra("pos",0);
				intent.putExtra("title", practice.getPractice_name() + " Gallery");
				startActivity(intent);
			}
		});
		mImageViewEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI opens a mail draft to the practice email with
				// the email_title subject, through a chooser.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",practice.getEmail(), null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_title));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

	}

	private void initUI() {
		mTextViewPracticesName = (TextView) findViewById(R.id.practice_name);
		mTextViewPracticesName.setText(practice.getPractice_name());
		mTextViewAddress1 = (TextView) findViewById(R.id.practice_address1);
		mTextViewAddress2 = (TextView) findViewById(R.id.practice_address2);
		mProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
		initDoctorInfo();
		practicesImage = (ImageView) findViewById(R.id.practice_image);
		mTextViewDescription = (TextView) findViewById(R.id.practice_description);
		mGridView = (GridView) findViewById(R.id.practice_tools);
		// The adapter constructor also sets the activity's mInflater, which getView relies on.
		mGridView.setAdapter(new practicesAdapter(getApplicationContext(), icons, titles));
		onClickGridView();
	}

	private void onClickGridView() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {
				// Position 0 opens the doctor search, 1 opens the gallery or shows a no-images
				// toast, and 2 opens the map with a title and coordinates.
				switch (postion) {
				case 0:
					getProvider();
					break;
				case 1:
					if (practice.getImages().size() == 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.no_images),
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(PracticesActivity.this,ImagePagerActivity.class);
						intent.putExtra("images" , practice.getImages());
						intent.putExtra("pos",0);
						intent.putExtra("title", practice.getPractice_name() + " Gallery");
						startActivity(intent);
						
					}
					break;

				case 2:
					Intent intent = new Intent(PracticesActivity.this,PracticeMapActivity.class);
					intent.putExtra("practice",practice);
					intent.putExtra("title", practice.getPractice_name() + " Map");
					intent.putExtra("latitude",practice.getLatitude());
					intent.putExtra("longitude",practice.getLongitude());
					startActivity(intent);
					break;
				}
			}
		});
	}

	/**
	 * Filters for the doctor search: unused ones are empty strings, practice_id limits results to
	 * this practice, detailed_ratings is "true" and day is tomorrow. Either zip_code or state is
	 * included, chosen by Utils.US_CA.
	 */
	private HashMap<String, String> getHashMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("name","");
		hashMap.put("provider_type_id","");
		hashMap.put("country", "");
		hashMap.put("practice_id", String.valueOf(practice.getId()));
		hashMap.put("detailed_ratings", "true");
		hashMap.put("token", new SessionManager(getApplicationContext()).getToken());
		hashMap.put("insurance_id","");
		hashMap.put("day", Utils.parseJsonDate(getCurrentDate()));
		hashMap.put("my_doctors","");
		if (Utils.US_CA)
			hashMap.put("zip_code", "");
		else
			hashMap.put("state","");
		return hashMap;
	}

	/**
	 * Today is formatted as yyyy-MM-dd and moved one day ahead by Utils.addDays.
	 */
	private String getCurrentDate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String stringDate = sdf.format(date);
		stringDate = Utils.addDays(stringDate, 1);
		return stringDate;
	}

	/**
	 * The progress layout is shown and hidden in the same call, since all values come from the
	 * practice already in memory.
	 */
	private void getPractices() {
		mProgress.setVisibility(View.VISIBLE);
		String address1 = "";
		String address2 = "";
		mTextViewDescription.setText(Utils.isStringNull(practice.getDescription()));
		if (practice.getEmail() == "")
			mImageViewEmail.setVisibility(View.GONE);
		String street = practice.getStreetNumber();
		String city = practice.getCity();
		String state = practice.getState();
		String zipCode = practice.getZipCode();
		// street, city, state and zip must be non-null, because isEmpty is called on each. The
		// first line is the street alone; the second joins whichever of city, state and zip are
		// non-empty with ", ".
		if (!street.isEmpty() ) {
			address1 = street;
		}
		if (!city.isEmpty())
			address2 = city;
		if (!state.isEmpty() && address2.length() > 0) {
			address2 += ", " + state;
		} else if (!state.isEmpty()) {
			address2 = state;
		}
		// Example: city "", state "ON" and zip "K1A" give "ON, K1A", while city "Springfield",
		// state "" and zip "K1A" give "Springfield, K1A".
		if (!zipCode.isEmpty() && address2.length() > 0) {
			address2 += ", " + zipCode;
		} else if (!zipCode.isEmpty()) {
			address2 = zipCode;
		}

		mTextViewAddress1.setText(address1);
		mTextViewAddress2.setText(address2);
		Picasso.with(getApplicationContext())
		.load(practice.getLogo())
		.transform(Utils.mTransformation)
        .into(practicesImage);

		// Each contact icon is hidden when its value is empty; the map icon needs both latitude
		// and longitude.
		if (practice.getPublicPhone().isEmpty())
			mImageViewPhone.setVisibility(View.GONE);
		if (practice.getWebsite().isEmpty())
			mImageViewWebsite.setVisibility(View.GONE);
		if(practice.getLongitude().isEmpty() || practice.getLatitude().isEmpty()){
			mImageViewMaps.setVisibility(View.GONE);
		}
		if (practice.getEmail().isEmpty())
			mImageViewEmail.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * SearchResultFragment reads its filters from static fields, so they are set before the intent
	 * starts it, with SeatchType set to false.
	 */
	public void getProvider(){
		SearchResultFragment.hashMap = getHashMap();
		SearchResultFragment.SeatchType = false;
		Intent intent = new Intent(this,SearchResultFragment.class);
		intent.putExtra("title", practice.getPractice_name() + " "+getResources().getString(R.string.doctors));
		startActivity(intent);
		
	}

	/**
	 * Fixed adapter for the three tool cells; each item and each id is simply its position.
	 */
	class practicesAdapter extends BaseAdapter {

		private Context context;
		private int[] icons;
		private int[] titles;

		public practicesAdapter(Context context, int[] icons, int[] titles) {
			this.context = context;
			this.icons = icons;
			this.titles = titles;
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count comes from icons, so titles must be at least as long.
			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, and only its text and icon are replaced.
			if (convertView == null) 
				convertView = mInflater.inflate(R.layout.practice_row, null);

			TextView title = (TextView) convertView.findViewById(R.id.practice_title);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.practice_icon);
			title.setText(context.getString(titles[position]));
			imageView.setImageResource(icons[position]);
			return convertView;
		}
	}

}
