/*
 * One comparison in a group definition: operator, left term, optional right term and a name, read
 * from a term element that ignores unknown content.
 */
package com.solrirel.api.legacy.settings;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Data
@Root(name="term",strict=false)
public final class Term implements Settings {

	@Attribute(name="operator")
	private LegacyComparisonOperator operator;
	
	@Attribute(name="leftTerm")
	private String leftTerm;
	
	@Attribute(name="rightTerm",required=false)
	private String rightTerm;
	
	@Attribute(name="name")
	private String name;
}
