package com.solrirel;

public class Assertions {

	public static void assertNotNull(Object object) {
		assert object != null;
	}

	public static void assertTrue(boolean condition) {
		assert condition;
	}

	public static void assertWithMessage(boolean condition, String message) {
		assert condition : message;
	}
}
