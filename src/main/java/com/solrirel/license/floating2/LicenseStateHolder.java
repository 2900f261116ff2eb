package com.solrirel.license.floating2;

import javafx.scene.Node;

/**
 * Something shown as a node of its own, made anew on each call (a node can have one parent only).
 */
public interface LicenseStateHolder {

	Node createNode();
}
