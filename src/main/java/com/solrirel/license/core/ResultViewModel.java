/*
 * Holds one calculation's reports and source details for display, and drives how results are drawn
 * onto model documents. The selected group, the section position, the result chosen for each kind
 * of element and the path weighting are JavaFX properties. getChoiceProperty makes a choice
 * property on first use from the shown group's Decorations. Any change of a choice or of
 * pathWeighting, and any call of showOn, runs render, which clears and rewrites the labels of
 * every document and of the editor's shown model, then sets path widths through highlight.
 * Connections are matched through ChartFactory.connectionId, so the ids stored in Decorations must
 * come from there.
 */
package com.solrirel.license.core;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license6.AlgorithmType;

/**
 * The result of one calculation as the report viewer, the exports and the comparison show it:
 * the reports (one for each group of cases, keyed by the group's label, the whole data first),
 * the model documents they were calculated on, where they came from, the group shown and the
 * section shown.
 */
public class ResultViewModel {
	private final AlgorithmType algorithm;
	private final String projectName;
	private final String modelFileName;
	private final String modelFileUri;
	private final String dataFileName;
	private final LocalDateTime createdAt;
	/**
	 * Copied in the constructor; render draws the n-th model's results on the n-th entry.
	 */
	private final List<ModelDocument> documents;
	/**
	 * Unmodifiable copy, so later changes to the caller's map do not show here; iteration keeps
	 * the caller's order.
	 */
	private final Map<String, ReportModel> reports;
	private final StringProperty selectedKey = new SimpleStringProperty();
	/**
	 * Null until setPosition or setSelection is called.
	 */
	private final ObjectProperty<BookingSlot> position = new SimpleObjectProperty<>();

	public ResultViewModel(AlgorithmType algorithm, String projectName, String modelFileName, String modelFileUri,
			String dataFileName, List<ModelDocument> documents, Map<String, ReportModel> reports) {
		// An empty map is refused because the first selection and the fallback of getSelectedGroup
		// both take the first report.
		if (reports.isEmpty()) {
			throw new IllegalArgumentException("a result holds at least one report");
		}
		this.algorithm = algorithm;
		this.projectName = projectName;
		this.modelFileName = modelFileName;
		this.modelFileUri = modelFileUri;
		this.dataFileName = dataFileName;
		// Taken when this object is built, not when the calculation ran; both labels below format
		// this time.
		this.createdAt = LocalDateTime.now();
		this.documents = new ArrayList<>(documents);
		this.reports = Collections.unmodifiableMap(new LinkedHashMap<>(reports));
		// Shows the first group at first, e.g. the whole data when it comes first.
		this.selectedKey.set(reports.keySet().iterator().next());
		// pathWeighting is set by a field initialiser, which runs before this body although it is
		// declared further down; changing the weighting redraws at once.
		this.pathWeighting.addListener((o, old, now) -> render());
	}

	public AlgorithmType getAlgorithm() {
		return algorithm;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getModelFileName() {
		return modelFileName;
	}

	public String getModelFileUri() {
		return modelFileUri;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	public LocalDateTime getCreatedAt() {
		return createdAt;
	}

	public List<ModelDocument> getDocuments() {
		return documents;
	}

	/** The reports by the label of their group, in the order of the groups. */
	public Map<String, ReportModel> getReports() {
		return reports;
	}

	/**
	 * Labels in report order; getPartNames reuses this.
	 */
	public String[] getGroupKeys() {
		return reports.keySet().toArray(String[]::new);
	}

	public List<ReportModel> getGroups() {
		// A new list on each call, so callers may change it without touching the reports.
		return new ArrayList<>(reports.values());
	}

	/** The label of the group shown. */
	public StringProperty selectedKeyProperty() {
		return selectedKey;
	}

	/** The report of the group shown. */
	public ReportModel getSelectedGroup() {
		ReportModel report = reports.get(selectedKey.get());
		// A selected label that is null or not among the reports falls back to the first report
		// instead of returning null.
		return report != null ? report : reports.values().iterator().next();
	}

	/** The section shown, and the item in it. */
	public ObjectProperty<BookingSlot> positionProperty() {
		return position;
	}

	public void setPosition(BookingSlot slot) {
		position.set(slot);
	}

	/** Shows the first item of the section. */
	public void setSelection(ActionRef section) {
		// Item 0 is the first item of the section.
		position.set(new BookingSlot(section, 0));
	}

	/** The saved report this result was saved as or opened from; null while it is unsaved. */
	private com.solrirel.integrity.verify.ProjectSession savedReport;
	/** The result drawn on the model for each kind of model element. */
	private final Map<com.solrirel.api.settings.NavigationNodeType, ObjectProperty<DecoratorChoice>> choices = new java.util.EnumMap<>(
			com.solrirel.api.settings.NavigationNodeType.class);
	/** Whether and how the paths of the drawn model are weighted by their values. */
	private final ObjectProperty<com.solrirel.api.settings.ResultNavigationMode> pathWeighting = new SimpleObjectProperty<>(
			com.solrirel.api.settings.ResultNavigationMode.NONE);

	public com.solrirel.integrity.verify.ProjectSession getSavedReport() {
		return savedReport;
	}

	public void setSavedReport(com.solrirel.integrity.verify.ProjectSession savedReport) {
		this.savedReport = savedReport;
	}

	/** The model file's name and the time of the calculation, as lists of open reports show them. */
	public String getTimestampLabel() {
		// E.g. model file "model" calculated at 14:05:09 gives "model (14:05:09)".
		return modelFileName + " (" + createdAt.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")) + ")";
	}

	/** The name a saved report gets unless the user changes it: the model file's name and the time. */
	public String getFileLabel() {
		// The time parts are joined by hyphens, e.g. 14:05:09 is written as 14-05-09.
		return modelFileName + "_" + createdAt.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
	}

	/** Whether any report has results that can be drawn on the model. */
	public boolean hasDecorations() {
		// True as soon as one group has a chart, even if the group shown has none.
		return reports.values().stream().anyMatch(ReportModel::hasCharts);
	}

	/** The labels of the groups to choose from, null when there is a single report. */
	public String[] getPartNames() {
		// A single report needs no group choice, so callers get null rather than a one-element
		// array.
		return reports.size() > 1 ? getGroupKeys() : null;
	}

	/** The kinds of model elements the report shown has results for, in the order of the kinds. */
	public List<com.solrirel.api.settings.NavigationNodeType> getAvailableTypes() {
		List<com.solrirel.api.settings.NavigationNodeType> types = new ArrayList<>();
		for (com.solrirel.api.settings.NavigationNodeType type : com.solrirel.api.settings.NavigationNodeType.values()) {
			// Each kind is checked against the shown group only, so the list changes with
			// selectedKey.
			if (!getSelectedGroup().getChartsFor(type).isEmpty()) {
				types.add(type);
			}
		}
		return types;
	}

	/** The results that can be drawn on the elements of the kind, after the choice to draw none. */
	public List<DecoratorChoice> getChoices(com.solrirel.api.settings.NavigationNodeType type) {
		List<DecoratorChoice> list = new ArrayList<>();
		// NONE is always at index 0, so the first real result is at index 1.
		list.add(DecoratorChoice.NONE);
		for (Decoration decoration : getSelectedGroup().getChartsFor(type)) {
			list.add(new DecoratorChoice(decoration));
		}
		return list;
	}

	/**
	 * The result drawn on the elements of the kind; at first the first one there is. Choosing
	 * another draws the model again.
	 */
	public ObjectProperty<DecoratorChoice> getChoiceProperty(com.solrirel.api.settings.NavigationNodeType type) {
		// Made once per kind and cached: later calls, even after another group is selected, return
		// the same property and keep the user's choice.
		return choices.computeIfAbsent(type, t -> {
			List<DecoratorChoice> available = getChoices(t);
			ObjectProperty<DecoratorChoice> choice = new SimpleObjectProperty<>(
					available.size() > 1 ? available.get(1) : DecoratorChoice.NONE);
			// Only later changes redraw; creating the property does not itself call render.
			choice.addListener((o, old, now) -> render());
			return choice;
		});
	}

	public ObjectProperty<com.solrirel.api.settings.ResultNavigationMode> pathWeightingProperty() {
		return pathWeighting;
	}

	/**
	 * Draws the chosen results on the model documents: each element's result labels are replaced
	 * by the values of the chosen results for it, the results of the n-th model on the n-th
	 * document, and those of the first on the model the editor shows while it shows this result.
	 */
	public void render() {
		// One pass more than there are documents: the last pass draws model 0's results on
		// shownModel and is skipped while that is null.
		for (int index = 0; index <= documents.size(); index++) {
			ModelDocument document = index < documents.size() ? documents.get(index) : shownModel;
			int modelIndex = index < documents.size() ? index : 0;
			if (document == null) {
				continue;
			}
			// All labels are cleared before any choice writes, so values of an earlier choice
			// never stay behind.
			document.getElementList().forEach(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement::clearLabels);
			for (ObjectProperty<DecoratorChoice> choice : choices.values()) {
				Decoration decoration = choice.get() == null ? null : choice.get().getDecoration();
				// A Decoration belongs to one model index and is drawn only on that document, or
				// on shownModel when its index is 0.
				if (decoration == null || decoration.getModelIndex() != modelIndex) {
					continue;
				}
				Map<com.solrirel.U7pDh4gn4SwUebk.model.Connection, Double> paths = new LinkedHashMap<>();
				// a connection shows a result once (a symmetric matrix holds it both ways round); correlations go on the correlation connections only
				boolean correlations = decoration.getType() != null && decoration.getType().isDecoratesCorrelationConnections();
				java.util.Set<com.solrirel.U7pDh4gn4SwUebk.model.ModelElement> decorated = new java.util.HashSet<>();
				for (Decoration.DecorationData data : decoration.getDatas()) {
					// An id is tried as a variable, then as a group, then as the two-ends id of a
					// connection; the first hit wins.
					com.solrirel.U7pDh4gn4SwUebk.model.ModelElement element = document.findVariableById(data.getNodeOrConnectionId());
					if (element == null) {
						element = document.findGroupById(data.getNodeOrConnectionId());
					}
					if (element == null) {
						element = findConnection(document, data.getNodeOrConnectionId(), correlations);
					}
					// A second id that leads to an already written connection is skipped here.
					if (element == null || element instanceof com.solrirel.U7pDh4gn4SwUebk.model.Connection && !decorated.add(element)) {
						continue;
					}
					addValues(element, decoration.getName(), data.getPrimaryValues());
					addValues(element, decoration.getName(), data.getSecondaryValues());
					addText(element, data);
					// The path width uses the first non-null primary value as an absolute number,
					// e.g. [null, -0.6] gives 0.6.
					if (element instanceof com.solrirel.U7pDh4gn4SwUebk.model.Connection connection && data.getPrimaryValues() != null) {
						java.util.Arrays.stream(data.getPrimaryValues()).filter(java.util.Objects::nonNull).findFirst()
								.ifPresent(value -> paths.put(connection, Math.abs(value)));
					}
				}
				// Widths are set per Decoration, so only connections carrying this result are
				// resized.
				highlight(paths);
			}
		}
	}

	/** The widest a highlighted path is drawn, in pixels. */
	private static final int WIDEST_PATH = 10;

	/**
	 * Path highlighting: each path's line is as wide as its value against the largest one shown
	 * (relative values), or as its value itself (absolute values, 1 the widest); off leaves the lines.
	 */
	private void highlight(Map<com.solrirel.U7pDh4gn4SwUebk.model.Connection, Double> paths) {
		com.solrirel.api.settings.ResultNavigationMode mode = pathWeighting.get();
		// The largest absolute value among the paths; 0 when there are none.
		double largest = paths.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
		paths.forEach((connection, value) -> {
			// RELATIVE scales to the largest, e.g. 0.4 and 0.8 give 0.5 and 1, hence widths 5 and
			// 10; other modes take the value itself, capped at 1.
			double size = mode == com.solrirel.api.settings.ResultNavigationMode.RELATIVE ? value / largest : value;
			// NONE, null, or a size that is not positive or is NaN (e.g. 0/0 when all paths are 0)
			// gives width 0; any positive size gets at least 1 pixel, e.g. 0.04 rounds 0.4 to 0
			// and is raised to 1.
			connection.resultWidthProperty().set(mode == null || mode == com.solrirel.api.settings.ResultNavigationMode.NONE
					|| !(size > 0) ? 0 : (int) Math.max(1, Math.round(WIDEST_PATH * Math.min(1, size))));
		});
	}

	/** The model the editor shows while it shows this result; null while it shows another or none. */
	private ModelDocument shownModel;

	/** Draws the chosen results of the first model on the model the editor shows too (none for null). */
	public void showOn(ModelDocument model) {
		// With null, render skips the extra pass and draws on the documents only.
		shownModel = model;
		render();
	}

	/**
	 * Writes the values on the drawn element: inside a construct, on the label of a connection;
	 * the secondary values (e.g. p values) in brackets after the primary ones.
	 */
	private static void addText(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement element, Decoration.DecorationData data) {
		// E.g. one primary and one secondary value give "p (s)"; secondary values alone are
		// written without brackets.
		String text = format(data.getPrimaryValues());
		String secondary = format(data.getSecondaryValues());
		if (!secondary.isEmpty()) {
			text = text.isEmpty() ? secondary : text + " (" + secondary + ")";
		}
		if (element instanceof com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node) {
			// A node keeps its existing comment and gets the values on a new line.
			node.setComment(node.getComment() == null ? text : node.getComment() + "\n" + text);
		} else if (element instanceof com.solrirel.U7pDh4gn4SwUebk.model.Connection connection) {
			String shown = connection.getLabel().getText();
			// A connection's comment is built from its label text, not from its previous comment.
			connection.setComment(shown == null ? text : shown + "\n" + text);
		}
	}

	private static String format(Double[] values) {
		// Null entries are skipped and the rest joined by ", "; a null array gives "", which
		// addText tests for.
		return values == null ? "" : java.util.Arrays.stream(values).filter(java.util.Objects::nonNull)
				.map(com.solrirel.integrity3.NumberFormats::format).collect(java.util.stream.Collectors.joining(", "));
	}

	/**
	 * The connection whose results are kept under the id of its two ends (either way round); with
	 * correlationsOnly, a correlation connection only.
	 */
	private static com.solrirel.U7pDh4gn4SwUebk.model.Connection findConnection(ModelDocument document, java.util.UUID id,
			boolean correlationsOnly) {
		for (com.solrirel.U7pDh4gn4SwUebk.model.Connection connection : document.getGroups()) {
			// A connection without both ends cannot carry a two-ends id; with correlationsOnly,
			// other kinds of connection are skipped too.
			if (connection.getSource() == null || connection.getTarget() == null
					|| correlationsOnly && !connection.getModelType().isCorrelationConnection()) {
				continue;
			}
			java.util.UUID source = connection.getSource().getId();
			java.util.UUID target = connection.getTarget().getId();
			// Both directions are tried because connectionId depends on order and a matrix may key
			// the pair either way.
			if (id.equals(ChartFactory.connectionId(source, target)) || id.equals(ChartFactory.connectionId(target, source))) {
				return connection;
			}
		}
		return null;
	}

	private static void addValues(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement element,
			com.solrirel.licensing9.LocalizedMessage name, Double[] values) {
		if (values != null) {
			for (Double value : values) {
				if (value != null) {
					// One label entry for each non-null value, all under the Decoration's name,
					// e.g. one per group.
					element.addLabelOffset(name, value);
				}
			}
		}
	}

	/** A result to draw on the model, or none. */
	public static final class DecoratorChoice {
		/**
		 * NONE wraps null; equals compares the wrapped decorations, so any DecoratorChoice(null)
		 * equals NONE.
		 */
		public static final DecoratorChoice NONE = new DecoratorChoice(null);

		private final Decoration decoration;

		public DecoratorChoice(Decoration decoration) {
			this.decoration = decoration;
		}

		/** The result drawn; null for none. */
		public Decoration getDecoration() {
			return decoration;
		}

		public com.solrirel.licensing9.LocalizedMessage getChoiceLabel() {
			// NONE shows the translated "off" text in the choice list.
			return decoration == null ? com.solrirel.licensing9.Translation.ResultNavigationView_off : decoration.getName();
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof DecoratorChoice choice && java.util.Objects.equals(decoration, choice.decoration);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hashCode(decoration);
		}
	}
}
