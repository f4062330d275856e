/*
 * Reacts to any broadcast it is registered for by logging the action name and asking the system to
 * start PushReaderService.
 */
package com.belvaren.vendors.pushreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.vendors.log.HackedLog;

public class PushActivationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HackedLog.i("[" + getClass().getName() + "] action:" + intent.getAction());
		Intent serviceLauncher = new Intent(context,PushReaderService.class);
		context.startService(serviceLauncher);
	}

}
