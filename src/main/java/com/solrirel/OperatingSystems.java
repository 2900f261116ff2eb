package com.solrirel;

import org.apache.commons.lang3.SystemUtils;

public final class OperatingSystems {

	/**
	 * This is a pure static class (util-class). No need for instances.
	 */
	private OperatingSystems() {
	}

	public static final boolean isMacOs() {
		return SystemUtils.IS_OS_MAC;
	}

	public static final boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static final boolean isLinux() {
		return SystemUtils.IS_OS_LINUX;
	}

}
