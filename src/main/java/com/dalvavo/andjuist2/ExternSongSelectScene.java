/*
 * Shows the external chart files as a paged list and opens a detail window to start one, or an
 * options window for shared play settings. initialize loads every bitmap and builds each layout
 * rectangle from the screen rectangle, and it must run before run or input. run is called once per
 * frame and draws according to scenePart: 1 is the idle list, 2 and 3 slide to the previous or
 * next page, 4 and 6 grow or shrink a window, 5 is the song window and 7 is the options window.
 * input only changes scenePart, inScene and CommonData fields, and run turns those into animation.
 * release recycles the bitmaps that initialize loaded.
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
import com.dalvavo.utilities.DmlTouchUtility;
import com.dalvavo.utilities.DmlUIUtility;

import java.io.File;

public class ExternSongSelectScene extends DmlBaseScene{
	/**
	 * sceneStartTime is stamped in initialize, and sceneTime is recomputed from it on every frame;
	 * the MP3 warning timing is the only reader of sceneTime.
	 */
	long sceneStartTime;
	long sceneTime;
	/**
	 * partStartTime is restamped when a part begins, and partTime is the milliseconds spent in the
	 * current part that drive its animation.
	 */
	long partStartTime;
	long partTime;
	/**
	 * scenePart holds the current state as a number from 1 to 7, as listed in run; input changes
	 * it and run moves between the animated states.
	 */
	int scenePart = 1;
	/**
	 * When inScene is false, run has not yet started the current part, so the next frame restamps
	 * partStartTime; input clears it on every state change.
	 */
	boolean inScene = true;
	int songPerPage = 0;
	/**
	 * pageNumber counts from 1, so the first song on a page is songPerPage * (pageNumber - 1).
	 */
	int pageNumber = 0;
	int pageCount = 0;
	/**
	 * pageChange is 1 for previous and 2 for next; the slide applies it once on its first frame
	 * and then resets it to 0.
	 */
	int pageChange = 0;
	String pageStr = "";
	String levStr = "-";
	/**
	 * isTouchAvailable is a latch that allows one action per press; it is cleared when a touch is
	 * handled and set again on the primary pointer's ACTION_UP.
	 */
	boolean isTouchAvailable = true;
	/**
	 * selectedFile is the extSongList entry that was tapped; it becomes the song window title and
	 * the name handed to ExternSong and the game scene.
	 */
	String selectedFile = "";
	/**
	 * wndSelection is 1 for the song window and 2 for the options window, and it picks which
	 * window parts 4 and 6 animate.
	 */
	int wndSelection = 0;
	Bitmap bmpCommonBg;
	Bitmap bmpDarkArea50;//50%黑区底
	Bitmap bmpDarkArea75;//75%黑区底
	Bitmap bmpSongSelectText;//选歌界面文字
	Bitmap bmpPrevPage;//上一页按钮图
	Bitmap bmpNextPage;//下一页按钮图
	Bitmap bmpUIWndBlank;//空窗口
	Bitmap bmpUIWndBlankOption;//空窗口
	Bitmap bmpDetailFull;//谱面展开窗口
	Bitmap bmpOption;//选项按钮
	Bitmap bmpExternPt;//外部谱面按钮
	Bitmap bmpOptionDetail;//选项展开窗口
	Bitmap bmpSongBlockLeft;
	Bitmap bmpSongBlockMid;
	Bitmap bmpSongBlockRight;
	Bitmap bmpSongBlockMask;
	Bitmap[] bmpMarkerPic;
	Bitmap[] bmpBgPic;
	Bitmap[] bmpEffect1;
	Bitmap[] bmpEffect2;
	Bitmap[] bmpEffect3;
	Bitmap[] bmpEffect4;
	Bitmap[] bmpEffect5;
	Bitmap[] bmpEffect6;
	Bitmap bmpMP3Warn;
	Bitmap bmpAnalyserPic64;
	Rect rectBackground;
	Rect rectSelectArea;
	Rect rectCaptionBg;
	Rect rectSongSelectText;
	Rect rectOption;
	Rect rectExternPt;
	Rect[] rectSelectGroup;
	Rect[] rectSongName;
	Rect[] rectSongComposer;
	Rect[] rectSongFrom;
	Rect rectPageSwitcher;
	Rect rectLeftPage;
	Rect rectRightPage;
	Rect rectNowPage;
	Rect rectWnd;
	Rect rectDetailTitle;
	Rect rectStart;
	Rect rectOptionWnd;
	Rect rectBgPic;
	Rect rectMarkerPic;
	Rect rectConfirm;
	Rect rectMP3Warn;
	Rect[] rectButtonPosition;
	Rect rectDelayMinus;
	Rect rectDelayValue;
	Rect rectDelayPlus;
	Rect rectEffect1;
	Rect rectEffect2;
	Rect rectEffect3;
	Rect rectEffect4;
	Rect rectEffect5;
	Rect rectEffect6;
	/**
	 * tmpRect is a scratch rectangle shared by text measuring and the animated window bounds; run
	 * sometimes replaces it with the rectangle that GetDockRect returns.
	 */
	Rect tmpRect = new Rect();

	String delayStr = "";

	//存储最高分变量
	int highScoreMac = 0;
	String tmpStr = "";

	//MP3曲警告倒计时
	long mp3Warn = 0;
	
	/**
	 * A null bgList becomes an empty array so that later length checks work; bgSelected is set to
	 * the 1-based index of the entry that equals bgSelectedFile and is left unchanged if nothing
	 * matches.
	 */
	private void loadBgs(){
		
		if(CommonData.bgList == null)CommonData.bgList = new String[0];
		bmpBgPic = new Bitmap[CommonData.bgList.length];
		
		for(int i = 0;i < CommonData.bgList.length;i++){
			// Background thumbnails come from the pack at 94x62, which matches the rectBgPic slot
			// in the options window.
			bmpBgPic[i] = DmlResLoader.loadBitmapFromPack("play_bgs/" + CommonData.bgList[i], 94, 62);
			if(CommonData.bgList[i].equals(CommonData.bgSelectedFile))CommonData.bgSelected = i + 1;
		}

	
	}
	
	private void loadMarkers(){
		
		// Each marker's preview.png is loaded at 94x62 for rectMarkerPic, and array index i stands
		// for markerSelected i.
		bmpMarkerPic = new Bitmap[CommonData.markerList.length];
		
		for(int i = 0;i < CommonData.markerList.length;i++){
			bmpMarkerPic[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[i] + "/preview.png", 94, 62);
		}
	
	}
	
	/** 绘制单个谱面
	 * @param canvas 画布
	 * @param paint Paint类
	 * @param blockNumber 块坐标
	 * @param songNumber 歌曲序号
	 * @param offset 滑动单元格时所需的位移 
	 */
	private void drawSongBlock(Canvas canvas, Paint paint, int blockNumber, int songNumber, int offset){
		// An index past either end of the list draws nothing, so callers can loop over every slot
		// even on a short last page or during a slide that reaches a missing page.
		if(songNumber >= CommonData.extSongList.length)return;
		if(songNumber < 0)return;
		
		//左侧
		canvas.drawBitmap(bmpSongBlockLeft, rectSelectGroup[blockNumber].left + offset, rectSelectGroup[blockNumber].top, paint);
		//中部
		for(int i = rectSelectGroup[blockNumber].left + offset + 80;i < rectSelectGroup[blockNumber].right + offset;i += 16){
			// Middle tiles 16 px wide start 80 px in, just after the left cap, and repeat up to
			// the block's right edge; the right cap is then drawn over the last 16 px.
			canvas.drawBitmap(bmpSongBlockMid, i, rectSelectGroup[blockNumber].top, paint);
		}
		//右侧
		canvas.drawBitmap(bmpSongBlockRight, rectSelectGroup[blockNumber].right - 16 + offset, rectSelectGroup[blockNumber].top, paint);
		
		//图片
		canvas.drawBitmap(bmpAnalyserPic64, rectSelectGroup[blockNumber].left + 8 + offset, rectSelectGroup[blockNumber].top + 8, paint);

		//确定歌名
		paint.setColor(Color.WHITE);//设置颜色
		// The text size is set before measuring because getTextBounds uses the paint's current
		// size.
		paint.setTextSize(22);//设置字体大小
		int tSize;
		tSize = CommonData.extSongList[songNumber].length();

		// The name is cut one character at a time until its measured width fits rectSongName. For
		// example, if 40 characters measure 700 px in a 650 px slot, tSize drops until the width
		// is 650 or less. An empty name measures 0 and is never cut.
		paint.getTextBounds(CommonData.extSongList[songNumber], 0, tSize, tmpRect);
		while(tmpRect.width() > rectSongName[blockNumber].width()){
			tSize--;
			paint.getTextBounds(CommonData.extSongList[songNumber], 0, tSize, tmpRect);
		}
		canvas.drawText(CommonData.extSongList[songNumber].substring(0, tSize), 
				rectSongName[blockNumber].left + offset, 
				rectSongName[blockNumber].top + DmlUIUtility.GetTextBaseLine(paint, rectSongName[blockNumber].height()), paint);
		
		//遮罩
		paint.setAlpha(192);
		// The mask goes over the whole block, icon and text, at alpha 192.
		canvas.drawBitmap(bmpSongBlockMask, rectSelectGroup[blockNumber].left + offset, rectSelectGroup[blockNumber].top, paint);
		// Alpha goes back to full because the same Paint is used for every later draw in the
		// frame.
		paint.setAlpha(255);
	}	
	@Override
	public void initialize() {

		// A null song list becomes empty so that the page arithmetic below and the length checks
		// in drawing and touch handling still work.
		if(CommonData.extSongList == null){ 
			CommonData.extSongList = new String[0];
		}
		
		CommonData.gameMode = 1;
		rectBackground = CommonData.screenManager.getScreenRect();
		// The selectable area is the screen minus the 50 px caption bar at the top and the 50 px
		// page bar at the bottom.
		rectSelectArea = new Rect(rectBackground.left, rectBackground.top + 50, rectBackground.right, rectBackground.bottom - 50);
		
		//背景图片
		bmpCommonBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_bg.png",
				rectBackground.width(),
				rectBackground.height());
		
		// The caption bar is the top 50 px of the screen; both dark-area bitmaps are sized to it,
		// and the page bar reuses the same size.
		rectCaptionBg = new Rect(rectBackground.left, rectBackground.top, rectBackground.right, rectBackground.top + 50);
		bmpDarkArea50 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/cm_darkarea50.png",
				rectCaptionBg.width(),
				rectCaptionBg.height());
		
		bmpDarkArea75 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/cm_darkarea75.png",
				rectCaptionBg.width(),
				rectCaptionBg.height());
		
		// The 200x50 title image is centred across the caption bar.
		rectSongSelectText = new Rect(rectCaptionBg.left + (rectCaptionBg.width() - 200) / 2, 
				rectCaptionBg.top,
				rectCaptionBg.right - (rectCaptionBg.width() - 200) / 2,
				rectCaptionBg.top + 50);
		bmpSongSelectText = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_songselect_text.png",
				200, 50);
		
		// The caption bar's left 100 px holds the options button and its right 100 px holds the
		// button that goes back to normal song select.
		rectOption = new Rect(rectCaptionBg.left, rectCaptionBg.top, rectCaptionBg.left + 100, rectCaptionBg.bottom);
		rectExternPt = new Rect(rectCaptionBg.right - 100, rectCaptionBg.top, rectCaptionBg.right, rectCaptionBg.bottom);
		bmpOption = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_option.png",
				100, 50);
		bmpExternPt = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_normal.png",
				100, 50);

		bmpSongBlockLeft = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_songblock_left.png",
				80, 80);
		bmpSongBlockMid = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_songblock_mid.png",
				16, 80);
		bmpSongBlockRight = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_songblock_right.png",
				16, 80);
		bmpSongBlockMask = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_songblock_mask.png",
				80, 80);
				
		// From the height, 132 px is held back for the two 50 px bars and margins, and blocks
		// repeat every 96 px (80 px block plus 16 px gap). For a 480 px screen, 348 / 96 = 3 songs
		// with 60 left over, so the first block starts at 60 / 2 + 74 = 104, and the blocks span
		// 104–184, 200–280 and 296–376.
		songPerPage = (rectBackground.height() - 132) / 96;
		int songBlockFirstPosition = (rectBackground.height() - 132) % 96 / 2 + 74;
		
		rectSelectGroup = new Rect[songPerPage];
		rectSongName = new Rect[songPerPage];
		rectSongComposer = new Rect[songPerPage];
		rectSongFrom = new Rect[songPerPage];

		// Each slot gets a 32 px side margin; the name, composer and source rows start at x 112,
		// past the 64 px icon drawn at left + 8.
		for(int i = 0;i < songPerPage;i++){
			rectSelectGroup[i] = new Rect(32, i * 96 + songBlockFirstPosition, rectBackground.right - 32, 
					i * 96 + songBlockFirstPosition + 80);
			rectSongName[i] = new Rect(112, i * 96 + songBlockFirstPosition + 8, rectBackground.right - 40,
					i * 96 + songBlockFirstPosition + 32);
			rectSongComposer[i] = new Rect(112, i * 96 + songBlockFirstPosition + 40, rectBackground.right - 40,
					i * 96 + songBlockFirstPosition + 52);
			rectSongFrom[i] = new Rect(112, i * 96 + songBlockFirstPosition + 60, rectBackground.right - 40,
					i * 96 + songBlockFirstPosition + 72);
		}
		
		// The page bar is the bottom 50 px: 100 px for the previous button, 100 px for the next
		// button and the middle for the page label.
		rectPageSwitcher = new Rect(rectBackground.left, rectBackground.bottom - 50, rectBackground.right, rectBackground.bottom);
		rectLeftPage = new Rect(rectPageSwitcher.left, rectPageSwitcher.top, rectPageSwitcher.left + 100, rectPageSwitcher.bottom);
		rectRightPage = new Rect(rectPageSwitcher.right - 100, rectPageSwitcher.top, rectPageSwitcher.right, rectPageSwitcher.bottom);
		rectNowPage = new Rect(rectPageSwitcher.left + 100, rectPageSwitcher.top, rectPageSwitcher.right - 100, rectPageSwitcher.bottom);
		
		bmpPrevPage = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_page_prev.png",
				100, 50);
		bmpNextPage = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_page_next.png",
				100, 50);		
		
		// The song window is 480x256, centred on the screen, and its blank and full bitmaps are
		// loaded at that size.
		rectWnd = DmlUIUtility.GetDockRect(rectBackground, 
				480, 256, 
				DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
		
		bmpUIWndBlank = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_wnd_blank.png",
				480, 256);
		// The same blank image is loaded again at 480x416 so the options window's grow and shrink
		// animation has a bitmap of its own size.
		bmpUIWndBlankOption = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_wnd_blank.png",
				480, 416);		
		
		bmpDetailFull = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_detail_ext.png",
				480, 256);

		// The title strip spans the window's top with 16 px insets; the start button sits 16–64 px
		// above the bottom and is 160 px in from each side.
		rectDetailTitle = new Rect(rectWnd.left + 16, rectWnd.top + 16, rectWnd.right - 16, rectWnd.top + 48);	
		rectStart = new Rect(rectWnd.left + 160, rectWnd.bottom - 64, rectWnd.right - 160, rectWnd.bottom - 16);	
		
		rectOptionWnd = DmlUIUtility.GetDockRect(rectBackground, 
				480, 416, 
				DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
		
		bmpOptionDetail = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_option_full.png",
				480, 416);
		
		// Option controls are placed by fixed offsets inside the 480x416 window: marker and
		// background thumbnails, the two button-position choices, and the delay minus, value and
		// plus controls.
		rectMarkerPic = new Rect(rectOptionWnd.left + 249, rectOptionWnd.top + 65, rectOptionWnd.left + 343, rectOptionWnd.top + 127);
		rectBgPic = new Rect(rectOptionWnd.left + 249, rectOptionWnd.top + 137, rectOptionWnd.left + 343, rectOptionWnd.top + 199);
		rectButtonPosition = new Rect[2];
		rectButtonPosition[0] = new Rect(rectOptionWnd.left + 248, rectOptionWnd.top + 216, rectOptionWnd.left + 344, rectOptionWnd.top + 252);
		rectButtonPosition[1] = new Rect(rectOptionWnd.left + 352, rectOptionWnd.top + 216, rectOptionWnd.left + 448, rectOptionWnd.top + 252);
		rectDelayMinus = new Rect(rectOptionWnd.left + 248, rectOptionWnd.top + 268, rectOptionWnd.left + 296, rectOptionWnd.top + 304);
		rectDelayValue = new Rect(rectOptionWnd.left + 304, rectOptionWnd.top + 268, rectOptionWnd.left + 384, rectOptionWnd.top + 304);
		rectDelayPlus = new Rect(rectOptionWnd.left + 392, rectOptionWnd.top + 268, rectOptionWnd.left + 440, rectOptionWnd.top + 304);
		rectConfirm = new Rect(rectOptionWnd.left + 160, rectOptionWnd.bottom - 64, rectOptionWnd.right - 160, rectOptionWnd.bottom - 16);	
		
		// Six 61x64 effect icons sit in a row 104 px down the song window and are tapped to cycle
		// their settings.
		rectEffect1 = new Rect(rectWnd.left + 16, rectWnd.top + 104, rectWnd.left + 77, rectWnd.top + 168);
		rectEffect2 = new Rect(rectWnd.left + 93, rectWnd.top + 104, rectWnd.left + 154, rectWnd.top + 168);
		rectEffect3 = new Rect(rectWnd.left + 170, rectWnd.top + 104, rectWnd.left + 231, rectWnd.top + 168);
		rectEffect4 = new Rect(rectWnd.left + 249, rectWnd.top + 104, rectWnd.left + 310, rectWnd.top + 168);
		rectEffect5 = new Rect(rectWnd.left + 326, rectWnd.top + 104, rectWnd.left + 387, rectWnd.top + 168);
		rectEffect6 = new Rect(rectWnd.left + 403, rectWnd.top + 104, rectWnd.left + 464, rectWnd.top + 168);

		// Each effect array has one bitmap per non-zero state. A setting of k draws index k - 1
		// and 0 draws nothing, so each array length has to equal that effect's wrap limit in input
		// (3, 4, 2, 1, 1, 1).
		bmpEffect1 = new Bitmap[3];
		bmpEffect1[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_0.png", 61, 64);
		bmpEffect1[1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_1.png", 61, 64);
		bmpEffect1[2] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_2.png", 61, 64);
		bmpEffect2 = new Bitmap[4];
		bmpEffect2[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_0.png", 61, 64);
		bmpEffect2[1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_1.png", 61, 64);
		bmpEffect2[2] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_2.png", 61, 64);
		bmpEffect2[3] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_3.png", 61, 64);
		bmpEffect3 = new Bitmap[2];
		bmpEffect3[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef3_0.png", 61, 64);
		bmpEffect3[1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef3_1.png", 61, 64);
		bmpEffect4 = new Bitmap[1];
		bmpEffect4[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef4_0.png", 61, 64);
		bmpEffect5 = new Bitmap[1];
		bmpEffect5[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef5_0.png", 61, 64);
		bmpEffect6 = new Bitmap[1];
		bmpEffect6[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_autoplay.png", 61, 64);
		
		bmpAnalyserPic64 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_analyser.png",
				64, 64);

		// The MP3 warning is 256x32, centred horizontally, 96 to 128 px above the bottom.
		rectMP3Warn = new Rect((rectBackground.width() - 256) / 2, rectBackground.bottom - 128,
				(rectBackground.width() + 256) / 2, rectBackground.bottom - 96);
		bmpMP3Warn = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_mp3warn.png",
				256, 32);
		
		// Both clocks start here, so part 1 gets a start time even though inScene starts out true.
		partStartTime = System.currentTimeMillis();
		sceneStartTime = System.currentTimeMillis();
		partTime = 0;
		sceneTime = 0;
		loadMarkers();
		loadBgs();
		// The list reopens on the page that was saved when a game was last started from this
		// scene.
		pageNumber = CommonData.extSelectLastPage;
		// pageCount is the song count divided by songPerPage, rounded up. For example, 7 songs at
		// 3 per page give 3 pages, and an empty list gives 0.
		if(CommonData.extSongList.length % songPerPage == 0)pageCount = CommonData.extSongList.length / songPerPage;
		else pageCount = CommonData.extSongList.length / songPerPage + 1;
	}

	@Override
	public void run(Canvas canvas, Paint paint) {
		
		// sceneTime is measured from initialize and is compared with mp3Warn, which is stored on
		// the same scale.
		sceneTime = System.currentTimeMillis() - sceneStartTime;
		
		canvas.drawBitmap(bmpCommonBg, 0, 0, paint);
		
		//标题框
		canvas.drawBitmap(bmpDarkArea50, null, rectCaptionBg, paint);
		
		//标题文字
		canvas.drawBitmap(bmpSongSelectText, null, rectSongSelectText, paint);
		
		//选项按钮
		canvas.drawBitmap(bmpOption, null, rectOption, paint);
		
		//外部谱面按钮
		canvas.drawBitmap(bmpExternPt, null, rectExternPt, paint);
				
		//页码框
		canvas.drawBitmap(bmpDarkArea50, null, rectPageSwitcher, paint);
		canvas.drawBitmap(bmpPrevPage, null, rectLeftPage, paint);
		canvas.drawBitmap(bmpNextPage, null, rectRightPage, paint);
		
		//页码文字
		if(pageCount == 0)pageStr = "没有可以玩的谱面";
		else pageStr = "页数：" + pageNumber + " / " + pageCount;
		// With no pages, the label becomes a no-charts message instead of "current / total".
		paint.setTextSize(14);
		paint.setColor(Color.WHITE);
		paint.getTextBounds(pageStr, 0, pageStr.length(), tmpRect);
		// The label's measured size is docked to the centre of rectNowPage, and its baseline is
		// found inside that box.
		tmpRect = DmlUIUtility.GetDockRect(rectNowPage, tmpRect.width(), tmpRect.height(),
				DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
		canvas.drawText(pageStr, tmpRect.left, 
				tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
		
		//绘制普通状态谱面
		if(scenePart == 1){
			// Part 1 draws every slot of the current page with no offset.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();				
			}
			partTime = System.currentTimeMillis() - partStartTime;
			
			// Slot i shows song i + songPerPage * (pageNumber - 1); for example, page 2 at 3 per
			// page shows songs 3, 4 and 5.
			for(int i = 0;i < songPerPage;i++){
				//绘制每个块
				drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
			}
		}
		//绘制翻到前一页时的谱面（动画）
		if(scenePart == 2){
			// The page is decremented only on the first frame of the slide, because pageChange is
			// cleared right after.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();
				if(pageChange == 1){
					pageNumber--;
					pageChange = 0;
				}
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// The slide lasts width / 4 ms at 4 px per ms, so it covers exactly one screen width;
			// at 800 px wide that is 200 ms.
			if(partTime > rectBackground.width() / 4){//滑动完毕
				scenePart = 1;
				inScene = false;
				for(int i = 0;i < songPerPage;i++){
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
				}
			}
			else{//滑动动画
				// The page being left, songPerPage * pageNumber after the decrement, moves right
				// from 0, while the new page comes in from -width to 0.
				for(int i = 0;i < songPerPage;i++){
					//绘制每个块
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber), 0 + (int)(partTime * 4));
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0 - rectBackground.width() + (int)(partTime * 4));
				}				
			}
		}
		//绘制翻到后一页时的谱面（动画）
		if(scenePart == 3){
			// The page is incremented once on the slide's first frame, mirroring part 2.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();
				if(pageChange == 2){
					pageNumber++;
					pageChange = 0;
				}
			}
			partTime = System.currentTimeMillis() - partStartTime;
			if(partTime >  rectBackground.width() / 4){//滑动完毕
				scenePart = 1;
				inScene = false;
				for(int i = 0;i < songPerPage;i++){
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
				}
			}
			else{//滑动动画
				// The old page, now pageNumber - 2, moves left off screen while the new page comes
				// in from +width toward 0.
				for(int i = 0;i < songPerPage;i++){
					//绘制每个块
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 2), 0 - (int)(partTime * 4));
					drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), rectBackground.width() - (int)(partTime * 4));
				}				
			}
		}
		//窗口展开动画
		if(scenePart == 4){
			// Part 4 grows the window chosen by wndSelection from the centre of its final
			// rectangle.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();				
			}
			partTime = System.currentTimeMillis() - partStartTime;
			for(int i = 0;i < songPerPage;i++){
				//绘制每个块
				drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
			}
			
			// Each inset shrinks by partTime / 300 of half the window size, so the window only
			// reaches about two thirds of full size by 199 ms. For example, at 150 ms the top
			// inset is 128 - 150 * 128 / 300 = 64.
			if(partTime > 0 && partTime < 200){
				//绘制歌曲窗口过程
				if(wndSelection == 1){
					tmpRect.top = rectWnd.top + 128 - (int)partTime * 128 / 300;
					tmpRect.left = rectWnd.left + 240 - (int)partTime * 240 / 300;
					tmpRect.bottom = rectWnd.bottom - 128 + (int)partTime * 128 / 300;
					tmpRect.right = rectWnd.right - 240 + (int)partTime * 240 / 300;
					canvas.drawBitmap(bmpUIWndBlank, null, tmpRect, paint);
				}
				
				//绘制Option窗口过程
				if(wndSelection == 2){
					tmpRect.top = rectOptionWnd.top + 208 - (int)partTime * 208 / 300;
					tmpRect.left = rectOptionWnd.left + 240 - (int)partTime * 240 / 300;
					tmpRect.bottom = rectOptionWnd.bottom - 208 + (int)partTime * 208 / 300;
					tmpRect.right = rectOptionWnd.right - 240 + (int)partTime * 240 / 300;
					canvas.drawBitmap(bmpUIWndBlankOption, null, tmpRect, paint);
				}				
			}
			
			// At 200 ms the full window is drawn and the state moves to 5 or 7; the early return
			// skips the rest of this frame, including the MP3 warning.
			if(partTime >= 200){
				//绘制歌曲窗口
				if(wndSelection == 1){
					canvas.drawBitmap(bmpUIWndBlank, null, rectWnd, paint);
					scenePart = 5;
					inScene = false;
					return;
				}
				
				if(wndSelection == 2){
					canvas.drawBitmap(bmpUIWndBlankOption, null, rectOptionWnd, paint);
					scenePart = 7;
					inScene = false;
					return;
				}				
			}			
		}
		
		//歌曲窗口
		if(scenePart == 5){
			// Part 5 draws the list, then the detail window, title and effect icons; touches in
			// input change the effect values drawn here.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();				
			}			
			partTime = System.currentTimeMillis() - partStartTime;
			for(int i = 0;i < songPerPage;i++){
				//绘制每个块
				drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
			}
			//绘制窗口
			canvas.drawBitmap(bmpDetailFull, null, rectWnd, paint);
			
			//标题
			paint.setTextSize(16);
			paint.setColor(Color.WHITE);
			// The title is selectedFile, centred in rectDetailTitle and not cut to fit.
			paint.getTextBounds(selectedFile, 0, selectedFile.length(), tmpRect);
			tmpRect = DmlUIUtility.GetDockRect(rectDetailTitle, tmpRect.width(), tmpRect.height(), 
					DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
			canvas.drawText(selectedFile, tmpRect.left, 
					tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height())
					, paint);		
			
			//Effect Picture
			if(CommonData.effect1Selected > 0)canvas.drawBitmap(bmpEffect1[CommonData.effect1Selected - 1], null, rectEffect1, paint);
			// Each icon is drawn only when its setting is above 0 and uses the bitmap at setting -
			// 1.
			if(CommonData.effect2Selected > 0)canvas.drawBitmap(bmpEffect2[CommonData.effect2Selected - 1], null, rectEffect2, paint);
			if(CommonData.effect3Selected > 0)canvas.drawBitmap(bmpEffect3[CommonData.effect3Selected - 1], null, rectEffect3, paint);
			if(CommonData.effect4Selected > 0)canvas.drawBitmap(bmpEffect4[CommonData.effect4Selected - 1], null, rectEffect4, paint);
			if(CommonData.effect5Selected > 0)canvas.drawBitmap(bmpEffect5[CommonData.effect5Selected - 1], null, rectEffect5, paint);
			if(CommonData.effect6Selected > 0)canvas.drawBitmap(bmpEffect6[CommonData.effect6Selected - 1], null, rectEffect6, paint);
									
		}
		
		//窗口收缩动画
		if(scenePart == 6){
			// Part 6 closes either window by playing part 4's inset formula in reverse.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();				
			}
			partTime = System.currentTimeMillis() - partStartTime;
			for(int i = 0;i < songPerPage;i++){
				//绘制每个块
				drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
			}
			// Using 200 - partTime makes the window start at the size part 4 reached at 200 ms and
			// shrink to nothing. For example, at 0 ms the top inset is 128 - 200 * 128 / 300 = 128
			// - 85 = 43.
			if(partTime >= 0 && partTime < 200){
				//绘制歌曲窗口过程
				if(wndSelection == 1){
					tmpRect.top = rectWnd.top + 128 - (int)(200 - partTime) * 128 / 300;
					tmpRect.left = rectWnd.left + 240 - (int)(200 - partTime) * 240 / 300;
					tmpRect.bottom = rectWnd.bottom - 128 + (int)(200 - partTime) * 128 / 300;
					tmpRect.right = rectWnd.right - 240 + (int)(200 - partTime) * 240 / 300;
					canvas.drawBitmap(bmpUIWndBlank, null, tmpRect, paint);
				}
				
				//绘制Option窗口过程
				if(wndSelection == 2){
					tmpRect.top = rectOptionWnd.top + 208 - (int)(200 - partTime) * 208 / 300;
					tmpRect.left = rectOptionWnd.left + 240 - (int)(200 - partTime) * 240 / 300;
					tmpRect.bottom = rectOptionWnd.bottom - 208 + (int)(200 - partTime) * 208 / 300;
					tmpRect.right = rectOptionWnd.right - 240 + (int)(200 - partTime) * 240 / 300;
					canvas.drawBitmap(bmpUIWndBlankOption, null, tmpRect, paint);
				}				
			}			
			// When the shrink ends, the list becomes idle again.
			if(partTime >= 200){
				scenePart = 1;
				inScene = false;
			}
		}
		
		//选项窗口
		if(scenePart == 7){
			// Part 7 draws the options window with the current marker, background, button position
			// and music delay.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();				
			}
			partTime = System.currentTimeMillis() - partStartTime;
			for(int i = 0;i < songPerPage;i++){
				//绘制每个块
				drawSongBlock(canvas, paint, i, i + songPerPage * (pageNumber - 1), 0);
			}
			//绘制窗口
			canvas.drawBitmap(bmpOptionDetail, null, rectOptionWnd, paint);
			
			//Marker
			canvas.drawBitmap(bmpMarkerPic[CommonData.markerSelected], null, rectMarkerPic, paint);
			//Background
			if(CommonData.bgList.length > 0 && CommonData.bgSelected > 0){
				// bgSelected counts from 1, and 0 means no background, so no thumbnail is drawn
				// for 0.
				canvas.drawBitmap(bmpBgPic[CommonData.bgSelected - 1], null, rectBgPic, paint);
			}
			
			//ButtonPosition
			canvas.drawBitmap(bmpDarkArea75, null, rectButtonPosition[1 - CommonData.buttonPosSelected], paint);
			
			//MusicDelay
			delayStr = CommonData.musicDelay + " 毫秒";
			// The delay value is drawn with its unit and centred in rectDelayValue.
			paint.setTextSize(12);
			paint.setColor(Color.WHITE);
			paint.getTextBounds(delayStr, 0, delayStr.length(), tmpRect);
			tmpRect = DmlUIUtility.GetDockRect(rectDelayValue, tmpRect.width(), tmpRect.height(), 
					DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
			canvas.drawText(delayStr, tmpRect.left, 
					tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height())
					, paint);
				
		}
		
		//MP3警告
		if(sceneTime - mp3Warn < 2000 && mp3Warn > 0){
			// The warning shows for 2000 ms after mp3Warn was stamped; 0 means it was never
			// stamped.
			canvas.drawBitmap(bmpMP3Warn, null, rectMP3Warn, paint);
		}
	}

	@Override
	public void release() {
		// Every bitmap loaded in initialize and the two load helpers is recycled, so run must not
		// be called again after release.
		bmpSongBlockLeft.recycle();
		bmpSongBlockMid.recycle();
		bmpSongBlockRight.recycle();
		bmpSongBlockMask.recycle();
		bmpCommonBg.recycle();
		bmpDarkArea50.recycle();
		bmpDarkArea75.recycle();
		bmpSongSelectText.recycle();
		bmpPrevPage.recycle();
		bmpNextPage.recycle();
		bmpUIWndBlank.recycle();
		bmpUIWndBlankOption.recycle();
		bmpDetailFull.recycle();
		bmpOption.recycle();
		bmpExternPt.recycle();
		bmpOptionDetail.recycle();
		for(int i = 0;i < bmpMarkerPic.length;i++)bmpMarkerPic[i].recycle();
		for(int i = 0;i < bmpBgPic.length;i++)bmpBgPic[i].recycle();
		for(int i = 0;i < bmpEffect1.length;i++)bmpEffect1[i].recycle();
		for(int i = 0;i < bmpEffect2.length;i++)bmpEffect2[i].recycle();
		for(int i = 0;i < bmpEffect3.length;i++)bmpEffect3[i].recycle();
		for(int i = 0;i < bmpEffect4.length;i++)bmpEffect4[i].recycle();
		for(int i = 0;i < bmpEffect5.length;i++)bmpEffect5[i].recycle();
		for(int i = 0;i < bmpEffect6.length;i++)bmpEffect6[i].recycle();
		bmpAnalyserPic64.recycle();
		bmpMP3Warn.recycle();
	}

	@Override
	public void input(MotionEvent event) {
		
		// A primary pointer ACTION_UP re-arms the latch, and events for other pointers are
		// ignored.
		if(event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP){
			isTouchAvailable = true;
			return;
		}
		else if(event.getActionIndex() > 0)return;
		
		// Only the first event after the latch is re-armed is handled, so holding or dragging a
		// finger causes no repeated actions.
		if(isTouchAvailable){
			isTouchAvailable = false;

			int tchX = (int)event.getX(0);
			int tchY = (int)event.getY(0);
			
			// In part 1, the page buttons return at once; the other checks fall through, and each
			// of them sets a state that none of the part 5 or part 7 blocks below matches.
			if(scenePart == 1){
				// Previous works only above page 1, and next works only below pageCount, so the
				// page number stays between 1 and pageCount.
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectLeftPage) && pageNumber > 1){
					//向前翻页
					scenePart = 2;
					inScene = false;
					pageChange = 1;
					return;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectRightPage) && pageNumber < pageCount){
					//向后翻页
					scenePart = 3;
					inScene = false;
					pageChange = 2;
					return;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectOption)){ 
					//对选项区域点击
					scenePart = 4;
					inScene = false;
					wndSelection = 2;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectExternPt)){ 
					//返回普通谱面选择
					CommonData.nextScene = "SongSelect";
					CommonData.currSceneState = SceneState.Exchange;
				}
				for(int i = 0;i < songPerPage;i++){
					if(DmlTouchUtility.pointInRect(tchX, tchY, rectSelectGroup[i])){
						//对歌曲区域的点击
						if(songPerPage * (pageNumber - 1) + i < CommonData.extSongList.length){	
							selectedFile = CommonData.extSongList[songPerPage * (pageNumber - 1) + i];
							scenePart = 4;
							inScene = false;
							wndSelection = 1;//选择歌曲
						}
					}
				}
			}
			
			if(scenePart == 5){
				// A tap outside the song window starts the shrink, but the effect and start checks
				// below still run with the same point.
				if(!DmlTouchUtility.pointInRect(tchX, tchY, rectWnd)){
					//对窗口外部的点击
					scenePart = 6;//收缩动画
					inScene = false;
				}
				
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect1)){
					// Each effect setting steps up on a tap and wraps to 0 once it passes its
					// bitmap count; for example, effect 2 goes 0, 1, 2, 3, 4, 0.
					CommonData.effect1Selected++;
					if(CommonData.effect1Selected > 3)CommonData.effect1Selected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect2)){
					CommonData.effect2Selected++;
					if(CommonData.effect2Selected > 4)CommonData.effect2Selected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect3)){
					CommonData.effect3Selected++;
					if(CommonData.effect3Selected > 2)CommonData.effect3Selected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect4)){
					CommonData.effect4Selected++;
					if(CommonData.effect4Selected > 1)CommonData.effect4Selected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect5)){
					CommonData.effect5Selected++;
					if(CommonData.effect5Selected > 1)CommonData.effect5Selected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectEffect6)){
					CommonData.effect6Selected++;
					if(CommonData.effect6Selected > 1)CommonData.effect6Selected = 0;
				}
				
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectStart)){
					
					//载入所选谱面的信息供播放界面使用
					ExternSong es = new ExternSong(selectedFile);
					es.fromFileForInfo();
					
					File esf = new File(CommonData.outerDataPath + "/ext_pts/" + es.musicFile);
					if(esf.exists() && es.musicFile != "null"){
						// The current page is saved so the list reopens there; the chosen file and
						// the next scene name are then handed over through CommonData.
						CommonData.extSelectLastPage = pageNumber;
						//开始游戏
						CommonData.extSongSelected = selectedFile;
						CommonData.nextScene = "ExternGame";
						CommonData.currSceneState = SceneState.Exchange;
					}
					else{
						//MP3警告
						mp3Warn = System.currentTimeMillis() - sceneStartTime;
						scenePart = 6;//收缩动画
						inScene = false;
					}					
					
					
				}
				
			}
			
			//对选项窗口操作
			if(scenePart == 7){
				if(!DmlTouchUtility.pointInRect(tchX, tchY, rectOptionWnd)){
					//对窗口外部的点击
					ConfigManager.saveConfig();
					scenePart = 6;//收缩动画
					inScene = false;
				}
				
				//Marker
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectMarkerPic)){
					CommonData.markerSelected++;
					// The marker choice wraps back to 0 after the last marker.
					if(CommonData.markerSelected >= CommonData.markerList.length)CommonData.markerSelected = 0;
				}
				//Background
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectBgPic)){
					if(CommonData.bgList.length > 0){
						// The background choice cycles through 1 to length and then 0, and
						// bgSelectedFile follows it so that loadBgs can restore the index next
						// time; 0 stores the filename "null".
						CommonData.bgSelected++;
						if(CommonData.bgSelected > CommonData.bgList.length){
							CommonData.bgSelected = 0;
							CommonData.bgSelectedFile = "null";
						}
						else CommonData.bgSelectedFile = CommonData.bgList[CommonData.bgSelected - 1];
					}
				}
				
				//ButtonPosition
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectButtonPosition[0]) && CommonData.buttonPosSelected == 1){
					CommonData.buttonPosSelected = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectButtonPosition[1]) && CommonData.buttonPosSelected == 0){
					CommonData.buttonPosSelected = 1;
				}
				
				//MusicDelay
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectDelayMinus)){
					// The delay changes in 10 ms steps and is clamped to 0–1000 ms.
					CommonData.musicDelay -= 10;
					if(CommonData.musicDelay < 0)CommonData.musicDelay = 0;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectDelayPlus)){
					CommonData.musicDelay += 10;
					if(CommonData.musicDelay > 1000)CommonData.musicDelay = 1000;
				}
				
				//Return
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectConfirm)){
					// The confirm button saves the settings and starts the shrink back to the
					// list.
					ConfigManager.saveConfig();
					scenePart = 6;//收缩动画
					inScene = false;				
				}		
			}
		}
	}

	/**
	 * The back key does nothing in this scene.
	 */
	@Override
	public void backPressed() {
	}

}
