/*
 * Gives out one device id per install, kept in private shared preferences under names taken from
 * the implemented interface.
 */
package com.belvaren.vendors.remoteservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MessengerService implements RemoteInterchangeInterface {

	/**
	 * The device id, made on the first call and kept in the application storage afterwards.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(APPLICATION_STORAGE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit, not apply, puts the id on disk before it is returned, and the class-wide
			// lock stops two first callers from each storing a different id.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}
}
