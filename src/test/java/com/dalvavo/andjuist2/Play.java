package com.dalvavo.andjuist2;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README), outside the normal test run: runs MainContainer under
 * Robolectric at -Dsize (480x800 by default) with the data pack folder -Dpack copied into the
 * app's external files dir, performs -Dsteps (tap:X,Y, back, wait:MS, separated by spaces) and
 * writes the screen to target/play/NN.png after the start and after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() throws Exception {
		String[] size = System.getProperty("size", "480x800").split("x");
		String pack = System.getProperty("pack", "");
		if (!pack.isEmpty()) {
			Path from = Paths.get(pack);
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path to = GameHost.pack().toPath().resolve(from.relativize(file).toString());
					if (Files.isDirectory(file)) Files.createDirectories(to);
					else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		GameHost host = GameHost.start("w" + size[0] + "dp-h" + size[1] + "dp");
		if (host.activity.gameView == null) {
			System.out.println("Error dialog shown instead of the game: " + host.activity.errorStr);
			return;
		}
		File out = new File("target/play");
		out.mkdirs();
		host.idle(500);
		int shot = 0;
		save(host.frame(), new File(out, String.format("%02d.png", shot++)));
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.startsWith("tap:")) {
				String[] xy = step.substring(4).split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				host.idle(500);
			} else if (step.equals("back")) {
				host.back();
				host.idle(500);
			} else if (step.startsWith("wait:")) {
				host.idle(Long.parseLong(step.substring(5)));
			} else if (!step.isEmpty()) {
				throw new IllegalArgumentException("unknown step " + step);
			}
			File png = new File(out, String.format("%02d.png", shot++));
			save(host.frame(), png);
			System.out.println(step + " -> " + png + " (" + host.scene().getClass().getSimpleName() + ")");
		}
		host.stop();
	}

	private static void save(Bitmap frame, File file) throws Exception {
		try (OutputStream stream = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
