/*
 * Writes a small .amw file in UTF-16 into a temporary folder and reads it back. The file has an
 * attribute header listing the ten columns of each object, an object section with one line per
 * attribute value, an end marker, and a section naming the data file. The tests check the element
 * type each numeric object type becomes, the reading of coordinates, the data file resolved next
 * to the model file, and the variables and connections of the diagram built from it.
 */
package com.solrirel.licensecheck2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.ModelElementType;

/**
 * The AMOS import reads an .amw file (UTF-16 text): its objects, and the data file it names
 * beside it.
 */
class AmosReaderTest {

	@TempDir
	Path dir;

	// type, x, y, w, h, value1, name, longname, fromindex, toindex
	private static String object(int type, String name, int from, int to) {
		// Every object writes exactly ten lines in the header's column order; X 1.5, Y 2, W 1 and
		// H 0.5 are the same for all objects.
		return String.join("\n", "" + type, "1.5", "2", "1", "0.5", "", name, "", "" + from, "" + to);
	}

	/** Writes model.amw with the objects, naming data.csv as its data file. */
	private File modelFile(String... objects) throws Exception {
		// The count after each section marker must match what follows: 10 attribute lines, then
		// objects.length objects. The trailing empty string ends the text with a line break.
		String text = String.join("\n",
				"!@!at", "10", "Type,i", "X,d", "Y,d", "W,d", "H,d", "Value1,s", "Name,s", "LongName,s",
				"FromIndex,i", "ToIndex,i",
				"!@!ob", "" + objects.length,
				String.join("\n", objects),
				"!@!ee", "!@!dbname", "data.csv", "");
		File file = dir.resolve("model.amw").toFile();
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_16);
		return file;
	}

	@Test
	void readsObjectsAndDataFile() throws Exception {
		// Types 2, 1 and 4 become latent, manifest and connection. The from and to indices count
		// objects from 1, so 1 to 2 and 1 to 3 join F to x1 and x2.
		File file = modelFile(object(2, "F", 0, 0), object(1, "x1", 0, 0), object(1, "x2", 0, 0), object(4, "", 1, 2),
				object(4, "", 1, 3));

		ParserResult result = new AmosReader().read(file);

		assertEquals(List.of(ElementType.LV, ElementType.MV, ElementType.MV, ElementType.CONNECTION,
				ElementType.CONNECTION), result.getElements().stream().map(Element2::getType).collect(Collectors.toList()));
		// The file's X of 1.5 is read as 150.0.
		assertEquals(150.0, result.getElements().get(0).getX());
		// The data file named in the model is resolved in the model file's folder.
		assertEquals(new File(dir.toFile(), "data.csv").getPath(), result.getDataFile().getPath());
		ModelDocument document = result.buildDiagram();
		assertEquals(2, document.getVariablesOfRole(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).size());
		assertEquals(2, document.getGroups().size());
	}

	@Test
	void aLatentVariableLinkedOnlyByACorrelationIsRead() throws Exception {
		// Object 8 from 1 to 6 is G's only link, a correlation from F. G must still be read as a
		// latent variable, and the link as a correlation connection.
		File file = modelFile(object(2, "F", 0, 0), object(1, "x1", 0, 0), object(1, "x2", 0, 0), object(4, "", 1, 2),
				object(4, "", 1, 3), object(2, "G", 0, 0), object(8, "", 1, 6));

		ParserResult result = new AmosReader().read(file);

		assertEquals(List.of(ElementType.LV, ElementType.MV, ElementType.MV, ElementType.CONNECTION,
				ElementType.CONNECTION, ElementType.LV, ElementType.CORELLATION_CONNECTION), result.getElements().stream().map(Element2::getType).collect(Collectors.toList()));
	}
}
