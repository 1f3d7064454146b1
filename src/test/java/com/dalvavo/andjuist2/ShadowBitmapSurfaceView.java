package com.dalvavo.andjuist2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's drawing surface (a Robolectric shadow of SurfaceView), used by the tests
 * and by the start command. Robolectric's own holder gives a null canvas and never reports a
 * surface; this one draws each frame on a screen-size Bitmap (graphics mode NATIVE), publishes the
 * finished frame on unlockCanvasAndPost, and calls the callbacks' surfaceCreated once the view is
 * attached, as a device does.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
		holder.back = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		holder.front = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** How many frames have been posted. */
	public int getPosted() {
		return holder.posted;
	}

	/** A copy of the last posted frame. */
	public Bitmap getFrame() {
		synchronized (holder) {
			return holder.front.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static class BitmapHolder extends FakeSurfaceHolder {
		Bitmap back, front;
		volatile int posted;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				new Canvas(front).drawBitmap(back, 0, 0, null);
				posted++;
			}
		}
	}
}
