package com.valtavio.model;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent by HTTP POST to formUri. The basic-auth login and password are left
 * empty.
 */
@ReportsCrashes(
        formKey = "", // not required when using formUri
        formUri = "http://crashlog.example/log/android",
        formUriBasicAuthLogin = "", // optional
        formUriBasicAuthPassword = "", // optional
        httpMethod = HttpSender.Method.POST)
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // ACRA is set up before super.onCreate() runs, so a crash during the rest of startup is
        // already reported.
        super.onCreate();
    }
}
