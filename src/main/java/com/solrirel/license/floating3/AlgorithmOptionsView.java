/*
 * Appends options to a GridPane one row at a time and keeps its own row counter. Option rows use
 * three columns (label, control, help link), while descriptions, conditional content and links
 * span all three; every add moves the counter down one row. Help links hand their parameter to
 * detailAction, which the owning page supplies and can read back through getDetailAction.
 */
package com.solrirel.license.floating3;

import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * The options of one settings page, laid out row by row in the page's grid: a label, the control
 * and, for a documented parameter, a link that shows the parameter's description. Rows can be
 * bound to a condition, so they show only while it holds.
 */
public class AlgorithmOptionsView {

	private static final int LABEL_COLUMN = 0;
	private static final int CONTROL_COLUMN = 1;
	private static final int HELP_COLUMN = 2;
	private static final int COLUMNS = 3;

	private final GridPane grid;
	private final Consumer<DisplayNamed> detailAction;
	private int row;

	public AlgorithmOptionsView(GridPane grid, Consumer<DisplayNamed> detailAction) {
		this.grid = grid;
		this.detailAction = detailAction;
		// Starts below any rows already in the grid, e.g. a grid with two rows gets its first
		// option at row 2.
		this.row = grid.getRowCount();
	}

	/**
	 * Adds a row with a label and its control. A parameter gets a link in the last column that
	 * hands it to the detail action. A wide control grows with the page.
	 */
	public void addOption(LocalizedMessage label, DisplayNamed parameter, Node control, boolean wide) {
		Label caption = new Label(label.translation());
		caption.setWrapText(true);
		grid.add(caption, LABEL_COLUMN, row);
		grid.add(control, CONTROL_COLUMN, row);
		// Only wide controls stretch; the others keep their preferred width in the control column.
		if (wide) {
			GridPane.setHgrow(control, Priority.ALWAYS);
			GridPane.setFillWidth(control, true);
		}
		if (parameter != null) {
			Hyperlink help = new Hyperlink("?");
			// Each link captures its own parameter, so every "?" opens that parameter's
			// description.
			help.setOnAction(event -> detailAction.accept(parameter));
			GridPane.setHalignment(help, HPos.RIGHT);
			grid.add(help, HELP_COLUMN, row);
		}
		row++;
	}

	/**
	 * Adds a line of text that shows only while the condition holds.
	 */
	public void addOption(LocalizedMessage text, BooleanBinding visibleWhen) {
		Label label = new Label(text.translation());
		label.setWrapText(true);
		addOption(visibleWhen, label);
	}

	/**
	 * Adds content over the whole width that shows only while the condition holds.
	 */
	public void addOption(BooleanBinding visibleWhen, Node content) {
		// Both properties are bound, so setting visible or managed by hand later would throw;
		// change the condition instead.
		content.visibleProperty().bind(visibleWhen);
		// hidden content takes no room in the grid
		content.managedProperty().bind(visibleWhen);
		addNode(content);
	}

	/**
	 * Adds an explanation over the whole width.
	 */
	public void addDescription(LocalizedMessage text) {
		Label label = new Label(text.translation());
		label.setWrapText(true);
		addNode(label);
	}

	/**
	 * Adds a node over the whole width.
	 */
	public void addNode(Node node) {
		// Spans all three columns of this row and grows in both directions.
		grid.add(node, LABEL_COLUMN, row, COLUMNS, 1);
		GridPane.setHgrow(node, Priority.ALWAYS);
		GridPane.setVgrow(node, Priority.ALWAYS);
		row++;
	}

	/**
	 * Adds the link to the algorithm's documentation below the options.
	 */
	public void setHelpLink(Hyperlink link) {
		// Goes into the next free row, so it must be called after the options to appear below
		// them.
		addNode(link);
	}

	/**
	 * What a page calls to show the description of a documented item.
	 */
	public Consumer<DisplayNamed> getDetailAction() {
		return detailAction;
	}
}
