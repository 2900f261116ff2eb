/*
 * Maps each node tool's element type to the ConnectionRule that creates its elements. defaults
 * fills a new registry with the editor's eleven tools, register adds or replaces an entry, and
 * forType looks one up. Types with no entry have no step.
 */
package com.solrirel.core.factory;

import java.util.EnumMap;
import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.licensing8.CbsemLatentVariableStep;
import com.solrirel.licensing8.ConnectionRule;
import com.solrirel.licensing8.ErrorTermRules;
import com.solrirel.licensing8.GaussianCopulaStep;
import com.solrirel.licensing8.LatentVariableFactory;
import com.solrirel.licensing8.LatentVariableStep;
import com.solrirel.licensing8.PostItStep;
import com.solrirel.licensing8.ProcessControlStep;
import com.solrirel.licensing8.ProcessLatentStep;
import com.solrirel.licensing8.QuadraticEffectConnectionRule;
import com.solrirel.licensing8.QuadraticEffectStep;
import com.solrirel.licensing8.RegressionRules;

/**
 * The step each node tool creates its elements with, by the element type of the tool.
 */
public class NodeFactoryRegistry {

	/**
	 * An EnumMap holds at most one step per type and, like every EnumMap, rejects a null key.
	 */
	private final Map<ModelElementType, ConnectionRule> steps = new EnumMap<>(ModelElementType.class);

	/**
	 * The steps of the editor's node tools.
	 */
	public static NodeFactoryRegistry defaults() {
		// Each call builds a new registry, so steps registered on one never show up in another.
		NodeFactoryRegistry registry = new NodeFactoryRegistry();
		registry.register(ModelElementType.LATENT_VARIABLE, new LatentVariableStep());
		registry.register(ModelElementType.CBSEM_LATENT_VARIABLE, new CbsemLatentVariableStep());
		// The GSCA latent variable tool uses LatentVariableFactory, not LatentVariableStep as the
		// PLS latent variable does.
		registry.register(ModelElementType.GSCA_LATENT_VARIABLE, new LatentVariableFactory());
		registry.register(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, new ProcessLatentStep());
		registry.register(ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, new ProcessControlStep());
		registry.register(ModelElementType.QUADRATIC_EFFECT, new QuadraticEffectStep());
		// Quadratic effects in the process model use QuadraticEffectConnectionRule rather than
		// QuadraticEffectStep.
		registry.register(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT, new QuadraticEffectConnectionRule());
		registry.register(ModelElementType.GAUSSIAN_COPULA, new GaussianCopulaStep());
		registry.register(ModelElementType.CBSEM_ERROR_TERM, new ErrorTermRules());
		registry.register(ModelElementType.REGRESSION_INTERCEPT, new RegressionRules());
		registry.register(ModelElementType.POSTIT, new PostItStep());
		return registry;
	}

	public void register(ModelElementType type, ConnectionRule step) {
		// Registering a type a second time replaces its earlier step.
		steps.put(type, step);
	}

	/**
	 * @return The step for the element type, or null if none is registered.
	 */
	public ConnectionRule forType(ModelElementType type) {
		// Any type missing from defaults, and not registered later, returns null here.
		return steps.get(type);
	}
}
