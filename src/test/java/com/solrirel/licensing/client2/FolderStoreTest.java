package com.solrirel.licensing.client2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.integrity.verify.SecretStore;

class FolderStoreTest {

	@TempDir
	Path dir;

	private FolderStore workspace() {
		return new FolderStore(dir.toFile(), null);
	}

	private static String read(File f) throws IOException {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void createRenameDuplicateAndDeleteFiles() throws IOException {
		FolderStore project = (FolderStore) workspace().createFolder("Survey");
		SecretStore data = project.addStream("data.txt", new ByteArrayInputStream("a;b\n1;2\n".getBytes()));
		// the settings stored beside the data file belong to it
		Files.writeString(LicenseFileBase.sidecar(data.getFile(), SettingsFile.SETTINGS).toPath(), "{}");

		assertEquals(List.of("data.txt"), project.listEntries().stream().map(File::getName).toList());

		data.setName("wave1.txt");
		assertTrue(new File(project.getDirectory(), "wave1.txt.settings").exists());
		assertFalse(new File(project.getDirectory(), "data.txt").exists());

		File copy = ((LicenseFileBase) data).copyFile(project.getDirectory(), "wave2.txt");
		assertEquals("a;b\n1;2\n", read(copy));
		assertTrue(new File(project.getDirectory(), "wave2.txt.settings").exists());
		// a taken name gives no copy
		assertNull(((LicenseFileBase) data).copyFile(project.getDirectory(), "WAVE2.txt".toLowerCase()));

		assertTrue(project.containsName("WAVE1.TXT"));
		data.delete();
		assertFalse(project.containsName("wave1.txt"));
		assertFalse(new File(project.getDirectory(), "wave1.txt.settings").exists());
	}

	@Test
	void copyRenameAndDeleteProjects() throws IOException {
		FolderStore root = workspace();
		FolderStore project = (FolderStore) root.createFolder("A");
		project.addStream("m.splsm", new ByteArrayInputStream("model".getBytes()));

		File copy = project.copyFolder(root.getDirectory(), "Copy of A");
		assertEquals("model", read(new File(copy, "m.splsm")));
		assertNull(project.copyFolder(root.getDirectory(), "Copy of A"));

		project.setName("B");
		assertTrue(root.exists("B"));
		assertFalse(root.exists("A"));
		project.delete();
		assertEquals(List.of("Copy of A"), root.listEntries().stream().map(File::getName).toList());
	}

	@Test
	void archiveAndRestoreKeepTheFiles() throws IOException {
		FolderStore project = (FolderStore) workspace().createFolder("P");
		project.addStream("data.csv", new ByteArrayInputStream("x\n1\n".getBytes()));
		((FolderStore) project.createFolder(".attachments")).createFolder("m.splsm").getFile();
		Files.writeString(dir.resolve("P/.attachments/m.splsm/img.png"), "png");

		File zip = dir.resolve("P.zip").toFile();
		ProjectArchive.pack(project.getDirectory(), zip);
		File restored = dir.resolve("restored").toFile();
		ProjectArchive.unpack(zip, restored);

		assertEquals("x\n1\n", read(new File(restored, "data.csv")));
		assertEquals("png", read(new File(restored, ".attachments/m.splsm/img.png")));
	}

	private File zipOf(String... namesAndContents) throws IOException {
		File zip = dir.resolve("in.zip").toFile();
		try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream z = new ZipOutputStream(out)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndContents[i]));
				z.write(namesAndContents[i + 1].getBytes());
				z.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void importOfAZippedProjectFolderDropsTheTopFolder() throws IOException {
		File zip = zipOf("Study/model.splsm", "m", "Study/data/raw.txt", "r");
		File target = dir.resolve("Imported").toFile();
		ProjectArchive.unpack(zip, target);
		assertEquals("m", read(new File(target, "model.splsm")));
		assertEquals("r", read(new File(target, "data/raw.txt")));
	}

	@Test
	void importRefusesEntriesOutsideTheProject() throws IOException {
		File zip = zipOf("a.txt", "a", "../evil.txt", "e");
		assertThrows(IOException.class, () -> ProjectArchive.unpack(zip, dir.resolve("X").toFile()));
		assertFalse(dir.resolve("evil.txt").toFile().exists());
	}
}
