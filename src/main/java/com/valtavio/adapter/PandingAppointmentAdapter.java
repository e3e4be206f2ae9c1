/*
 * Binds pending Appointments to the same history_row layout that the appointment history list
 * uses. getView inflates a row only when no recycled view is passed in and stores its views in a
 * ViewHolder tag. On every call it sets the doctor's full name with title, the practice name, the
 * day formatted by Utils.convertDate, and an avatar that Picasso loads with Utils.mTransformation.
 * Unlike the history list, it adds no highlight and shows no start time.
 */
package com.valtavio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavio.android.R;
import com.valtavio.model.Appointments;
import com.valtavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PandingAppointmentAdapter extends BaseAdapter implements
		View.OnClickListener {
	/**
	 * Static and set by each constructor, but getView gets a fresh inflater from the context
	 * instead of using this one.
	 */
	private static LayoutInflater inflater = null;
	Activity context = null;
	ArrayList<Appointments> pendingAppointments = null;

	public PandingAppointmentAdapter(Activity context,
			ArrayList<Appointments> pendingAppointments) {
		super();
		this.context = context;
		this.pendingAppointments = pendingAppointments;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return pendingAppointments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index, not the appointment at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {

			// Inflates with a null parent, so the root layout parameters in the row XML are not
			// applied against the list.
			LayoutInflater mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mLayoutInflater.inflate(R.layout.history_row, null);

			holder = new ViewHolder();
			holder.mContent = (RelativeLayout) convertView
					.findViewById(R.id.content);
			holder.mDoctorName = (TextView) convertView
					.findViewById(R.id.history_doctor_name);
			holder.mProviderType = (TextView) convertView
					.findViewById(R.id.history_provider_type);
			holder.mTime = (TextView) convertView
					.findViewById(R.id.history_time);
			holder.id = 0;
			holder.imageView = (ImageView) convertView.findViewById(R.id.history_avatar);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder as the tag, so no view lookups are needed
			// here.
			holder = (ViewHolder) convertView.getTag();

		}

		// Rebinds every field on each call because a recycled row still shows another position's
		// appointment.
		holder.mDoctorName.setText(pendingAppointments.get(position)
				.getProvider().getFullNameWithTitle());
		holder.mProviderType
				.setText(pendingAppointments.get(position).getProvider()
						.getPractice().getPractice_name());
		// Shows only the appointment's day, formatted by Utils.convertDate, with no start time.
		holder.mTime.setText(Utils.convertDate((pendingAppointments.get(position).getDay())));
		// Loading into the holder's ImageView lets Picasso replace a pending request from the
		// row's earlier position.
		Picasso.with(context).load(pendingAppointments.get(position).getProvider().getAvatarURL()).transform(Utils.mTransformation).into(holder.imageView);
		return convertView;
	}

	private class ViewHolder {
		public RelativeLayout mContent;
		public TextView mDoctorName;
		public TextView mProviderType;
		public TextView mTime;
		public ImageView imageView;
		public int id;
	}
	
	public String convertTime(String time) {
		System.out.println("------------------Time : " + time);
		if (time.equals(null)) {
			Date date = null;
			SimpleDateFormat in = new SimpleDateFormat("HH:mm");
			SimpleDateFormat out = new SimpleDateFormat("hh:mm a");
			try {
				date = in.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			time = out.format(date);
		}

		return time;
	}

	@Override
	public void onClick(View v) {
		System.out.println("Sfsdfsdfsdfhsdiufhsdiufhsdiu");
		Toast.makeText(context, "SDfsdfsdf", Toast.LENGTH_SHORT).show();
	}
}
