/*
 * A LinearLayout that inflates the doctor information layout in its constructor without attaching
 * it, then inserts it as the first child once its own XML children are inflated.
 */
package com.valtavio.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class DoctorInfo extends LinearLayout {

	public static View mView;
	public static String phoneNumber;

	public DoctorInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.doctor_information, this,false);
		mView.isInEditMode();
		
	}

	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		addView(mView, 0);
	}
}
