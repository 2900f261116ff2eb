/*
 * Checked exception whose detail text is read through the Lombok-generated getDetail; the
 * superclass message stays unset.
 */
package com.solrirel.app.license.impl.offline;

import lombok.Getter;

/**
 * An exception carrying a detail text.
 */
public class IntegrityException extends Exception
{
	private static final long serialVersionUID = 1L;
	@Getter
	private String detail;

	public IntegrityException(String detail)
	{
		this.detail = detail;
	}
}
