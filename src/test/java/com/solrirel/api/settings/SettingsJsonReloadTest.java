/*
 * Writes a fully filled PermutationAlgorithmSettings to a JSON file in a temporary folder with
 * JsonUtils, reads it back into a new instance, and checks that the copy matches the original,
 * down to the nested case groups and the decoration chosen for a node type.
 */
package com.solrirel.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.crypto.JsonUtils;

class SettingsJsonReloadTest {

	@Test
	void algorithmSettingsSurviveSaveAndReload(@TempDir Path dir) throws Exception {
		PermutationAlgorithmSettings settings = new PermutationAlgorithmSettings();
		settings.setSamples(2500);
		settings.setTestType(TailType.ONE_TAILED);
		settings.setSignificanceLevel(0.01);
		settings.setSeedType(SeedType.RANDOM);
		settings.setResultsPerSample(true);
		settings.setGroupA(new CaseGroup(UUID.randomUUID(), "young", 40));
		settings.setGroupB(new CaseGroup(UUID.randomUUID(), "old", 35));
		settings.setAlgorithmId("permutation");
		// The decoration is stored under a NavigationNodeType key, so the reload must keep both
		// the key and the value.
		settings.getDecoratorSettings().setActiveDecorationId(NavigationNodeType.INNER_MODEL, "paths");

		File file = dir.resolve("model.settings").toFile();
		Files.write(file.toPath(), JsonUtils.toJsonBytes(settings));
		PermutationAlgorithmSettings reloaded = JsonUtils.readJsonFile(file, PermutationAlgorithmSettings.class);

		// The whole-object comparison relies on the settings' equals; the field checks after it
		// show which nested value was lost if it fails.
		assertEquals(settings, reloaded);
		assertEquals("old", reloaded.getGroupB().getName());
		assertEquals(35, reloaded.getGroupB().getCases());
		assertEquals("paths", reloaded.getDecoratorSettings().getActiveDecorationId(NavigationNodeType.INNER_MODEL));
	}
}
