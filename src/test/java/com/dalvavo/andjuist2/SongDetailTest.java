/*
 * Drives the song list's detail panel through a GameHost, after preparing a song, an advanced
 * chart and a best-score file. It checks which difficulty is picked on opening, the best score and
 * combo shown for each difficulty, the difficulty saved to the config file, the effect toggle, and
 * that the start tap enters play.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The song detail window. */
@RunWith(RobolectricTestRunner.class)
public class SongDetailTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	/**
	 * Polls until the list reaches the given scenePart, with a limit of 3000, then idles 50 more
	 * before returning.
	 */
	private void waitPart(SongSelectScene list, int part) {
		host.waitFor("part " + part, 3000, () -> list.scenePart == part);
		host.idle(50);
	}

	@Test
	public void showsBestScoresChoosesDifficultyCyclesEffectsAndStarts() throws Exception {
		GameHost.song("song1", "One", "Someone", "0,5,7", 1000, null);
		GameHost.write("songs/song1/pt_adv.jmt", "#1.1000\n");
		// Each line is the song name, then underscore and difficulty, then score and combo after
		// dots, so difficulty 1 gives 123456 and 42, and difficulty 2 gives 654321 and 7.
		Files.write(new File(GameHost.inner(), "aj2hs.dat").toPath(), "song1_1.123456.42\nsong1_2.654321.7\n".getBytes());
		host = GameHost.start();
		SongSelectScene list = host.toSongList();

		// the remembered difficulty (basic) has no chart: advanced is chosen, with its best
		host.tap(240, 160);
		waitPart(list, 5);
		assertEquals(1, CommonData.diffSelected);
		assertEquals(123456, list.highScore);
		assertEquals(42, list.maxCombo);

		// The left tap leaves difficulty at 1; the right tap moves to 2, loads that difficulty's
		// best and writes Diff=2 to the config at once.
		host.tap(220, 372);
		assertEquals(1, CommonData.diffSelected);
		host.tap(420, 372);
		assertEquals(2, CommonData.diffSelected);
		assertEquals(654321, list.highScore);
		assertEquals(7, list.maxCombo);
		assertTrue(Files.readAllLines(new File(GameHost.inner(), "aj2conf.dat").toPath()).contains("Diff=2"));
		host.tap(320, 372);

		// The same tap twice turns effect4 on, then back to 0.
		host.tap(280, 488);
		assertEquals(1, CommonData.effect4Selected);
		host.tap(280, 488);
		assertEquals(0, CommonData.effect4Selected);

		// The top tap returns to part 1, and the list must reach part 5 again before the bottom
		// tap starts GameScene with song1.
		host.tap(240, 100);
		waitPart(list, 1);
		host.tap(240, 160);
		waitPart(list, 5);
		host.tap(240, 568);
		host.waitScene(GameScene.class);
		assertEquals("song1", CommonData.songSelected);
	}
}
