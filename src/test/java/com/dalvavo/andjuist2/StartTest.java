/*
 * Checks a normal first launch and a launch on a screen that is too small. The normal launch
 * builds the game view, writes the default config, lists the data pack's folders and reaches the
 * splash scene. The small launch builds no game view, shows only the error dialog, and its
 * positive button kills the process.
 */
package com.dalvavo.andjuist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	GameHost host;

	@After
	public void end() {
		// If a start call throws before assigning host, it stays null and the stop call is
		// skipped.
		if (host != null) host.stop();
	}

	@Test
	public void startsWithConfigDataPackAndTitle() throws Exception {
		GameHost.song("song1", "One", "Someone", "1,0,0", 1000, "#1.1000\n");
		host = GameHost.start();

		assertNotNull(host.activity.gameView);
		List<String> config = Files.readAllLines(new File(GameHost.inner(), "aj2conf.dat").toPath());
		// containsAll checks these defaults regardless of line order or any extra lines.
		assertTrue(config.containsAll(Arrays.asList("Diff=0", "Marker=0", "BgFile=null", "BtnPos=0", "MuDelay=0")));
		// The list holds folder names, so it is song1 and not the manifest name One.
		assertEquals(Arrays.asList("song1"), Arrays.asList(CommonData.songList));
		host.waitScene(SplashScene.class);
		assertEquals(0xff141e64, host.frame().getPixel(240, 400));
	}

	@Test
	public void smallScreenShowsTheErrorDialogOnly() {
		// This screen qualifier is below the size the game requires.
		host = GameHost.start("w320dp-h470dp");

		assertNull(host.activity.gameView);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("屏幕分辨率不足。Andjuist Extend需要屏幕分辨率至少为800x480", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the button's click handler run before the process kill is checked.
		host.idle(0);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
