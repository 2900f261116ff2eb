/*
 * Guesses a text file's charset and counts its lines, both from raw bytes. Both fall back to a
 * default value instead of throwing when the file can't be read.
 */
package com.solrirel.util.core.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for reading text files of unknown origin.
 */
public final class TextFiles {

	private TextFiles() {
	}

	/**
	 * UTF-16 when the file starts with its byte order mark, UTF-8 when the whole file decodes as
	 * UTF-8, otherwise windows-1252 (the usual encoding of text exported on Windows).
	 */
	public static Charset detectCharset(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// FE FF at the start is the big-endian byte order mark and FF FE below is the
			// little-endian one; masking with 0xFF compares the bytes as unsigned.
			if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
				return StandardCharsets.UTF_16BE;
			}
			if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
				return StandardCharsets.UTF_16LE;
			}
			// REPORT makes decode throw on the first bad sequence instead of replacing it, so a
			// single invalid byte anywhere in the whole file selects windows-1252.
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			try {
				decoder.decode(ByteBuffer.wrap(bytes));
				return StandardCharsets.UTF_8;
			} catch (CharacterCodingException e) {
				return Charset.forName("windows-1252");
			}
		} catch (IOException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * The number of lines, counting a last line without a line break; 0 for an empty or
	 * unreadable file.
	 */
	public static long countLines(File file) {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			long lines = 0;
			int last = -1;
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\n') {
					lines++;
				}
				last = b;
			}
			// Only '\n' bytes are counted, so "a\nb" gives 2, "a\n" gives 1 and "" gives 0; a CRLF
			// ending counts once.
			if (last != -1 && last != '\n') {
				lines++;
			}
			return lines;
		} catch (IOException e) {
			return 0;
		}
	}
}
