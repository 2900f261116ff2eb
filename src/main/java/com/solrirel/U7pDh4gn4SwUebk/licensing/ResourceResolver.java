package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.List;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public interface ResourceResolver {
	public List<ModelNode> findMatches(ModelNode node, ModelDocument curve);
}
