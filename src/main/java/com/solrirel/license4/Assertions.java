package com.solrirel.license4;

public class Assertions {
	public static void assertNotNull(Object value) {
		assert value != null;
	}

	public static void assertTrue(boolean value) {
		assert value;
	}

	public static void assertTrueWithMessage(boolean value, @SuppressWarnings("unused") String message) {
		assert value;
	}
}
