/*
 * Saves a ResultViewModel to a UTF-8 JSON stream and rebuilds one from it through two static entry
 * points, write and read. Each write helper builds a JsonObject tree whose member names its read
 * counterpart looks up again, so renaming a member means changing both sides. A result holds its
 * documents and its reports; each report holds sections by ReportType, made of tables, charts or
 * notes, plus decorations. Every LocalizedMessage passes through the shared message pair, which
 * keeps program texts as keys and other texts as literal strings. Both directions use a fresh Gson
 * from gson().
 */
package com.solrirel.license4;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.preferences.ChartPreferences;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.certcheck.CellStatistic;
import com.solrirel.charts.styles.AreaSeriesStyle;
import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.api.model.DiagramModel;
import com.solrirel.crypto.ModelDiagramConverter;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.Decoration;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing2.CellTag;
import com.solrirel.licensing4.AxisBase;
import com.solrirel.licensing4.AxisConfig;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.LineSeriesStyle;
import com.solrirel.licensing4.ScatterSeries;
import com.solrirel.licensing4.SeriesStyle;
import com.solrirel.licensing4.SymbolShape;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The file a result is saved in within a project (a saved report), as JSON: where the result came
 * from, its model documents, and for each group of cases the report's sections with their
 * tables (values and how each cell is shown), charts (their series and look) and notes, and the
 * results drawn on the model. Texts of the program are kept by their key, so a reopened report
 * shows them in the language of the day; other texts are kept as they were shown.
 */
public final class ReportArchive {

	/**
	 * Written into every file; read does not consult it.
	 */
	private static final int VERSION = 1;

	private ReportArchive() {
	}

	public static void write(ResultViewModel result, OutputStream out) throws IOException {
		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		// Stored by enum name and turned back with valueOf, so renaming an AlgorithmType constant
		// makes files saved under the old name fail to load.
		root.addProperty("algorithm", result.getAlgorithm().name());
		root.addProperty("projectName", result.getProjectName());
		root.addProperty("modelFileName", result.getModelFileName());
		root.addProperty("modelFileUri", result.getModelFileUri());
		root.addProperty("dataFileName", result.getDataFileName());
		Gson gson = gson();
		JsonArray documents = new JsonArray();
		for (ModelDocument document : result.getDocuments()) {
			// Each model document is first converted to a DiagramModel and serialised by Gson
			// reflection. read reverses this with ModelDiagramConverter.
			documents.add(gson.toJsonTree(ModelFileService.getInstance().toDiagram(document)));
		}
		root.add("documents", documents);
		JsonArray reports = new JsonArray();
		// Reports are written in the map's iteration order, each carrying its own key. read puts
		// them into a LinkedHashMap in array order.
		result.getReports().forEach((key, report) -> reports.add(writeReport(key, report)));
		root.add("reports", reports);
		// The writer is flushed so buffered characters reach out, but it is not closed, so the
		// caller's stream stays open for the caller to close.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		gson.toJson(root, writer);
		writer.flush();
	}

	/** The result saved in the stream; an unknown algorithm or a stream that is no saved report fails. */
	public static ResultViewModel read(InputStream in) throws IOException {
		JsonObject root;
		try {
			// A syntax error and a top-level value that is not an object both raise
			// RuntimeExceptions, which become an IOException here.
			root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("not a saved report", e);
		}
		// This is outside the try, so an unknown algorithm name escapes as
		// IllegalArgumentException from valueOf. A missing member escapes as NullPointerException,
		// not as IOException.
		AlgorithmType algorithm = AlgorithmType.valueOf(root.get("algorithm").getAsString());
		Gson gson = gson();
		List<ModelDocument> documents = new ArrayList<>();
		for (JsonElement document : root.getAsJsonArray("documents")) {
			documents.add(new ModelDiagramConverter().convert(gson.fromJson(document, DiagramModel.class)));
		}
		Map<String, ReportModel> reports = new LinkedHashMap<>();
		for (JsonElement report : root.getAsJsonArray("reports")) {
			JsonObject object = report.getAsJsonObject();
			// If two reports share a key, the later one replaces the earlier value but keeps the
			// earlier entry's position in the LinkedHashMap.
			reports.put(object.get("key").getAsString(), readReport(algorithm, object));
		}
		return new ResultViewModel(algorithm, string(root, "projectName"), string(root, "modelFileName"),
				string(root, "modelFileUri"), string(root, "dataFileName"), documents, reports);
	}

	private static Gson gson() {
		// serializeNulls keeps members set to JSON null in the output, which readReport needs
		// because it calls isJsonArray on warnings and labels without a null check.
		// serializeSpecialFloatingPointValues lets the reflective serialisation of documents and
		// chart looks accept NaN and infinite doubles, which Gson otherwise rejects.
		return new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
	}

	// ------------------------------------------------------------------------------------ reports

	private static JsonObject writeReport(String key, ReportModel report) {
		JsonObject object = new JsonObject();
		object.addProperty("key", key);
		object.addProperty("modelFileName", report.getModelFileName());
		object.addProperty("timestamp", report.getTimestamp());
		object.add("warnings", strings(report.getWarnings()));
		object.add("labels", strings(report.getLabels()));
		JsonObject sections = new JsonObject();
		// Every ReportType gets a member, even with no groups. readReport skips types missing from
		// the file and never looks at a member whose name is no longer a ReportType.
		for (ReportType type : ReportType.values()) {
			JsonArray groups = new JsonArray();
			for (BookingGroup group : report.getItems(type)) {
				JsonObject section = new JsonObject();
				section.add("title", message(group.getParent()));
				section.addProperty("active", group.getActive());
				JsonArray items = new JsonArray();
				for (LicenseStatusSource item : group.getItems()) {
					JsonObject written = writeItem(item);
					// writeItem returns null for an item that is not a table, chart or note, so
					// such items are dropped and the saved section has fewer items.
					if (written != null) {
						items.add(written);
					}
				}
				section.add("items", items);
				groups.add(section);
			}
			sections.add(type.name(), groups);
		}
		object.add("sections", sections);
		JsonArray decorations = new JsonArray();
		for (Decoration decoration : report.getCharts()) {
			decorations.add(writeDecoration(decoration));
		}
		object.add("decorations", decorations);
		return object;
	}

	private static ReportModel readReport(AlgorithmType algorithm, JsonObject object) {
		ReportModel report = new ReportModel(algorithm, object.get("modelFileName").getAsString(),
				object.get("timestamp").getAsLong());
		// warnings and labels are JSON null when the lists were null. In that case the report
		// keeps whatever ReportModel starts with.
		if (object.get("warnings").isJsonArray()) {
			object.getAsJsonArray("warnings").forEach(w -> report.addWarning(w.getAsString()));
		}
		if (object.get("labels").isJsonArray()) {
			List<String> labels = new ArrayList<>();
			object.getAsJsonArray("labels").forEach(l -> labels.add(l.getAsString()));
			report.setLabels(labels);
		}
		JsonObject sections = object.getAsJsonObject("sections");
		for (ReportType type : ReportType.values()) {
			if (!sections.has(type.name())) {
				continue;
			}
			for (JsonElement element : sections.getAsJsonArray(type.name())) {
				JsonObject section = element.getAsJsonObject();
				BookingGroup group = new BookingGroup(message(section.get("title")));
				group.setActive(section.get("active").getAsBoolean());
				for (JsonElement item : section.getAsJsonArray("items")) {
					group.addItem(readItem(item.getAsJsonObject()));
				}
				report.addItem(type, group);
			}
		}
		for (JsonElement decoration : object.getAsJsonArray("decorations")) {
			report.addChart(readDecoration(decoration.getAsJsonObject()));
		}
		return report;
	}

	// -------------------------------------------------------------------------------- report items

	private static JsonObject writeItem(LicenseStatusSource item) {
		// Checked in this order, so an item that is both a table and a chart is saved as a table.
		if (item instanceof Triple<?, ?, ?> table) {
			return writeTable(table);
		}
		if (item instanceof ChartBuilder chart) {
			return writeChart(chart);
		}
		if (item instanceof LabelledTexts note) {
			JsonObject object = new JsonObject();
			object.addProperty("kind", "note");
			object.add("label", message(note.getStatusMessage()));
			JsonArray texts = new JsonArray();
			for (LocalizedMessage text : note.getTexts()) {
				texts.add(message(text));
			}
			object.add("texts", texts);
			return object;
		}
		return null;
	}

	private static LicenseStatusSource readItem(JsonObject object) {
		// Any kind other than table or chart, including an unknown one, is read as a note. A note
		// without a texts member then fails with a NullPointerException.
		switch (object.get("kind").getAsString()) {
		case "table":
			return new SavedTable(object);
		case "chart":
			return readChart(object);
		default:
			JsonArray texts = object.getAsJsonArray("texts");
			LocalizedMessage[] messages = new LocalizedMessage[texts.size()];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = message(texts.get(i));
			}
			return new LabelledTexts(message(object.get("label")), messages);
		}
	}

	private static JsonObject writeTable(Triple<?, ?, ?> table) {
		JsonObject object = new JsonObject();
		object.addProperty("kind", "table");
		object.add("title", message(table.getTitle()));
		object.addProperty("corner", table.getLeftCornerDescription());
		JsonArray rowHeaders = new JsonArray();
		for (int row = 0; row < table.rows(); row++) {
			rowHeaders.add(table.hasRowHeaders() ? table.getRowHeader(row) : null);
		}
		// Missing row headers are marked by JSON null, which SavedTable maps back to hasRowHeaders
		// false. An empty array would instead mean headers on a table with no rows.
		object.add("rowHeaders", table.hasRowHeaders() ? rowHeaders : JsonNull.INSTANCE);
		object.add("columnHeaders", table.hasColumnHeaders() ? strings(table.getColumnHeaders()) : JsonNull.INSTANCE);
		JsonArray rows = new JsonArray();
		for (int row = 0; row < table.rows(); row++) {
			JsonArray cells = new JsonArray();
			for (int column = 0; column < table.columns(); column++) {
				JsonObject cell = new JsonObject();
				Object value = table.getValue(row, column);
				if (value instanceof Number number) {
					// Every Number is stored as a double, so an Integer 3 comes back as the Double
					// 3.0 and a long above 2^53 loses its low digits.
					cell.add("n", new JsonPrimitive(number.doubleValue()));
				} else if (value != null) {
					// Other non-null values keep only their toString text and come back as String.
					// A null value writes neither n nor s and comes back null.
					cell.addProperty("s", value.toString());
				}
				CellStatistic shown = table.getCell(row, column);
				// empty is written only when true and is read back by its presence with has, so an
				// absent member means not empty.
				if (shown.isEmpty()) {
					cell.addProperty("empty", true);
				}
				// text and tags appear only when the Optionals hold a value, and tags are saved by
				// enum name.
				shown.getFormattedText().ifPresent(text -> cell.addProperty("text", text));
				shown.getTags().ifPresent(tags -> {
					JsonArray names = new JsonArray();
					for (CellTag tag : tags) {
						names.add(tag.name());
					}
					cell.add("tags", names);
				});
				cells.add(cell);
			}
			rows.add(cells);
		}
		object.add("rows", rows);
		return object;
	}

	/** A table read back from a saved report: its values, headers and how each cell is shown. */
	static final class SavedTable implements Triple<String, String, Object> {
		/**
		 * Not final because setTitle may replace it after reading.
		 */
		private LocalizedMessage title;
		private final String corner;
		private final List<String> rowHeaders;
		private final List<String> columnHeaders;
		private final Object[][] values;
		private final CellStatistic[][] cells;

		SavedTable(JsonObject object) {
			title = message(object.get("title"));
			corner = string(object, "corner");
			rowHeaders = object.get("rowHeaders").isJsonNull() ? null : stringList(object.getAsJsonArray("rowHeaders"));
			columnHeaders = object.get("columnHeaders").isJsonNull() ? null : stringList(object.getAsJsonArray("columnHeaders"));
			JsonArray rows = object.getAsJsonArray("rows");
			// The column count comes from the first row, or from the column headers when there are
			// no rows. For example, 0 rows with 3 headers gives 0 by 3 arrays, and columns()
			// returns 3.
			int columns = rows.size() == 0 ? (columnHeaders == null ? 0 : columnHeaders.size()) : rows.get(0).getAsJsonArray().size();
			values = new Object[rows.size()][columns];
			cells = new CellStatistic[rows.size()][columns];
			for (int row = 0; row < rows.size(); row++) {
				JsonArray rowCells = rows.get(row).getAsJsonArray();
				// Each row is read up to the first row's width. Extra cells in a longer row are
				// ignored, and a shorter row makes get throw.
				for (int column = 0; column < columns; column++) {
					JsonObject cell = rowCells.get(column).getAsJsonObject();
					// n is checked before s, so a cell with both reads as a number. Numbers come
					// back as Double whatever type was written.
					values[row][column] = cell.has("n") ? (Object) cell.get("n").getAsDouble()
							: cell.has("s") ? cell.get("s").getAsString() : null;
					CellTag[] tags = null;
					if (cell.has("tags")) {
						JsonArray names = cell.getAsJsonArray("tags");
						tags = new CellTag[names.size()];
						for (int i = 0; i < tags.length; i++) {
							tags[i] = CellTag.valueOf(names.get(i).getAsString());
						}
					}
					// Absent text and tags are passed as null, matching what writeTable left out.
					cells[row][column] = new CellStatistic(cell.has("empty"), string(cell, "text"), tags);
				}
			}
		}

		@Override
		public int rows() {
			return values.length;
		}

		@Override
		public int columns() {
			// Uses the same rule as the constructor, since a zero-row array cannot hold its own
			// width.
			return values.length == 0 ? (columnHeaders == null ? 0 : columnHeaders.size()) : values[0].length;
		}

		@Override
		public Object getValue(int row, int column) {
			return values[row][column];
		}

		@Override
		public CellStatistic getCell(int row, int column) {
			return cells[row][column];
		}

		@Override
		public boolean hasRowHeaders() {
			return rowHeaders != null;
		}

		@Override
		public boolean hasColumnHeaders() {
			return columnHeaders != null;
		}

		@Override
		public String getRowHeader(int row) {
			return rowHeaders == null ? null : rowHeaders.get(row);
		}

		@Override
		public List<String> getColumnHeaders() {
			return columnHeaders;
		}

		@Override
		public String getLeftCornerDescription() {
			return corner;
		}

		@Override
		public LocalizedMessage getTitle() {
			return title;
		}

		@Override
		public void setTitle(LocalizedMessage title) {
			this.title = title;
		}

		@Override
		public String toRExpression() {
			// Builds an R data.frame call column by column, with null values written as NA. For
			// example, headers a and b with one row of 1.0 and x give data.frame("a" = c(1.0), "b"
			// = c("x"), check.names = FALSE).
			StringBuilder sb = new StringBuilder("data.frame(");
			for (int column = 0; column < columns(); column++) {
				if (column > 0) {
					sb.append(", ");
				}
				// Without column headers the columns are named V1, V2 and so on, counting from
				// one.
				String header = hasColumnHeaders() ? columnHeaders.get(column) : "V" + (column + 1);
				sb.append(quote(header)).append(" = c(");
				for (int row = 0; row < rows(); row++) {
					if (row > 0) {
						sb.append(", ");
					}
					Object value = values[row][column];
					sb.append(value == null ? "NA" : value instanceof Number ? value.toString() : quote(value.toString()));
				}
				sb.append(')');
			}
			if (hasRowHeaders()) {
				sb.append(", row.names = c(");
				for (int row = 0; row < rows(); row++) {
					if (row > 0) {
						sb.append(", ");
					}
					// String.valueOf turns a null row header into the text null, which is quoted
					// like any other name.
					sb.append(quote(String.valueOf(rowHeaders.get(row))));
				}
				sb.append(')');
			}
			// check.names = FALSE tells R to keep the header texts as column names unchanged.
			return sb.append(", check.names = FALSE)").toString();
		}

		private static String quote(String text) {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: a"b becomes "a\"b".
			return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		}
	}

	// -------------------------------------------------------------------------------------- charts

	private static JsonObject writeChart(ChartBuilder chart) {
		JsonObject object = new JsonObject();
		object.addProperty("kind", "chart");
		object.addProperty("type", chart.getChartGroup().name());
		object.add("title", message(chart.getTitle()));
		object.add("subtitle", message(chart.getSubtitle()));
		object.add("xAxis", writeAxis(chart.getXAxis()));
		object.add("yAxis", writeAxis(chart.getYAxis()));
		object.addProperty("legend", chart.getShowLegendProperty().get());
		object.addProperty("horizontalGridLines", chart.getHorizontalGridLineProperty().get());
		object.addProperty("verticalGridLines", chart.getVerticalGridLineProperty().get());
		object.addProperty("horizontalZeroLine", chart.getHorizontalZeroLineProperty().get());
		object.addProperty("verticalZeroLine", chart.getVerticalZeroLineProperty().get());
		JsonArray series = new JsonArray();
		for (SeriesStyle style : chart.getSeries()) {
			JsonObject s = new JsonObject();
			// Checked in this order, so any other SeriesStyle type is saved as line and rebuilt by
			// LineSeriesStyle.create.
			s.addProperty("style", style instanceof BarSeriesStyle ? "bar" : style instanceof AreaSeriesStyle ? "area"
					: style instanceof ScatterSeries ? "scatter" : "line");
			s.addProperty("name", style.getName());
			// Only whether the series had categories is saved, not the categories themselves.
			// readChart uses the flag only for area series.
			s.addProperty("categories", style.getCategories() != null);
			if (style instanceof BarSeriesStyle bars) {
				// threshold is written only for bar series, and readChart reads it only for them.
				s.addProperty("threshold", bars.getThreshold());
			}
			JsonArray points = new JsonArray();
			for (DataPoint point : style.getDataPoints()) {
				JsonObject p = new JsonObject();
				p.addProperty("x", point.getX());
				p.addProperty("y", point.getY());
				p.addProperty("label", point.getLabel());
				p.addProperty("shape", point.getShape() == null ? null : point.getShape().name());
				p.addProperty("color", point.getColor());
				points.add(p);
			}
			s.add("points", points);
			series.add(s);
		}
		object.add("series", series);
		// the look the user gave the chart, under the preference keys of its kind
		object.add("look", gson().toJsonTree(chart.getChartGroup().getConfig().buildPreferences(chart)));
		return object;
	}

	private static ChartBuilder readChart(JsonObject object) {
		ChartType type = ChartType.valueOf(object.get("type").getAsString());
		ChartBuilder.Builder builder = ChartBuilder.builder().type(type).title(message(object.get("title")))
				.subtitle(message(object.get("subtitle"))).xAxis(readAxis(object.get("xAxis")))
				.yAxis(readAxis(object.get("yAxis")));
		// The legend goes through the builder, while grid and zero lines are set by configure
		// after build.
		if (object.get("legend").getAsBoolean()) {
			builder.withLegend();
		}
		for (JsonElement element : object.getAsJsonArray("series")) {
			JsonObject s = element.getAsJsonObject();
			JsonArray points = s.getAsJsonArray("points");
			DataPoint[] dataPoints = new DataPoint[points.size()];
			for (int i = 0; i < dataPoints.length; i++) {
				JsonObject p = points.get(i).getAsJsonObject();
				String shape = string(p, "shape");
				dataPoints[i] = new DataPoint(p.get("x").getAsDouble(), p.get("y").getAsDouble(), string(p, "label"),
						shape == null ? null : SymbolShape.valueOf(shape), string(p, "color"));
			}
			String name = string(s, "name");
			switch (s.get("style").getAsString()) {
			case "bar":
				builder.addSeries(BarSeriesStyle.create(name, dataPoints).withThreshold(s.get("threshold").getAsDouble()));
				break;
			case "area":
				builder.addSeries(s.get("categories").getAsBoolean() ? AreaSeriesStyle.createOverCategories(name, dataPoints)
						: AreaSeriesStyle.create(name, dataPoints));
				break;
			case "scatter":
				builder.addSeries(ScatterSeries.create(name, dataPoints));
				break;
			default:
				builder.addSeries(LineSeriesStyle.create(name, dataPoints));
			}
		}
		ChartBuilder chart = builder.build().configure(object.get("horizontalGridLines").getAsBoolean(),
				object.get("verticalGridLines").getAsBoolean(), object.get("horizontalZeroLine").getAsBoolean(),
				object.get("verticalZeroLine").getAsBoolean());
		// Runs last, after build and configure, with the preferences rebuilt by Gson from the look
		// member.
		type.getConfig().applyTo(chart, gson().fromJson(object.get("look"), ChartPreferences.class));
		return chart;
	}

	private static JsonElement writeAxis(AxisBase axis) {
		if (axis == null) {
			return JsonNull.INSTANCE;
		}
		JsonObject object = new JsonObject();
		object.addProperty("label", axis.getLabelProperty().get());
		object.addProperty("tickMarks", axis.getShowTickMarksProperty().get());
		object.addProperty("tickLabels", axis.getShowTickLabelsProperty().get());
		object.addProperty("rotation", axis.getTickLabelRotationProperty().get());
		// Only AxisOptions axes get bounds and a tick unit. readAxis uses the presence of
		// lowerBound to decide which kind of axis to rebuild.
		if (axis instanceof AxisOptions options) {
			object.addProperty("lowerBound", options.getLowerBoundProperty().get());
			object.addProperty("upperBound", options.getUpperBoundProperty().get());
			object.addProperty("tickUnit", options.getTickUnitProperty().get());
		}
		return object;
	}

	private static AxisBase readAxis(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		JsonObject object = element.getAsJsonObject();
		AxisBase axis;
		if (object.has("lowerBound")) {
			AxisOptions options = new AxisOptions(string(object, "label"), object.get("lowerBound").getAsDouble(),
					object.get("upperBound").getAsDouble());
			options.getTickUnitProperty().set(object.get("tickUnit").getAsDouble());
			axis = options;
		} else {
			// A plain axis is rebuilt as AxisConfig(true, true, 0). Its label, tick and rotation
			// settings are then overwritten from the file below.
			axis = new AxisConfig(true, true, 0);
		}
		axis.getLabelProperty().set(string(object, "label"));
		axis.getShowTickMarksProperty().set(object.get("tickMarks").getAsBoolean());
		axis.getShowTickLabelsProperty().set(object.get("tickLabels").getAsBoolean());
		axis.getTickLabelRotationProperty().set(object.get("rotation").getAsInt());
		return axis;
	}

	// ------------------------------------------------------------------- results drawn on the model

	private static JsonObject writeDecoration(Decoration decoration) {
		JsonObject object = new JsonObject();
		object.addProperty("modelIndex", decoration.getModelIndex());
		object.addProperty("id", decoration.getId());
		// A null type is kept as JSON null and read back as null rather than going through
		// valueOf.
		object.addProperty("type", decoration.getType() == null ? null : decoration.getType().name());
		object.add("name", message(decoration.getName()));
		JsonArray datas = new JsonArray();
		for (Decoration.DecorationData data : decoration.getDatas()) {
			JsonObject d = new JsonObject();
			// The id is written with UUID.toString and parsed back by UUID.fromString, which
			// throws IllegalArgumentException on malformed text.
			d.addProperty("element", data.getNodeOrConnectionId().toString());
			// Null value arrays stay JSON null and come back null, distinct from an empty array.
			d.add("primary", numbers(data.getPrimaryValues()));
			d.add("secondary", numbers(data.getSecondaryValues()));
			datas.add(d);
		}
		object.add("datas", datas);
		return object;
	}

	private static Decoration readDecoration(JsonObject object) {
		String type = string(object, "type");
		Decoration.DecorationBuilder builder = Decoration.builder().modelIndex(object.get("modelIndex").getAsInt())
				.id(string(object, "id")).type(type == null ? null : NavigationNodeType.valueOf(type))
				.name(message(object.get("name")));
		for (JsonElement element : object.getAsJsonArray("datas")) {
			JsonObject d = element.getAsJsonObject();
			builder.data(new Decoration.DecorationData(UUID.fromString(d.get("element").getAsString()),
					doubles(d.get("primary")), doubles(d.get("secondary"))));
		}
		return builder.build();
	}

	// ------------------------------------------------------------------------------------- values

	/** A text of the program by its key; any other text as it was shown. */
	private static JsonElement message(LocalizedMessage message) {
		if (message == null) {
			return JsonNull.INSTANCE;
		}
		JsonObject object = new JsonObject();
		// A Translation is saved under its name, so a reopened report looks the text up again. Any
		// other message is saved as the text translation() returns now.
		if (message instanceof Translation translation) {
			object.addProperty("key", translation.name());
		} else {
			object.addProperty("text", message.translation());
		}
		return object;
	}

	private static LocalizedMessage message(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		JsonObject object = element.getAsJsonObject();
		if (object.has("key")) {
			try {
				// An unknown key is shown as its raw text instead of failing the whole read.
				return Translation.valueOf(object.get("key").getAsString());
			} catch (IllegalArgumentException e) {
				// a text this version of the program no longer has
				return Translation.UNTRANSLATED(object.get("key").getAsString());
			}
		}
		// With neither key nor text the result is UNTRANSLATED(null).
		return Translation.UNTRANSLATED(string(object, "text"));
	}

	private static JsonElement strings(List<String> values) {
		if (values == null) {
			// A null list becomes JSON null rather than an empty array, so a reader can tell the
			// two apart.
			return JsonNull.INSTANCE;
		}
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	private static List<String> stringList(JsonArray array) {
		List<String> values = new ArrayList<>();
		// Null entries are kept as null, so list positions still line up with row numbers.
		array.forEach(e -> values.add(e.isJsonNull() ? null : e.getAsString()));
		return values;
	}

	private static JsonElement numbers(Double[] values) {
		if (values == null) {
			return JsonNull.INSTANCE;
		}
		JsonArray array = new JsonArray();
		for (Double value : values) {
			// Null entries become JSON null, so the array keeps its length and positions.
			array.add(value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
		}
		return array;
	}

	private static Double[] doubles(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		JsonArray array = element.getAsJsonArray();
		Double[] values = new Double[array.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.get(i).isJsonNull() ? null : array.get(i).getAsDouble();
		}
		return values;
	}

	private static String string(JsonObject object, String member) {
		JsonElement element = object.get(member);
		// A missing member and a JSON null both give null. A number member yields its text through
		// getAsString.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
