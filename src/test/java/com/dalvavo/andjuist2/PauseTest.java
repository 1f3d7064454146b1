/*
 * Checks that the back key during play switches the game scene to its pause part (4), that the
 * paused clock judges nothing, and that the pause panel's retry builds a new game scene while its
 * other button returns to the song list. pauseInPlay sends back only once scenePart is 2.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back key pauses the game; the pause panel restarts it or goes back. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	private GameScene pauseInPlay() {
		GameScene game = host.waitScene(GameScene.class);
		host.waitFor("play", 10000, () -> game.scenePart == 2);
		host.back();
		assertEquals(4, game.scenePart);
		return game;
	}

	@Test
	public void backPausesAndThePanelRetriesOrGoesBack() throws Exception {
		// Notes at 1000 ms on button 0 and at 1500 ms on button 5.
		GameHost.song("song1", "One", "Someone", "1,0,0", 1000, "#1.1000\n#6.1500\n");
		host = GameHost.start();
		SongSelectScene list = host.toSongList();
		host.tap(240, 160);
		host.waitFor("detail", 3000, () -> list.scenePart == 5);
		host.tap(240, 568);

		GameScene game = pauseInPlay();
		// 3.5 s of real time, well past both note times, shows that the paused clock stops them
		// from being missed.
		host.idle(3500);
		// the paused clock leaves both notes unjudged, and the results never come
		assertEquals(4, game.scenePart);
		assertEquals(0, game.gamePlay.missNum);
		assertEquals(1, game.gamePlay.pattern.get(0).size());
		assertEquals(1, game.gamePlay.pattern.get(5).size());

		// (240, 386) on the pause panel is retry. (240, 462) goes back to the song list.
		host.tap(240, 386);
		GameScene retry = pauseInPlay();
		assertNotSame(game, retry);
		host.tap(240, 462);
		host.waitScene(SongSelectScene.class);
	}
}
