/*
 * Holds the inputs of a model run: the algorithm type, the model document, seed generators keyed
 * by seed type, project and app settings, replaceable file settings, the model name and the case
 * groups, plus its own message log. Lombok generates the constructor and getters, and leaves the
 * initialized log out of the constructor. Each graph query builds a fresh ModelGraph from the
 * session, so nothing is cached.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import static com.solrirel.diagram.util.ModelNodeUtils.getConnectedNodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.calculation.task.MessageLog;
import com.solrirel.core.SeedGenerator;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ModelInfo {
	private final AlgorithmType context;
	private final ModelDocument session;
	private final Map<SeedType,SeedGenerator> estimates;
	private final ProjectDocument options;
	private ModelFileSettings settings;
	private final String modelName;
	private final AppSettingsProvider parent;
	private final AppSettings modelSpec;
	private final List<CaseGroup> indicators;
	/**
	 * One log per instance, shared by every caller of getAdapter.
	 */
	private final MessageLog adapter=new MessageLog();
	
	public int getCases() {
		return modelSpec.getNumberOfCases();
	}
	
	public CaseGroup[] getIndicatorArray() {
		// A null list gives a zero-length array, never null.
		return (indicators!=null)?indicators.stream().toArray(CaseGroup[]::new):new CaseGroup[0];
	}
	
	public MessageLog getAdapter() {
		return adapter;
	}
	/**
	 * Exact, case-sensitive match; the assert only runs when assertions are enabled.
	 */
	public boolean hasIndicator(String name) {
		assert (name!=null);
		return Arrays.stream(modelSpec.getIndicatorNames()).
		anyMatch(s->s.equals(name));
	}
	
	public void setSettings(ModelFileSettings v) {
		settings=v;
	}
	
	/**
	 * True when the session graph has at least one copula.
	 */
	public boolean hasLatentVariables() {
		return new ModelGraph(session).getCopulas().size()>0;
	}
	
	public boolean hasPaths() {
		return new ModelGraph(session).getQuadraticEffects().size()>0;
	}

	public boolean hasConstructs() {
		return new ModelGraph(session).getModerationEffects().size()>0;
	}	
	
	/**
	 * Needs a moderation effect with two or more sources.
	 */
	public boolean hasMultiIndicatorConstructs() {
		return 	new ModelGraph(session).getModerationEffects().stream()
				.anyMatch(i->i.getSources().size()>1);
	}
	
	
	public List<IndicatorWeight> getLoadings(){
		final List<IndicatorWeight> iw=new ArrayList<>();
		final LoadingMatrix<Construct2, Construct3> lm=new ModelGraph(session).getLatentMeasuredTable();
// add an IndicatorWeight of 1.0 for every non-zero entry of the loading matrix
		for (int row=0;row<lm.rows();row++)
			for (int col=0;col<lm.columns();col++) 
				if (lm.get(row, col)!=0)
					iw.add(new IndicatorWeight(lm.getRowKey(row).getCaption(),lm.getColumnKey(col).getCaption(),1.0));
		// Each weight pairs a row-key caption with a column-key caption; an all-zero matrix yields
		// an empty list.
		return iw;
	}
	
	
	/**
	 * Returns true at the first binary-scaled incoming latent or GSCA latent node reached from any
	 * node connected to a Gaussian copula; without copulas the result is false.
	 */
	public boolean hasBinaryLatentVariables() {
		for (ModelNode v:session.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA))
			for (final ModelNode vv:getConnectedNodes(v))
				if (
					vv.incomingNodes(true, ModelElementType.LATENT_VARIABLE,ModelElementType.GSCA_LATENT_VARIABLE).stream()
					.map(ModelNode::getScaleType)
					.anyMatch(s->s==ScaleType.BINARY)
					)
					return true;
		return false;
	}

}
