/*
 * Builds ListView rows in code, each with a label and a small read-only RatingBar side by side.
 * getView creates a row only when no recycled view is passed in, then rebinds both children by
 * index. The child order, text at 0 and bar at 1, is what ties creation to binding. Item ids are
 * simply positions.
 */
package com.valtavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtavio.model.Rating;

import java.util.ArrayList;

/**
 * One row a rating: the attribute's name, then its stars (out of 5).
 */
public class RatingsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Rating> ratings;

	public RatingsAdapter(Context context, ArrayList<Rating> ratings) {
		this.context = context;
		this.ratings = ratings;
	}

	@Override
	public int getCount() {
		return ratings.size();
	}

	@Override
	public Object getItem(int position) {
		return ratings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is taken to be one this method built earlier, since getChildAt(0) and
		// getChildAt(1) are cast without checks.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);

			TextView attribute = new TextView(context);
			// Width 0 with weight 1 lets the label take all the space the bar leaves, which pushes
			// the bar to the row's end.
			row.addView(attribute, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			RatingBar ratingBar = new RatingBar(context, null,
					android.R.attr.ratingBarStyleSmall);
			ratingBar.setNumStars(5);
			// A step of 0.1 shows fractional values. For example, 3.7 fills three stars and most
			// of a fourth instead of snapping to a half star.
			ratingBar.setStepSize(0.1f);
			// Indicator mode shows the value only, so touches can't change it.
			ratingBar.setIsIndicator(true);
			row.addView(ratingBar, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		Rating rating = ratings.get(position);
		((TextView) row.getChildAt(0)).setText(rating.getAttribute());
		((RatingBar) row.getChildAt(1)).setRating((float) rating.getRating());
		return row;
	}
}
