/*
 * Static helpers that move ints and shorts to and from byte arrays in big-endian order, wrap
 * strings in the DataOutputStream UTF format of a two-byte length followed by modified UTF-8, XOR
 * a byte range with a repeating key, and convert between bytes and lowercase hex text.
 * stringFromBytesNew reads the length prefix to know how many bytes to take, while stringFromBytes
 * needs the caller to pass the full length including the prefix.
 */
package com.belvaren.vendors.remoteservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DataConverter {
    /**
     * Most significant byte first; masking with 0xff stops sign extension, so bytes 0x80 0 0 1
     * give 0x80000001.
     */
    public static final int intFromBytes(byte[] array, int off) {
        return (((array[off]&0xff)<<24)
            |((array[off+1]&0xff)<<16)
            |((array[off+2]&0xff)<<8)
            |(array[off+3]&0xff));
    }

    public static final int bytesFromInt(byte[] array, int off, int value) {
        array[off] = (byte)((value & 0xff000000) >> 24);
        array[off+1] = (byte)((value & 0x00ff0000) >> 16);
        array[off+2] = (byte)((value & 0x0000ff00) >> 8);
        array[off+3] = (byte)(value&0x000000ff);
        return 4;
    }

    /**
     * The int is cast to short, so 0xFF 0xFF reads as -1.
     */
    public static final short shortFromBytes(byte[] array, int off) {
        return (short)(((array[off]&0xff)<<8)
            |(array[off+1]&0xff));
    }

    public static final int bytesFromShort(byte[] array, int off, int value) {
        array[off] = (byte)((value & 0xff00) >> 8);
        array[off+1] = (byte)(value&0x00ff);
        return 2;
    }

    public static final byte[] bytesFromString(String str) {
        byte[] result = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            // writeUTF throws when the encoded string exceeds 65535 bytes; the empty catch then
            // leaves result null.
            dataOut.writeUTF(str);
            result = byteOut.toByteArray();
        } catch(Exception e) {
        }

        return result;
    }

    /**
     * Returns bytes written, prefix included, or 0 when encoding failed, leaving data untouched.
     */
    public static int bytesFromString(String str, byte[] data, int offset) {
        byte[] bytes = bytesFromString(str);
        if (bytes == null) {
            return 0;
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return bytes.length;
    }

    private static String stringFromBytes(byte[] data) {
        String result = "";
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            // Malformed or truncated input leaves the empty string as the result.
            result = dataIn.readUTF();
        } catch(Exception e) {
        }

        return result;
    }

    public static String stringFromBytes(byte[] data, int offset, int length) {
        byte[] tmpData = new byte[length];
        for (int index = 0; index < length; index++) {
            tmpData[index] = data[offset + index];
        }

        return stringFromBytes(tmpData);
    }
    /**
     * Key bytes repeat cyclically: with a 3-byte key and len 5 the key indices used are 0, 1, 2,
     * 0, 1. Running it twice with the same key restores the data; a null or empty key leaves it
     * unchanged.
     */
    public static void dataXor(byte[] data, int off, int len, byte[] key) {
        if (key == null || key.length == 0) return;

        for (int i = off, k = 0; i < off + len; i++, k++) {
            if(k == key.length) k = 0;
            data[i] ^= key[k];
        }
    }

    public static final byte[] bytesFromStringNew(String str) {
        byte[] result = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeUTF(str);
            result = byteOut.toByteArray();
        } catch(Exception e) {
        }

        return result;
    }

    public static int bytesFromStringNew(String str, byte[] data, int offset) {
        byte[] bytes = bytesFromStringNew(str);
        if (bytes == null) {
            return 0;
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return bytes.length;
    }

    private static String stringFromBytesNew(byte[] data) {
        String result = "";
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            result = dataIn.readUTF();
        } catch(Exception e) {
        }

        return result;
    }

    public static String stringFromBytesNew(byte[] data, int off) {
        // The unsigned prefix plus its own two bytes; prefix 0x00 0x05 gives 7.
        int length = (shortFromBytes(data, off) & 0xFFFF) + 2;
        byte[] tmpData = new byte[length];
        for (int index = 0; index < length; index++) {
            tmpData[index] = data[off + index];
        }

        return stringFromBytesNew(tmpData);
    }

    public static int stringLengthNew(byte[] data, int off) {
        return (shortFromBytes(data, off) & 0xFFFF) + 2;
    }

    public static String getHexStringFromBytes(byte[] data){
        String str = "";
        for(int i=0;i<data.length;i++){
            // A negative byte widens to an int, giving eight hex digits such as ffffffff for -1,
            // of which the last two are kept; a single digit like a for 10 is padded to 0a.
            String strHex = Integer.toHexString(data[i]);
            if(strHex.length()==1) strHex = "0" + strHex;
            else if (strHex.length()>2){
                strHex=strHex.substring(6);
            }
            str += strHex;
        }

        return str;
    }

    public static byte[] getBytesFromHexString(String hexStr){
        byte[] data = new byte[hexStr.length()/2];
        for(int i=0;i<hexStr.length();i+=2){
            String strByte = hexStr.substring(i, i+2);
            // Parses each two-character pair in base 16; values above 7f wrap, so ff becomes -1.
            data[i/2] = (byte)Integer.parseInt(strByte, 16);
        }

        return data;
    }
}
