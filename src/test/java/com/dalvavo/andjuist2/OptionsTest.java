/*
 * Drives the options window from the song list under Robolectric, confirms with OK, and checks
 * both the written aj2conf.dat and the values read when a new GameHost starts. The CommonData
 * statics are reset between the two starts because the test JVM keeps them, while a real restart
 * would not.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The options window, saved and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	@Test
	public void changesAreSavedOnOkAndReadAtTheNextStart() throws Exception {
		// Puts a picture in play_bgs so the background option has a file to choose.
		GameHost.picture("play_bgs/bg.png", 0xff804020);
		host = GameHost.start();
		SongSelectScene list = host.toSongList();

		host.tap(50, 25);
		host.waitFor("options", 3000, () -> list.scenePart == 7);
		host.tap(296, 288);
		host.tap(296, 360);
		host.tap(400, 426);
		// The minus at (272, 478) cannot go below 0. After 101 taps of the plus the delay reaches
		// 1000, so 10 ms steps stop there, and the next minus leaves the saved 990.
		host.tap(272, 478);
		assertEquals(0, CommonData.musicDelay);
		for (int i = 0; i < 101; i++) host.tap(416, 478);
		assertEquals(1000, CommonData.musicDelay);
		host.tap(272, 478);
		host.tap(240, 568);
		host.waitFor("list", 3000, () -> list.scenePart == 1);

		assertTrue(Files.readAllLines(new File(GameHost.inner(), "aj2conf.dat").toPath())
				.containsAll(Arrays.asList("Marker=1", "BgFile=bg.png", "BtnPos=1", "MuDelay=990")));
		// Stopping ends the old update thread before the second start.
		host.stop();

		// the next start is a new process
		CommonData.markerSelected = 0;
		CommonData.bgSelected = 0;
		CommonData.bgSelectedFile = "";
		CommonData.buttonPosSelected = 0;
		CommonData.musicDelay = 0;
		host = GameHost.start();
		host.toSongList();
		assertEquals(1, CommonData.markerSelected);
		assertEquals(1, CommonData.bgSelected);
		assertEquals(1, CommonData.buttonPosSelected);
		assertEquals(990, CommonData.musicDelay);
	}
}
