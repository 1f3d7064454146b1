/*
 * Runs the song selection screen. initialize lays out every rectangle from the screen size and
 * loads the images and the song, marker and background lists. Each frame, run draws a paged song
 * list and, depending on scenePart, a page slide, a growing or shrinking window, the song detail
 * window or the option window. input reads single taps and changes scenePart; run reacts on the
 * next frame, treating inScene=false as the signal to restart that part's timer. Choices are
 * written straight into CommonData, and starting a song hands over to the game scene through
 * CommonData.nextScene.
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
import com.dalvavo.utilities.DmlUIUtility.RectDockTypeX;
import com.dalvavo.utilities.DmlUIUtility.RectDockTypeY;

import java.util.ArrayList;

public class SongSelectScene extends DmlBaseScene {
	// Utils
	Rect tmpRect=new Rect();

	// Const Data
	Rect rectBackground, rectCaptionBg, rectSongSelectText, rectOption,
			rectExternPt, rectPageSwitcher, rectLeftPage, rectNowPage,
			rectRightPage, rectSelectArea, rectSongName[], rectSongComposer[],
			rectSongFrom[];
	Rect rectWnd,rectDetailTitle,rectMachineBest,rectSelfBest,rectDetailDiff[],rectStart,rectMarkerPic,rectBgPic,rectButtonPosition[],rectDelayMinus,rectDelayValue,rectDelayPlus;
	Rect rectConfirm;
	Rect rectSelectGroup[];
	Rect rectEffect1,rectEffect2,rectEffect3,rectEffect4,rectEffect5,rectEffect6;
	// Variable Data
	int scenePart = 1;// 1=Auto, 2=SlidePage(D), 3=SlidePage(T), 4=ShowWnd,
						// 5=DetailWnd, 6=HideWnd, 7=OptionWnd
	long partStartTime, sceneStartTime;
	long partTime, sceneTime;
	/**
	 * input and run set this to false whenever they change scenePart; the next run frame then
	 * resets partStartTime and applies any pending page change exactly once.
	 */
	boolean inScene = true;// Set true after into part.
	/**
	 * Rows that fit on screen, fixed in initialize; it is also the length of every per-row
	 * rectangle array.
	 */
	int songPerPage = 0;
	/**
	 * Page numbers start at 1, so the first song on page k is at index songPerPage*(k-1).
	 */
	int pageNumber = 0;
	int pageCount = 0;
	/**
	 * 1 asks for the previous page, 2 for the next; input sets it and the slide part applies and
	 * clears it on its first frame.
	 */
	int pageChange = 0;
	String pageStr="";
	String levStr="";
	/**
	 * Gate that lets only the first event of each press act; it is cleared when a tap is handled
	 * and restored when the primary pointer lifts, so moves and repeats while held are ignored.
	 */
	boolean isTouchAvailable=true;
	/**
	 * Song whose detail window is open; set before part 4 opens with wndSelection 1, then read by
	 * the part 5 drawing and by the Start tap.
	 */
	SongInfo detailSongInfo=null;
	/**
	 * Chooses which window part 4 turns into once its growth ends: 1 leads to part 5, 2 to part 7.
	 */
	int wndSelection=0; // 0=none, 1=detail, 2=option,

	// Bitmap Data
	Bitmap bmpCommonBg, bmpDarkArea50, bmpDarkArea75, bmpSongSelectText,
			bmpPrevPage, bmpNextPage;
	// SongBlock
	Bitmap bmpSongBlockLeft, bmpSongBlockMid, bmpSongBlockRight,
			bmpSongBlockMask;
	Bitmap bmpUIWndBlank, bmpDetailFull,bmpSelectedSongPic,bmpOption,bmpExternPt,bmpOptionDetail,bmpMarkerPic[],bmpBgPic[];
	Bitmap bmpEffect1[],bmpEffect2[],bmpEffect3[],bmpEffect4[],bmpEffect5[],bmpEffect6[];
	// Flag Data
	String delayStr="";
	/**
	 * Parsed from the high-score record of detailSongInfo at the selected difficulty; refreshed
	 * when the detail window opens and when the difficulty changes.
	 */
	int highScore=0,maxCombo=0;
	String tmpStr="";
	/**
	 * Holds only the songs whose pack info loaded, in the order of CommonData.songList.
	 */
	ArrayList<SongInfo> songList = new ArrayList<SongInfo>();

	@Override
	public void initialize() {
		/*
		 * Rule: parts at the bottom will be drawn at top, e.g. UI/BG parts at 1
		 * will be drawn at FINAL effects, e.g. Deco effects
		 */
		// INITIALIZE
		CommonData.gameMode=0;
		rectBackground = CommonData.screenManager.getScreenRect();
		// Band between the 50 px caption and the 50 px footer.
		rectSelectArea=new Rect(rectBackground.left,rectBackground.top+50,rectBackground.right,rectBackground.bottom-50);
		bmpCommonBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/mus_bg.png", rectBackground.width(),
				rectBackground.height());
		rectCaptionBg = new Rect(rectBackground.left, rectBackground.top,
				rectBackground.right, rectBackground.top + 50);
		bmpDarkArea50 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/cm_darkarea50.png", rectCaptionBg.width(), rectCaptionBg.height());
		bmpDarkArea75 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/cm_darkarea75.png", rectCaptionBg.width(), rectCaptionBg.height());
		// The 200 px caption text is centered: on an 800 px caption, (800-200)/2 = 300, so it
		// spans x 300 to 500.
		rectSongSelectText = new Rect(rectCaptionBg.left
				+ (rectCaptionBg.width() - 200) / 2, rectCaptionBg.top,
				rectCaptionBg.right - (rectCaptionBg.width() - 200) / 2,
				rectCaptionBg.top + 50);
		bmpSongSelectText = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				  "sys_image/mus_songselect_text.png", 200, 50);
		// The left 100 px opens the option window and the right 100 px switches to the
		// ExternSongSelect scene; both are tested in input's part 1.
		rectOption=new Rect(rectCaptionBg.left, rectCaptionBg.top, rectCaptionBg.left+100, rectCaptionBg.bottom);
		rectExternPt=new Rect(rectCaptionBg.right-100, rectCaptionBg.top, rectCaptionBg.right, rectCaptionBg.bottom);
		bmpOption = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_option.png", 100,50);
		bmpExternPt = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_ext.png", 100,50);
		// SongBlock
		bmpSongBlockLeft = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_songblock_left.png", 80, 80);
		bmpSongBlockMid = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_songblock_mid.png", 16, 80);
		bmpSongBlockRight = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_songblock_right.png", 16, 80);
		bmpSongBlockMask = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				 "sys_image/mus_ui_songblock_mask.png", 80, 80);
		// Page Switcher
		int remainHeight = rectBackground.height() - 132;
		songPerPage = remainHeight / 96;
		int remaingPad = remainHeight % 96;
		int songBlockFirstPosition = 74 + remaingPad / 2;
		rectSelectGroup = new Rect[songPerPage];
		rectSongName = new Rect[songPerPage];
		rectSongComposer = new Rect[songPerPage];
		rectSongFrom = new Rect[songPerPage];
		// Each row spans x 32 to right-32; its text rectangles start 80 px in, past the left cap
		// where the cover goes, with name, composer and origin at 8–32, 40–52 and 60–72 px inside
		// the 80 px block.
		for (int i = 0; i < songPerPage; i++) {
			rectSelectGroup[i] = new Rect(32, songBlockFirstPosition
					+ (i * 96), rectBackground.right - 32,
					songBlockFirstPosition + (i * 96) + 80);
			rectSongName[i] = new Rect(32 + 80, songBlockFirstPosition
					+ (i * 96) + 8, rectBackground.right - 32 - 8,
					songBlockFirstPosition + (i * 96) + 32);
			rectSongComposer[i] = new Rect(32 + 80, songBlockFirstPosition
					+ (i * 96) + 40, rectBackground.right - 32 - 8,
					songBlockFirstPosition + (i * 96) + 52);
			rectSongFrom[i] = new Rect(32 + 80, songBlockFirstPosition
					+ (i * 96) + 60, rectBackground.right - 32 - 8,
					songBlockFirstPosition + (i * 96) + 72);
		}
		rectPageSwitcher = new Rect(rectBackground.left, rectBackground.bottom
				- 50, rectBackground.right, rectBackground.bottom);
		rectLeftPage = new Rect(rectPageSwitcher.left, rectPageSwitcher.top,
				rectPageSwitcher.left + 100, rectPageSwitcher.bottom);
		rectRightPage = new Rect(rectPageSwitcher.right - 100,
				rectPageSwitcher.top, rectPageSwitcher.right,
				rectPageSwitcher.bottom);
		rectNowPage = new Rect(rectPageSwitcher.left + 100,
				rectPageSwitcher.top, rectPageSwitcher.right - 100,
				rectPageSwitcher.bottom);
		bmpPrevPage = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_page_prev.png", 100, 50);
		bmpNextPage = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_page_next.png", 100, 50);
		// Wnd_Detail
		rectWnd = DmlUIUtility.GetDockRect(rectBackground, 480, 416,
				RectDockTypeX.CENTER, RectDockTypeY.MIDDLE);
		bmpUIWndBlank = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_wnd_blank.png", 480, 416);
		bmpDetailFull = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_detail_full.png", 480, 416);	
		rectDetailTitle=new Rect(rectWnd.left+16, rectWnd.top+16, rectWnd.right-16, rectWnd.top+48);
		rectMachineBest=new Rect(rectWnd.left+273, rectWnd.top+64, rectWnd.right-16, rectWnd.top+93);
		rectSelfBest=new Rect(rectWnd.left+273, rectWnd.top+104, rectWnd.right-16, rectWnd.top+133);
		// Three difficulty boxes, indexed like SongInfo.level and CommonData.diffSelected.
		rectDetailDiff=new Rect[]{new Rect(rectWnd.left+177, rectWnd.top+152, rectWnd.left+262, rectWnd.top+208),
				new Rect(rectWnd.left+278, rectWnd.top+152, rectWnd.left+363, rectWnd.top+208),
				new Rect(rectWnd.left+379, rectWnd.top+152, rectWnd.left+464, rectWnd.top+208)};
		// Start sits 160 px in from each side; the option window's confirm is the same Rect
		// object, and input tests rectStart for both windows.
		rectStart=new Rect(rectWnd.left+160, rectWnd.bottom-64, rectWnd.right-160, rectWnd.bottom-16);
		bmpOptionDetail=DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ui_option_full.png", 480, 416);
		// Marker and background previews are 94x62, the size loadMarkers and loadBgs scale their
		// pictures to.
		rectMarkerPic=new Rect(rectWnd.left+249, rectWnd.top+65, rectWnd.left+343, rectWnd.top+127);
		rectBgPic=new Rect(rectWnd.left+249, rectWnd.top+137, rectWnd.left+343, rectWnd.top+199);
		// Two button-position choices; CommonData.buttonPosSelected is the index of the chosen
		// one.
		rectButtonPosition=new Rect[]{new Rect(rectWnd.left+248, rectWnd.top+216, rectWnd.left+344, rectWnd.top+252),
				new Rect(rectWnd.left+352, rectWnd.top+216, rectWnd.left+448, rectWnd.top+252)};
		rectDelayMinus=new Rect(rectWnd.left+248, rectWnd.top+268, rectWnd.left+296, rectWnd.top+304);
		rectDelayValue=new Rect(rectWnd.left+304, rectWnd.top+268, rectWnd.left+384, rectWnd.top+304);
		rectDelayPlus=new Rect(rectWnd.left+392, rectWnd.top+268, rectWnd.left+440, rectWnd.top+304);
		rectConfirm=rectStart;
		// Six 61x64 effect toggles; each bitmap array is indexed by selection-1, since a selection
		// of 0 means off and draws nothing.
		rectEffect1=new Rect(rectWnd.left+16, rectWnd.top+264, rectWnd.left+77, rectWnd.top+328);
		rectEffect2=new Rect(rectWnd.left+93, rectWnd.top+264, rectWnd.left+154, rectWnd.top+328);
		rectEffect3=new Rect(rectWnd.left+170, rectWnd.top+264, rectWnd.left+231, rectWnd.top+328);
		rectEffect4=new Rect(rectWnd.left+249, rectWnd.top+264, rectWnd.left+310, rectWnd.top+328);
		rectEffect5=new Rect(rectWnd.left+326, rectWnd.top+264, rectWnd.left+387, rectWnd.top+328);
		rectEffect6=new Rect(rectWnd.left+403, rectWnd.top+264, rectWnd.left+464, rectWnd.top+328);
		bmpEffect1=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_0.png", 61, 64)
				,DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_1.png", 61, 64),
				DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef1_2.png", 61, 64)};
		bmpEffect2=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_0.png", 61, 64)
				,DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_1.png", 61, 64),
				DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_2.png", 61, 64),
				DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef2_3.png", 61, 64)};
		bmpEffect3=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef3_0.png", 61, 64)
				,DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef3_1.png", 61, 64)};
		bmpEffect4=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef4_0.png", 61, 64)};
		bmpEffect5=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_ef5_0.png", 61, 64)};
		bmpEffect6=new Bitmap[]{DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(),
				"sys_image/mus_autoplay.png", 61, 64)};

		partStartTime = System.currentTimeMillis();
		sceneStartTime = System.currentTimeMillis();
		partTime = 0;
		sceneTime = 0;

		// Songs must be loaded before pageCount is computed; loadBgs also restores
		// CommonData.bgSelected from the stored file name.
		loadSongs();
		loadMarkers();
		loadBgs();
		pageNumber=CommonData.selectLastPage;
		// countPages
		if ((songList.size() % songPerPage) == 0) {
			pageCount = songList.size() / songPerPage;
		} else {
			pageCount = (songList.size() / songPerPage) + 1;
		}

	}

	/**
	 * Builds a SongInfo for each identifier in CommonData.songList and keeps those whose
	 * fromPackForInfo returns true; a null list becomes an empty array so later code sees zero
	 * songs.
	 */
	private void loadSongs() {
		if (CommonData.songList == null) {
			CommonData.songList = new String[0];
		}

		for (int i = 0; i < CommonData.songList.length; i++) {
			SongInfo si = new SongInfo(CommonData.songList[i]);
			if (si.fromPackForInfo()) {
				songList.add(si);
			}
		}

	}
	/**
	 * Loads a 94x62 preview for each file under play_bgs in the pack and sets bgSelected to the
	 * 1-based position of CommonData.bgSelectedFile, leaving 0 for none; if the stored file is not
	 * in the list, bgSelected keeps its old value.
	 */
	private void loadBgs(){
		if (CommonData.bgList == null) {
			CommonData.bgList = new String [0];
		}
		bmpBgPic = new Bitmap[CommonData.bgList.length];
		for (int i=0;i<CommonData.bgList.length;i++){
			bmpBgPic[i]=DmlResLoader.loadBitmapFromPack("play_bgs/"+CommonData.bgList[i],94,62);
			if (CommonData.bgList[i].equals(CommonData.bgSelectedFile)){
				CommonData.bgSelected=i+1;
			}
		}
	}
	/**
	 * One preview per marker name; CommonData.markerSelected indexes this array from 0.
	 */
	private void loadMarkers(){
		bmpMarkerPic=new Bitmap[CommonData.markerList.length];
		for (int i=0;i<CommonData.markerList.length;i++){
			bmpMarkerPic[i]=DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/"+CommonData.markerList[i]+"/preview.png", 94,62);
		}
	}

	/**
	 * Draws background, caption and footer first, then the page label, then the current part.
	 * Parts are tested with separate ifs in order, so parts 2, 3 and 6 draw their own last frame
	 * when they fall back to part 1, while the returns in part 4 keep the newly chosen part from
	 * also drawing in that frame.
	 */
	@Override
	public void run(Canvas canvas, Paint paint) {
		sceneTime = System.currentTimeMillis() - sceneStartTime;

		// BG
		canvas.drawBitmap(bmpCommonBg, 0, 0, paint);
		
		//Caption
		canvas.drawBitmap(bmpDarkArea50, null, rectCaptionBg, paint);
		canvas.drawBitmap(bmpSongSelectText, null, rectSongSelectText, paint);
		canvas.drawBitmap(bmpOption, null, rectOption, paint);
		canvas.drawBitmap(bmpExternPt, null, rectExternPt, paint);
		//Footer
		canvas.drawBitmap(bmpDarkArea50, null, rectPageSwitcher,  paint);
		canvas.drawBitmap(bmpPrevPage, null, rectLeftPage, paint);
		canvas.drawBitmap(bmpNextPage, null, rectRightPage, paint);
		
		// Draw Page
		if (pageCount==0){
			pageStr="没有可以玩的歌曲";
		}else{
			pageStr="页数：" + pageNumber + " / " + pageCount;
		}
		paint.setTextSize(14);
		paint.setColor(Color.WHITE);
		paint.getTextBounds(pageStr, 0, pageStr.length(), tmpRect);
		tmpRect = DmlUIUtility.GetDockRect(rectNowPage, tmpRect.width(), tmpRect.height(), RectDockTypeX.CENTER, RectDockTypeY.MIDDLE);
		canvas.drawText(pageStr,
				tmpRect.left, tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
		
		//scenePart==NORMAL
		if (scenePart == 1) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();

			}
			partTime = System.currentTimeMillis() - partStartTime;
			for (int i = 0; i < songPerPage; i++) {
				drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
						0);
			}

		}

		// scenePart==SLIDE LEFT
		if (scenePart == 2) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();
				if (pageChange == 1) {
					pageNumber -= 1;
					pageChange = 0;
				}
			}
			partTime = System.currentTimeMillis() - partStartTime;
			if (partTime > rectBackground.width()/4) {
				this.scenePart = 1;
				inScene = false;
				for (int i = 0; i < songPerPage; i++) {
					drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
							0);
				}
			} else {
				
				for (int i = 0; i < songPerPage; i++) {
					drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber)),
							(int) (0 + (partTime * 4)));
					drawSongBlock(canvas, paint, i,
							i + (songPerPage * (pageNumber-1)),
							(int) ((0 - rectBackground.width())
									+ (partTime * 4)));
				}
			}
		}

		// scenePart==SLIDE RIGHT
		if (scenePart == 3) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();
				if (pageChange == 2) {
					pageNumber += 1;
					pageChange = 0;
				}
			}
			partTime = System.currentTimeMillis() - partStartTime;
			if (partTime > rectBackground.width()/4) {
				this.scenePart = 1;
				inScene = false;

				for (int i = 0; i < songPerPage; i++) {
					drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
							0);
				}
			} else {
				for (int i = 0; i < songPerPage; i++) {
					drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-2)),
							(int) ((0 - partTime * 4)));
					drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
							(int) (rectBackground.width() - partTime * 4));
				}
			}
		}
		// scenePart==ShowWND
		if (scenePart == 4) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// SELECTED_SCENE
			for (int i = 0; i < songPerPage; i++) {
				drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
						0);
			}

			if (partTime > 0 && partTime < 200) {
				tmpRect.top=rectWnd.top + 208 - (((int) (partTime)) * 208 / 300);
				tmpRect.left=rectWnd.left + 240 - (((int) (partTime)) * 240 / 300);
				tmpRect.bottom=rectWnd.bottom- 208 + (((int) (partTime)) * 208 / 300);
				tmpRect.right=rectWnd.right- 240 + (((int) (partTime)) * 240 / 300);
				canvas.drawBitmap(bmpUIWndBlank,null,tmpRect,paint);
			}
			if (partTime >= 200) {
				// Returning keeps the part 5 and 7 blocks below from running in this frame; they
				// start on the next frame with a fresh timer.
				if (wndSelection==1){
					canvas.drawBitmap(bmpUIWndBlank,null,rectWnd,paint);
					
					this.scenePart = 5;
					inScene = false;
					return;
				}
				if (wndSelection==2){
					canvas.drawBitmap(bmpUIWndBlank, null, rectWnd, paint);
					this.scenePart = 7;
					inScene = false;
					return;
				}
			}
		}
		
		// scenePart==DETAIL_WND
		if (scenePart == 5) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// SELECTED_SCENE
			for (int i = 0; i < songPerPage; i++) {
				drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
						0);
			}
			//GUI
			canvas.drawBitmap(bmpDetailFull, null, rectWnd, paint);
			canvas.drawBitmap(bmpSelectedSongPic, rectWnd.left+16, rectWnd.top+64, paint);
			//NAME
			paint.setTextSize(16);
			paint.setColor(Color.WHITE);
			paint.getTextBounds(detailSongInfo.name, 0, detailSongInfo.name.length(), tmpRect);
			tmpRect = DmlUIUtility.GetDockRect(rectDetailTitle, tmpRect.width(), tmpRect.height(), RectDockTypeX.CENTER, RectDockTypeY.MIDDLE);
			canvas.drawText(detailSongInfo.name,
					tmpRect.left, tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
			//BEST
			paint.setTextSize(22);
			paint.setColor(Color.YELLOW);
			tmpStr=String.valueOf(highScore);
			paint.getTextBounds(tmpStr, 0, tmpStr.length(), tmpRect);
			tmpRect = DmlUIUtility.GetDockRect(rectMachineBest, tmpRect.width(), tmpRect.height(), RectDockTypeX.RIGHT, RectDockTypeY.MIDDLE);
			canvas.drawText(String.valueOf(highScore),
					tmpRect.left-1, tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
			
			paint.setColor(Color.rgb(0, 0xFF, 0xFF));
			tmpStr=String.valueOf(maxCombo);
			paint.getTextBounds(tmpStr, 0, tmpStr.length(), tmpRect);
			tmpRect = DmlUIUtility.GetDockRect(rectSelfBest, tmpRect.width(), tmpRect.height(), RectDockTypeX.RIGHT, RectDockTypeY.MIDDLE);
			canvas.drawText(String.valueOf(maxCombo),
					tmpRect.left-1, tmpRect.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
			//DIFF
			paint.setTextSize(16);
			// Each difficulty shows "LEVEL: n", or "-" when the level is 0, drawn in black 1 px
			// lower and then in white as a shadow; boxes other than the selected difficulty get a
			// 75% dark overlay.
			for (int i=0;i<3;i++){
				if (detailSongInfo.level[i]>0){
					levStr="LEVEL: "+detailSongInfo.level[i];
				}else{
					levStr="-";
				}
				paint.getTextBounds(levStr,0,levStr.length(),tmpRect);
				tmpRect=DmlUIUtility.GetDockRect(rectDetailDiff[i], tmpRect.width(), tmpRect.height(), RectDockTypeX.CENTER, RectDockTypeY.TOP);
				paint.setColor(Color.BLACK);
				canvas.drawText(levStr, tmpRect.left, tmpRect.top+DmlUIUtility.GetTextBaseLine(paint, tmpRect.height())+35, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(levStr, tmpRect.left, tmpRect.top+DmlUIUtility.GetTextBaseLine(paint, tmpRect.height())+34, paint);
				if (i!=CommonData.diffSelected){
					canvas.drawBitmap(bmpDarkArea75, null, rectDetailDiff[i], paint);
				}
			}
			//EFFECT
			if (CommonData.effect1Selected>0){
				canvas.drawBitmap(bmpEffect1[CommonData.effect1Selected-1], null, rectEffect1, paint);
			}
			if (CommonData.effect2Selected>0){
				canvas.drawBitmap(bmpEffect2[CommonData.effect2Selected-1], null, rectEffect2, paint);
			}
			if (CommonData.effect3Selected>0){
				canvas.drawBitmap(bmpEffect3[CommonData.effect3Selected-1], null, rectEffect3, paint);
			}
			if (CommonData.effect4Selected>0){
				canvas.drawBitmap(bmpEffect4[CommonData.effect4Selected-1], null, rectEffect4, paint);
			}
			if (CommonData.effect5Selected>0){
				canvas.drawBitmap(bmpEffect5[CommonData.effect5Selected-1], null, rectEffect5, paint);
			}
			if (CommonData.effect6Selected>0){
				canvas.drawBitmap(bmpEffect6[CommonData.effect6Selected-1], null, rectEffect6, paint);
			}
		}
		
		//HideWnd
		if (scenePart == 6) {
			if (!inScene) {
				inScene = true;
				this.partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// SELECTED_SCENE
			for (int i = 0; i < songPerPage; i++) {
				drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
						0);
			}
	
			if (partTime >= 0 && partTime < 200) {
				tmpRect.top=rectWnd.top + 208 - (((int) (200-partTime)) * 208 / 300);
				tmpRect.left=rectWnd.left + 240 - (((int) (200-partTime)) * 240 / 300);
				tmpRect.bottom=rectWnd.bottom- 208 + (((int) (200-partTime)) * 208 / 300);
				tmpRect.right=rectWnd.right- 240 + (((int) (200-partTime)) * 240 / 300);
				canvas.drawBitmap(bmpUIWndBlank,null,tmpRect,paint);
			}
			if (partTime >= 200) {
				this.scenePart = 1;
				inScene = false;
			}
		}
			
		
		//OptionWnd
				if (scenePart == 7) {
					if (!inScene) {
						inScene = true;
						this.partStartTime = System.currentTimeMillis();
					}
					partTime = System.currentTimeMillis() - partStartTime;
					// SELECTED_SCENE
					for (int i = 0; i < songPerPage; i++) {
						drawSongBlock(canvas, paint, i, i + (songPerPage * (pageNumber-1)),
								0);
					}
					canvas.drawBitmap(bmpOptionDetail, null, rectWnd, paint);
					canvas.drawBitmap(bmpMarkerPic[CommonData.markerSelected],null,rectMarkerPic,paint);
					if (CommonData.bgList.length>0 && CommonData.bgSelected>0){
						canvas.drawBitmap(bmpBgPic[CommonData.bgSelected-1],null,rectBgPic,paint);
					}
					canvas.drawBitmap(bmpDarkArea75, null, rectButtonPosition[1-CommonData.buttonPosSelected], paint);	
					delayStr=CommonData.musicDelay+" 毫秒";
					paint.setTextSize(12);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(delayStr, 0, delayStr.length(), tmpRect);
					tmpRect=DmlUIUtility.GetDockRect(rectDelayValue, tmpRect.width(), tmpRect.height(), RectDockTypeX.CENTER, RectDockTypeY.MIDDLE);
					canvas.drawText(delayStr,tmpRect.left, tmpRect.top+DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()), paint);
				}
				
	}

	/**
	 * Only the primary pointer is handled, and each press acts once; the tap is then routed by the
	 * current part.
	 */
	@Override
	public void input(MotionEvent event) {
		int tchX, tchY;
		// Lifting the primary pointer re-arms the gate and returns without acting.
		if (event.getActionIndex()==0){
			if (event.getAction() == MotionEvent.ACTION_UP) {
				isTouchAvailable=true;
				return;
			}
		}
		if (event.getActionIndex()<=0){
			if (!isTouchAvailable){
				return;
			}else{
				isTouchAvailable=false;
			}
			tchX = (int) event.getX(0);
			tchY = (int) event.getY(0);
			if (scenePart == 1) {// Main page
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectLeftPage)) {
					// The page number is not changed here; pageChange makes part 2 apply it on its
					// first frame, together with the start of the slide.
					if (pageNumber > 1) {
						this.scenePart = 2;
						inScene = false;
						this.pageChange = 1;
						return;
					}
	
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectRightPage)) {
					if (pageNumber < pageCount) {
						this.scenePart = 3;
						inScene = false;
						this.pageChange = 2;
						return;
					}
				}
				// No return follows, but song rows start below the 50 px caption, so the row tests
				// below cannot match the same point.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectOption)) {
					this.scenePart = 4;
					this.inScene = false;
					this.wndSelection=2;
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectExternPt)) {
					CommonData.nextScene="ExternSongSelect";
					CommonData.currSceneState = DmlBaseScene.SceneState.Exchange;
					return;
				}
				for (int i = 0; i < songPerPage; i++) {
					if (DmlTouchUtility.pointInRect(tchX, tchY, rectSelectGroup[i])) {
						// Rows past the last song on a partial final page are ignored.
						if (((songPerPage * (pageNumber-1)) + i) < songList.size()){
							// Clicked
							detailSongInfo = songList
									.get((songPerPage * (pageNumber-1)) + i);
							// The previous song picture is recycled before the 144x144 picture of
							// the new song is loaded.
							if (bmpSelectedSongPic!=null){
								bmpSelectedSongPic.recycle();
								bmpSelectedSongPic=null;
							}
							bmpSelectedSongPic = DmlResLoader.loadBitmapFromPack("songs/"
									+ detailSongInfo.identifier + "/pic.jpg", 144, 144);
							// If the chosen difficulty has no level, the first difficulty with a
							// level above 0 is chosen; if none has one, diffSelected stays.
							if (detailSongInfo.level[CommonData.diffSelected]==0){
								for (int j=0;j<3;j++){
									if (detailSongInfo.level[j]>0){
										CommonData.diffSelected=j;
										break;
									}
								}
							}
							// The record is "score.combo", split on a literal dot because split
							// takes a regex: "12345.67" gives score 12345 and combo 67.
							String[] tmp=HighScoreManager.seekHighScore(detailSongInfo.identifier, CommonData.diffSelected).split("\\.");
							highScore=Integer.parseInt(tmp[0]);
							maxCombo=Integer.parseInt(tmp[1]);
							this.scenePart = 4;
							this.inScene = false;
							this.wndSelection=1;
						}
					}
				}
	
			}
			//Detail Panel
			if (scenePart==5){
				// Clicked Outer Rect
				if (!DmlTouchUtility.pointInRect(tchX, tchY, rectWnd)) {
					this.scenePart=6;
					this.inScene=false;
				}
				//DIFF
				for (int i=0;i<3;i++){
					if (DmlTouchUtility.pointInRect(tchX, tchY,rectDetailDiff[i])){
						if (detailSongInfo.level[i]>0 && i!=CommonData.diffSelected){
							CommonData.diffSelected=i;
							ConfigManager.saveConfig();
							String[] tmp=HighScoreManager.seekHighScore(detailSongInfo.identifier, CommonData.diffSelected).split("\\.");
							highScore=Integer.parseInt(tmp[0]);
							maxCombo=Integer.parseInt(tmp[1]);
						}
					}
				}
				//EFFECT
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect1)){
					CommonData.effect1Selected++;
					if (CommonData.effect1Selected>3){
						CommonData.effect1Selected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect2)){
					CommonData.effect2Selected++;
					if (CommonData.effect2Selected>4){
						CommonData.effect2Selected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect3)){
					CommonData.effect3Selected++;
					if (CommonData.effect3Selected>2){
						CommonData.effect3Selected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect4)){
					CommonData.effect4Selected++;
					if (CommonData.effect4Selected>1){
						CommonData.effect4Selected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect5)){
					CommonData.effect5Selected++;
					if (CommonData.effect5Selected>1){
						CommonData.effect5Selected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectEffect6)){
					CommonData.effect6Selected++;
					if (CommonData.effect6Selected>1){
						CommonData.effect6Selected=0;
					}
				}
				//START
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectStart)){
					CommonData.selectLastPage=pageNumber;
					CommonData.songSelected=detailSongInfo.identifier;
					
					CommonData.nextScene="Game";
					CommonData.currSceneState=DmlBaseScene.SceneState.Exchange;
				}
			}
			// A tap outside the window or on confirm saves the config and closes through part 6.
			if (scenePart==7){
				if (!DmlTouchUtility.pointInRect(tchX, tchY, rectWnd)) {
					ConfigManager.saveConfig();
					this.scenePart=6;
					this.inScene=false;
				}
				// Markers cycle 0-based through markerList and wrap to 0.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectMarkerPic)){
					CommonData.markerSelected++;
					if (CommonData.markerSelected>=CommonData.markerList.length){
						CommonData.markerSelected=0;
					}
				}
				// With two backgrounds the value goes 0, 1, 2, 0; 0 means none and stores the text
				// "null" as the file, which matches no list entry when loadBgs restores the index.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectBgPic)){
					if (CommonData.bgList.length>0){
						CommonData.bgSelected++;
						if (CommonData.bgSelected>CommonData.bgList.length){
							CommonData.bgSelected=0;
							CommonData.bgSelectedFile="null";
						}else{
							CommonData.bgSelectedFile=CommonData.bgList[CommonData.bgSelected-1];
						}
					}
				}
				// The position changes only from the other value, so tapping the current choice
				// does nothing.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectButtonPosition[0])){
					if (CommonData.buttonPosSelected==1){
						CommonData.buttonPosSelected=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectButtonPosition[1])){
					if (CommonData.buttonPosSelected==0){
						CommonData.buttonPosSelected=1;
					}
				}
				// Delay moves in 10 ms steps and is clamped to 0..1000.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectDelayMinus)){
					CommonData.musicDelay-=10;
					if (CommonData.musicDelay<0){
						CommonData.musicDelay=0;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectDelayPlus)){
					CommonData.musicDelay+=10;
					if (CommonData.musicDelay>1000){
						CommonData.musicDelay=1000;
					}
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectStart)){
					ConfigManager.saveConfig();
					this.scenePart=6;
					this.inScene=false;
				}
			}
		}
	}

	@Override
	public void backPressed() {

	}

	@Override
	public void release() {
		// Every bitmap loaded in initialize, the songs' covers among them, plus the current song
		// picture, is recycled here. None may be drawn after release().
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
		bmpDetailFull.recycle();
		// A song picture exists only after a song has been tapped.
		if (bmpSelectedSongPic!=null){
			bmpSelectedSongPic.recycle();
		}
		bmpOption.recycle();
		bmpExternPt.recycle();
		bmpOptionDetail.recycle();
		int i;
		for (i=0;i<bmpMarkerPic.length;i++){
			bmpMarkerPic[i].recycle();
		}
		for (i=0;i<bmpBgPic.length;i++){
			bmpBgPic[i].recycle();
		}
		for (i=0;i<bmpEffect1.length;i++){
			bmpEffect1[i].recycle();
		}
		for (i=0;i<bmpEffect2.length;i++){
			bmpEffect2[i].recycle();
		}
		for (i=0;i<bmpEffect3.length;i++){
			bmpEffect3[i].recycle();
		}
		for (i=0;i<bmpEffect4.length;i++){
			bmpEffect4[i].recycle();
		}
		for (i=0;i<bmpEffect5.length;i++){
			bmpEffect5[i].recycle();
		}
		for (i=0;i<bmpEffect6.length;i++){
			bmpEffect6[i].recycle();
		}
		for (i=0;i<songList.size();i++){
			songList.get(i).cover.recycle();
		}
	}

	/**
	 * Draws one song into row groupIndex, shifted right by partOffset. Indexes outside songList
	 * are skipped, which covers partial last pages and slide frames that reach before the first
	 * page.
	 */
	private void drawSongBlock(Canvas canvas, Paint paint, int groupIndex,
			int songIndex, int partOffset) {
		if (songIndex >= songList.size() || songIndex < 0) {
			return;
		}

		// The block is an 80 px left cap, 16 px middle tiles from left+80 up to the right edge,
		// then a 16 px right cap drawn last over the final tile; the cover sits 8 px inside the
		// cap.
		canvas.drawBitmap(bmpSongBlockLeft, rectSelectGroup[groupIndex].left
				+ partOffset, rectSelectGroup[groupIndex].top, paint);
		for (int i = rectSelectGroup[groupIndex].left + partOffset + 80; i < (rectSelectGroup[groupIndex].right
				+ partOffset); i += 16) {
			canvas.drawBitmap(bmpSongBlockMid, i, rectSelectGroup[groupIndex].top,
					paint);
		}
		canvas.drawBitmap(bmpSongBlockRight, rectSelectGroup[groupIndex].right
				- 16 + partOffset, rectSelectGroup[groupIndex].top, paint);
		// Draw Pictures

		canvas.drawBitmap(songList.get(songIndex).cover,
				rectSelectGroup[groupIndex].left + 8 + partOffset,
				rectSelectGroup[groupIndex].top + 8, paint);
		// Draw Texts
		
		paint.setColor(Color.WHITE);
		// The name is drawn at 22 px: its character count drops one at a time until the measured
		// width fits rectSongName, then that prefix is drawn; an empty name measures zero and
		// draws nothing.
		paint.setTextSize(22);
		int tSize=songList.get(songIndex).name.length();
		paint.getTextBounds(songList.get(songIndex).name, 0, tSize, tmpRect);
		while (tmpRect.width()>rectSongName[groupIndex].width()){
			tSize--;
			paint.getTextBounds(songList.get(songIndex).name, 0, tSize, tmpRect);
		}
		canvas.drawText(songList.get(songIndex).name.substring(0, tSize),
				rectSongName[groupIndex].left + partOffset,
				rectSongName[groupIndex].top + DmlUIUtility.GetTextBaseLine(paint, rectSongName[groupIndex].height()),
				paint);
		paint.setColor(Color.GRAY);
		paint.setTextSize(12);
		tSize=songList.get(songIndex).composer.length();
		paint.getTextBounds(songList.get(songIndex).composer, 0, tSize, tmpRect);
		while (tmpRect.width()>rectSongComposer[groupIndex].width()){
			tSize--;
			paint.getTextBounds(songList.get(songIndex).composer, 0, tSize, tmpRect);
		}
		// The baseline is pushed down by the rectangle height minus the measured text height, so
		// small text sits near the lower edge of its rectangle.
		canvas.drawText(songList.get(songIndex).composer.substring(0, tSize),
				rectSongComposer[groupIndex].left + partOffset,
				rectSongComposer[groupIndex].top + DmlUIUtility.GetTextBaseLine(paint, rectSongComposer[groupIndex].height())+rectSongComposer[groupIndex].height()-tmpRect.height(),
				paint);
		//FROM
		if (songList.get(songIndex).from.length()>0){
			paint.setColor(Color.GRAY);
			paint.setTextSize(12);
			tSize=songList.get(songIndex).from.length();
			paint.getTextBounds(songList.get(songIndex).from, 0, tSize, tmpRect);
			while (tmpRect.width()>rectSongFrom[groupIndex].width()){
				tSize--;
				paint.getTextBounds(songList.get(songIndex).from, 0, tSize, tmpRect);
			}
			canvas.drawText(songList.get(songIndex).from.substring(0, tSize),
					rectSongFrom[groupIndex].left + partOffset,
					rectSongFrom[groupIndex].top + DmlUIUtility.GetTextBaseLine(paint, rectSongFrom[groupIndex].height())+rectSongFrom[groupIndex].height()-tmpRect.height(),
					paint);
		}
		
		// Draw Alpha Mask
		paint.setAlpha(192);
		canvas.drawBitmap(bmpSongBlockMask, rectSelectGroup[groupIndex].left
				+ partOffset, rectSelectGroup[groupIndex].top, paint);
		paint.setAlpha(255);
	}
}
