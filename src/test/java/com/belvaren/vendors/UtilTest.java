/*
 * Unit checks of Util's helpers for URL values, bar-separated fields and file names.
 */
package com.belvaren.vendors;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
	@Test
	public void encodeURIEncodesAQueryValueAsUtf8() {
		// The space becomes %20 rather than +, & becomes %26, and each Cyrillic letter becomes its
		// two UTF-8 bytes.
		assertEquals("%D0%BC%D0%B8%D1%80%20%26%20war", Util.encodeURI("мир & war"));
	}

	@Test
	public void getParamGivesTheNthFieldAndNullPastTheLast() {
		assertEquals("1", Util.getParam("1|Пушкин|4|Гоголь", 0));
		assertEquals("Гоголь", Util.getParam("1|Пушкин|4|Гоголь", 3));
		assertEquals("", Util.getParam("1||3", 1));
		assertNull(Util.getParam("1|Пушкин|4|Гоголь", 4));
		assertNull(Util.getParam(null, 0));
	}

	@Test
	public void getFilenameReplacesWhatAFileSystemRefuses() {
		// Both : and / become _, and a blank name falls back to book.
		assertEquals("Война и мир_ том 1_2", Util.getFilename("Война и мир: том 1/2"));
		assertEquals("book", Util.getFilename(" "));
	}

	@Test
	public void removePointsKeepsOnlyTheExtensionsPoint() {
		assertEquals("AS Tale.mp3", Util.removePoints("A.S. Tale.mp3"));
		assertEquals("book", Util.removePoints("book"));
	}
}
