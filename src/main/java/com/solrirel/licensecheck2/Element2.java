/*
 * Lombok's @Data gives this plain holder getters, setters, equals, hashCode and toString over all
 * its fields, so two elements with equal values compare equal.
 */
package com.solrirel.licensecheck2;

import lombok.Data;

/**
 * One object of an AMOS path diagram: a variable or a title with its position and size, or a
 * path between two objects given by their 1-based positions in the diagram.
 */
@Data
public class Element2 {

	private ElementType type;

	private double x;

	private double y;

	private double width;

	private double height;

	/** The name of the object. */
	private String name;

	/** The longer label of the object, if it has one. */
	private String label;

	/** The value written at the object (a parameter label or fixed value). */
	private String style;

	/** The position of the object a path starts at. */
	private Integer source;

	/** The position of the object a path ends at. */
	private Integer target;
}
