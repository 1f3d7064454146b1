/*
 * Launches the game three times over a growing songs folder and checks the songs listed and the
 * page counter each time. The launches see no songs, then two valid packs beside one without a
 * composer, then seven packs. The last launch also pages forward, tries to page past the end, and
 * pages back.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The song list. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {
	GameHost host;

	@After
	public void end() {
		host.stop();
	}

	/**
	 * The null comparator sorts in natural order, so the checks do not depend on the order in
	 * which folders are read.
	 */
	private List<String> names(SongSelectScene list) {
		List<String> names = new ArrayList<String>();
		for (SongInfo song : list.songList) names.add(song.name);
		names.sort(null);
		return names;
	}

	/** Waits until the page has slid in and its counter is drawn. */
	private void page(SongSelectScene list, String counter) {
		// Both the part and the counter text must hold in the same poll, with a limit of 5000.
		host.waitFor(counter, 5000, () -> list.scenePart == 1 && counter.equals(list.pageStr));
	}

	@Test
	public void listsValidPacksPageByPage() throws Exception {
		host = GameHost.start();
		SongSelectScene list = host.toSongList();
		assertEquals(0, list.pageCount);
		assertEquals("没有可以玩的歌曲", list.pageStr);
		// Stopping ends this launch, so the next start reads the packs written after it.
		host.stop();

		GameHost.song("a", "Alpha", "Composer A", "1,0,0", 100, null);
		GameHost.song("b", "Beta", "Composer B", "0,0,3", 100, null);
		// This manifest has no Composer line, and the pack is left out of the list even though it
		// has a picture.
		GameHost.write("songs/nocomposer/manifest.txt", "Name=Gamma\nLevel=1,1,1\n");
		GameHost.picture("songs/nocomposer/pic.jpg", 0xff00ff00);
		host = GameHost.start();
		list = host.toSongList();
		assertEquals(List.of("Alpha", "Beta"), names(list));
		assertEquals("页数：1 / 1", list.pageStr);
		host.stop();

		for (int i = 0; i < 5; i++) GameHost.song("more" + i, "More " + i, "Composer", "2,0,0", 100, null);
		host = GameHost.start();
		list = host.toSongList();
		// Five more packs plus Alpha and Beta make 7, which span two pages.
		assertEquals(7, list.songList.size());
		assertEquals("页数：1 / 2", list.pageStr);
		host.tap(430, 775);
		page(list, "页数：2 / 2");
		// A right tap on the last page changes nothing: after two frames the list is still in part
		// 1 on page 2.
		host.tap(430, 775);
		host.frames(2);
		assertEquals(1, list.scenePart);
		assertEquals(2, list.pageNumber);
		host.tap(50, 775);
		page(list, "页数：1 / 2");
	}
}
