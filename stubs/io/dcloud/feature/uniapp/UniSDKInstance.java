/*
 * Stand-in for the uni-app runtime, which no registry serves: the page instance a module runs in.
 * Its context is the page's Activity.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
