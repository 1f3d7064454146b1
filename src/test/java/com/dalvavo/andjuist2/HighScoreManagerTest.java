/*
 * Checks HighScoreManager's in-memory table and its aj2hs.dat file, whose records read as
 * id_difficulty.score.combo. Before each test the static hsFile is pointed at a temporary file and
 * highScoreTable is cleared, since both are shared between tests.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Best scores: only a better one is kept, and the file follows the table. */
public class HighScoreManagerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	File file;

	@Before
	public void table() {
		file = new File(dir.getRoot(), "aj2hs.dat");
		HighScoreManager.hsFile = file.getPath();
		HighScoreManager.highScoreTable.clear();
	}

	@Test
	public void keepsTheBetterRecordInItsFile() throws Exception {
		// An unknown record reads as 0.0. A zero score is no improvement, so no file is written.
		assertEquals("0.0", HighScoreManager.seekHighScore("s", 0));
		assertFalse(HighScoreManager.changeHighScore("s", 0, 0, 0));
		assertFalse(file.exists());

		assertTrue(HighScoreManager.changeHighScore("s", 0, 500, 10));
		assertTrue(HighScoreManager.changeHighScore("s", 1, 300, 3));
		// 400 does not beat 500, so the record stays even though its combo is higher.
		assertFalse(HighScoreManager.changeHighScore("s", 0, 400, 20));
		assertEquals(Arrays.asList("s_0.500.10", "s_1.300.3"), Files.readAllLines(file.toPath()));
		// The improved record is dropped from its place and appended at the end, so the file's
		// order changes.
		assertTrue(HighScoreManager.changeHighScore("s", 0, 600, 12));
		assertEquals(Arrays.asList("s_1.300.3", "s_0.600.12"), Files.readAllLines(file.toPath()));
		assertEquals("600.12", HighScoreManager.seekHighScore("s", 0));
	}

	@Test
	public void readsRecordsAndCountsABrokenOneAsZero() throws Exception {
		// The line without a dot and the empty line are dropped. The non-numeric score is kept and
		// later counts as zero, so a score of 1 replaces it.
		Files.write(file.toPath(), "s_0.x.1\nnodot\n\nt_2.900.9\n".getBytes());
		HighScoreManager.readHighScoreFromFile();
		assertEquals(Arrays.asList("s_0.x.1", "t_2.900.9"), HighScoreManager.highScoreTable);
		assertEquals("900.9", HighScoreManager.seekHighScore("t", 2));
		assertTrue(HighScoreManager.changeHighScore("s", 0, 1, 1));
		assertEquals("1.1", HighScoreManager.seekHighScore("s", 0));
	}
}
