/*
 * Drives the game under Robolectric through GameHost to check the external chart list: it shows
 * the two .txt charts but not the music file, fits on one page, and refuses to start a chart whose
 * music file is absent. openChart taps the external-list button, taps the row of the named chart,
 * waits for its detail view and taps start. The host is stopped after each test so its update
 * thread ends.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list of external charts. */
@RunWith(RobolectricTestRunner.class)
public class ExternChartsTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	private ExternSongSelectScene openChart(String name) {
		host.tap(430, 25);
		ExternSongSelectScene list = host.waitScene(ExternSongSelectScene.class);
		// Rows are 96 pixels apart from y 160, and the row follows the order of
		// CommonData.extSongList; row 1, for example, is tapped at y 256.
		int row = Arrays.asList(CommonData.extSongList).indexOf(name);
		host.tap(240, 160 + 96 * row);
		host.waitFor("detail", 3000, () -> list.scenePart == 5);
		host.tap(240, 488);
		return list;
	}

	@Test
	public void listsChartsAndStartsOnlyWithTheirMusic() throws Exception {
		GameHost.write("ext_pts/good.txt", "m=good.mp3\nt=120\n①□□□\n--\n".getBytes("windows-31j"));
		GameHost.write("ext_pts/good.mp3", new byte[16000]);
		GameHost.write("ext_pts/nomusic.txt", "m=\"gone.mp3\"\nt=120\n①□□□\n--\n".getBytes("windows-31j"));
		host = GameHost.start();
		host.toSongList();

		ExternSongSelectScene list = openChart("nomusic.txt");
		// The array is cloned first because sorting a list from Arrays.asList would reorder the
		// game's own array.
		List<String> charts = Arrays.asList(CommonData.extSongList.clone());
		charts.sort(null);
		assertEquals(List.of("good.txt", "nomusic.txt"), charts);
		assertEquals("页数：1 / 1", list.pageStr);
		// Waiting two frames makes the next frame read show the warning state.
		host.frames(2);
		assertTrue(list.mp3Warn > 0);
		assertEquals(0xffd22828, host.frame().getPixel(240, 688));
		// After the warning, the scene goes back to the list part instead of starting the game.
		host.waitFor("list", 3000, () -> list.scenePart == 1);
		assertTrue(host.scene() == list);

		// The same button at (430, 25) returns to the normal song list, from which the playable
		// chart is opened.
		host.tap(430, 25);
		host.waitScene(SongSelectScene.class);
		openChart("good.txt");
		host.waitScene(ExternGameScene.class);
		assertEquals("good.txt", CommonData.extSongSelected);
	}
}
