/*
 * Lists one row per day, pairing days[i] with strings.get(i) and showing a placeholder when that
 * schedule entry is empty.
 */
package com.valtavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavio.android.R;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

	private Context context;

	List<String> strings = null;
	String[] days;
	private static LayoutInflater inflater = null;

	public ScheduleAdapter(Context context, List<String> strings, String[] days) {
		this.context = context;
		this.strings = strings;
		this.days = days;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count comes from days, so strings must hold at least as many entries or getView
		// throws.
		return days.length;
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
	public View getView(int position, View view, ViewGroup parent) {
		View vi = view;

		if (view == null)
			vi = inflater.inflate(R.layout.schedule_row, null);


		TextView day = (TextView) vi.findViewById(R.id.day);
		TextView schedule = (TextView) vi.findViewById(R.id.schedule);

		day.setText(days[position]);
		schedule.setText(validationDay(strings.get(position)));

		return vi;
	}

	/**
	 * Only an exactly empty string is replaced by the empty_schedule text; whitespace is shown as
	 * it is, and null would throw.
	 */
	public String validationDay(String schedule) {
		/*
		 * check if time is Blank
		 */
		if (schedule.equals(""))
			schedule = context.getResources().getString(R.string.empty_schedule);		

		return schedule;
	}

}
