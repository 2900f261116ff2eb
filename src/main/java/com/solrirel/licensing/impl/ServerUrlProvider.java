/*
 * One accessor whose implementers return the stored address as text.
 */
package com.solrirel.licensing.impl;

/**
 * A stored link: the address it points at.
 */
public interface ServerUrlProvider {

	String getServerUrl();

}
