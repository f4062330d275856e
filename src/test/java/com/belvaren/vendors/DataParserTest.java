/*
 * Feeds DataParser small UTF-8 XML documents and checks the rows or maps each reader returns,
 * along with the __ statics that readBookInfo and readWiFiInfo write. List readers put a header
 * row taken from the root's attributes in front of the item rows; the basket reader adds no
 * header.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;

import android.content.ContentValues;

import com.belvaren.extended.__;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
	/**
	 * Wraps the items in a response root whose search attribute мир comes back as SEARCH TEXT in
	 * the header row.
	 */
	private static InputStream xml(String items) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response search=\"мир\">" + items
				+ "</response>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listsStartWithTheHeaderThenOneRowPerItem() {
		Vector<ContentValues> rows = new DataParser().readTags(
				xml("<item TITLE=\"Проза\" ID=\"Проза\" IS_TAG=\"1\"/><item TITLE=\"Поэзия\" ID=\"Поэзия\" IS_TAG=\"1\"/>"));
		// Two items give three rows: the header at 0, then the items from 1 in document order.
		assertEquals(3, rows.size());
		assertEquals("мир", rows.get(0).getAsString("SEARCH TEXT"));
		assertEquals("Поэзия", rows.get(2).getAsString("TITLE"));
		assertEquals("1", rows.get(2).getAsString("IS_TAG"));
		// An empty response still yields the header row, while input that is not XML gives null
		// rather than an empty vector.
		assertEquals(1, new DataParser().readBooks(xml("")).size());
		assertNull(new DataParser().readBooks(new ByteArrayInputStream("<html>".getBytes())));
	}

	@Test
	public void bookInfoReplacesTheLastBooksKeys() {
		__.book_info.put("DURATION", "1000");
		// The returned map is the shared __.book_info itself. Keys from an earlier book, such as
		// DURATION, are dropped, and an empty attribute is kept as "".
		assertSame(__.book_info, new DataParser().readBookInfo(
				xml("<item ID=\"7\" TITLE=\"T\" AUTHORS_EXT=\"1|A|2|B\" PRICE=\"\" SIZE=\"10\" BOOK_TYPE=\"0\"/>")));
		assertEquals("1|A|2|B", __.book_info.get("AUTHORS_EXT"));
		assertEquals("", __.book_info.get("PRICE"));
		assertNull(__.book_info.get("DURATION"));
		assertNull(new DataParser().readBookInfo(xml("")));
	}

	@Test
	public void noSmsTextMeansTheBookCannotBeBoughtThatWay() {
		// The SMS attribute is returned and also stored in __.sms_text. With no item both are
		// null, so stale text from an earlier call is cleared.
		assertEquals("ODPBOOK 1000 103", new DataParser().readWiFiInfo(xml("<item SMS=\"ODPBOOK 1000 103\"/>")));
		assertEquals("ODPBOOK 1000 103", __.sms_text);
		assertNull(new DataParser().readWiFiInfo(xml("")));
		assertNull(__.sms_text);
	}

	@Test
	public void basketRowsComeWithoutTheHeader() {
		// One item gives one row here, because the basket reader adds no header.
		Vector<ContentValues> rows = new DataParser().readBasketInfo(xml("<item ID=\"101\" TITLE=\"T\"/>"));
		assertEquals(1, rows.size());
		assertEquals("101", rows.get(0).getAsString("ID"));
	}
}
