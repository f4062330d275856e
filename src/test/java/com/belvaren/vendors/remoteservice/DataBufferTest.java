/*
 * Checks DataBuffer's frame building and DataConverter's big-endian ints, shorts and
 * length-prefixed strings.
 */
package com.belvaren.vendors.remoteservice;

import static org.junit.Assert.*;

import org.junit.Test;

/** The push connection's framing: an int length, an int code, then UTF strings. */
public class DataBufferTest {
	@Test
	public void aFrameGrowsPastItsFirstKilobyteAndReadsBack() {
		String text = "Новая книга: " + "x".repeat(2000);
		DataBuffer buffer = new DataBuffer();
		// With no argument, appendInt() holds four bytes for the length. setInt fills them in once
		// the body is known, with the frame's size less those four bytes.
		buffer.appendInt();
		buffer.appendInt(RemoteInterchangeInterface.MSG_PUSH_MESSAGE);
		buffer.append(DataConverter.bytesFromString(text));
		buffer.setInt(0, buffer.length() - 4);

		byte[] frame = buffer.getData(true);
		assertEquals(buffer.length(), frame.length);
		assertEquals(frame.length - 4, DataConverter.intFromBytes(frame, 0));
		assertEquals(RemoteInterchangeInterface.MSG_PUSH_MESSAGE, DataConverter.intFromBytes(frame, 4));
		// stringLengthNew counts the whole encoded string, so for the last field it reaches the
		// frame's end.
		assertEquals(frame.length - 8, DataConverter.stringLengthNew(frame, 8));
		assertEquals(text, DataConverter.stringFromBytesNew(frame, 8));

		String longer = "x".repeat(40000); // a length that a signed short cannot hold
		byte[] encoded = DataConverter.bytesFromString(longer);
		assertEquals(encoded.length, DataConverter.stringLengthNew(encoded, 0));
		assertEquals(longer, DataConverter.stringFromBytesNew(encoded, 0));
	}

	@Test
	public void numbersAreBigEndianAndKeepTheirSign() {
		byte[] data = new byte[6];
		DataConverter.bytesFromInt(data, 0, -2);
		DataConverter.bytesFromShort(data, 4, 0x1234);
		assertEquals(-2, DataConverter.intFromBytes(data, 0));
		// -2 is 0xfffffffe, and big-endian order puts its low byte 0xfe last and the short's high
		// byte 0x12 first.
		assertEquals((byte) 0xfe, data[3]);
		assertEquals(0x12, data[4]);
		assertEquals(0x1234, DataConverter.shortFromBytes(data, 4));
	}
}
