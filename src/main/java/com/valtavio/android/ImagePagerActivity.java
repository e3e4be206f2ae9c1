/*
 * Shows a swipeable set of full-screen images from a list of URLs. The pager is built in code and
 * becomes the content view. Each page is an ImageView that Picasso fills when the page is created,
 * and the view itself is the page's key, so it is removed from the container when the pager drops
 * it.
 */
package com.valtavio.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A practice's gallery: extras "images" (the URLs), "pos" (the page to open on) and "title".
 */
public class ImagePagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		// The "images" extra must be present, because getCount reads this list directly.
		final ArrayList<String> images = getIntent().getStringArrayListExtra("images");

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImagePagerActivity.this);
				String url = images.get(position);
				// Picasso rejects an empty path; null just leaves the page blank.
				Picasso.with(ImagePagerActivity.this)
						.load(url.isEmpty() ? null : url).into(imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// This runs after setAdapter so the position can take effect. A missing "pos" opens the
		// first page, and ViewPager clamps positions past the last page.
		pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
		setContentView(pager);
	}
}
