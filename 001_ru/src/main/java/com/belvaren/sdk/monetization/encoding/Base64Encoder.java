package com.belvaren.sdk.monetization.encoding;

import android.util.Base64;

public final class Base64Encoder {

	private Base64Encoder() {
	}

	/**
	 * Base64 on one line, without line breaks, as the result goes into URLs.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
