/*
 * Feeds a ViewPager with one page per comment, built in code rather than inflated. instantiateItem
 * stacks three TextViews vertically, adds the page to the container and returns the page itself as
 * the page's key. That is why isViewFromObject compares by identity and destroyItem removes the
 * object cast back to a View.
 */
package com.valtavio.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavio.model.Comment;
import com.valtavio.utils.Utils;

import java.util.ArrayList;

/**
 * One page a comment: its text, then its author and the day it was written.
 */
public class CommentAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<Comment> comments;

	public CommentAdapter(Activity activity, ArrayList<Comment> comments) {
		this.activity = activity;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Comment comment = comments.get(position);
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		// Converts 8 dp to pixels, and the cast truncates. A density of 2.0 gives 16 px, 1.5 gives
		// 12, and 1.33 gives 10.
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
		page.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(activity);
		text.setText(comment.getComment());
		page.addView(text);

		TextView author = new TextView(activity);
		author.setTypeface(Typeface.DEFAULT_BOLD);
		author.setText(comment.getAuthor());
		page.addView(author);

		// created_at may carry a time after the day; only the day is shown.
		String day = Utils.parseJsonDate(comment.getCreatedAt());
		TextView date = new TextView(activity);
		// When parseJsonDate returns null, the raw created_at string is shown whole instead, so an
		// unparsable date still appears. Either value goes through Utils.converEnglishToArabic.
		date.setText(Utils.converEnglishToArabic(day != null ? day : comment.getCreatedAt()));
		page.addView(date);

		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
