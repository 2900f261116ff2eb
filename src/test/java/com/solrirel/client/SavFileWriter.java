/*
 * Builds a whole SPSS system file in memory and then writes it in one call. The file is laid out
 * as a header, one variable record per name, two machine-info records, an end-of-dictionary
 * marker, and then every case as fixed 8-byte slots. text, ints and doubles turn values into
 * space-padded or little-endian byte blocks of fixed size, so the order of the writes in write is
 * the file layout.
 */
package com.solrirel.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes a small uncompressed SPSS system file (.sav) for the tests: numeric variables and
 * string variables of up to 8 characters; a null number is written as system-missing.
 */
final class SavFileWriter {

	private static final double SYSMIS = -Double.MAX_VALUE;

	private SavFileWriter() {
	}

	/**
	 * @param names variable names (up to 8 characters)
	 * @param numeric per variable, true for a number, false for a string
	 * @param rows one array per case, holding Double or String values
	 */
	static void write(File file, List<String> names, boolean[] numeric, List<Object[]> rows) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(text("$FL2", 4));
		out.write(text("@(#) SPSS DATA FILE test", 60));
		// The header holds names.size() and rows.size(). These match the data written below only
		// because every variable, number or string, fills exactly one 8-byte slot per case.
		out.write(ints(2, names.size(), 0, 0, rows.size()));
		out.write(doubles(100.0));
		out.write(text("01 Jan 26", 9));
		out.write(text("12:00:00", 8));
		out.write(text("", 64));
		out.write(new byte[3]);
		for (int i = 0; i < names.size(); i++) {
			// Packs type, width and decimals into one int, one byte each from bit 16 down. A
			// number gives 5<<16 | 8<<8 | 2 = 329730, and a string gives 1<<16 | 8<<8 = 67584.
			int format = numeric[i] ? (5 << 16) | (8 << 8) | 2 : (1 << 16) | (8 << 8);
			// The second value is 0 for a number and the string width 8 otherwise; the same format
			// int is written twice.
			out.write(ints(2, numeric[i] ? 0 : 8, 0, 0, format, format));
			out.write(text(names.get(i), 8));
		}
		// machine integer info (little-endian, code page 65001) and floating point info
		out.write(ints(7, 3, 4, 8, 1, 0, 0, -1, 1, 1, 2, 65001));
		out.write(ints(7, 4, 8, 3));
		out.write(doubles(SYSMIS, Double.MAX_VALUE, -Math.nextDown(Double.MAX_VALUE)));
		out.write(ints(999, 0));
		for (Object[] row : rows) {
			for (int i = 0; i < names.size(); i++) {
				if (numeric[i]) {
					// A null number becomes SYSMIS, the most negative double, which is the same
					// value written first in the floating-point record above.
					out.write(doubles(row[i] != null ? (Double) row[i] : SYSMIS));
				} else {
					// A null string is written as eight spaces.
					out.write(text(row[i] != null ? (String) row[i] : "", 8));
				}
			}
		}
		Files.write(file.toPath(), out.toByteArray());
	}

	/**
	 * Always returns exactly length bytes: the ASCII bytes of s, cut after length bytes and padded
	 * with spaces. So "age" with length 8 gives "age" plus five spaces, and characters outside
	 * ASCII come out as '?'.
	 */
	private static byte[] text(String s, int length) {
		byte[] bytes = new byte[length];
		java.util.Arrays.fill(bytes, (byte) ' ');
		byte[] src = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(src, 0, bytes, 0, Math.min(src.length, length));
		return bytes;
	}

	private static byte[] ints(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			buffer.putInt(v);
		}
		return buffer.array();
	}

	private static byte[] doubles(double... values) {
		ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) {
			buffer.putDouble(v);
		}
		return buffer.array();
	}
}
