/*
 * Splits one text line into trimmed cells: with no quote sign it is a plain literal split,
 * otherwise a scan that tracks whether it is inside quotes.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of a delimited file into its cells. A cell may be enclosed in the quote sign;
 * inside it the separator is plain text and a doubled quote sign stands for one quote sign. The
 * enclosing quotes are removed and cells are trimmed.
 */
public class CsvLineParser {

	private final String quote;
	private final String separator;

	/**
	 * @param quote the quote sign, or an empty string when cells are not quoted
	 * @param separator the separator text (taken literally)
	 */
	public CsvLineParser(String quote, String separator) {
		this.quote = quote != null ? quote : "";
		this.separator = separator;
	}

	public List<String> parseLine(String line) {
		List<String> cells = new ArrayList<>();
		if (quote.isEmpty()) {
			int start = 0;
			int next;
			// Each separator found closes a cell; the text after the last one is always added, so
			// a trailing separator yields an empty last cell.
			while ((next = line.indexOf(separator, start)) >= 0) {
				cells.add(line.substring(start, next).trim());
				start = next + separator.length();
			}
			cells.add(line.substring(start).trim());
			return cells;
		}
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < line.length()) {
			// The quote test comes before the separator test, so a quote sign toggles quoting
			// wherever it appears, even mid-cell: ab"c,d" with separator , gives the one cell
			// abc,d.
			if (line.startsWith(quote, i)) {
				// Inside quotes a doubled sign is kept as one: with quote " the text "say ""hi"""
				// yields say "hi".
				if (quoted && line.startsWith(quote, i + quote.length())) {
					cell.append(quote);
					i += 2 * quote.length();
				} else {
					quoted = !quoted;
					i += quote.length();
				}
			} else if (!quoted && line.startsWith(separator, i)) {
				cells.add(cell.toString().trim());
				cell.setLength(0);
				i += separator.length();
			} else {
				cell.append(line.charAt(i));
				i++;
			}
		}
		cells.add(cell.toString().trim());
		return cells;
	}
}
