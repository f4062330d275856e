/*
 * Accumulates bytes in a growable array: appends write at the end and advance the length, set
 * methods overwrite bytes already written, and getData returns the result. Multi-byte values are
 * big-endian via DataConverter, so a zero placeholder from appendShort() or appendInt() can later
 * be patched with setShort or setInt.
 */
package com.belvaren.vendors.remoteservice;

public class DataBuffer {
    private int off = 0;
    private int capacity = 1024;
    private byte[] data = new byte[capacity];

    /**
     * Doubles capacity until appendLen more bytes fit, then reallocates once, copying the first
     * off bytes; for example off 1000 plus 100 grows 1024 to 2048.
     */
    private void checkSize(int appendLen) {
        while (off + appendLen > capacity) {
            capacity <<= 1;
        }
        if (capacity != data.length) {
            byte[] dataOld = data;
            data = new byte[capacity];
            System.arraycopy(dataOld, 0, data, 0, off);
        }
    }

    public int length() {
        return off;
    }

    public void clear() {
        off = 0;
        // Capacity is kept, so a grown buffer stays large.
        data = new byte[capacity];
        System.gc();
    }

    /**
     * False returns the internal array, unused tail included; true returns a copy trimmed to
     * length() unless the array already fits exactly.
     */
    public byte[] getData(boolean checkLength) {
        byte[] data = checkLength ? (this.data.length == length() ? this.data : new byte[length()]) : this.data;
        if (data != this.data) {
            System.arraycopy(this.data, 0, data, 0, length());
        }
        return data;
    }

    public void appendByte(byte value) {
        checkSize(1);
        data[off++] = value;
    }

    public void appendShort(short value) {
        checkSize(2);
        off += DataConverter.bytesFromShort(data, off, value);
    }

    public void appendInt(int value) {
        checkSize(4);
        off += DataConverter.bytesFromInt(data, off, value);
    }

    public void appendByte() {
        checkSize(1);
        data[off++] = 0;
    }

    public void appendShort() {
        checkSize(2);
        off += DataConverter.bytesFromShort(data, off, 0);
    }

    public void appendInt() {
        checkSize(4);
        off += DataConverter.bytesFromInt(data, off, 0);
    }

    /**
     * Absolute index; length is unchanged.
     */
    public void setByte(int index, byte value) {
        data[index] = value;
    }

    public void setShort(int index, short value) {
        DataConverter.bytesFromShort(data, index, value);
    }

    public void setInt(int index, int value) {
        DataConverter.bytesFromInt(data, index, value);
    }

    public void append(byte[] data, int off, int len) {
        checkSize(len);
        System.arraycopy(data, off, this.data, this.off, len);
        this.off += len;
    }

    public void append(byte[] data, int len) {
        checkSize(len);
        System.arraycopy(data, 0, this.data, off, len);
        off += len;
    }

    public void append(byte[] data) {
        checkSize(data.length);
        System.arraycopy(data, 0, this.data, off, data.length);
        off += data.length;
    }
}
