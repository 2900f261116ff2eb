package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

/**
 * A view on the canvas that stands for one bendpoint of a connection (its handle).
 */
public interface InfoProvider {

	Bendpoint getBendpoint();

	/**
	 * @return The geometry of the connection the bendpoint belongs to.
	 */
	ElementHost getHost();
}
