package com.solrirel.jarintegrity2;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class	IntegrityViolationException
extends	Exception
{
	private static final	long					serialVersionUID = 1L;

	@Getter
	private	String									reason;
}
