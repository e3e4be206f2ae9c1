/*
 * Feeds a list widget from two parallel arrays, where titles[i] and icons[i] (a drawable resource
 * id) make up row i. getCount takes its size from titles alone, so icons must be at least as long.
 * getView reuses the passed-in row when there is one and inflates main_list_row otherwise.
 */
package com.valtavio.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavio.android.R;

public class MainListViewAdapter extends BaseAdapter {
	Context context;
	String[] titles;
	int[] icons;
	/**
	 * Static and shared by all instances; each construction replaces it.
	 */
	static LayoutInflater inflater = null;

	public MainListViewAdapter(Context context, String[] titles, int[] icons) {
		this.context = context;
		this.titles = titles;
		this.icons = icons;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return titles.length;
	}

	@Override
	public Object getItem(int postion) {

		return titles[postion];
	}

	@Override
	public long getItemId(int position) {

		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.main_list_row, null);
		}
		// Bound on every call: a recycled row arrives holding another position's title and icon.
		TextView title = (TextView) vi.findViewById(R.id.list_item_name);
			title.setText(titles[position]);
			ImageView mImageView = (ImageView) vi.findViewById(R.id.list_item_image_view);
			// icons[position] must be a valid drawable resource id, or the resource lookup fails.
			Drawable mDrawable = context.getResources().getDrawable(icons[position]);
			mImageView.setImageDrawable(mDrawable);
		return vi;
	}

}
