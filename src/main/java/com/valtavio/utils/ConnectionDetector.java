package com.valtavio.utils;

import android.content.Context;

/**
 * Holds the context for network checks; the screens check the connection through
 * Utils.checkInternet.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }
}
