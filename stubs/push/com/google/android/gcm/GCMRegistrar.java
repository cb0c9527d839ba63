/*
 * Stand-in for the old push library's registrar (gcm.jar is not served here). There is no push
 * service on this machine, so registering does nothing.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
	}
}
