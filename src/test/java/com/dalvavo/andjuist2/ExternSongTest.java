/*
 * Parses external charts written to a temporary ext_pts folder and checks the per-button note
 * times in ExternSong.pattern. chart(byte[]) writes the bytes as c.txt and calls fromFile, so the
 * outerDataPath set in pack must be in place first. effect2Selected is a shared static that the
 * parser reads, so it is reset after each test.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** External charts: Analyser and memo timing, the flips of effect 2 and the encoding detection. */
public class ExternSongTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void pack() {
		CommonData.outerDataPath = dir.getRoot().getPath();
		new File(dir.getRoot(), "ext_pts").mkdirs();
	}

	@After
	public void reset() {
		CommonData.effect2Selected = 0;
	}

	private ExternSong chart(byte[] data) throws Exception {
		Files.write(new File(dir.getRoot(), "ext_pts/c.txt").toPath(), data);
		ExternSong song = new ExternSong("c.txt");
		song.fromFile();
		return song;
	}

	private ExternSong chart(String text) throws Exception {
		return chart(text.getBytes("windows-31j"));
	}

	@Test
	public void analyserTiming() throws Exception {
		// At t=120 a circled number n falls (n-1)×125 ms into its block, with the first block
		// starting at 100 ms and each block here spanning 2000 ms. For example, ⑤ in the second
		// block gives 100 + 2000 + 4×125 = 2600.
		ExternSong song = chart("t=120\n①□□□\n□②□□\n□□③□\n□□□④\n--\n⑤⑥□□\n□□□□\n□□□□\n□□□□\n--\n");
		assertEquals(Arrays.asList(100, 2600), song.pattern.get(0));
		assertEquals(Arrays.asList(2725), song.pattern.get(1));
		assertEquals(Arrays.asList(225), song.pattern.get(5));
		assertEquals(Arrays.asList(350), song.pattern.get(10));
		assertEquals(Arrays.asList(475), song.pattern.get(15));

		// Covers a trailing comment, a b= change, the o= and r= lines and an explicit *① value.
		// Only the resulting 1575 ms is checked.
		song = chart("t=150 // 400 ms a beat\nb=3\n--\no=50\nr=25\n*①=0.5\n□①□□\n");
		assertEquals(Arrays.asList(1575), song.pattern.get(1));
	}

	@Test
	public void memoTiming() throws Exception {
		// In memo form each right-hand row is one beat of four slots. ② is in slot 0 of the second
		// row, giving 100 + 500 = 600, and ③ is in slot 2 of the fourth row, giving 100 + 3×500 +
		// 2×125 = 1850.
		ExternSong song = chart("#memo\nt=120\n①□□□|①□□□\n□②□□|②□□□\n□□□□|□□□□\n□□□③|□□③□\n");
		assertEquals(Arrays.asList(100), song.pattern.get(0));
		assertEquals(Arrays.asList(600), song.pattern.get(5));
		assertEquals(Arrays.asList(1850), song.pattern.get(15));

		// a beat split in three
		song = chart("#memo\nt=120\n①②□□|①□②\n□□□□|□□□□\n□□□□|□□□□\n□□□□|□□□□\n");
		// Three slots split the 500 ms beat into thirds. ② sits in slot 2, so it lands at 100 +
		// 2×500/3, which truncates to 433.
		assertEquals(Arrays.asList(433), song.pattern.get(1));
	}

	@Test
	public void effectTwoFlipsRowsColumnsOrBoth() throws Exception {
		// Button index 1 (row 0, column 1) moves to 13 when rows are flipped, to 2 when columns
		// are flipped, and to 14 when both are flipped. Mode 0 leaves it at 1.
		int[] flipped = {1, 13, 2, 14};
		for (int mode = 0; mode <= 3; mode++) {
			CommonData.effect2Selected = mode;
			assertEquals("mode " + mode, Arrays.asList(100), chart("t=120\n□①□□\n").pattern.get(flipped[mode]));
			assertEquals("memo mode " + mode, Arrays.asList(100),
					chart("#memo\n□①□□|①□□□\n□□□□|□□□□\n□□□□|□□□□\n□□□□|□□□□\n").pattern.get(flipped[mode]));
		}
	}

	@Test
	public void headerEncodingFromTheByteOrderMark() throws Exception {
		// The quoted name with a space and non-ASCII letters decodes right only when the charset
		// is detected correctly.
		String header = "t=120\nm=\"曲 名.mp3\"\n";
		assertEquals("曲 名.mp3", chart(("\ufeff" + header).getBytes("UTF-8")).musicFile);
		assertEquals("曲 名.mp3", chart(("\ufeff" + header).getBytes("UTF-16LE")).musicFile);
		assertEquals("曲 名.mp3", chart(("\ufeff" + header).getBytes("UTF-16BE")).musicFile);
		// With no byte-order mark, GBK bytes must still give the same name.
		assertEquals("曲 名.mp3", chart(header.getBytes(Charset.forName("GBK"))).musicFile);
		assertEquals("song.mp3", chart("m=song.mp3\n").musicFile);
	}
}
