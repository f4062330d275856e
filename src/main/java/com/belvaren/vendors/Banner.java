/*
 * Combines two kinds of data. Each instance carries one banner's fields: name, action, src,
 * src_list, a bitmap and a width. Separately, one static text, search text, URL and image are
 * shared across the process through static setters and getters. The static values belong to no
 * instance, so any call to a setter changes what every reader sees.
 */
package com.belvaren.vendors;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class Banner {
	public String 	 name = null;
	public String 	 action = null;
	public String 	 src = null;
	public HashMap<String, String> src_list = new HashMap<String, String>();
	public Bitmap 	 bitmap = null;
	public int		 width = 0;
	
	private static String  		text;
	private static String  		search_text;
	private static String  		url;
	private static Drawable 	image;
	
	public static void setText(String text) {
		Banner.text = text;
	}

	public static String getText() {
		return text;
	}

	public static void setSearch_text(String search_text) {
		Banner.search_text = search_text;
	}

	public static String getSearch_text() {
		return search_text;
	}

	public static void setUrl(String url) {
		Banner.url = url;
	}

	public static String getUrl() {
		return url;
	}

	public static void setImage(Drawable image) {
		Banner.image = image;
	}

	public static Drawable getImage() {
		return image;
	}

}
