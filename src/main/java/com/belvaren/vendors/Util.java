package com.belvaren.vendors;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util {

	private static final String[] REQUEST_TYPES = { "REGISTRATION", "NEWS", "TOP", "BOOKS_INIT", "BOOKS",
			"BITMAP", "BOOK_INFO", "LOAD_BASKET_ITEMS", "ADD_TO_BASKET_POSTPONED", "PURCHASE_AND_ADD_TO_BASKET",
			"PURCHASE", "TAG_BOOKS", "BITMAP_CACHED", "PAUSE_DOWNLOAD", "REMOVE_ORDER", "RESTORE_ORDERS",
			"READ_RESTORED_ORDERS", "TABLE_LABELS", "AUDIO_TAGS", "WIFI_INFO", "VERSION", "BANNERS", "TAGS",
			"AUTHORS", "PROMOTION", "PROMOTION_ACCEPT" };

	/**
	 * Percent-encodes a query value as UTF-8, a space as %20.
	 */
	public static String encodeURI(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * The name of a DataService request type for the log, or its number when it has none.
	 */
	public static String getRequestTypeString(int type) {
		return type >= 0 && type < REQUEST_TYPES.length ? REQUEST_TYPES[type] : "" + type;
	}

	/**
	 * The field at index of a '|'-separated text, e.g. index 1 of "12|Name" gives "Name"; null past
	 * the last field or for a null text.
	 */
	public static String getParam(String text, int index) {
		if (text == null || index < 0) return null;
		String[] params = text.split("\\|", -1);
		return index < params.length ? params[index] : null;
	}

	/**
	 * A file name made from a title: characters that a file system refuses become '_'.
	 */
	public static String getFilename(String title) {
		String name = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return name.length() > 0 ? name : "book";
	}

	/**
	 * Drops every point of a file name but the one before its extension, e.g. "A.S. Tale.mp3" gives
	 * "AS Tale.mp3", so a name from the server cannot climb out of its folder.
	 */
	public static String removePoints(String filename) {
		int ext = filename.lastIndexOf('.');
		if (ext < 0) return filename;
		return filename.substring(0, ext).replace(".", "") + filename.substring(ext);
	}
}
