package com.dranodex.hktaxidriver;

import android.content.Context;

/**
 * Calls Common.updateMessage with the stored context when run.
 */
class Common$7$1 implements Runnable {
	
	final Common$7 parent;
	private final Context context;
	
	Common$7$1(Common$7 parent, Context context) {
		this.parent = parent;
		this.context = context;
	}

	public void run() {
		Common.updateMessage(context);
	}

}
