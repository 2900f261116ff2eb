package com.solrirel.license6;

import java.util.UUID;

public class UniqueIdHolder 
{
	private UUID id = UUID.randomUUID();

	public UUID getId() { return id; }
}
