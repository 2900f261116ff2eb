/*
 * Checks FileNames' validation of new file names, its default names for imports, and its in-use
 * check against a JUnit temporary folder. A FileStore built over that folder answers exists from
 * the disk and returns fixed values elsewhere, so only name lookups reach the file system. Each
 * test writes the files it needs first, and the results depend on which names are already taken.
 */
package com.solrirel.util.base.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.integrity.verify.FileStore;
import com.solrirel.licensing9.Translation;

class FileNamesTest {

	@TempDir
	Path dir;

	/** The folder of a project, as the name checks see it. */
	private FileStore folder() {
		// getName, getFile and exists look at the folder; the other members return fixed values or
		// null, so a check that called them would see an empty, undeletable store.
		return new FileStore() {
			public String getName() { return dir.toFile().getName(); }
			public void setName(String name) { }
			public File getFile() { return dir.toFile(); }
			public boolean delete() { return false; }
			public com.solrirel.integrity.verify.SecretStore createFolder(String id) { return null; }
			public com.solrirel.integrity.verify.SecretStore addFile(String name, File file) { return null; }
			public com.solrirel.integrity.verify.SecretStore addStream(String name, java.io.InputStream in) { return null; }
			// The id is resolved as a plain file name inside the folder, so model.splsm finds the
			// file the first test writes.
			public boolean exists(String id) { return new File(dir.toFile(), id).exists(); }
			public boolean isEmpty() { return false; }
		};
	}

	@Test
	void newFileNamesMustBeFilledValidAndFree() throws IOException {
		Files.writeString(dir.resolve("model.splsm"), "m");

		// A name of spaces only gives exactly the blank error, while the two cases below only
		// require that some error is given.
		assertEquals(Optional.of(Translation.FileValidation_must_not_be_blank), FileNames.validateFileName(folder(), "  ", "splsm"));
		assertTrue(FileNames.validateFileName(folder(), "a/b", "splsm").isPresent());
		assertTrue(FileNames.validateFileName(folder(), " model ", "splsm").isPresent());
		// model is free under splspm because only model.splsm exists, so the clash check depends
		// on the extension passed in.
		assertEquals(Optional.empty(), FileNames.validateFileName(folder(), "model", "splspm"));
	}

	@Test
	void theDefaultNameOfAnImportSkipsTakenNames() throws IOException {
		Files.writeString(dir.resolve("survey.txt"), "");
		Files.writeString(dir.resolve("survey_1.txt"), "");

		// survey.txt and survey_1.txt are taken, so the next free suffix is _2; the source's own
		// extension .xlsx is dropped and txt is the one checked for clashes.
		assertEquals("survey_2", FileNames.createDefaultName(folder(), "survey.xlsx", "txt"));
		// other.txt does not exist, so the name comes back without a suffix.
		assertEquals("other", FileNames.createDefaultName(folder(), "other.csv", "txt"));
		assertEquals("survey", FileNames.parse("survey.csv").withoutExtension().asString());
	}

	@Test
	void aFileNobodyHoldsIsNotInUse() throws IOException {
		File file = dir.resolve("data.txt").toFile();
		Files.writeString(file.toPath(), "x");
		assertFalse(FileNames.isFileInUse(file));
		// A file that does not exist is also reported as not in use rather than causing an error.
		assertFalse(FileNames.isFileInUse(dir.resolve("missing.txt").toFile()));
	}
}
