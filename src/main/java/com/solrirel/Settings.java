package com.solrirel;

/** Marks the types whose values belong to the program's settings. */
public interface Settings {
}
