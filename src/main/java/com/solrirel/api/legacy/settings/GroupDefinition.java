/*
 * Named group of terms read from a groupDefinition element, whose unknown XML content is ignored.
 */
package com.solrirel.api.legacy.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Data
@Root(name="groupDefinition",strict=false)
public class GroupDefinition implements Settings {

	private static final long serialVersionUID = -410833397006661209L;

	@Attribute(name="name")
	private String name;
	
	/**
	 * Terms sit inline with no wrapper element; the list starts empty for groups without terms.
	 */
	@ElementList(name="terms",type=Term.class,inline=true,required=false)
	private List<Term> terms = new ArrayList<Term>();
	
	@Attribute(name="id",required=false)
	private String id;
	
	@Attribute(name="hits")
	private Integer hits;

	/**
	 * AND when the attribute is absent.
	 */
	@Attribute(name="logic",required=false)
	private GroupLogic logic = GroupLogic.AND;
}
