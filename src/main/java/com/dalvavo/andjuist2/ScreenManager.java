package com.dalvavo.andjuist2;

import android.graphics.Rect;

public class ScreenManager {
	
	Rect screenRect;
	
	/**
	 * 屏幕坐标管理器
	 * @param screenWidth	游戏屏幕宽度
	 * @param screenHeight	游戏屏幕高度
	 */
	public ScreenManager(int screenWidth, int screenHeight) {
		screenRect = new Rect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * 取得游戏屏幕全屏的矩形坐标
	 * @return	全屏矩形
	 */
	public Rect getScreenRect() {
		// The same Rect instance is shared by every caller, so changes to it affect all of them.
		return screenRect;
	}

}
