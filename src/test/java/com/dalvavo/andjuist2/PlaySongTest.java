package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing a song to its results. */
@RunWith(RobolectricTestRunner.class)
public class PlaySongTest {
	static final int[] TIMES = {1000, 1400, 1500, 2000};
	static final int[] BUTTONS = {0, 0, 5, 10};
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	private List<String> scores() throws Exception {
		return Files.readAllLines(new File(GameHost.inner(), "aj2hs.dat").toPath());
	}

	/** Plays the game, tapping the first hits notes at their times, and waits for the results. */
	private GameScene play(int hits) {
		GameScene game = host.waitScene(GameScene.class);
		host.waitFor("play", 10000, () -> game.scenePart == 2);
		for (int i = 0; i < hits; i++) {
			int time = TIMES[i];
			host.waitFor("note " + i, 5000, () -> game.gamePlay.getPlayTime() >= time);
			host.tapButton(BUTTONS[i]);
		}
		host.waitResults(() -> game.scenePart == 3 && game.inScene);
		return game;
	}

	@Test
	public void playsToResultsAndKeepsOnlyABetterScore() throws Exception {
		GameHost.song("song1", "One", "Someone", "1,0,0", 1000, "#1.1000\n#1.1400\n#6.1500\n#11.2000\n");
		Files.write(new File(GameHost.inner(), "aj2hs.dat").toPath(), "song1_0.100.1\n".getBytes());
		host = GameHost.start();
		SongSelectScene list = host.toSongList();
		host.tap(240, 160);
		host.waitFor("detail", 3000, () -> list.scenePart == 5);
		host.tap(240, 568);

		// one tap judges one note, though button 0 holds the next one 400 ms later
		GameScene game = play(4);
		GamePlay judged = game.gamePlay;
		assertEquals(4, judged.perfectNum + judged.greatNum + judged.goodNum);
		assertEquals(0, judged.poorNum + judged.missNum);
		assertEquals(4, judged.maxComboNum);
		int score = judged.getBasicScore() + judged.getBonusScore();
		// the excellent, cleared or failed banner behind button 5
		assertTrue(List.of(0xffe6be1e, 0xff28aa46, 0xffbe2828).contains(host.frame().getPixel(180, 500)));
		assertEquals(List.of("song1_0." + score + ".4"), scores());
		assertTrue(game.showMacBest);

		host.tapButton(14);
		GameScene again = play(1);
		assertNotSame(game, again);
		assertEquals(3, again.gamePlay.missNum);
		assertTrue(again.gamePlay.getBasicScore() > 0);
		assertEquals(List.of("song1_0." + score + ".4"), scores());

		host.tapButton(15);
		SongSelectScene back = host.waitScene(SongSelectScene.class);

		// autoplay judges every note perfect, and its score is not kept
		host.tap(240, 160);
		host.waitFor("detail", 3000, () -> back.scenePart == 5);
		host.tap(433, 488);
		host.tap(240, 568);
		GameScene auto = play(0);
		assertEquals(4, auto.gamePlay.perfectNum);
		assertEquals(1000000, auto.gamePlay.getBasicScore() + auto.gamePlay.getBonusScore());
		assertEquals(List.of("song1_0." + score + ".4"), scores());

		// music that cannot be prepared: the play part still comes, and then the results
		GameHost.write("songs/song1/song.mp3", new byte[0]);
		host.tapButton(14);
		play(0);
	}
}
