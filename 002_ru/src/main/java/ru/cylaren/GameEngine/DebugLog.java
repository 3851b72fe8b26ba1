package ru.cylaren.GameEngine;

import android.util.Log;

/**
 * Manages the state of logging for this application.  Logging should
 * be routed through this class so that all application logging can be
 * enabled or disabled with a single setting.
 */
public final class DebugLog {
	/**
	 * Defines whether logging is on or off.
	 */
	public static final boolean mLoggingEnabled = false;

	/**
	 * Instantiation of this class is not allowed.
	 */
	private DebugLog() {
	}

	/*
	 * These methods correspond to those found in android.util.Log, but do
	 * nothing when logging is disabled.
	 */
	public static int v(String tag, String msg) {
		// While mLoggingEnabled is false, Log is never called and 0 stands in for its byte count.
		return mLoggingEnabled ? Log.v(tag, msg) : 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return mLoggingEnabled ? Log.v(tag, msg, tr) : 0;
	}

	public static int d(String tag, String msg) {
		return mLoggingEnabled ? Log.d(tag, msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return mLoggingEnabled ? Log.d(tag, msg, tr) : 0;
	}

	public static int i(String tag, String msg) {
		return mLoggingEnabled ? Log.i(tag, msg) : 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return mLoggingEnabled ? Log.i(tag, msg, tr) : 0;
	}

	public static int w(String tag, String msg) {
		return mLoggingEnabled ? Log.w(tag, msg) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return mLoggingEnabled ? Log.w(tag, msg, tr) : 0;
	}

	/**
	 * Overload with no message; only the throwable is logged.
	 */
	public static int w(String tag, Throwable tr) {
		return mLoggingEnabled ? Log.w(tag, tr) : 0;
	}

	public static int e(String tag, String msg) {
		return mLoggingEnabled ? Log.e(tag, msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return mLoggingEnabled ? Log.e(tag, msg, tr) : 0;
	}
}
