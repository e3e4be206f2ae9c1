/*
 * Binds a list of Appointments to history_row views for a list widget. getView inflates a row only
 * when no recycled view is passed in, keeps the row's child views in a ViewHolder stored as the
 * row's tag, then fills in the doctor's name, the practice name, a time line and a Picasso-loaded
 * avatar for that position. The time line joins convert(startTime), the localized "at" string and
 * the day, which passes through convertTime and then Utils.converEnglishToArabic. A newly inflated
 * row whose appointment id matches the static CreateAppointmentActivity.appointmentId gets the
 * new_appointment background, and that shared id is then set back to 0.
 */
package com.valtavio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavio.android.CreateAppointmentActivity;
import com.valtavio.android.R;
import com.valtavio.model.Appointments;
import com.valtavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter
		implements View.OnClickListener {
	/**
	 * Static, so all instances share one inflater, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	Activity context = null;
	ArrayList<Appointments> appointments = null;
	/**
	 * Holds the avatar view of the row inflated most recently and is overwritten on each
	 * inflation; binding reads holder.imageView instead.
	 */
	ImageView imageView = null;

	public HistoryAdapter(Activity context, ArrayList<Appointments> appointments) {
		super();
		this.context = context;
		this.appointments = appointments;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return appointments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index itself, not the Appointments object at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The highlight check sits inside this branch, so it runs only when a row is freshly
		// inflated and never for a recycled row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.history_row, null);
			holder = new ViewHolder();
			// Highlight the appointment that was just created, once
			if (appointments.get(position).getId() == CreateAppointmentActivity.appointmentId) {
				convertView.findViewById(R.id.content).setBackgroundResource(
						R.color.new_appointment);
				CreateAppointmentActivity.appointmentId = 0;
			}
			holder.mDoctorName = (TextView) convertView
					.findViewById(R.id.history_doctor_name);
			holder.mProviderType = (TextView) convertView
					.findViewById(R.id.history_provider_type);
			holder.mTime = (TextView) convertView.findViewById(R.id.history_time);
			imageView = (ImageView) convertView.findViewById(R.id.history_avatar);
			holder.imageView = imageView;
			// With the holder stored as the tag, a recycled row can skip the findViewById lookups
			// in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// Binding runs on both paths because a recycled row still shows the data of the position
		// it last displayed.
		holder.mDoctorName.setText(appointments.get(position).getProvider()
				.getFullNameWithTitle());
		holder.mProviderType.setText(appointments.get(position).getProvider()
				.getPractice().getPractice_name());
		holder.mTime.setText(convert(appointments.get(position).getStartTime())
				+ " "
				+ context.getResources().getString(R.string.at)
				+ " "
				+ Utils.converEnglishToArabic(convertTime(appointments
						.get(position).getDay())));
		// Picasso loads into the holder's ImageView, which lets it swap out an earlier request
		// when a recycled row is reused; Utils.mTransformation is applied to each avatar.
		Picasso.with(context)
				.load(appointments.get(position).getProvider().getAvatarURL())
				.transform(Utils.mTransformation).into(holder.imageView);

		return convertView;
	}
	

	private class ViewHolder {
		public TextView mDoctorName;
		public TextView mProviderType;
		public TextView mTime;
		public ImageView imageView;
	}

	/**
	 * Reads a 24-hour "HH:mm" string and writes it in 12-hour "hh:mm" form with no AM/PM marker,
	 * so "14:30" becomes "02:30" and "09:05" stays "09:05".
	 */
	public static String convert(String string) {
		Date date = null;
		SimpleDateFormat in = new SimpleDateFormat("HH:mm");
		SimpleDateFormat out = new SimpleDateFormat("hh:mm");
		try {
			date = in.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return out.format(date);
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
