/*
 * ConnectionEndpoint is the base for items that connections attach to. Each endpoint keeps
 * separate lists of outgoing and incoming connections, which Connection.connect() fills through
 * addConnection. The getters return fresh lists, so callers cannot change the stored ones.
 */
package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.api.model.ModelElementType;

/**
 * This is the abstract superclass for all connection source and target
 *
 */
abstract class ConnectionEndpoint extends CaptionedItem {
	
	/**
	 * Connections starting and ending at this endpoint.
	 */
	private List<Connection> sourceConnections = new ArrayList<Connection>();
	/**
	 * Holds connections whose target is this endpoint.
	 */
	private List<Connection> targetConnections = new ArrayList<Connection>();
		

	/**
	 * Property ID for changes to the source connections.
	 */
	public static final String SOURCE_CONNECTIONS_KEY = "EVENT_SOURCE_CONNECTIONS";

	/**
	 * Property ID for changes to the target connections.
	 */
	public static final String TARGET_CONNECTIONS_KEY = "EVENT_TARGET_CONNECTIONS";

	/**
	 * Creates an endpoint of the given model type.
	 */
	ConnectionEndpoint(ModelElementType elementType) {
		super(elementType);
	}

	/**
	 * Create a new item with the given name. 
	 * 
	 * @param name to be used for the item.
	 * @param x location of item.
	 * @param y location of item.
	 */
	ConnectionEndpoint(ModelElementType elementType, String name, double x, double y) {
		// Runs the type-only constructor first, then applies the caption and the position.
		this(elementType);
		setCaption(name);
		setLocation(x,y);
	}
	
	
	/**
	 * Adds a connection to this endpoint.
	 */
	public void addConnection(Connection connection) {
		// Null connections and self-loops (same source and target object) are rejected.
		if ((connection == null) 
				|| (connection.getSource() == connection.getTarget())) {
			throw new IllegalArgumentException();
		}			

		// A connection that names neither end as this endpoint is ignored without error. There is
		// no duplicate check, so adding the same connection twice lists it twice.
		if (connection.getSource() == this) {
			sourceConnections.add(connection);
		} else if (connection.getTarget() == this) {
			targetConnections.add(connection);
		}
	}
		
	/**
	 * Returns the source connections going out of this node.
	 */
	public List<Connection> getSourceConnections() {
		return new ArrayList<Connection>(sourceConnections);
	}

	
	/**
	 * Returns the target connections coming into this node.
	 */
	public List<Connection> getTargetConnections() {
		return new ArrayList<Connection>(targetConnections);
	}

	/**
	 * Returns all connections of this node, whether they are
	 * going into the node or coming out of it.
	 */
	public List<Connection> getAllConnections() {
		// Outgoing connections come first, then incoming ones; since self-loops are rejected, no
		// connection sits in both lists.
		List<Connection> connections = new ArrayList<Connection>();
		connections.addAll(sourceConnections);
		connections.addAll(targetConnections);
		return connections;
	}
}
