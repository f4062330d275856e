/*
 * Holds process-wide settings in static fields, which init fills from a Context. It sets the
 * locale language and takes the mobile country and network codes from the SIM, or uses fixed codes
 * when no SIM is ready. It also sets per-country restore-message values, a name built from the
 * device, the stored user ID, the screen size and the package version code. URL_MCC_MNC,
 * URL_USER_ID and URL_PACKAGE each start with '&' and take the form of query-string parameters.
 * isBaltik parses MCC, so init must run first; was_init shows that it has finished.
 */
package com.belvaren.extended;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.belvaren.vendors.Banner;
import com.belvaren.vendors.HackedLog;
import com.belvaren.vendors.Promotion;
import com.belvaren.vendors.Util;
import com.belvaren.vendors.remoteservice.MessengerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class __ implements Constants {

	public static String 		APP_TAG				= "% ABS Samsung %";
	public static String 		BANNER_TAG			= "% banner tag %";
	public static final boolean	___DEBUG___ = false;
	
	public static String 		language;
	public static int 			version;
	public static int 			height;
	public static int 			width;
	
	public static String 		smsName;
	public static String 		userID;
	public static String 		sms_text;
	public static boolean 		no_simcard;
	public static boolean 		simcard_not_in_service;
	
	public static String 		update_url;
	public static String 		URL_USER_ID;
	public static String 		URL_PACKAGE;
	public static boolean 		new_version_available				= false;
	public static boolean 		version_was_checked;
	public static boolean 		was_init;
	
	public static String 		MCC;
	public static String 		MNC;
	/**
	 * Mobile country codes that init and isBaltik compare with the parsed MCC.
	 */
	static final int 			MCC_EE								= 248;
	static final int 			MCC_LV								= 247;
	static final int 			MCC_LT								= 246;
	static final int 			MCC_RU								= 250;
	public static String 		URL_MCC_MNC;
	public static boolean 		MCC_MNC_changed;
	public static String 		RESTORE_PREFIX;
	public static String 		RESTORE_COST;
	public static String 		RESTORE_PHONE;
	
	public static boolean 		net_unavailable_msg_showed;
	
	public static HashMap<String, String> book_info 				= new HashMap<String, String>();
	public static String 		last_tag_name 						= "";
	public static int 			last_tag_content 					= 0;
	public static int 			last_tag_author 					= 0;
	public static ArrayList<Banner> 
								banners_list 						= new ArrayList<Banner>();
	public static ArrayList<Promotion> 
								promotion_list	 					= new ArrayList<Promotion>();
	public static int 			promotion_status 					= 0;

	// PLAYER
	public static final int 	STATE_UNKNOWN						= -1;
	/**
	 * Player state codes; AutoScreen.onStateChanged reacts only to STATE_WAIT, STATE_PLAY and
	 * STATE_PAUSE.
	 */
	public static final int 	STATE_WAIT							= 0;
	public static final int 	STATE_LOADING_PRELISTEN				= 1;
	public static final int 	STATE_PLAY							= 2;
	public static final int 	STATE_PAUSE							= 3;
	public static final int 	STATE_STOP							= 4;
	public static final int 	PRELISTEN_TIMEOUT					= 20000;
	
	// STORAGE variables
	public static String 		STORAGE_GLOBAL						= "GLOBAL";
	public static String 		PRELISTEN_FILE_CACHE				= "modp_p";
	public static String 		PRELISTEN_URL						= "PRELISTEN URL";
	public static String 		LAST_PLAY_UID						= "LAST_PLAY_UID";
	public static String 		LAST_PLAY_STATUS					= "LAST_PLAY_STATUS";

	// setup application config
	public static void init(Context inited) {
		__.language = inited.getResources().getConfiguration().locale.getLanguage();
		HackedLog.d(APP_TAG, ">>>>>>>>>>>>>>>>>>>>> language: " + __.language);
		// The null guard keeps the toLowerCase call below from throwing.
		if (__.language==null) __.language = "";
		TelephonyManager tm = (TelephonyManager) inited.getSystemService(Context.TELEPHONY_SERVICE);
		// Any SIM state other than READY, such as absent or locked, counts as no SIM card, and
		// fixed codes are used in place of the operator's.
		__.no_simcard = tm.getSimState()!=TelephonyManager.SIM_STATE_READY;
		if (__.no_simcard){
			// A language code starting with "uk" gives 255/01; any other language gives 250/01.
			if (__.language.toLowerCase().startsWith("uk")){
				__.MCC = "255";
				__.MNC = "01";
			} else { // default selection is RUS
				__.MCC = "250";
				__.MNC = "01";
			}
		} else {
			// getSimOperator returns the country and network codes joined together, so "25001"
			// gives MCC "250" and MNC "01".
			String opID = tm.getSimOperator();
			if (opID == null || opID.length()<4){ // operator may be missing or too short
				// The flag is set even though the SIM reported READY, so callers treat this the
				// same as having no SIM.
				__.no_simcard = true;
				__.MCC = "250";
				__.MNC = "01";
			} else {
				__.MCC = opID.substring(0,3);
				__.MNC = opID.substring(3);
			}
		}
		// Any MCC other than the three named codes, including the fallbacks 250 and 255, gets the
		// default values.
		switch(Integer.parseInt(__.MCC)) {
			case MCC_LT: // LIT
				__.RESTORE_PREFIX = "ODPBOOK3 RES ";
				__.RESTORE_PHONE = "1624";
				__.RESTORE_COST = " 2,75 LTL";
				break;
			case MCC_LV: // LAT
				__.RESTORE_PREFIX = "ODPBOOK6 RES ";
				__.RESTORE_PHONE = "1824";
				__.RESTORE_COST = " 0,61 LVL";
				break;
			case MCC_EE: // EST
				__.RESTORE_PREFIX = "ODPBOOK RES ";
				__.RESTORE_PHONE = "1302";
				__.RESTORE_COST = " 15,25 EEK";
				break;
			default:  // default case is russian
				__.RESTORE_PREFIX = "ODPBOOK RES ";
				__.RESTORE_PHONE = "4440";
				__.RESTORE_COST = " 2 RUB";
				break;
		}
		// For example, MCC "250" and MNC "01" give "&mcc=250&mnc=01".
		URL_MCC_MNC = "&mcc=" + __.MCC + "&mnc=" + __.MNC;
		// Built only once, while still null. Names over 19 characters are cut to 19, then cut at
		// the first '/', and spaces become '-'. For example, "a b/c" becomes "a-b".
		if (smsName == null) {
			if (android.os.Build.DEVICE.length() > 19)
				smsName = android.os.Build.DEVICE.substring(0, 19);
			else
				smsName = new String(android.os.Build.DEVICE);
			if (smsName.indexOf('/')!=-1) smsName = smsName.substring(0, smsName.indexOf('/'));
			if (smsName.indexOf(' ')!=-1) smsName = smsName.replace(' ', '-');
		}
		
		// If nothing is stored under "UserID2", userID stays null and string concatenation makes
		// URL_USER_ID "&idUser=null".
		SharedPreferences prefs = inited.getSharedPreferences("bs_storage", Context.MODE_PRIVATE);
		userID = prefs.getString("UserID2", null);
		URL_USER_ID = "&idUser=" + userID;
		
		// checkDisplay casts to Activity; a service's init leaves the display size to the screen's.
		if (inited instanceof Activity) checkDisplay(inited);
		
		try {
			// If the lookup throws, version keeps its earlier value, which is 0 until first set,
			// and the exception is ignored.
			PackageInfo info = inited.getPackageManager().getPackageInfo(inited.getPackageName(), 0);
			if (info != null)
				version = info.versionCode;
		} catch (Exception ex) { }
		// The package name goes through Util.encodeURI before it becomes the aid parameter.
		URL_PACKAGE = "&aid=" + Util.encodeURI(inited.getPackageName());
		HackedLog.d(APP_TAG, "URL_PACKAGE : " + URL_PACKAGE);
		// Set last, so it becomes true only after every step above has run without throwing.
		was_init = true;
	}
	
	public static String getDeviceID(Context context) {
		// Passes the call on to MessengerService and logs the ID before returning it unchanged.
		String did =  MessengerService.getDeviceId(context);
		HackedLog.d(APP_TAG, "_.getDeviceID: " + did);
		return did;
	}
	
	public static boolean isBaltik() {
		// MCC must already be set by init; parseInt on a null MCC throws NumberFormatException.
		switch(Integer.parseInt(__.MCC)) {
			case MCC_LT: 
			case MCC_LV:
			case MCC_EE:
				return true;
			default:
				return false;
		}
	}	
	
	// save display size, the shorter side as width
	public static void checkDisplay(Context context) {
		// The cast is unchecked, so context must be an Activity. For example, an 800x480 display
		// stores width 480 and height 800.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		if (display.getWidth()<display.getHeight())
			{width=display.getWidth();height=display.getHeight();}
		else
			{width=display.getHeight();height=display.getWidth();}		
	};
		


	public static String readRawTextFile(Context ctx, int resId) {
		// Reads the raw resource one byte at a time into memory and turns it into a String with
		// the platform's default charset; a failed read returns null.
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			return null;
		}
		return byteArrayOutputStream.toString();
	}
}
