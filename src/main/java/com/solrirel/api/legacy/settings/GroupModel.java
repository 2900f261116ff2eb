/*
 * Root element holding group definitions inline, with no wrapper element.
 */
package com.solrirel.api.legacy.settings;

import java.util.List;

import lombok.Data;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Data
@Root
public class GroupModel implements Settings {

	private static final long serialVersionUID = -8684073751018334155L;
	
	/**
	 * Not initialized, so it may stay null when no entries are present.
	 */
	@ElementList(name="groupDefinition",type=GroupDefinition.class,inline=true,required=false)
	private List<GroupDefinition> groups;

}
