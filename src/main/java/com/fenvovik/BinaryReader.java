package com.fenvovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class BinaryReader {

    private DataInputStream _stream;
    private boolean _bigEndian;

    public BinaryReader(InputStream stream) {
        super();
        _stream = new DataInputStream(stream);
    }

    @SuppressWarnings("WeakerAccess")
    public DataInputStream getStream() {
        return _stream;
    }

    @SuppressWarnings("WeakerAccess")
    public void setStream(DataInputStream value) {
        _stream = value;
    }

    public boolean isBigEndian() {
        return _bigEndian;
    }

    public void setBigEndian(boolean value) {
        _bigEndian = value;
    }

    /// <summary>
    /// Reads a fixed-length byte array.
    /// </summary>
    public byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        this.getStream().readFully(data);
        return data;
    }


    public int readInt() throws IOException {
        return _stream.readInt();
    }

    /// <summary>
    /// Reads a 4-byte integer, byte-swapped unless the flag is set.
    /// </summary>
    public int readInt2() throws IOException {
        int a = this.getStream().readInt();
        if (!this.isBigEndian()) {
            return Integer.reverseBytes(a);
        } else {
            return a;
        }
    }

    /// <summary>
    /// Reads an 8-byte long, byte-swapped unless the flag is set.
    /// </summary>
    public long readLong2() throws IOException {
        long a = this.getStream().readLong();
        if (!this.isBigEndian()) {
            return Long.reverseBytes(a);
        } else {
            return a;
        }
    }

    /// <summary>
    /// Reads an IEEE 754 8-byte floating-point number, byte-swapped unless the flag is set.
    /// </summary>
    public double readDouble2() throws IOException {
        double a = this.getStream().readDouble();
        if (!this.isBigEndian()) {
            return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(a)));
        } else {
            return a;
        }
    }

    /// <summary>
    /// Reads an unsigned byte.
    /// </summary>
    public int readUnsignedByte2() throws IOException {
        return this.getStream().readUnsignedByte();
    }

    /// <summary>
    /// Skips a fixed-length data block.
    /// </summary>
    public void skipBytes(int count) throws IOException {
        this.readBytes(count);
    }

    private Charset charset = Charset.forName("Cp1252");

    public void setCharset(String charsetName) {
        this.charset = Charset.forName(charsetName);
    }

    /// <summary>
    /// Decodes a byte array into a string.
    /// </summary>
    public String decodeString(byte[] bytes) {
        if (bytes == null) return null;
        return new String(bytes, charset);
    }

    /// <summary>
    /// Increments the specified value to round it up to the next multiple of alignTo.
    /// </summary>
    /// <param name="value">The value.</param>
    /// <param name="alignTo">The value to be aligned to.</param>
    /// <returns>The incremented value.</returns>
    static int alignUp(int value, int alignTo) {
        int mod = value % alignTo;
        if (mod == 0) return value;
        return value + (alignTo - mod);
    }
}
