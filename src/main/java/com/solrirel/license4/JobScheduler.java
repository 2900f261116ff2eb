package com.solrirel.license4;

import java.util.Arrays;
import java.util.List;

import com.solrirel.api.model.PathColorScheme;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

public interface JobScheduler {

	default void createStyleSheet(PathColorScheme colorScheme, StyledElement styledElement, boolean preserveColor, boolean dryrun) {
		createStyleSheet(Arrays.asList(styledElement), colorScheme, preserveColor, dryrun).execute();
	}

	default void createStyleSheet(PathColorScheme colorScheme, List<StyledElement> elements, boolean preserveColor,
					  boolean dryrun) {
		createStyleSheet(elements, colorScheme, preserveColor, dryrun).execute();
	}

	ChangeSet createStyleSheet(List<? extends StyledElement> elements, PathColorScheme colorScheme, boolean preserverColor,
				   boolean dryrun);

	ChangeSet createColorSheet(List<? extends StyledElement> elements, PathColorScheme colorScheme);

}
