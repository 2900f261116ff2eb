package com.solrirel.api.resources;

import lombok.Getter;

public class ResourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	@Getter
	private String reason;

	public ResourceException(String reason)
	{
		this.reason = reason;
	}

}
