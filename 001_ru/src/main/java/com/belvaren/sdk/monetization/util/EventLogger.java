package com.belvaren.sdk.monetization.util;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.PaymentMethod;

/**
 * The SDK's one event log: each event goes to the device log under its own tag, as an error or as
 * information. Logging never throws.
 */
public final class EventLogger {

	private EventLogger() {
	}

	public static void log(Context context, String message, boolean isError) {
		write(context, message, isError);
	}

	public static void log(Context context, PaymentMethod method, String transactionId, String message, boolean isError) {
		write(context, "[" + method + " " + transactionId + "] " + message, isError);
	}

	public static void logWithDetails(Context context, String first, String second, String message, boolean isError) {
		write(context, "[" + first + " " + second + "] " + message, isError);
	}

	private static void write(Context context, String text, boolean isError) {
		try {
			Log.println(isError ? Log.ERROR : Log.INFO, "MONETIZATION_EVENT", text);
		} catch (Throwable ignored) {
		}
	}
}
