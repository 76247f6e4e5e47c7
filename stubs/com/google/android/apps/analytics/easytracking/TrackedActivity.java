/* Stand-in for Google Analytics' TrackedActivity, an analytics service: a plain Activity. */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
