package com.belvaren.vendors;

import android.content.ContentValues;
import android.util.Xml;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads the catalogue server's answers. Every answer has one form:
 * <pre>
 * &lt;response search="text"&gt;
 *     &lt;item ID="12" TITLE="..." AUTHORS="..." BOOK_TYPE="3"/&gt;
 * &lt;/response&gt;
 * </pre>
 * Each item's attributes are one row, under the keys the lists read. An answer that is not in
 * this form reads as null.
 */
public class DataParser implements Constants {

	/**
	 * The header row (SEARCH TEXT, from the search attribute), then one row per item.
	 */
	private Vector<ContentValues> read(InputStream is) {
		Vector<ContentValues> rows = new Vector<ContentValues>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) continue;
				if ("response".equals(parser.getName())) {
					ContentValues header = new ContentValues();
					String search = parser.getAttributeValue(null, "search");
					header.put(SEARCH_TEXT, search == null ? "" : search);
					rows.add(header);
				} else if ("item".equals(parser.getName()) && !rows.isEmpty()) {
					ContentValues row = new ContentValues();
					for (int i = 0; i < parser.getAttributeCount(); i++)
						row.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					rows.add(row);
				}
			}
		} catch (Exception e) {
			HackedLog.e(__.APP_TAG, "DataParser", e);
			return null;
		}
		return rows.isEmpty() ? null : rows;
	}

	/**
	 * The first item's value of key, or null.
	 */
	private String first(InputStream is, String key) {
		Vector<ContentValues> rows = read(is);
		return rows == null || rows.size() < 2 ? null : rows.get(1).getAsString(key);
	}

	public Vector<ContentValues> readBooks(InputStream is) {
		return read(is);
	}

	public Vector<ContentValues> readTags(InputStream is) {
		return read(is);
	}

	public Vector<ContentValues> readAuthors(InputStream is) {
		return read(is);
	}

	/**
	 * Fills __.book_info from the first item; null when there is none.
	 */
	public HashMap<String, String> readBookInfo(InputStream is) {
		Vector<ContentValues> rows = read(is);
		if (rows == null || rows.size() < 2) return null;
		__.book_info.clear();
		for (String key : rows.get(1).keySet())
			__.book_info.put(key, rows.get(1).getAsString(key));
		return __.book_info;
	}

	public String readUserID(InputStream is) {
		return first(is, BOOK_ID);
	}

	/**
	 * The text of the SMS that buys the book, kept in __.sms_text; null when the book cannot be
	 * bought by that SMS.
	 */
	public String readWiFiInfo(InputStream is) {
		String text = first(is, "SMS");
		__.sms_text = text;
		return text == null || text.length() == 0 ? null : text;
	}

	/**
	 * The user's books: one row per item, without the header.
	 */
	public Vector<ContentValues> readBasketInfo(InputStream is) {
		Vector<ContentValues> rows = read(is);
		if (rows != null) rows.remove(0);
		return rows;
	}

	public Integer readVersion(InputStream is) {
		try {
			return Integer.valueOf(first(is, "VERSION"));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public ArrayList<Banner> readBanners(InputStream is) {
		Vector<ContentValues> rows = read(is);
		if (rows == null) return null;
		ArrayList<Banner> banners = new ArrayList<Banner>();
		for (ContentValues row : rows.subList(1, rows.size())) {
			Banner banner = new Banner();
			banner.name = row.getAsString("NAME");
			banner.action = row.getAsString("ACTION");
			banner.src = row.getAsString("SRC");
			banners.add(banner);
		}
		return banners;
	}

	public ArrayList<Promotion> readPromotion(InputStream is) {
		Vector<ContentValues> rows = read(is);
		if (rows == null) return null;
		ArrayList<Promotion> promotions = new ArrayList<Promotion>();
		for (ContentValues row : rows.subList(1, rows.size())) {
			Promotion promotion = new Promotion();
			promotion.id = row.getAsInteger(BOOK_ID);
			promotion.type = row.getAsInteger("TYPE");
			promotion.url = row.getAsString("URL");
			promotions.add(promotion);
		}
		return promotions;
	}
}
