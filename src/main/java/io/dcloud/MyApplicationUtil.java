package io.dcloud;

import android.content.Context;

/**
 * Keeps the application context for the parts of the app that run outside a page.
 */
public class MyApplicationUtil {
    private static Context instance;

    public static void setInstance(Context context) {
        instance = context.getApplicationContext();
    }

    public static Context getInstance() {
        return instance;
    }
}
