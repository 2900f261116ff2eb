/*
 * Writes a four-case spreadsheet with fastexcel, reads it back through ExcelTableSource, and
 * checks which cases RuleEvaluator.evaluate places in a group. A group is a GroupDefinition whose
 * FactorTerms each compare one column with one or two values, joined by the group's LogicOperator.
 * evaluate returns the indices of the matching cases, counted from 0 over the data rows, so the
 * header row is not counted. A term that cannot be applied is left out rather than matching
 * nothing.
 */
package com.solrirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RuleEvaluator;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.LogicOperator;

class DataGroupTest {

	@TempDir
	File dir;

	private List<ZentitleProvider> items;

	@BeforeEach
	void readData() throws IOException {
		File file = new File(dir, "groups.xlsx");
		// The first row is the header, so the cases are 0 (20, m), 1 (35, f), 2 (50, m) and 3 (65,
		// f).
		Object[][] rows = { { "age", "gender" }, { 20, "m" }, { 35, "f" }, { 50, "m" }, { 65, "f" } };
		try (OutputStream os = new FileOutputStream(file)) {
			Workbook workbook = new Workbook(os, "test", "1.0");
			Worksheet sheet = workbook.newWorksheet("Data");
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < rows[r].length; c++) {
					// The cast picks fastexcel's numeric or text value overload, so ages become
					// numeric cells and genders text cells.
					if (rows[r][c] instanceof Integer) {
						sheet.value(r, c, (Integer) rows[r][c]);
					} else {
						sheet.value(r, c, (String) rows[r][c]);
					}
				}
			}
			// finish() writes out the workbook and must run before the stream is closed.
			workbook.finish();
		}
		ExcelTableSource source = new ExcelTableSource(file, new SimpleStringProperty(), FXCollections.observableArrayList(),
				new SimpleStringProperty());
		source.load();
		items = source.read(new ProgressListener.NoOpProgressListener());
	}

	private static FactorTerm term(String name, ComparisonOperator operator, String left, String right) {
		FactorTerm term = new FactorTerm();
		term.setName(name);
		term.setOperator(operator);
		term.setLeftTerm(left);
		term.setRightTerm(right);
		return term;
	}

	private List<Integer> cases(LogicOperator logic, FactorTerm... terms) {
		GroupDefinition group = new GroupDefinition();
		group.setLogic(logic);
		for (FactorTerm t : terms) {
			group.addTerm(t);
		}
		// The index stream is boxed into a list so that it can be compared with List.of values.
		return RuleEvaluator.evaluate(items, group).boxed().collect(Collectors.toList());
	}

	@Test
	void aGroupHoldsTheCasesThatMeetAllItsTerms() {
		// Only case 2 (50, m) is both male and above 40; case 0 is male but 20.
		assertEquals(List.of(2), cases(LogicOperator.AND, term("gender", ComparisonOperator.EQUALS, "m", null),
				term("age", ComparisonOperator.GREATER_THAN, "40", null)));
	}

	@Test
	void rangesIncludeTheirBoundsAndIncompleteTermsAreLeftOut() {
		// BETWEEN includes both bounds, so 35 and 50 match; the term with "x" is not a number, and
		// if it were counted the AND would match no case.
		assertEquals(List.of(1, 2), cases(LogicOperator.AND, term("age", ComparisonOperator.BETWEEN, "35", "50"),
				term("age", ComparisonOperator.GREATER_THAN, "x", null)));
		// OR joins age below 21 (case 0) with gender other than m (cases 1 and 3).
		assertEquals(List.of(0, 1, 3), cases(LogicOperator.OR, term("age", ComparisonOperator.LOWER_THAN, "21", null),
				term("gender", ComparisonOperator.NOT_EQUAL, "m", null)));
	}
}
