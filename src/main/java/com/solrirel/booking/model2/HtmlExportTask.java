/*
 * Exports a result view model as one HTML page plus a sibling folder of static resources, model
 * images and chart images, run as a JavaFX background task. call delegates to exportHtml, which
 * copies bundled resources into the folder and then has writeDocument stream the page: head, a
 * sidebar from writeNavigation, model images, then per-report-type sections from writeSections.
 * Sections line up every report in the model's map by the index of a booking group taken from the
 * first report. writeTabs turns lists of HtmlSection into Bootstrap tab strips. Through HtmlWriter
 * it writes either straight to the page or into a StringBuilder whose text becomes the content of
 * an outer tab, which lets tabs nest.
 */
package com.solrirel.booking.model2;

import com.solrirel.crypto.LicenseManager2;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license8.ExportFormat;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.InfoBlock;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.CellStatistic;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.ChartImageRenderer;
import com.solrirel.licensing.actions.ModelRenderer;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.licensing2.CellTag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import com.solrirel.licensing7.LicenseVerifier;

public class HtmlExportTask extends Task<File> {
	private ResultViewModel model;
	private File outputFile;
	/**
	 * Read once from preferences at construction, so a preference change made while the task runs
	 * does not affect this export.
	 */
	private boolean excludeLargeMatrices;

	public HtmlExportTask(ResultViewModel model, File outputFile) {
		this.model = model;
		this.outputFile = outputFile;
		this.excludeLargeMatrices = LicenseManager2.getInstance().getPreferences().getExcludeLargeMatrices();
	}

	/**
	 * Returns true as soon as any cell in the column is not a Number, including a null cell. A
	 * matrix with zero rows returns false and so is right-aligned.
	 */
	private boolean isTextColumn(Triple matrix, int column) {
		for(int row = 0; row < matrix.rows(); row++) {
			Object object = matrix.getValue(row, column);
			if(!(object instanceof Number)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks the resource up under /export/ on the classpath next to ExportFormat and writes it
	 * under the target folder with the same relative name.
	 */
	private void copyResource(File targetFolder, String resource) throws IOException {
		File target = new File(String.format("%s/%s", targetFolder.getAbsolutePath(), resource));
		FileUtils.copyURLToFile(ExportFormat.class.getResource("/export/" + resource), target);
	}

	/**
	 * The report map must not be empty, because the first report is fetched with iterator().next()
	 * for the title. Resource links use the relative folder name, so the page keeps working when
	 * moved together with that folder.
	 */
	private void writeDocument(File targetFolder, String path, Writer osw) throws IOException {
		Map<String,ReportModel> reports = model.getReports();

		osw.write("<?xml version='1.0' ?>");
		osw.write("<!DOCTYPE html>");
		osw.write("<html>");
		osw.write("<head>");
		osw.write("<meta charset='UTF-8'>");
		osw.write("<meta http-equiv='X-UA-Compatible' content='IE=edge'>");
		osw.write("<meta name='viewport' content='width=device-width, initial-scale=1'>");
		osw.write("<title>"); osw.write(reports.values().iterator().next().createReport().translation()); osw.write("</title>\n");
		osw.write("<link rel='stylesheet' type='text/css' href='" + path + "/bootstrap.min.css' media='screen' />");
		osw.write("<link rel='stylesheet' type='text/css' href='" + path + "/dashboard.css' media='screen' />");
		osw.write("<link rel='stylesheet' type='text/css' href='" + path + "/bootstrap-theme.min.css' media='screen' />");
		osw.write("<script type='text/javascript' src='" + path + "/jquery.min.js' />'></script>");
		osw.write("<script type='text/javascript' src='" + path + "/bootstrap.min.js'></script>");
		osw.write("<script type='text/javascript' src='" + path + "/solrirel.js'></script>");
		osw.write(LicenseManager2.getInstance().getPreferences().getTheme().prepareStyleForHtmlTables());
		osw.write("</head>\n");
		osw.write("<body data-spy='scroll' data-target='#navigation'>");
		osw.write("<div class='container-fluid'>");
		osw.write("<div class='row'>");
		osw.write("<div id='navigation' class='col-sm-3 col-md-2 sidebar'>");
		osw.write("<a href='http://www.vendorsoft.example'>");
		osw.write("<img class='img-responsive' width='230' alt='Vendorsoft' src='" + path + "/solrirel_logo.png'></a>");
		osw.write("<ul class='nav nav-sidebar'>");
		writeNavigation(reports, osw);
		osw.write("</ul>");
		osw.write("</div>");
		osw.write("<div class='col-sm-9 col-sm-offset-3 col-md-10 col-md-offset-2 main'>");
		// This local list shadows the model field, which is why the loop below reads this.model.
		// If any document fails to render, the whole list is dropped and the export continues
		// without the model-image block.
		List<byte[]> model;
		try {
			model = new ArrayList<>();
			for(ModelDocument document: this.model.getDocuments()) {
				// the document with the results drawn on it
				byte[] image = ModelRenderer.render(document, false);
				model.add(image);
			}
		}
		catch(Exception exception) {
			model = null;
			ErrorReporter.logError(exception);
		}
		// writeModelImages also writes the heading, the creation date and the citation paragraph,
		// so these are left out too when no image was rendered.
		if(CollectionUtils.isNotEmpty(model)) writeModelImages(targetFolder, path, model, osw);
		writeSections(targetFolder, path, reports, osw);
		osw.write("</div>");
		osw.write("</div>");
		osw.write("</div>");
		osw.write("</body>\n");
		osw.write("</html>\n");
	}

	/**
	 * Null becomes the text "null"; for example "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Replaces the five characters that matter in HTML text and quoted attributes. Every
			// other character is copied through unchanged.
			switch(c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Computed once per table so that each cell does not rescan its column. Each entry is
	 * "text-left" or "text-right" by the rule in isTextColumn.
	 */
	private String[] columnAlignments(Triple matrix) {
		String[] alignments = new String[matrix.columns()];
		for(int column = 0; column < matrix.columns(); column++) {
			alignments[column] = isTextColumn(matrix, column) ? "text-left" : "text-right";
		}
		return alignments;
	}

	/**
	 * The verifier callback ends the application. It calls Platform.exit and then System.exit(0)
	 * even if that call throws. Any Throwable during export is reported and turned into a null
	 * result, so the task completes normally instead of failing.
	 */
	protected File exportHtml() throws Exception {
		try {
			LicenseVerifier.getInstance().verify(() -> {
				try {
					Platform.exit();
				}
				catch(Throwable exception) {
					ErrorReporter.report(exception);
				}
				finally {
					System.exit(0);
				}
			});

			updateTitle(Translation.Progress_html_export.translation());
			updateMessage(Translation.Progress_rendering.translation());

			// For an output file named report.html this gives the folder name report.html-files,
			// created next to the page and used as the relative prefix of every link.
			String path = outputFile.getName() + "-files";
			File targetFolder = new File(outputFile.getParentFile(), "/" + path);

			// File.delete only removes an empty directory. When leftovers exist the folder stays,
			// and files written later replace those with the same names.
			if(targetFolder.exists()) targetFolder.delete();
			targetFolder.mkdir();

			copyResource(targetFolder, "solrirel_logo.png");
			copyResource(targetFolder, "bootstrap.min.js");
			copyResource(targetFolder, "bootstrap.min.css");
			copyResource(targetFolder, "bootstrap-theme.min.css");
			copyResource(targetFolder, "jquery.min.js");
			copyResource(targetFolder, "solrirel.js");
			copyResource(targetFolder, "dashboard.css");

			if(outputFile.exists()) outputFile.delete();
			outputFile.createNewFile();

			// Encodes as UTF-8 to match the charset meta tag written in the head.
			Writer osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
			writeDocument(targetFolder, path, osw);
			osw.flush();
			osw.close();

			return outputFile;
		}
		catch(Throwable throwable) {
			ErrorReporter.report(throwable);
			return null;
		}
	}

	/**
	 * Image files are numbered by document order (solrirel_model_0.png, solrirel_model_1.png, …).
	 * The img tags written afterwards use the same indexes, so tag and file stay paired.
	 */
	private void writeModelImages(File targetFolder, String path, List<byte[]> images, Writer osw) throws IOException {
		for(int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
			File imageFile = new File(String.format("%s/solrirel_model_%s.png", targetFolder.getAbsolutePath(), imageIndex));
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(images.get(imageIndex));
			fos.close();
		}

		osw.write("<h1>" + model.getAlgorithm().getTranslationKey().translation() + "</h1>");
		// The date is the export day in yyyy-MM-dd form.
		osw.write("<p>Created on " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "</p>");
		osw.write("<p style='font-weight:bold;color:#336666;'>"
				+ Translation.common_please_cite_the_use_of_solrirel.translation()
				+ ": Doe, J. A., Roe, R., and Moe, M.-K. 2024. \"Vendorsoft 4.\" Sampletown: Vendorsoft, https://www.vendorsoft.example.</p>");

		for(int imageIndex = 0; imageIndex < images.size(); imageIndex++) {
			osw.write(String.format("<div class='modelGraphic'><img src=\"%s/solrirel_model_%s.png\" /></div>", path, imageIndex));
		}
	}

	/**
	 * When the matrix has both kinds of header, the header row starts with a corner cell so that
	 * column headers line up above the data columns. Headers, row labels and plain object values
	 * are HTML-escaped.
	 */
	private void writeTable(StringBuilder sb, Triple matrix) throws IOException {
		sb.append("<table border='0' cellpadding='3' cellspacing='0' class='table table-condensed table-striped table-bordered'>");

		if(matrix.hasColumnHeaders()) {
			sb.append("<thead><tr>");
			if(matrix.hasRowHeaders()) {
				sb.append(String.format("<th class='col-lg-1'>%s</th>", matrix.getLeftCornerDescription() != null ? escapeHtml(matrix.getLeftCornerDescription()) : "&nbsp;"));
			}
			for(Object header: matrix.getColumnHeaders()) {
				sb.append(String.format("<th class='col-lg-1 text-right'>%s</th>", header == null ? "&nbsp;" : escapeHtml(header.toString())));
			}
			sb.append("</tr></thead>");
		}

		sb.append("<tbody>");

		String[] columnAlignments = columnAlignments(matrix);

		for(int row = 0; row < matrix.rows(); row++) {
			sb.append("<tr>");

			if(matrix.hasRowHeaders()) {
				sb.append(String.format("<th>%s</th>", matrix.getRowHeader(row) != null ? escapeHtml(matrix.getRowHeader(row)) : "&nbsp;"));
			}

			for(int column = 0; column < matrix.columns(); column++) {
				Object object = matrix.getValue(row, column);

				String value;
				CellStatistic cs = matrix.getCell(row, column);

				// Precedence per cell: an empty statistic gives a blank cell. Preformatted text is
				// used verbatim without escaping. Numbers become a not-available text for NaN, an
				// infinite text for ±Infinity, and otherwise NumberFormats output. Any other value
				// is escaped.
				if(cs.isEmpty()) value="&nbsp;";
				else if(cs.getFormattedText().isPresent()) {
					value = cs.getFormattedText().get();
				}
				else if(object instanceof Number){
					Number number = (Number)object;
					double d = number.doubleValue();
					if(Double.isNaN(d)) value = Translation.common_not_available.translation();
					else if(Double.isInfinite(d)) value = Translation.common_infinite.translation();
					else value = NumberFormats.format(d);
				}
				else {
					value = object != null ? escapeHtml(object.toString()) : "&nbsp;";
				}

				// The class list starts with the column alignment and adds one CSS class per cell
				// tag, joined by spaces, for example "text-right" plus a tag class.
				List<String> cssClass = new ArrayList<>();
				cssClass.add(columnAlignments[column]);

				cs.getTags().ifPresent(
						a -> {for(CellTag t : a) cssClass.add(t.getCssClass());}
				);

				sb.append(String.format("<td class='" + cssClass.stream().collect(Collectors.joining(" ")) + "'>%s</td>", value));
			}

			sb.append("</tr>\n");
		}
		sb.append("</tbody>\n");
		sb.append("</table>\n");
		sb.append("<br>\n");
	}

	/**
	 * Only the first report decides which report types and groups appear. GRAPHIC and empty types
	 * are skipped. The anchors #TYPE and #TYPE_index match the ids written by writeSections.
	 */
	private void writeNavigation(Map<String,ReportModel> reports, Writer osw) throws IOException {
		ReportModel firstReport = reports.values().iterator().next();

		for(ReportType reportType: ReportType.values()) {
			List<?> bookingGroups = firstReport.getItems(reportType);

			if(reportType == ReportType.GRAPHIC) continue;
			if(CollectionUtils.isEmpty(bookingGroups)) continue;

			osw.write(String.format("<li><a href='#%s' class='section'>%s</a></li>", reportType.name(), reportType.getDescription()));

			for(int groupIndex = 0; groupIndex < bookingGroups.size(); groupIndex++) {
				osw.write(String.format("<li><a href=\"#%s_%s\">%s</a></li>",
						reportType.name(),
						groupIndex,
						((BookingGroup)bookingGroups.get(groupIndex)).getParent().translation()));
			}
		}
	}

	/**
	 * Exactly one target is set, chosen by the constructor. An IOException from the Writer is
	 * reported and swallowed, so write never throws.
	 */
	private static class HtmlWriter {
		private StringBuilder sb;
		private Writer writer;

		HtmlWriter(StringBuilder sb) {
			this.sb = sb;
		}

		HtmlWriter(Writer osw) {
			this.writer = osw;
		}

		public void write(String str) {
			if(sb != null) {
				assert writer == null;
				sb.append(str);
			}
			else {
				assert writer != null;
				try {
					this.writer.write(str);
				}
				catch (IOException exception) {
					ErrorReporter.report(exception);
				}
			}
		}
	}

	/**
	 * Group indexes come from the first report. For each index, every report in map iteration
	 * order is asked for the group at that same index, so each report needs at least as many
	 * groups of that type. modelIndex counts reports in that order and is placed in ids to keep
	 * tabs of different reports distinct.
	 */
	private void writeSections(File targetFolder, String path, Map<String,ReportModel> reports, Writer osw) throws IOException {
		ReportModel firstReport = reports.values().iterator().next();

		for(ReportType reportType : ReportType.values()) {
			List<?> bookingGroups = firstReport.getItems(reportType);

			if(reportType == ReportType.GRAPHIC) continue;

			if(!CollectionUtils.isEmpty(bookingGroups)) {
				osw.write("<h2 id='" + reportType.name() + "'>" + reportType.getDescription() + "</h2>");
			}

			for(int groupIndex = 0; groupIndex < bookingGroups.size(); groupIndex++) {
				osw.write(String.format("<a id='%s_%s'></a>", reportType.name(), groupIndex));

				List<HtmlSection> matrixSections = new ArrayList<>();

				int modelIndex = 0;

				for(Map.Entry<String, ReportModel> entry: reports.entrySet()) {
					String label = entry.getKey();
					BookingGroup group = entry.getValue().getItems(reportType).get(groupIndex);

					final List<LabelledTexts> labelledTexts = group.listTexts();
					if(!CollectionUtils.isEmpty(labelledTexts)) {
						// Joins every translated line of every labelled text with <br />
						// separators. The result forms one section, which writeTabs writes bare,
						// without tab markup.
						StringBuffer sb = new StringBuffer();
						labelledTexts.forEach(
								t -> Arrays.stream(t.getTexts()).map(LocalizedMessage::translation).forEach(
										line -> {
											if(sb.length()>0) sb.append("<br />");
											sb.append(line);
										}));

						HtmlSection s = new HtmlSection(String.format("texts_%s_%s_%s", reportType.name(), modelIndex, groupIndex),
								group.getParent().translation(), label, sb.toString(), modelIndex == 0);

						osw.write("<h3>" + ((BookingGroup)bookingGroups.get(groupIndex)).getParent().translation() + "</h3>");
						writeTabs(new HtmlWriter(osw), List.of(s));
					}

					List<Triple> matrixList = group.listTables();

					if(!CollectionUtils.isEmpty(matrixList)) {
						int tabIndex = 0;
						List<HtmlSection> modelSections = new ArrayList<>();

						for(Triple matrix : matrixList) {
							final StringBuilder sb = new StringBuilder();

							// Matrices with more than a million cells are replaced by a message
							// when the preference is on. For example, 2000 rows × 600 columns =
							// 1,200,000 cells is left out.
							if(excludeLargeMatrices && matrix.rows()*matrix.columns() > 1000000) {
								sb.append(String.format("<p>%s</p>", String.format(Translation.Export_matrix_left_out_because_it_was_too_big_x_rows_and_y_columns.translation(), matrix.rows(), matrix.columns())));
							}
							else {
								writeTable(sb, matrix);
							}

							// A matrix without a title is labelled "??" in both the tab and its
							// section.
							final String matrixTitle = matrix.getTitle()!=null ? matrix.getTitle().translation() : "??";
							modelSections.add(
									new HtmlSection(
											String.format("matrix_%s_%s_%s_%s", reportType.name(), modelIndex, groupIndex, tabIndex),
											matrixTitle, matrixTitle, sb.toString(), tabIndex==0));

							tabIndex++;
						} // for

						// The inner tabs for this report's matrices are rendered to a string first
						// so they can become the content of this report's outer tab.
						final StringBuilder sb = new StringBuilder();
						final HtmlWriter w = new HtmlWriter(sb);
						writeTabs(w, modelSections);
						matrixSections.add(new HtmlSection(
								String.format("matrices_%s_%s_%s", reportType.name(), modelIndex, groupIndex),
								group.getParent().translation(), label, sb.toString(), modelIndex==0));
					} // if

					modelIndex++;
				}

				if(!matrixSections.isEmpty()) {
					osw.write(String.format("<h3>%s</h3>", ((BookingGroup)bookingGroups.get(groupIndex)).getParent().translation()));
					writeTabs(new HtmlWriter(osw), matrixSections);
				}

				// Uses the first item of the first report's group that passes isCompleted, cast to
				// InfoBlock. Entry texts are inserted without escaping.
				final InfoBlock infoBlock =
						((BookingGroup)bookingGroups.get(groupIndex))
						.getItems()
						.stream()
						.filter(LicenseStatusSource::isCompleted)
						.findFirst()
						.map(InfoBlock.class::cast)
						.orElse(null);

				if(infoBlock != null) {
					osw.write(String.format("<h3>%s</h3>", ((BookingGroup)bookingGroups.get(groupIndex)).getParent().translation()));

					StringBuffer sb = new StringBuffer();
					sb.append("<ul>");
					for(InfoBlock.TextEntry textEntry : infoBlock.getEntries()) {
						sb.append("<li>");
						if(textEntry.isBold()) sb.append("<b>");
						sb.append(textEntry.getText());
						if(textEntry.isBold()) sb.append("</b>");
						sb.append("</li>");
					}
					sb.append("</ul>");
					osw.append(sb.toString());
				}

				List<HtmlSection> chartSections = new ArrayList<>();
				boolean chartsEmpty = true;

				int chartType = 0;
				// chartType counts reports in map order, the same way modelIndex does above, and
				// tags ids and file names per report.
				for(Map.Entry<String, ReportModel> entry: reports.entrySet()) {
					String modelLabel = entry.getKey();
					BookingGroup group = entry.getValue().getItems(reportType).get(groupIndex);

					final List<ChartBuilder> childChartBuilders = group.listCharts();
					if(!CollectionUtils.isEmpty(childChartBuilders)) {
						int panelIndex = 0;
						List<HtmlSection> panel = new ArrayList<>();

						for(ChartBuilder charts: childChartBuilders) {
							String panelId = String.format("graph_%s_%s_%s_%s", reportType.name(), chartType, groupIndex, panelIndex);
							final StringBuilder sb = new StringBuilder();
							String label = charts.getTitle().translation();

							// With type X, report 0, group 2 and panel 1, panelId is graph_X_0_2_1
							// and the image file is graph_X_graph_X_0_2_1_1.png.
							final String path2 = String.format("graph_%s_%s_%s.png", reportType.name(), panelId, panelIndex);
							// Rendered at 1024×768 and shown at width 512, so the image is drawn
							// at half size in the page.
							ChartImageRenderer.render(charts, 1024, 768, new File(String.format("%s/%s", targetFolder.getAbsolutePath(), path2)));

							sb.append(String.format("<div class='graph'><img class=\"chart\" src=\"%s/%s\" width=\"512\" /></div>", path, path2));

							panel.add(new HtmlSection(panelId, label, label, sb.toString(), panelIndex==0));

							panelIndex++;
						}

						final StringBuilder sb = new StringBuilder();
						final HtmlWriter w = new HtmlWriter(sb);
						writeTabs(w, panel);

						chartSections.add(new HtmlSection(String.format("graph_%s_%s_%s", reportType.name(), chartType, groupIndex),
								group.getParent().translation(), modelLabel, sb.toString(), chartType==0));
						chartsEmpty = false;
					}
					chartType++;
				}

				// The heading and tabs appear only if at least one report produced a chart for
				// this group.
				if(!chartsEmpty) {
					osw.write("<h3>"+((BookingGroup)bookingGroups.get(groupIndex)).getParent().translation()+" charts</h3>");
					writeTabs(new HtmlWriter(osw), chartSections);
				}
			}
		}
	}

	/**
	 * The id becomes the tab anchor and panel id, the label the tab text, the content the panel
	 * body, and active marks the tab as selected.
	 */
	static final class HtmlSection {
		private boolean active;
		private String id;
		private String label;
		private String content;
		private String title;

		HtmlSection(String id, String title, String label, String content, boolean active) {
			this.id = id;
			this.title = title;
			this.label = label;
			this.content = content;
			this.active = active;
		}

		public String getLabel() {
			return label;
		}

		public String getContent() {
			return content;
		}

		public String getTitle() {
			return title;
		}

		public String getId() {
			return id;
		}

		public boolean isActive() {
			return active;
		}
	}

	/**
	 * A single section is written bare with no tab markup. With two or more, a tab list is written
	 * first, followed by one pane per section inside a tab-content block.
	 */
	private void writeTabs(HtmlWriter osw, List<HtmlSection> sections) throws IOException {
		boolean multiplePanels = sections.size() > 1;
		if(multiplePanels) {
			osw.write("<div>");
			osw.write("<ul class='nav nav-tabs' role='tablist'>");
			for(HtmlSection s : sections) {
				osw.write("<li role='presentation' class='" + (s.isActive()?"active":"") +"'>"
						+ "<a href='#" + s.getId() + "' aria-controls='" + s.getId() + "' role='tab' data-toggle='tab'>" + s.getLabel() + "</a>"
						+ "</li>");
			}
			osw.write("</ul>");
			osw.write("<div class='tab-content'>");
		}

		int index = 0;
		for(HtmlSection sectionChildContainer : sections) {
			if(multiplePanels) {
				// The active pane is chosen by position (the first one), while the active tab uses
				// each section's own flag. Callers set that flag for index 0 as well.
				osw.write("<div role='tabpanel' class='tab-pane " + (index==0? "active" : "") +"' id='" + sectionChildContainer.getId() + "'>");
			}
			osw.write(sectionChildContainer.getContent());
			if(multiplePanels) {
				osw.write("</div>");
			}
			index++;
		}
		if(multiplePanels) {
			osw.write("</div>");
			osw.write("</div>");
		}
	}

	/**
	 * Runs on the task's worker thread. The value is null when exportHtml caught and reported an
	 * error.
	 */
	@Override
	protected File call() throws Exception {
		return this.exportHtml();
	}
}
