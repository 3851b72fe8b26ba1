// Stand-in for the Google Analytics for Android tracker (obfuscated class
// com.google.android.apps.analytics.g, the GoogleAnalyticsTracker of the old SDK jar, which no
// registry serves). It only writes what it is given to the log under the tag "Analytics" and
// sends nothing anywhere. Only the members the app calls are here.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class g {

	private static final String TAG = "Analytics";

	private static final g instance = new g();

	private String accountId;

	// The shared tracker instance.
	public static g a() {
		return instance;
	}

	// Called by the app before it starts the tracker; recorded only.
	public void d() {
		Log.i(TAG, "d()");
	}

	// Starts tracking for the account.
	public void a(String accountId, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	// An event: action, label, value.
	public void a(String action, String label, String value) {
		Log.i(TAG, "event " + accountId + " " + action + " " + label + " " + value);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page " + accountId + " " + page);
	}
}
