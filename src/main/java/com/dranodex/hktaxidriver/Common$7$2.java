package com.dranodex.hktaxidriver;

import android.content.Context;

/**
 * Retry task posted by Common$7.onFailure; it calls Common.updateMessage again with the saved
 * context.
 */
class Common$7$2 implements Runnable {
	final private Context context;
	final Common$7 outer;
	
	Common$7$2(Common$7 parent, Context context) {
		this.outer = parent;
		this.context = context;
	}

	@Override
	public void run() {
		Common.updateMessage(context);
	}
}
