/*
 * Checks that ConfigManager.readConfig, run with no config file present, writes one holding zero
 * and null defaults, and that values saved from CommonData come back after they are cleared. The
 * shared static configFile is pointed at a temporary folder before the first read, so each run
 * starts with no file.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Options: defaults written for a missing file, and a save read back. */
public class ConfigManagerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesDefaultsThenReadsBackWhatWasSaved() throws Exception {
		File file = new File(dir.getRoot(), "aj2conf.dat");
		ConfigManager.configFile = file.getPath();
		ConfigManager.readConfig();
		assertTrue(Files.readAllLines(file.toPath()).containsAll(Arrays.asList("Diff=0", "Marker=0", "BgFile=null", "BtnPos=0", "MuDelay=0")));

		CommonData.diffSelected = 2;
		CommonData.markerSelected = 3;
		// A non-ASCII file name checks that the name survives the write and the read unchanged.
		CommonData.bgSelectedFile = "背景.png";
		CommonData.buttonPosSelected = 1;
		CommonData.musicDelay = 250;
		ConfigManager.saveConfig();
		// Every field is set to a different value before reading, so each assertion below passes
		// only if readConfig took that field from the file.
		CommonData.diffSelected = 0;
		CommonData.markerSelected = 0;
		CommonData.bgSelectedFile = "";
		CommonData.buttonPosSelected = 0;
		CommonData.musicDelay = 0;
		ConfigManager.readConfig();
		assertEquals(2, CommonData.diffSelected);
		assertEquals(3, CommonData.markerSelected);
		assertEquals("背景.png", CommonData.bgSelectedFile);
		assertEquals(1, CommonData.buttonPosSelected);
		assertEquals(250, CommonData.musicDelay);
	}
}
