package com.valtavio.utils;

import android.content.Context;

import com.valtavio.android.R;

/**
 * The app's loading dialog: a spinner with the "please wait" text. Back cancels it, a tap
 * outside does not.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.please_wait));
        setCanceledOnTouchOutside(false);
    }
}
