/*
 * Stand-in for the uni-app runtime, which no registry serves: the app's launcher activity, which in
 * the real app starts the runtime and its pages. Here it is an empty page.
 */
package io.dcloud.feature.uniapp;

import android.app.Activity;

public class EntryActivity extends Activity {
}
