/*
 * Wraps the nodes of a ModelDocument in typed vertex objects, then builds from them the adjacency
 * graphs, loading tables, parameter settings and effect lists that the calculations read. The
 * constructor does all wrapping once, in a fixed order. Error terms come first, then measured,
 * latent and control-variable wrappers. Copulas, quadratic and moderation effects follow, since
 * they look up those wrappers, and indicator loading runs last because it needs the full measured
 * map. Each kind of wrapper is kept in a pair of maps, wrapper to node and node to wrapper, so the
 * builders can move between model nodes and vertices. Every graph and table builder except the
 * weight table sorts its wrappers by natural order, so positions line up across tables.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.diagram.util.ModelNodeUtils;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.ReportBuilderTarget;
import com.solrirel.license6.UserRating;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Group2;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.license6.Hierarchy;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.licensing9.Translation;

/**
 * Class simplifying iteration over object structure 
 */
public class ModelGraph {
	
	/**
	 * Value written to the weight table where an error term has no score; orInfinity returns it
	 * for null.
	 */
	private static double defaultValue = Double.POSITIVE_INFINITY;

	/**
	 * Connection types that end on a dongle instead of a construct. The constructor collects
	 * moderation effects from them, and resolveLatentTarget follows them through dongles.
	 */
	private static Set<ModelElementType> moderationTypes = Set.of(
			ModelElementType.CONNECTION_FOR_PLS_MODERATION
			,ModelElementType.CONNECTION_FOR_GSCA_MODERATION
			, ModelElementType.CONNECTION_FOR_PROCESS_MODERATION
			, ModelElementType.CBSEM_CONNECTION_FOR_MODERATION
		);

	private ModelDocument model;

	/**
	 * Holds error, measured and latent wrappers in both directions; control-variable wrappers live
	 * only in cvVertices and nodeToInfoProvider.
	 */
	private Map<Model, ModelNode> vertexToNode = new HashMap<>();
	private Map<ModelNode, Model> nodeToVertex = new HashMap<>();
	
	/**
	 * Latent wrappers keyed both ways. Nodes whose type also carries CALCULATION_MODEL_CV are left
	 * out, so looking up such a node here yields null.
	 */
	private Map<LatentVariableWrapper, ModelNode> latentNodes = new HashMap<>();
	private Map<ModelNode, LatentVariableWrapper> latentVertices = new HashMap<>();

	/**
	 * measuredVertices maps wrapper to node and measuredNodes maps node to wrapper; the regression
	 * intercept is in neither.
	 */
	private Map<ModelVariableItem, ModelNode> measuredVertices = new HashMap<>();
	private Map<ModelNode, ModelVariableItem> measuredNodes = new HashMap<>();

	/**
	 * Error-term wrappers: adapterToNode supplies the rows of the weight table, and errorNodes
	 * lets measured and latent wrappers find their attached error.
	 */
	private Map<ModelVariableAdapter, ModelNode> adapterToNode = new HashMap<>();
	private Map<ModelNode, UserRating> errorNodes = new HashMap<>();
	
	/**
	 * Control-variable wrappers, used as the rows of getErrorLatentTable and
	 * getErrorMeasuredTable.
	 */
	private Map<ScaleModelNode, ModelNode> cvVertices = new HashMap<>();
	private Map<ModelNode, ScaleModelNode> nodeToInfoProvider = new HashMap<>();
	
	/**
	 * Effect lists, filled once in the constructor and handed out as they are by the getters
	 * below.
	 */
	private List<VerificationContext> copulas = new ArrayList<>();
	private List<Hierarchy> quadraticEffects = new ArrayList<>();
	private List<Group2> moderationEffects = new ArrayList<>();
	/**
	 * Non-null style names of all variables, with duplicates merged.
	 */
	private Set<String> names;
	
	public ModelGraph(ModelDocument model) {
		super();
		this.model = model;
		
		// Error terms must be wrapped first: the measured and latent loops below read errorNodes
		// to attach each variable's error wrapper.
		for (ModelNode node : model.getVariablesWithCharacteristic(ModelCharacteristic.ERROR_TERM)) {
			ModelVariableAdapter vertex = new ModelVariableAdapter(node);
			adapterToNode.put(vertex, node);
			errorNodes.put(node, vertex);
			vertexToNode.put(vertex, node);
			nodeToVertex.put(node, vertex);
		}

		// The regression variables are measured variables of the calculation model too; the
		// intercept is no data column (the regressions add the constant themselves).
		for (ModelNode node : model.getVariablesWithCharacteristic(ModelCharacteristic.CALCULATION_MODEL_MV)) {
			// The intercept gets no wrapper, so it has no data column and no row or column in the
			// measured tables.
			if (node.getModelType() == ModelElementType.REGRESSION_INTERCEPT)
				continue;
			UserRating error = null;
	
			// Only the first error-term neighbour is used; with none, the wrapper is built with a
			// null error.
			List<ModelNode> errors = node.neighboursWith(true, ModelCharacteristic.ERROR_TERM);
			if (!CollectionUtils.isEmpty(errors)) {
				error = errorNodes.get(errors.get(0));
			}
			
			ModelVariableItem vertex = new ModelVariableItem(node, error);
			measuredVertices.put(vertex, node);
			measuredNodes.put(node, vertex);
			vertexToNode.put(vertex, node);
			nodeToVertex.put(node, vertex);
		}

		for (ModelNode node : model.getVariablesWithCharacteristic(ModelCharacteristic.LV)) {
			// control variables are no constructs of the inner model: they go among the controls below
			if (node.getModelType().hasCharacteristic(ModelCharacteristic.CALCULATION_MODEL_CV))
				continue;
			UserRating error = null;

			List<ModelNode> errors = node.neighboursWith(true, ModelCharacteristic.ERROR_TERM);
			if (!CollectionUtils.isEmpty(errors)) {
				error = errorNodes.get(errors.get(0));
			}

			LatentVariableWrapper construct = new LatentVariableWrapper(node, error);
			latentNodes.put(construct, node);
			latentVertices.put(node, construct);
			vertexToNode.put(construct, node);
			nodeToVertex.put(node, construct);
		}

		// Every CALCULATION_MODEL_CV node is wrapped here, including those the latent loop
		// skipped.
		for (ModelNode node : model.getVariablesWithCharacteristic(ModelCharacteristic.CALCULATION_MODEL_CV)) {
			ScaleModelNode vertex = new ScaleModelNode(node);
			cvVertices.put(vertex, node);
			nodeToInfoProvider.put(node, vertex);
		}

		// Each copula operand is looked up both as a latent and as a measured wrapper. A map
		// lacking the node yields null, so an operand found in only one map leaves the other slot
		// null.
		for (ModelNode node : model.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA)) {
			// find left construct
			// find right construct 
			LatentVariableWrapper left = latentVertices.get(ModelNodeUtils.firstVariable(node));
			LatentVariableWrapper right = latentVertices.get(ModelNodeUtils.secondVariable(node));
			Construct2 leftMeasured = measuredNodes.get(ModelNodeUtils.firstVariable(node));
			Construct2 rightMeasured = measuredNodes.get(ModelNodeUtils.secondVariable(node));

			VerificationContext copula = new VerificationContext(left, right, leftMeasured, rightMeasured, node);
			copulas.add(copula);
		}

		for (ModelNode node : model.getVariablesOfRole(ModelElementType.QUADRATIC_EFFECT, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT)) {
			// find left construct
			// find right construct 
			LatentVariableWrapper left = latentVertices.get(ModelNodeUtils.firstVariable(node));
			// This local list shadows the field of the same name, which is why the effect is
			// stored through this.quadraticEffects.
			List<Construct3> quadraticEffects = ModelNodeUtils.quadraticOperands(node).stream()
					.map(l -> latentVertices.get(l)).collect(Collectors.toList());

			Hierarchy parent = new Hierarchy(left, quadraticEffects, node);
			this.quadraticEffects.add(parent);
		}

		// Example: moderator M points at dongle D1, which sits on the path X to Y.
		// resolveLatentTarget on the link of D1 adds X and returns Y, giving the effect (M, Y,
		// [X]). A second moderator pointing at a dongle on the M to D1 arrow gets the chain [M, X]
		// and still the target Y.
		for (Connection arrow : model.getGroupsByRole(moderationTypes)) {
			// find left
			ModelNode left = arrow.getSource();
			
			// find right
			List<ModelNode> leftConstructs = new ArrayList<>();
			ModelNode dongle = arrow.getTarget();
			ModelNode right = resolveLatentTarget(dongle.getDongleLink(), leftConstructs);
			
			Construct3 rightConstruct = latentVertices.get(right);
			Construct3 leftConstruct = latentVertices.get(left);

			List<Construct3> leftConstructs2 = leftConstructs.stream().map(n->latentVertices.get(n)).collect(Collectors.toList());
			// leftConstructs is a list of source of edges, that finally lead to right construct in the end
			// leftConstructs 2 is the same list, but lifted to latent node abstraction 
			moderationEffects.add(new Group2(leftConstruct, rightConstruct, leftConstructs2, arrow));
		}
		
		// Runs after every wrapper exists, since indicators and items are read from the complete
		// measuredNodes map.
		latentNodes.keySet().forEach(r -> r.loadIndicators(measuredNodes));
		cvVertices.keySet().forEach(i->i.loadItems(measuredNodes));

		this.names = model.getVariables().stream().map(v->v.getStyleName()).filter(Objects::nonNull).collect(Collectors.toSet());
	}
	
	/**
	 * Turns a missing score into positive infinity, so every cell of the weight table holds a
	 * number.
	 */
	private Double orInfinity(Double n) {
		if (n == null) {
			return defaultValue;
		} 
		return n;
	}

	/**
	 * Sorted by the natural order of the wrappers, as getMeasuredVariables below.
	 */
	public List<Construct2> findByType(ModelElementType filter) {
		return measuredVertices.keySet().stream()
			.filter(h -> h.getVariable().matchesModelType(filter))
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * The data columns read for the model: sorted as the indicator rows of the loading tables,
	 * which the algorithms pair with the data columns by position.
	 */
	public List<Construct2> getMeasuredVariables() {
		// Only wrappers reporting isCustomScale are kept, so this list can be shorter than the
		// measured axis of the loading tables.
		return measuredVertices.keySet().stream()
			.filter(h -> h.isCustomScale())
				.sorted()
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns the live list, so changes made by one caller are seen by every later one.
	 */
	public List<VerificationContext> getCopulas() {
		return copulas;
	}
	
	public List<Group2> getModerationEffects() {
		return moderationEffects;
	}

	public List<Hierarchy> getQuadraticEffects() {
		return quadraticEffects;
	}

	/**
	 * Returns a copy, in the unspecified iteration order of the underlying set.
	 */
	public List<String> getNames() {
		return new ArrayList<>(names);
	}

	private boolean isNotFlagged(Construct3 construct) {
		return !isFlagged(construct);
	}

	/**
	 * Hidden constructs count as flagged; getLatentReachability and getFilteredMeasuredLatentTable
	 * drop them.
	 */
	private boolean isFlagged(Construct3 construct) {
		return construct.isHidden();
	}

	/**
	 * Gathers per-connection and per-node settings from the labels on connections and nodes,
	 * skipping connections of type CBSEM_CONNECTION_FOR_MODERATION. Start values are written only
	 * when the label holds a number; constraints, variances and means are always set.
	 */
	public ParameterSettings buildParameterSettings() {
		ParameterSettings entries = new ParameterSettings();
		for (Connection arrow : model.getGroups()) {
			if (arrow.getModelType() != ModelElementType.CBSEM_CONNECTION_FOR_MODERATION) {
				entries.getOrCreateConnectionSetting(arrow.getSource().getId(), arrow.getTarget().getId(), arrow.getModelType()).setConstraint(arrow.getTopConnection());
				ConfigValue number = arrow.getBottomConnection();
				if (number.hasNumber()) {
					entries.getOrCreateConnectionSetting(arrow.getSource().getId(), arrow.getTarget().getId(), arrow.getModelType()).setStartValue(number.getNumber());
				}
			}
		}
		// For each variable the top label gives the variance and the bottom label its start value;
		// the left label gives the mean and the right label its start value.
		for (ModelNode latent : model.getVariables()) {
			entries.getOrCreateNodeSetting(latent.getId()).setVariance(latent.getTopConnection());
			ConfigValue aveVariance = latent.getBottomConnection();
			if (aveVariance.hasNumber()) {
				entries.getOrCreateNodeSetting(latent.getId()).setStartValue(aveVariance.getNumber());
			}
			entries.getOrCreateNodeSetting(latent.getId()).setMean(latent.getLeftConnection());
			ConfigValue communality = latent.getRightConnection();
			if (communality.hasNumber()) {
				entries.getOrCreateNodeSetting(latent.getId()).setMeanStartValue(communality.getNumber());
			}
		}
		// Error-term settings go on the node reached by the first outgoing link of the error term,
		// not on the error node itself. Error terms with no outgoing link add nothing here.
		for (ModelNode error : model.getVariablesWithCharacteristic(ModelCharacteristic.ERROR_TERM)) {
			List<Connection> arrows = error.outgoingLinks();
			if (arrows.size() > 0) {
				Connection errorArrow = arrows.iterator().next();
				ModelNode target = errorArrow.getTarget();
				entries.getOrCreateNodeSetting(target.getId()).setErrorTermConstraint(errorArrow.getTopConnection());
				entries.getOrCreateNodeSetting(target.getId()).setErrorTermVariance(error.getTopConnection());
			}
		}
		return entries;
	}
	
	/**
	 * Adds an edge from each latent to the wrapper at the end of each of its outgoing
	 * CBSEM_LATENT_VARIABLE connections.
	 */
	public AdjacencyMatrix<Construct3> getLatentChildrenGraph() {
		List<Construct3> rows = latentNodes.keySet().stream()
			.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct3> graph = new AdjacencyMatrix<>(rows);
		for (Construct3 latent : rows) {
			ModelNode latentNode = latentNodes.get(latent);
			latentNode.outgoingConnections(true, ModelElementType.CBSEM_LATENT_VARIABLE).forEach(arrow -> {
				graph.addEdge(latent, latentVertices.get(arrow.getTarget()));
			});
		}

		return graph;
	}

	/**
	 * Rows are control-variable wrappers and columns are latent wrappers. A cell is selected when
	 * the control points at the latent, and marked outgoing only when the latent points at the
	 * control instead; with arrows both ways, selection wins. If either list is empty, the table
	 * comes back with no cells set.
	 */
	public LoadingMatrix<ReportBuilderTarget, Construct3> getErrorLatentTable() {
		List<ReportBuilderTarget> rows = cvVertices.keySet().stream().sorted().collect(Collectors.toList());
		List<Construct3> columns = latentNodes.keySet().stream().sorted().collect(Collectors.toList());
		LoadingMatrix<ReportBuilderTarget, Construct3> table = new LoadingMatrix<>(rows, columns);
		if (!rows.isEmpty() && !columns.isEmpty()) {
			for (ReportBuilderTarget error : rows) {
				for (Construct3 latent : columns) {
					ModelNode errorNode = cvVertices.get(error);
					ModelNode latentNode = latentNodes.get(latent);
					if (errorNode.hasOutgoingTo(true, latentNode)) {
						table.selectByMask(error, latent);
					} else
					if (latentNode.hasOutgoingTo(true, errorNode)) {
						table.markOutgoing(error, latent);
					}
				}
			}
		}

		return table;
	}

	/**
	 * One column, titled with the translated weight label, and one row per error-term wrapper.
	 * Rows are not sorted, so their order follows the iteration order of the map. Each cell holds
	 * the score of the wrapper, or positive infinity where the score is null.
	 */
	public Matrix<UserRating, String> buildWeightTable() {
		int position = 0;
		List<UserRating> rows = adapterToNode.keySet().stream().collect(Collectors.toList());
		
		Matrix<UserRating, String> table = new Matrix<>(rows, 
				List.of(Translation.AlgorithmDialog_weight.translation()));
		
		for (UserRating error : rows) {
			// position stays 0: every value goes into the single column, at the row index of its
			// own wrapper.
			table.set(rows.indexOf(error), position, orInfinity(error.getScore()));
		}
		
		return table;
	}

	/**
	 * Hidden latents are left out of the rows. Direct edges come from any outgoing connection
	 * between two kept latents, and each moderation effect then adds an edge from its moderator to
	 * its final target.
	 */
	public AdjacencyMatrix<Construct3> getLatentReachability() {
		List<Construct3> rows = latentNodes.keySet().stream()
				.filter(this::isNotFlagged)
				.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct3> graph = new AdjacencyMatrix<>(rows);
		for (Construct3 latent : rows) {
			for (Construct3 next : rows) {
				if (latentNodes.get(latent).hasOutgoingTo(true, latentNodes.get(next))) {
					graph.addEdge(latent, next);
				}
			}
		}
		
		for (Group2 interaction : moderationEffects) {
			graph.addEdge(interaction.getSource(), interaction.getTarget());
		}
		
		return graph;
	}
	
	/**
	 * Counts only CBSEM_STANDARD_MANIFEST_VARIABLE connections: latent to indicator selects the
	 * cell, indicator to latent marks it outgoing. The measured list is passed first, matching the
	 * type parameters.
	 */
	public LoadingMatrix<Construct2, Construct3> getMeasuredLatentTable() {
		List<Construct3> rows = latentNodes.keySet().stream().sorted().collect(Collectors.toList());
		List<Construct2> columns = measuredVertices.keySet().stream().sorted().collect(Collectors.toList());

		LoadingMatrix<Construct2, Construct3> table = new LoadingMatrix<>(columns, rows);
		for (Construct3 latent : rows) {
			ModelNode latentNode = latentNodes.get(latent);
			latentNode.outgoingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(arrow -> {
				table.selectByMask(measuredNodes.get(arrow.getTarget()), latent);
			});
			latentNode.incomingConnections(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(arrow -> {
				table.markOutgoing(measuredNodes.get(arrow.getSource()), latent);
			});
		}

		return table;
	}
	
	/**
	 * Includes all latents, hidden ones too. With addHigherLevel, each moderation effect adds an
	 * edge from moderator to target, as getLatentReachability always does.
	 */
	public AdjacencyMatrix<Construct3> getLatentGraph(boolean addHigherLevel) {
		List<Construct3> rows = latentNodes.keySet().stream()
			.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct3> graph = new AdjacencyMatrix<>(rows);
		for (Construct3 latent : rows) {
			for (Construct3 next : rows) {
				if (latentNodes.get(latent).hasOutgoingTo(true, latentNodes.get(next))) {
					graph.addEdge(latent, next);
				}
			}
		}
		
		if (addHigherLevel) {
			for (Group2 interaction : moderationEffects) {
				graph.addEdge(interaction.getSource(), interaction.getTarget());
			}
		}
		
		return graph;
	}
	
	/**
	 * Adds direct edges between measured wrappers wherever any outgoing connection joins their
	 * nodes.
	 */
	public AdjacencyMatrix<Construct2> getMeasuredGraph() {
		List<Construct2> rows = measuredVertices.keySet().stream()
			.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct2> graph = new AdjacencyMatrix<>(rows);

		for (Construct2 latent : rows) {
			for (Construct2 next : rows) {
				if (measuredVertices.get(latent).hasOutgoingTo(true, measuredVertices.get(next))) {
					graph.addEdge(latent, next);
				}
			}
		}

		return graph;
	}
	
	/**
	 * Uses the same cell rule as getErrorLatentTable with measured wrappers as columns: control to
	 * measured selects, measured to control marks outgoing.
	 */
	public LoadingMatrix<Construct2, ReportBuilderTarget> getErrorMeasuredTable() {
		List<ReportBuilderTarget> rows = cvVertices.keySet().stream().sorted().collect(Collectors.toList());
		List<Construct2> columns = measuredVertices.keySet().stream().sorted().collect(Collectors.toList());
		LoadingMatrix<Construct2, ReportBuilderTarget> table = new LoadingMatrix<>(columns, rows);
		if (!columns.isEmpty() && !rows.isEmpty()) {
			for (ReportBuilderTarget error : rows) {
				for (Construct2 measure : columns) {
					ModelNode errorNode = cvVertices.get(error);
					ModelNode measuredNode = measuredVertices.get(measure);
					if (errorNode.hasOutgoingTo(true, measuredNode)) {
						table.selectByMask(measure, error);
					} else
					if (measuredNode.hasOutgoingTo(true, errorNode)) {
						table.markOutgoing(measure, error);
					}
				}
			}
		}

		return table;
	}
	
	/**
	 * Unlike getMeasuredLatentTable, any outgoing connection counts, not only the
	 * manifest-variable type. A latent-to-measured arrow selects the cell and takes precedence
	 * over the reverse.
	 */
	public LoadingMatrix<Construct2, Construct3> getLatentMeasuredTable() {
		List<Construct3> rows = latentNodes.keySet().stream().sorted().collect(Collectors.toList());
		List<Construct2> columns = measuredVertices.keySet().stream().sorted().collect(Collectors.toList());
		LoadingMatrix<Construct2, Construct3> table = new LoadingMatrix<>(columns, rows);
		if (!columns.isEmpty() && !rows.isEmpty()) {
			for (Construct3 latent : rows) {
				for (Construct2 measure : columns) {
					ModelNode latentNode = latentNodes.get(latent);
					ModelNode measuredNode = measuredVertices.get(measure);
					if (latentNode.hasOutgoingTo(true, measuredNode)) {
						table.selectByMask(measure, latent);
					} else
					if (measuredNode.hasOutgoingTo(true, latentNode)) {
						table.markOutgoing(measure, latent);
					}
				}
			}
		}

		return table;
	}
	
	/**
	 * Same as getLatentMeasuredTable but without hidden latents, so its latent axis matches the
	 * rows of getLatentReachability.
	 */
	public LoadingMatrix<Construct2, Construct3> getFilteredMeasuredLatentTable() {
		List<Construct3> rows = latentNodes.keySet().stream()
				.filter(this::isNotFlagged)
				.sorted().collect(Collectors.toList());
		List<Construct2> columns = measuredVertices.keySet().stream().sorted().collect(Collectors.toList());
		LoadingMatrix<Construct2, Construct3> table = new LoadingMatrix<>(columns, rows);
		if (!columns.isEmpty() && !rows.isEmpty()) {
			for (Construct3 latent : rows) {
				for (Construct2 measure : columns) {
					ModelNode latentNode = latentNodes.get(latent);
					ModelNode measuredNode = measuredVertices.get(measure);
					if (latentNode.hasOutgoingTo(true, measuredNode)) {
						table.selectByMask(measure, latent);
					} else
					if (measuredNode.hasOutgoingTo(true, latentNode)) {
						table.markOutgoing(measure, latent);
					}
				}
			}
		}

		return table;
	}
	
	/**
	 * Each correlation connection between two LV-typed nodes gives edges both ways, so the result
	 * is symmetric.
	 */
	public AdjacencyMatrix<Construct3> getCorrelatedLatentGraph() {
		List<Construct3> rows = latentNodes.keySet().stream()
			.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct3> graph = new AdjacencyMatrix<>(rows);
		for (Connection connection : model.getGroups()) {
			if (connection.getModelType().isCorrelationConnection()) {
				ModelNode from = connection.getSource();
				ModelNode to = connection.getTarget();
				if (from.getModelType().hasCharacteristic(ModelCharacteristic.LV)
					&& to.getModelType().hasCharacteristic(ModelCharacteristic.LV)) 
				{
					Construct3 fromLatent = latentVertices.get(from);
					Construct3 toLatent = latentVertices.get(to);
					graph.addEdge(fromLatent, toLatent);
					graph.addEdge(toLatent, fromLatent);
				}
			}
		}

		return graph;
	}
	
	/**
	 * Correlations between two error terms are lifted to the latents those errors belong to, as
	 * symmetric edges.
	 */
	public AdjacencyMatrix<Construct3> getErrorCorrelationGraph() {
		List<Construct3> rows = latentNodes.keySet().stream()
			.sorted().collect(Collectors.toList());
		AdjacencyMatrix<Construct3> graph = new AdjacencyMatrix<>(rows);
		for (Connection connection : model.getGroups()) {
			if (connection.getModelType().isCorrelationConnection()) {
				ModelNode from = connection.getSource();
				ModelNode to = connection.getTarget();
				
				// Maps an error term to its single CBSEM_LATENT_VARIABLE neighbour. With none or
				// several it returns null, and the pair is skipped.
				Function<ModelNode, ModelNode> err2latent = n-> {
					List<ModelNode> list = n.neighbours(true, ModelElementType.CBSEM_LATENT_VARIABLE);
					return list.size() == 1 ? list.get(0) : null;
				};

				if (from.getModelType().hasCharacteristic(ModelCharacteristic.ERROR_TERM)
					&& to.getModelType().hasCharacteristic(ModelCharacteristic.ERROR_TERM)) 
				{
					ModelNode fromId = err2latent.apply(connection.getSource());
					ModelNode toId =   err2latent.apply(connection.getTarget());
					if (fromId != null && toId != null) {
						Construct3 fromLatent = latentVertices.get(fromId);
						Construct3 toLatent = latentVertices.get(toId);
						graph.addEdge(fromLatent, toLatent);
						graph.addEdge(toLatent, fromLatent);
					}
				}
			}
		}

		return graph;
	}

	/**
	 * Symmetric edges for correlation connections that join two MV-typed nodes directly;
	 * correlated errors are handled by getManifestCorrelationGraph.
	 */
	public AdjacencyMatrix<Construct2> getMeasuredCorrelationGraph() {
		List<Construct2> rows = measuredVertices.keySet().stream()
				.sorted().collect(Collectors.toList());

		AdjacencyMatrix<Construct2> graph = new AdjacencyMatrix<>(rows);

		for (Connection connection : model.getGroups()) {
			if (connection.getModelType().isCorrelationConnection()) {
				ModelNode from = connection.getSource();
				ModelNode to = connection.getTarget();
				if (from.getModelType().hasCharacteristic(ModelCharacteristic.MV)
					&& to.getModelType().hasCharacteristic(ModelCharacteristic.MV)) 
				{
					Construct2 fromMeasured = measuredNodes.get(from);
					Construct2 toMeasured = measuredNodes.get(to);
					graph.addEdge(fromMeasured, toMeasured);
					graph.addEdge(toMeasured, fromMeasured);
				}
			}
		}

		return graph;
	}
	
	/**
	 * Correlated error terms are lifted to measured wrappers, each error mapped through its single
	 * CBSEM_STANDARD_MANIFEST_VARIABLE neighbour. Errors with none or several such neighbours are
	 * skipped.
	 */
	public AdjacencyMatrix<Construct2> getManifestCorrelationGraph() {
		List<Construct2> rows = measuredVertices.keySet().stream()
				.sorted().collect(Collectors.toList());

		AdjacencyMatrix<Construct2> graph = new AdjacencyMatrix<>(rows);

		for (Connection connection : model.getGroups()) {
			if (connection.getModelType().isCorrelationConnection()) {
				ModelNode from = connection.getSource();
				ModelNode to = connection.getTarget();
				
				Function<ModelNode, ModelNode> err2latent = n-> {
					List<ModelNode> list = n.neighbours(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);
					return list.size() == 1 ? list.get(0) : null;
				};

				if (from.getModelType().hasCharacteristic(ModelCharacteristic.ERROR_TERM)
					&& to.getModelType().hasCharacteristic(ModelCharacteristic.ERROR_TERM)) 
				{
					ModelNode fromId = err2latent.apply(connection.getSource());
					ModelNode toId =   err2latent.apply(connection.getTarget());
					
					if (fromId != null && toId != null) {
						Construct2 fromMeasured = measuredNodes.get(fromId);
						Construct2 toMeasured = measuredNodes.get(toId);
						graph.addEdge(fromMeasured, toMeasured);
						graph.addEdge(toMeasured, fromMeasured);
					}
				}
			}
		}

		return graph;
	}

	/**
	 * Follows a connection that carries a dongle until it reaches a plain construct-to-construct
	 * path, adding the source of each connection to dongleChain on the way. A path type returns
	 * its target. A moderation type must end on a dongle, and the recursion continues with the
	 * link of that dongle. Any other type throws IllegalArgumentException.
	 */
	private ModelNode resolveLatentTarget(Connection connection, List<ModelNode> dongleChain) {
		dongleChain.add(connection.getSource());
		ModelElementType modelType = connection.getModelType();
		if (Set.of(ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV
				, ModelElementType.CONNECTION_BETWEEN_LV_AND_LV
				, ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV
				, ModelElementType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV
			).contains(modelType)) 
		{
			return connection.getTarget();
		} else
		if (moderationTypes.contains(modelType)) {
			// Checked only when assertions are enabled.
			assert connection.getTarget().getModelType() == ModelElementType.DONGLE;
			return resolveLatentTarget(connection.getTarget().getDongleLink(), dongleChain);
		} 
		else {
			throw new IllegalArgumentException("Unexpected use case.");
		}
	}

}
