/*
 * Shows a list of time strings as tappable rows for one provider and routes each tap to either
 * login or appointment booking. Each tap stores the tapped time in the static timeSelected. If the
 * session is not logged in, it sets ProviderAdapter.result to 2 and starts LoginActivity for a
 * result. Otherwise it opens CreateAppointmentActivity with the provider, the time and
 * DoctorDetialsActivity.currentDate. providerSelected is static, so every instance shares the
 * provider given to the most recently built adapter.
 */
package com.valtavio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavio.android.CreateAppointmentActivity;
import com.valtavio.android.DoctorDetialsActivity;
import com.valtavio.android.LoginActivity;
import com.valtavio.android.R;
import com.valtavio.controller.SessionManager;
import com.valtavio.model.Provider;
import com.valtavio.utils.Utils;

public class TimeAdapter extends BaseAdapter {
	private Activity context;
	private static LayoutInflater inflater = null;
	/**
	 * Set on every tap before the login check, so it holds the tapped time on both the login and
	 * the booking path.
	 */
	public static String timeSelected;
	String[] times = null;
	public static Provider providerSelected;
 
	public TimeAdapter(Activity activity, String[] data,Provider provider) {
		context = activity;
		times = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		providerSelected = provider;
	}
	@Override
	public int getCount() {
		return times.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the time string at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused as they are; a new row is inflated only when convertView is
		// null.
		if(convertView == null) vi = inflater.inflate(R.layout.row_available_times_doctor_detials, null);
		TextView button = (TextView)vi.findViewById(R.id.time_doctor_Detials);
        button.setText(Utils.convert(times[position]));
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SessionManager sessionManager = new SessionManager(context);
				timeSelected = times[position];
		        if(!sessionManager.checkLogin()){
					// Request code 2 is stored in the shared static before the call, and the same
					// value is then passed to startActivityForResult.
					ProviderAdapter.result=2;	
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivityForResult(intent, ProviderAdapter.result);
				}
		        else{	
		        	 Intent i = new Intent(context,CreateAppointmentActivity.class);
		        	 i.putExtra("com.valtavio.model.ser", providerSelected);
		        	 i.putExtra("time", times[position]);
		        	 i.putExtra("current_Day",DoctorDetialsActivity.currentDate);
		        	 // The activity is started with FLAG_ACTIVITY_NEW_TASK.
		        	 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 context.startActivity(i);
		        }  
			}
		});
        return vi;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MyAdapter", "onActivityResult");
	}
}
