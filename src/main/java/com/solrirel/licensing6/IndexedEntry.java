/*
 * Pairs an int slot with a ZentitleProvider item; both are fixed at construction.
 */
package com.solrirel.licensing6;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IndexedEntry
{
	@Getter
	private final int slot;
	@Getter
	private final ZentitleProvider item;
}
