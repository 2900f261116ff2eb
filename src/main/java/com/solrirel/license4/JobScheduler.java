package com.solrirel.license4;

import java.util.Arrays;
import java.util.List;

import com.solrirel.api.model.PathColorScheme;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

public interface JobScheduler {

	default void plan(PathColorScheme colorScheme, StyledElement styledElement, boolean preserveColor, boolean dryrun) {
		plan(Arrays.asList(styledElement), colorScheme, preserveColor, dryrun).execute();
	}

	default void plan(PathColorScheme colorScheme, List<StyledElement> elements, boolean preserveColor,
					  boolean dryrun) {
		plan(elements, colorScheme, preserveColor, dryrun).execute();
	}

	ChangeSet plan(List<? extends StyledElement> elements, PathColorScheme colorScheme, boolean preserverColor,
				   boolean dryrun);

	ChangeSet plan(List<? extends StyledElement> elements, PathColorScheme colorScheme);

}
