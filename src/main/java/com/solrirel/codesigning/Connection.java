/*
 * Connection links a source and a target ConnectionEndpoint and carries its own line style,
 * z-order and ordered list of bendpoints. connect() registers the connection with both endpoints.
 * Equality and hashing go by the identity of the two endpoint objects, and getModelType works out
 * the element type from the endpoint classes. Both endpoints must therefore be set before
 * connect(), getModelType() or hashing is used.
 */
package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.constructs.LatentConstruct;
import com.solrirel.constructs.ManifestConstruct;

/**
 * A connection between two endpoints.
 */

final class Connection extends CaptionedItem {

	/**
	 * Set by connect() so that the endpoints receive this connection at most once, however often
	 * connect() is called.
	 */
	private boolean connected;
	
	private int zOrder;


	/**
	 * Source endpoint of this connection.
	 */
	private ConnectionEndpoint source;

	
	/**
	 * Target endpoint of this connection.
	 */
	private ConnectionEndpoint target;	

	
	/**
	 * Property ID for this connection's line style.
	 * 
	 * @see #getLineStyle()
	 */
	public static final String LINE_STYLE_KEY = "lineStyle";

	/**
	 * The line style for this connection.
	 */
	private LineStyle lineStyle = LineStyle.SOLID;
		
		
	/**
	 * Default constructor creates an instance ready for use.
	 */
	Connection() {	
		// The type passed here is fixed whatever the endpoints are; getModelType() computes the
		// actual type from the endpoint classes instead.
		super(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV);	
	}
			
	public void setSource(ConnectionEndpoint end) {
		source = end;
	}

	
	public void setTarget(ConnectionEndpoint end) {
		target = end;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Connection) {
			Connection otherConn = (Connection)obj;
			// Endpoints are compared with ==, so two connections between the same endpoint objects
			// are equal; any other case is left to the superclass comparison.
			if ((otherConn.getSource() == source)
					&& (otherConn.getTarget() == target)) {
				return true;
			}
		}
		return super.equals(obj);
	}

	public LineStyle getLineStyle() {
		return lineStyle;
	}

	public ConnectionEndpoint getSource() {
		return source;
	}

	public ConnectionEndpoint getTarget() {
		return target;
	}

	@Override
	public int hashCode() {
		// Combines the identity hashes of both endpoints, matching the identity comparison in
		// equals.
		return 31 * System.identityHashCode(source) + System.identityHashCode(target);
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public int getZOrder() {
		return zOrder;
	}
	
	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	
	/**
	 * Bendpoints for the connection.
	 */
	protected List<Bendpoint> bendpoints =
		new ArrayList<Bendpoint>();

	/**
	 * Property ID for this connection's bendpoints.
	 */
	public static String BENDPOINTS_KEY = "bendpoints";

	/**
	 * Returns the bendpoints contained in this connection. 
	 * 
	 * @return the list of bendpoints contained in this connection, not a copy.
	 */
	public List<Bendpoint> getBendpoints() {
		// The live list is returned, so changes made by callers skip the add, insert, remove and
		// set methods below.
		return bendpoints;
	}

	public Bendpoint getBendpoint(int index) {
		return bendpoints.get(index);
	}

	/**
	 * Append a bendpoint to the connection
	 */
	public void addBendpoint (Bendpoint p) {
		bendpoints.add(p);
	}

	/**
	 * Insert a Bendpoint into a connection
	 */
	public void insertBendpoint (int index, Bendpoint p) {
		bendpoints.add(index, p);
	}

	/**
	 * Delete a bendpoint from a connection
	 */
	public void removeBendpoint (int index) {
		bendpoints.remove(index);
	}
	
	/**
	 * Changes an existing Bendpoint. 
	 * @param index position in the collection for the Bendpoint
	 * @param p Bendpoint with the needed data
	 */
	public void setBendpoint(int index, Bendpoint p) {
		bendpoints.set(index, p);
	}
	
	public ModelElementType getModelType() {
		// isBetweenTypes ignores direction, so a manifest source with a latent target also yields
		// CONNECTION_BETWEEN_LV_AND_MV. Any other pairing, for example two manifest constructs,
		// falls through to the exception.
		if(isBetweenTypes(LatentConstruct.class, LatentConstruct.class)) {
			return ModelElementType.CONNECTION_BETWEEN_LV_AND_LV;
		}
		if(isBetweenTypes(LatentConstruct.class, ManifestConstruct.class)) {
			return ModelElementType.CONNECTION_BETWEEN_LV_AND_MV;
		}
		
		throw new LicenseArgumentException();
	}

	private boolean isBetweenTypes(Class<?> sourceType, Class<?> targetType) {
		// Both endpoints must be set here; a null endpoint makes getClass() throw
		// NullPointerException.
		final Class<?> actualSourceType = source.getClass();
		final Class<?> actualTargetType = target.getClass();
		
		if(sourceType.isAssignableFrom(actualSourceType) && 
				targetType.isAssignableFrom(actualTargetType)) {
			return true;
		}
		
		// also accept the two types in swapped order
		if(sourceType.isAssignableFrom(actualTargetType) && 
				targetType.isAssignableFrom(actualSourceType)) {
			return true;
		}
		
		return false;
	}
	
	public void connect() {
		if(!connected) {
			// addConnection files this connection under the source's outgoing and the target's
			// incoming list. If source and target are the same object it throws, and connected
			// stays false.
			source.addConnection(this);
			target.addConnection(this);
			connected = true;
		}
	}
}
