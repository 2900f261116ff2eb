/*
 * Reads JSON files into typed objects and writes objects as UTF-8 JSON bytes, each call using a
 * fresh Gson built by createGson.
 */
package com.solrirel.crypto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class JsonUtils {
	/**
	 * An unreadable file throws IOException, but any parsing failure returns null, so callers must
	 * handle both outcomes.
	 */
	public static <E> E readJsonFile(File modelFile, Class<E> type) throws IOException {
		String modelContent = FileUtils.readFileToString(modelFile, Charset.forName("UTF-8"));
		try {
			return createGson().fromJson(modelContent, type);
		} catch (Throwable t) {
			return null;
		}
	}

	public static byte[] toJsonBytes(Object instance) {
		return createGson().toJson(instance).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Null fields are written out, and NaN or infinite values are serialized instead of failing.
	 */
	private static Gson createGson() {
		return new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
	}
}
