package com.solrirel.license4;

public interface KeyboardLayout {
	void apply(Language translation);
}
