/*
 * Plays an external chart end to end under Robolectric: once with autoplay, again through the
 * results' retry, then by hand, and last with an emptied music file. playToResults waits for the
 * play part (scenePart 2) and then for the results (part 3 with inScene), which
 * GameHost.waitResults holds until their buttons are drawn. The checks cover the judged note
 * counts and that no aj2hs.dat exists after the autoplay run.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing an external chart. */
@RunWith(RobolectricTestRunner.class)
public class ExternPlayTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	private ExternGameScene playToResults() {
		ExternGameScene game = host.waitScene(ExternGameScene.class);
		host.waitFor("play", 10000, () -> game.scenePart == 2);
		host.waitResults(() -> game.scenePart == 3 && game.inScene);
		return game;
	}

	@Test
	public void analyserChartPlaysToResultsWithItsNotes() throws Exception {
		// button 0 holds notes at 1975 and 2100 ms
		String chart = "m=song.mp3\nt=120\n⑯□□□\n□②□□\n□□③□\n□□□④\n--\n①⑥□□\n□□□□\n□□□□\n□□□□\n--\n";
		GameHost.write("ext_pts/chart.txt", chart.getBytes("windows-31j"));
		GameHost.write("ext_pts/song.mp3", new byte[16000]);
		host = GameHost.start();
		host.toSongList();
		host.tap(430, 25);
		ExternSongSelectScene list = host.waitScene(ExternSongSelectScene.class);
		host.tap(240, 160);
		host.waitFor("detail", 3000, () -> list.scenePart == 5);
		// The tap at (433, 408) turns autoplay on, which gives the six perfects below. The same
		// tap before the manual run turns it off again.
		host.tap(433, 408);
		host.tap(240, 488);

		ExternGameScene game = playToResults();
		// Six notes: ⑯②③④ in the first block and ①⑥ in the second.
		assertEquals(6, game.gamePlay.noteNum);
		assertEquals(6, game.gamePlay.perfectNum);
		assertEquals(0, game.gamePlay.missNum);
		assertFalse(new File(GameHost.inner(), "aj2hs.dat").exists());

		// Button 14 on the results is retry, which builds a new scene. Button 15 goes back to the
		// external list.
		host.tapButton(14);
		ExternGameScene again = playToResults();
		assertNotSame(game, again);
		assertEquals(6, again.gamePlay.perfectNum);
		host.tapButton(15);
		ExternSongSelectScene back = host.waitScene(ExternSongSelectScene.class);

		// without autoplay, one tap judges one note of button 0
		host.tap(240, 160);
		host.waitFor("detail", 3000, () -> back.scenePart == 5);
		host.tap(433, 408);
		host.tap(240, 488);
		ExternGameScene manual = host.waitScene(ExternGameScene.class);
		host.waitFor("play", 10000, () -> manual.scenePart == 2);
		// Waits until play time reaches the first button-0 note at 1975 ms, then taps once.
		host.waitFor("note", 5000, () -> manual.gamePlay.getPlayTime() >= 1975);
		host.tapButton(0);
		assertEquals(1, manual.gamePlay.perfectNum + manual.gamePlay.greatNum + manual.gamePlay.goodNum);
		// The other button-0 note, at 2100 ms, is still pending, so the tap judged only one.
		assertEquals(1, manual.gamePlay.pattern.get(0).size());

		// music that cannot be prepared: the play part still comes, and then the results
		GameHost.write("ext_pts/song.mp3", new byte[0]);
		host.waitResults(() -> manual.scenePart == 3 && manual.inScene);
		host.tapButton(14);
		playToResults();
	}
}
