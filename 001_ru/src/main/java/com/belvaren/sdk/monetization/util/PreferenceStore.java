/*
 * Each flag is either stored as true or removed; getBoolean returns the caller's default for a key
 * that was removed or never set.
 */
package com.belvaren.sdk.monetization.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's flags, kept in its own SharedPreferences.
 */
public final class PreferenceStore {

	private final SharedPreferences preferences;

	public PreferenceStore(Context context) {
		preferences = context.getSharedPreferences("com.belvaren.sdk.monetization", Context.MODE_PRIVATE);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public final void setFlag(String key) {
		// commit writes synchronously before it returns.
		preferences.edit().putBoolean(key, true).commit();
	}

	public final void remove(String key) {
		preferences.edit().remove(key).commit();
	}
}
