package com.fenteren.libraries.utils;

import android.util.Log;

/**
 * Log wrapper for messages that come with a Throwable.
 */
public final class WHPLog {

	private WHPLog() {
	}

	public static void w( String tag, String msg, Throwable tr ) {
		Log.w( tag, msg, tr );
	}

	public static void e( String tag, String msg, Throwable tr ) {
		Log.e( tag, msg, tr );
	}
}
