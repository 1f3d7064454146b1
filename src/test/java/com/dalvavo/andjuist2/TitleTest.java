package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title, and the art that the title and the song list draw. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	@Test
	public void anyTapOnTheTitleOpensTheSongList() {
		host = GameHost.start();
		host.waitScene(SplashScene.class);
		assertEquals(0xff141e64, host.frame().getPixel(240, 400));

		host.tap(100, 700);
		host.waitScene(SongSelectScene.class);

		// a missing image ends the update thread at its first draw, and no list frame is posted
		assertTrue(host.activity.gameView.updateThread.isAlive());
		assertEquals(0xff0c343c, host.frame().getPixel(240, 400));
		assertEquals(0xff3c3ca0, host.frame().getPixel(10, 5));
	}
}
