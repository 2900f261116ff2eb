package com.solrirel.util.base.files;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Rules for the names of workspace files and folders.
 */
public final class FileNames {

	/** Characters no name may hold (those the common file systems refuse). */
	public static final List<String> INVALID_CHARACTERS = List.of("/", "\\", ":", "*", "?", "\"", "<", ">", "|");

	private final String name;

	private FileNames(String name) {
		this.name = name;
	}

	public static FileNames parse(String name) {
		return new FileNames(name);
	}

	/** The name without its last extension ("data.csv" gives "data"). */
	public FileNames withoutExtension() {
		return new FileNames(FilenameUtils.getBaseName(name));
	}

	public String asString() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
