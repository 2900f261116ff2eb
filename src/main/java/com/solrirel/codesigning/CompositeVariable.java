/*
 * Abstract connection endpoint that combines a list of references with an InteractionMethod and
 * can be tied to a LatentVariable2 owner. The full constructor sets caption and location through
 * inherited setters before storing the references and the operation. getModelType always returns
 * GENERIC_MANIFEST_VARIABLE, whatever type was passed to the constructor, and isComposite always
 * returns true.
 */
package com.solrirel.codesigning;

import java.util.List;

import com.solrirel.api.model.InteractionMethod;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.constructs.ManifestConstruct;

abstract class CompositeVariable<T> extends ConnectionEndpoint implements ManifestConstruct {
	
	private List<T> references;
	private InteractionMethod operation;
	/**
	 * Neither constructor sets the owner, so it stays null until setOwner is called.
	 */
	private LatentVariable2 owner;
	
	CompositeVariable(ModelElementType modelType) {
		super(modelType);
	}

	CompositeVariable(ModelElementType modelType,String caption, double x, double y, List<T> references, final InteractionMethod operation) {
		this(modelType);
		// These asserts reject null only when assertions are enabled; otherwise null is stored as
		// given.
		assert references != null : "dataColumnReferences!=null";
		assert operation != null : "operation!=null";
		setCaption(caption);
		setLocation(x, y);
		this.references = references;
		this.operation = operation;
	}
	
	public InteractionMethod getOperation() {
		return this.operation;
	}
	public List<T> getReferences() {
		return references;
	}
	/**
	 * The given list is stored as is, so later changes to it by the caller show through
	 * getReferences.
	 */
	public void setReferences(List<T> references) {
		this.references = references;
	}
	public void setOperation(InteractionMethod operation) {
		this.operation = operation;
	}

	public ModelElementType getModelType() {
		return ModelElementType.GENERIC_MANIFEST_VARIABLE;
	}

	public boolean isComposite() {
		return true;
	}
	
	public final LatentVariable2 getOwner() {
		return owner;
	}
	public final void setOwner(LatentVariable2 owner) {
		this.owner = owner;
	}
	
}
