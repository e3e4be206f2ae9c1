/*
 * Adapts a list of strings to a spinner or list using the platform's spinner item layouts. getView
 * and getDropDownView both go through bind and differ only in the layout they pass. The closed
 * view uses simple_spinner_item and the open list uses simple_spinner_dropdown_item.
 */
package com.valtavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One line of text a row, for spinners (a row 0 prompt is just another string) and for the
 * plain lists on the doctor's cards.
 */
public class TextAdapter extends BaseAdapter {

	private Context context;
	private List<String> strings;

	public TextAdapter(Context context, List<String> strings) {
		this.context = context;
		this.strings = strings;
	}

	@Override
	public int getCount() {
		return strings.size();
	}

	@Override
	public Object getItem(int position) {
		return strings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent,
				android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent,
				android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Reuses convertView when one is given, otherwise inflates the layout without attaching it,
	 * because the adapter view does the attaching. The cast relies on the layout's root being a
	 * TextView, which holds for both platform layouts. Only the text is reset on reuse.
	 */
	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		TextView textView = (TextView) convertView;
		if (textView == null)
			textView = (TextView) LayoutInflater.from(context).inflate(layout,
					parent, false);
		textView.setText(strings.get(position));
		return textView;
	}
}
