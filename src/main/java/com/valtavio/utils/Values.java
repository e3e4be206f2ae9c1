package com.valtavio.utils;

/**
 * Class contains the values that need in any time in the application
 */
public class Values {
    /**
     * Shared across the app. Empty until assigned, and reset when the process ends.
     */
    public static String practiceId ="";
}
