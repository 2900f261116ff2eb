/*
 * Contract for normalizing a model document to text, resolving it, loading one from a path, and
 * verifying it against a file.
 */
package com.solrirel.crypto;

import java.nio.file.Path;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

public interface ArtifactChecker {
	String normalize(ModelDocument model);

	ModelDocument resolve(ModelDocument model);

	ModelDocument fromPath(Path fileName);

	boolean verify(ModelDocument model, Path model1File, boolean ignoreCase);
}
