/*
 * Checks GamePlay's rules without the game running: parsing a chart into per-button note lists,
 * the level and judgement tables, flipped and random lanes, combo, scores and ratings. song writes
 * a basic chart to songs/t/pt_bsc.jmt under a temporary outerDataPath and builds GamePlay for id
 * t. gameMode and diffSelected are set before each test, and effect2Selected and musicDelay are
 * reset after it, because they are shared statics that GamePlay reads.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that playing a song rests on: lanes, judging, combo, scores and ratings. */
public class GamePlayTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void pack() {
		CommonData.outerDataPath = dir.getRoot().getPath();
		CommonData.gameMode = 0;
		CommonData.diffSelected = 0;
	}

	@After
	public void reset() {
		CommonData.effect2Selected = 0;
		CommonData.musicDelay = 0;
	}

	private GamePlay song(String chart) throws Exception {
		File file = new File(dir.getRoot(), "songs/t/pt_bsc.jmt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), chart.getBytes());
		return new GamePlay("t");
	}

	@Test
	public void levelsAndJudgements() throws Exception {
		GamePlay play = song("#1.1000\n");
		// A tap exactly on the 1000 ms note gives level 15, 100 ms early gives 13 and 50 ms late
		// gives 16, so each level spans 50 ms. Button 1 has no note and gives -1.
		assertEquals(15, play.calculateInputLevel(1000, 0));
		assertEquals(13, play.calculateInputLevel(900, 0));
		assertEquals(16, play.calculateInputLevel(1050, 0));
		assertEquals(-1, play.calculateInputLevel(1000, 1));
		CommonData.musicDelay = 100;
		// A musicDelay of 100 shifts the note, so a time of 1100 counts as on time.
		assertEquals(15, play.calculateNoteLevel(1100, 0));

		// Levels 15 and 16 judge 0 and levels 14 and 17 judge 1. Levels 12, 13, 18 and 19 judge 2,
		// the rest of 0..24 judge 3, and levels outside 0..24 give -1.
		int[] expected = {-1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 1, 0, 0, 1, 2, 2, 3, 3, 3, 3, 3, -1};
		for (int level = -1; level <= 25; level++) {
			assertEquals("level " + level, expected[level + 1], play.noteHitJudge(level));
		}
	}

	@Test
	public void startMarksAndFlippedLanes() throws Exception {
		// The earliest notes, on lanes 3 and 7 at 500 ms, give the start buttons as 0-based
		// indexes 2 and 6.
		assertEquals(Arrays.asList(2, 6), song("#3.500\n#7.500\n#1.900\n").findWhereToStart());
		// Lane 2 (index 1) moves to 13, 2 or 14 under flip modes 1 to 3. Entry 0 is not used.
		int[] flipped = {0, 13, 2, 14};
		for (int mode = 1; mode <= 3; mode++) {
			CommonData.effect2Selected = mode;
			assertEquals("mode " + mode, Arrays.asList(1000), song("#2.1000\n").pattern.get(flipped[mode]));
		}
		// the advanced chart is not in the pack
		CommonData.diffSelected = 1;
		// With no advanced chart in the pack, GamePlay loads zero notes instead of failing.
		assertEquals(0, new GamePlay("t").noteNum);
	}

	@Test
	public void randomLanesKeepEveryNote() throws Exception {
		StringBuilder chart = new StringBuilder("#1.990\n");
		for (int lane = 1; lane <= 16; lane++) chart.append("#").append(lane).append(".").append(1000 + lane).append("\n");
		// Mode 4 may move notes between buttons, but it must keep all 17 times, including the two
		// on lane 1, and exactly 16 lanes.
		CommonData.effect2Selected = 4;
		GamePlay play = song(chart.toString());
		List<Integer> times = new ArrayList<Integer>();
		for (List<Integer> lane : play.pattern) times.addAll(lane);
		Collections.sort(times);
		assertEquals(16, play.pattern.size());
		assertEquals(17, play.noteNum);
		assertEquals(Arrays.asList(990, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016), times);
	}

	@Test
	public void comboMissAndScores() throws Exception {
		GamePlay play = song("#1.100\n#2.200\n#3.300\n#4.400\n");
		play.addPerfectHit();
		play.addGreatHit();
		play.addMissHit();
		assertEquals(0, play.getComboNumber());
		play.addGoodHit();
		assertEquals(2, play.maxComboNum);
		// Basic score is 900000 times the points earned over 10 per note. Perfect 10, great 7,
		// good 4 and miss 0 give 21 of 40, and float rounding turns 472500 into 472499.
		assertEquals(472499, play.getBasicScore()); // 21 of 40 points, in float
		assertEquals(0, play.getBonusScore());

		StringBuilder chart = new StringBuilder();
		for (int i = 0; i < 10; i++) chart.append("#1.").append(100 * i).append("\n");
		play = song(chart.toString());
		for (int i = 0; i < 9; i++) play.addGoodHit();
		// Nine goods out of ten notes give 36 of 100 points, so 324000.
		assertEquals(324000, play.getBasicScore());
		assertEquals(90000, play.getBonusScore());
		// A poor breaks the combo but adds 1 point, so 37 of 100 gives 333000.
		play.addPoorHit();
		assertEquals(0, play.comboNum);
		assertEquals(333000, play.getBasicScore());
	}

	@Test
	public void ratingBands() throws Exception {
		GamePlay play = song("#1.100\n");
		play.noteNum = 100;
		// noteNum and gradeNum are fixed so that only perfectNum changes the rating.
		play.gradeNum = 204800;
		int[] perfects = {100, 98, 96, 92, 86, 81, 70, 50, 30};
		// All perfect rates 999. Each lower count in the list maps to ratings 0 to 7 in turn.
		int[] ratings = {999, 0, 1, 2, 3, 4, 5, 6, 7};
		for (int i = 0; i < perfects.length; i++) {
			play.perfectNum = perfects[i];
			assertEquals(perfects[i] + " perfect", ratings[i], play.getRating());
		}
		play.perfectNum = 99;
		play.greatNum = 1;
		// 99 perfects and 1 great give 997 of 1000 points, so 897300 basic plus 100000 bonus,
		// which still rates 0.
		assertEquals(997300, play.getBasicScore() + play.getBonusScore());
		assertEquals(0, play.getRating());
	}
}
