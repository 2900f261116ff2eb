/*
 * Joins a prefix and the translations of its parts with single spaces each time translation() or
 * toString() runs. Null parts are dropped, as is any null or blank text, including the prefix.
 */
package com.solrirel.nls.messages;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * A report title made of a leading text and translated parts, e.g. "Path coefficients" and
 * "Histogram". The parts are translated whenever the title is read, so it follows the loaded
 * language. Blank parts are left out.
 */
public class ReportTitle implements LocalizedMessage {

	private final String prefix;
	private final LocalizedMessage[] parts;

	public ReportTitle(String prefix, LocalizedMessage... parts) {
		this.prefix = prefix;
		this.parts = parts;
	}

	/** A composed title stands for no single text constant. */
	@Override
	public String name() {
		return null;
	}

	@Override
	public String translation() {
		// With prefix "Path coefficients" and a part translating to "Histogram", this gives "Path
		// coefficients Histogram". If everything is blank, the result is an empty string.
		return Stream.concat(Stream.of(prefix), Arrays.stream(parts).filter(Objects::nonNull).map(LocalizedMessage::translation))
				.filter(text -> text != null && !text.isBlank())
				.collect(Collectors.joining(" "));
	}

	@Override
	public String toString() {
		return translation();
	}
}
