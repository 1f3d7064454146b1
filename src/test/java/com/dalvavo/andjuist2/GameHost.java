package com.dalvavo.andjuist2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalvavo.utilities.DmlBaseScene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media player and input, for the tests and the start command: runs
 * MainContainer under Robolectric with the data pack in the app's external files dir; through
 * ShadowMediaPlayer's media info each music file plays for as long as its size lasts at 128 kbit/s
 * (a missing or empty one cannot be prepared), the main looper is idled while the game runs (seek
 * completion arrives there), and taps and the back key go through the activity's window.
 */
class GameHost {
	final MainContainer activity;

	private GameHost(MainContainer activity) {
		this.activity = activity;
	}

	/** The external files dir that MainContainer reads the data pack from. */
	static File pack() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** The internal files dir of aj2conf.dat and aj2hs.dat. */
	static File inner() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	static GameHost start(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File music = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return music.length() > 0 ? new ShadowMediaPlayer.MediaInfo((int) (music.length() / 16), 0) : null;
		});
		GameHost host = new GameHost(Robolectric.buildActivity(MainContainer.class).setup().get());
		host.idle(0);
		return host;
	}

	static GameHost start() {
		return start("w480dp-h800dp");
	}

	/** A down and an up at (x, y). */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Lets the game run for ms milliseconds of real time. */
	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the game run until the condition holds; fails after the timeout. */
	void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			idle(0);
		}
	}

	DmlBaseScene scene() {
		return activity.gameView.currentScene;
	}

	/** Waits until the results show, then until their buttons (1300 ms in) are drawn. */
	void waitResults(BooleanSupplier shown) {
		waitFor("results", 10000, shown);
		idle(1500);
		frames(2);
	}

	/** Waits until the update thread has posted n more frames, so the next frame shows what is set now. */
	void frames(int n) {
		ShadowBitmapSurfaceView view = Shadow.extract(activity.gameView);
		int end = view.getPosted() + n;
		waitFor(n + " frames", 10000, () -> view.getPosted() >= end);
	}

	/** Waits until the scene has changed to one of the given class and has drawn whole frames. */
	@SuppressWarnings("unchecked")
	<T extends DmlBaseScene> T waitScene(Class<T> type) {
		waitFor(type.getSimpleName(), 10000, () -> type.isInstance(scene()) && CommonData.currSceneState == DmlBaseScene.SceneState.Run);
		frames(2);
		return (T) scene();
	}

	/** From the title, any tap opens the song list. */
	SongSelectScene toSongList() {
		waitScene(SplashScene.class);
		tap(240, 400);
		return waitScene(SongSelectScene.class);
	}

	/** Taps the middle of game button i (0..15, row by row) at 480x800. */
	void tapButton(int i) {
		tap(8 + 118 * (i % 4) + 55, 328 + 118 * (i / 4) + 55);
	}

	Bitmap frame() {
		return ((ShadowBitmapSurfaceView) Shadow.extract(activity.gameView)).getFrame();
	}

	/** Ends the update thread, as the device's process end does. */
	void stop() {
		if (activity.gameView == null || activity.gameView.updateThread == null) return;
		activity.gameView.isRunning = false;
		try {
			activity.gameView.updateThread.join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static File write(String path, String text) throws IOException {
		return write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	static File write(String path, byte[] data) throws IOException {
		File file = new File(pack(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** A picture file in the pack (PNG data, which BitmapFactory reads whatever the name). */
	static void picture(String path, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(pack(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A song pack: manifest, cover, a music file of musicMs and the basic chart. */
	static void song(String id, String name, String composer, String level, int musicMs, String basicChart) throws IOException {
		write("songs/" + id + "/manifest.txt", "Name=" + name + "\nComposer=" + composer + "\nBPM=120\nFrom=Test\nLevel=" + level + "\n");
		picture("songs/" + id + "/pic.jpg", 0xff3366cc);
		write("songs/" + id + "/song.mp3", new byte[musicMs * 16]);
		if (basicChart != null) write("songs/" + id + "/pt_bsc.jmt", basicChart);
	}
}
