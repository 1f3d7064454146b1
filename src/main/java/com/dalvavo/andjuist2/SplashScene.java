/*
 * Shows a full-screen title image on black until any touch, which sets CommonData.nextScene to
 * SongSelect and the state to Exchange so the update thread swaps scenes.
 */
package com.dalvavo.andjuist2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.dalvavo.utilities.DmlBaseScene;
import com.dalvavo.utilities.DmlResLoader;

public class SplashScene extends DmlBaseScene {

	@Override
	public void initialize() {
		rectBackground = CommonData.screenManager.getScreenRect();
		// Scaled to the full screen size taken from ScreenManager.
		bmpTitle = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/spl_title.png", rectBackground.width(), rectBackground.height());
		
		partStartTime = System.currentTimeMillis();
		sceneStartTime = System.currentTimeMillis();
		partTime = 0;
		sceneTime = 0;
	}

	/**
	 * 标题图片的位置和尺寸（全屏）
	 */
	Rect rectBackground;
	
	/**
	 * 标题图片
	 */
	Bitmap bmpTitle;
	
	/**
	 * 当前绘制的段落
	 */
	int scenePart = 1;
	
	/**
	 * 当前场景和段落开始的绝对时刻
	 */
	long sceneStartTime, partStartTime;
	
	/**
	 * 当前场景和段落的相对时刻
	 */
	long sceneTime, partTime;
	
	@Override
	public void run(Canvas spView, Paint spPaint) {
		spView.drawColor(Color.BLACK);
		// Milliseconds since initialize.
		sceneTime = System.currentTimeMillis() - sceneStartTime;
		spView.drawBitmap(bmpTitle, null, rectBackground, spPaint);
	}

	@Override
	public void release() {
		// Called by the update thread before the next scene is built; the bitmap can't be drawn
		// afterwards.
		bmpTitle.recycle();
	}

	@Override
	public void input(MotionEvent me) {
		// Any touch event triggers this, including move and up events.
		CommonData.nextScene = "SongSelect";
		CommonData.currSceneState = DmlBaseScene.SceneState.Exchange;
	}

	@Override
	public void backPressed() {
	}

}
