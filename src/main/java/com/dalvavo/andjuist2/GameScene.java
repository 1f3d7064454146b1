/*
 * Runs one play of a chart on a 4 by 4 grid of buttons: initialize lays out the screen and loads
 * the bitmaps and the song audio, run draws a frame, input turns touches into judged hits or menu
 * choices, backPressed pauses, and release frees the bitmaps and the player. Frames are driven by
 * scenePart: 1 shows the Ready and Go intro and starts the music, 2 is live play, 3 shows the
 * results and 4 is the pause screen. Part 1 becomes 2 through the media player's seek-complete
 * listener, 2 becomes 3 once play time passes the song length by two seconds, and 2 becomes 4 on
 * back. Each part change clears inScene so the part timer restarts. Judging and scoring live in
 * GamePlay; this scene reports hits and misses to it and reads back its counts and scores.
 */
package com.dalvavo.andjuist2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.dalvavo.utilities.DmlBaseScene;
import com.dalvavo.utilities.DmlResLoader;
import com.dalvavo.utilities.DmlTouchUtility;
import com.dalvavo.utilities.DmlUIUtility;

import java.util.ArrayList;

public class GameScene extends DmlBaseScene {

	/**
	 * Screen rectangle and its split into a square play area as wide as the screen and an info
	 * area filling the rest, above or below depending on CommonData.buttonPosSelected.
	 */
	Rect rectBackground;
	Rect rectInfoArea;
	Rect rectPlayArea;
	Rect rectAutoPlay;
	Bitmap bmpAutoPlay;
	
	Rect rectPause;
	Rect[] rectPauseButton;
	Bitmap bmpPause;
	
	Bitmap bmpDarkArea75;
	Bitmap bmpDarkArea50;
	Bitmap bmpPlayBg;
	Bitmap bmpButton;
	Bitmap bmpButtonDown;
	Bitmap bmpButtonShadow;
	Bitmap bmpButtonLight;
	/**
	 * Sixteen button squares in row-major order, index = row * 4 + column; the result screen
	 * places its badges and menu on these same indexes.
	 */
	Rect[] rectButton;
	/**
	 * Per button, the scene time in ms of its last press; 0 means never pressed. run shows a
	 * button as pressed for 30 ms after that time.
	 */
	long[] buttonLight;
	
	/**
	 * Marker animation frames indexed by note level 0 to 24.
	 */
	Bitmap[] bmpMarker;
	Bitmap[] bmpPerfect;
	Bitmap[] bmpGreat;
	Bitmap[] bmpGood;
	Bitmap[] bmpPoor;
	/**
	 * Per button, the play time of its last judgment and its kind (1 perfect, 2 great, 3 good, 4
	 * poor); a zero in either one means no judgment animation is drawn.
	 */
	long[] judgeEffectPos;
	int[] judgeEffectType;
	
	Bitmap bmpTechnical;
	Bitmap[] bmpTechNum;
	Bitmap bmpScoreBg;
	Bitmap[] bmpScore;
	Bitmap[] bmpScoreGold;
	Bitmap bmpScoreDarkZero;
	Bitmap bmpCombo;
	Bitmap[] bmpComboNum;
	Bitmap[] bmpRating;
	Bitmap bmpLevel;
	Bitmap[] bmpLevelNum;
	
	Bitmap bmpRateTitle;
	Bitmap bmpCleared;
	Bitmap bmpFailed;
	Bitmap bmpExcellent;
	Bitmap bmpFullCombo;
	Bitmap bmpMachineBest;
	Bitmap bmpPlayAgain;
	Bitmap bmpBack;
	Bitmap bmpReady;
	Bitmap bmpGo;
	Bitmap bmpStartHere;

	Bitmap[] bmpEffect1;
	Bitmap[] bmpEffect2;
	Bitmap[] bmpEffect3;
	Bitmap[] bmpEffect4;
	Bitmap[] bmpEffect5;

	/**
	 * Button indexes from GamePlay.findWhereToStart, marked with the start-here image during the
	 * intro.
	 */
	ArrayList<Integer> whereToStart;
	
	Rect rectSongInfo;
	Rect rectTechnical;
	Rect rectLineEffect;
	Rect rectScore;

	Rect rectEffect1;
	Rect rectEffect2;
	Rect rectEffect3;
	Rect rectEffect4;
	Rect rectEffect5;
	
	/**
	 * Scratch rectangle reused by most draws and by getTextBounds; its contents hold only until
	 * the next step that writes it.
	 */
	Rect tmpRect;
	/**
	 * Wall-clock start of the current scene part and ms elapsed since; restarted whenever a part
	 * is entered with inScene false.
	 */
	long partStartTime;
	long partTime;
	
	/**
	 * Wall-clock start of the whole scene and ms elapsed since, used to time the button lights.
	 */
	long sceneStartTime;
	long sceneTime;
	
	/**
	 * False on the frame a part is entered; run then restarts the part timer and sets it true. Any
	 * code that changes scenePart clears it.
	 */
	boolean inScene;
	/**
	 * 1 intro, 2 live play, 3 results, 4 paused.
	 */
	int scenePart;
	
	SongInfo songInfo;
	GamePlay gamePlay;
	
	String tmpStr;
	int buttonSize;
	/**
	 * score is the target value; displayScore climbs toward it one step per frame so the shown
	 * number rolls up.
	 */
	int score;
	int displayScore;
	/**
	 * Extra pixels on each side of the combo digits; a hit sets it to 9 and each part 2 frame
	 * takes 3 off, so the number pops for three frames (9, 6, 3, 0).
	 */
	int comboIndex;
	
	/**
	 * Menu taps act on the first touch only; cleared when a menu tap is handled and set again when
	 * the primary pointer lifts.
	 */
	boolean isTouchAvailable;
	/**
	 * Set when HighScoreManager.changeHighScore reports a new record on entering the results.
	 */
	boolean showMacBest;
	
	MediaPlayer.OnSeekCompleteListener listener;
	MediaPlayer player;
	/**
	 * Play time frozen when pausing; the pause screen draws markers at this time.
	 */
	int pausePlayTime;
	
	/**
	 * Only sets starting state and creates the media player; its data source and all layout wait
	 * for initialize.
	 */
	public GameScene() {
		tmpRect = new Rect();
		
		inScene = false;
		scenePart = 1;
		tmpStr = "";
		score = 0;
		displayScore = 0;
		comboIndex = 0;
		
		isTouchAvailable = true;
		
		showMacBest = false;
		
		pausePlayTime = 0;
		
		mediaLen = 0;
		procNotes = 0;
		
		player = new MediaPlayer();
	}
	
	@Override
	public void initialize() {
		rectBackground = CommonData.screenManager.getScreenRect();
		// Choice 0 puts the play square at the bottom with the info area above; otherwise the
		// square is at the top. Example: a 720 x 1280 screen at 0,0 gives info 0..560 and play
		// 560..1280 in the first case. The technical strip always hugs the edge facing the play
		// area and the song bar the far edge, with the other panels at fixed pixel offsets.
		if (CommonData.buttonPosSelected == 0) {
			rectInfoArea = new Rect(rectBackground.left, rectBackground.top, rectBackground.right, rectBackground.bottom - rectBackground.width());
			rectPlayArea = new Rect(rectBackground.left, rectBackground.bottom - rectBackground.width(), rectBackground.right, rectBackground.bottom);
			rectLineEffect = new Rect(rectBackground.left, rectBackground.top, rectBackground.right, rectBackground.bottom - rectBackground.width());
			rectTechnical = new Rect(rectInfoArea.left, rectInfoArea.bottom - 41, rectInfoArea.right, rectInfoArea.bottom);
			rectSongInfo = new Rect(rectInfoArea.left, rectInfoArea.top, rectInfoArea.right, rectInfoArea.top + 64);
			rectScore = new Rect(rectInfoArea.right - 270, rectInfoArea.bottom - 121, rectInfoArea.right - 16, rectInfoArea.bottom - 57);
			// Five 36 x 35 slots for the active effect icons, 38 px apart.
			rectEffect1 = new Rect(rectInfoArea.left + 16, rectInfoArea.bottom - 92, rectInfoArea.left + 52, rectInfoArea.bottom - 57);
			rectEffect2 = new Rect(rectInfoArea.left + 54, rectInfoArea.bottom - 92, rectInfoArea.left + 90, rectInfoArea.bottom - 57);
			rectEffect3 = new Rect(rectInfoArea.left + 92, rectInfoArea.bottom - 92, rectInfoArea.left + 128, rectInfoArea.bottom - 57);
			rectEffect4 = new Rect(rectInfoArea.left + 130, rectInfoArea.bottom - 92, rectInfoArea.left + 166, rectInfoArea.bottom - 57);
			rectEffect5 = new Rect(rectInfoArea.left + 168, rectInfoArea.bottom - 92, rectInfoArea.left + 204, rectInfoArea.bottom - 57);
		} else {
			rectInfoArea = new Rect(rectBackground.left, rectBackground.top + rectBackground.width(), rectBackground.right, rectBackground.bottom);
			rectPlayArea = new Rect(rectBackground.left, rectBackground.top, rectBackground.right, rectBackground.top + rectBackground.width());
			rectLineEffect = new Rect(rectBackground.left, rectBackground.top + rectBackground.width(), rectBackground.right, rectBackground.bottom);
			rectTechnical = new Rect(rectInfoArea.left, rectInfoArea.top, rectInfoArea.right, rectInfoArea.top + 41);
			rectSongInfo = new Rect(rectInfoArea.left, rectInfoArea.bottom - 64, rectInfoArea.right, rectInfoArea.bottom);
			rectScore = new Rect(rectInfoArea.right - 270, rectInfoArea.top + 57, rectInfoArea.right - 16, rectInfoArea.top + 121);
			rectEffect1 = new Rect(rectInfoArea.left + 16, rectInfoArea.top + 57, rectInfoArea.left + 52, rectInfoArea.top + 92);
			rectEffect2 = new Rect(rectInfoArea.left + 54, rectInfoArea.top + 57, rectInfoArea.left + 90, rectInfoArea.top + 92);
			rectEffect3 = new Rect(rectInfoArea.left + 92, rectInfoArea.top + 57, rectInfoArea.left + 128, rectInfoArea.top + 92);
			rectEffect4 = new Rect(rectInfoArea.left + 130, rectInfoArea.top + 57, rectInfoArea.left + 166, rectInfoArea.top + 92);
			rectEffect5 = new Rect(rectInfoArea.left + 168, rectInfoArea.top + 57, rectInfoArea.left + 204, rectInfoArea.top + 92);
		}
		// Autoplay banner centred in the technical strip, which it takes over in autoplay.
		rectAutoPlay = DmlUIUtility.GetDockRect(rectTechnical, 200, 41, DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
		bmpAutoPlay = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_autoplay.png", 200, 41);
		
		// Four buttons share the width after five 8 px gaps (both edges and three between). Width
		// 720 gives 170; button i then sits at column i % 4, row i / 4, with left = left + 8 + 178
		// * column, so button 15 spans 542..712 and leaves the last 8 px gap.
		buttonSize = (rectPlayArea.width() - 40) / 4;
		rectButton = new Rect[16];
		for (int i = 0; i < 16; i++) {
			int ix = i % 4;
			int iy = i / 4;
			rectButton[i] = new Rect(rectPlayArea.left + 8 + (buttonSize + 8) * ix, rectPlayArea.top + 8 + (buttonSize + 8) * iy, rectPlayArea.left + 8 + buttonSize + (buttonSize + 8) * ix, rectPlayArea.top + 8 + buttonSize + (buttonSize + 8) * iy);
		}
		// 1 x 1 dimming images, stretched over whatever rectangle they are drawn into.
		bmpDarkArea50 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/cm_darkarea50.png", 1, 1);
		bmpDarkArea75 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/cm_darkarea75.png", 1, 1);
		// Background 0 is the built-in image; any other choice loads CommonData.bgSelectedFile
		// from the pack's play_bgs folder.
		if (CommonData.bgSelected == 0) {
			bmpPlayBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_def_bg.png", rectBackground.width(), rectBackground.height());
		} else {
			bmpPlayBg = DmlResLoader.loadBitmapFromPack("play_bgs/" + CommonData.bgSelectedFile, rectBackground.width(), rectBackground.height());
		}
		bmpButton = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button.png", buttonSize, buttonSize);
		bmpButtonDown = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_down.png", buttonSize, buttonSize);
		bmpButtonShadow = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_shadow.png", buttonSize, buttonSize);
		bmpButtonLight = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_light.png", buttonSize, buttonSize);
		buttonLight = new long[16];
		// Frame files are numbered with four digits starting at 1, so 1..9 need three leading
		// zeros and 10..25 two; the array index is the number minus one.
		bmpMarker = new Bitmap[25];
		for (int i = 1; i <= 25; i++) {
			if (i > 9) {
				bmpMarker[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/marker_base/base00" + i + ".png", buttonSize, buttonSize);
			} else {
				bmpMarker[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/marker_base/base000" + i + ".png", buttonSize, buttonSize);
			}
		}
		// Judgment animations have 15 frames each, named the same way.
		bmpPerfect = new Bitmap[15];
		for (int i = 1; i <= 15; i++) {
			if (i > 9) {
				bmpPerfect[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_perfect/perfect00" + i + ".png", buttonSize, buttonSize);
			} else {
				bmpPerfect[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_perfect/perfect000" + i + ".png", buttonSize, buttonSize);
			}
		}
		bmpGreat = new Bitmap[15];
		for (int i = 1; i <= 15; i++) {
			if (i > 9) {
				bmpGreat[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_great/great00" + i + ".png", buttonSize, buttonSize);
			} else {
				bmpGreat[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_great/great000" + i + ".png", buttonSize, buttonSize);
			}
		}
		bmpGood = new Bitmap[15];
		for (int i = 1; i <= 15; i++) {
			if (i > 9) {
				bmpGood[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_good/good00" + i + ".png", buttonSize, buttonSize);
			} else {
				bmpGood[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_good/good000" + i + ".png", buttonSize, buttonSize);
			}
		}
		bmpPoor = new Bitmap[15];
		for (int i = 1; i <= 15; i++) {
			if (i > 9) {
				bmpPoor[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_poor/poor00" + i + ".png", buttonSize, buttonSize);
			} else {
				bmpPoor[i - 1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_poor/poor000" + i + ".png", buttonSize, buttonSize);
			}
		}
		bmpTechnical = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_technical.png", 24, 40);
		bmpTechNum = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			bmpTechNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_tech_" + i + ".png", 5, 7);
		}
		bmpScoreBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_score_bg.png", 254, 64);
		bmpScore = new Bitmap[10];
		bmpScoreGold = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			bmpScore[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_" + i + ".png", 36, 48);
			bmpScoreGold[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_gold_" + i + ".png", 36, 48);
		}
		bmpScoreDarkZero = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_dark_0.png", 36, 48);
		// The combo label is a quarter button tall; each combo digit is one button wide and one
		// and a half tall.
		bmpCombo = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_combo.png", buttonSize, buttonSize / 4);
		bmpComboNum = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			bmpComboNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_combonum_" + i + ".png", buttonSize, buttonSize * 3 / 2);
		}
		// Difficulty label picked by CommonData.diffSelected 0, 1 or 2.
		if (CommonData.diffSelected == 0) {
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_bsc.png", 256, 32);
		}
		if (CommonData.diffSelected == 1) {
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_adv.png", 256, 32);
		}
		if (CommonData.diffSelected == 2) {
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_ext.png", 256, 32);
		}
		// bmpLevelNum[i] shows level i + 1, so a song level L is drawn with index L - 1.
		bmpLevelNum = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			bmpLevelNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_lv" + (i + 1) + ".png", 48, 32);
		}
		// Ready and Go cover the whole play square; the result banners are one button tall
		// (cleared, failed) or two (excellent).
		bmpReady = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_ready.png", rectPlayArea.width(), rectPlayArea.height());
		bmpGo = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_go.png", rectPlayArea.width(), rectPlayArea.height());
		bmpCleared = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_clr.png", rectPlayArea.width(), buttonSize);
		bmpFailed = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_fail.png", rectPlayArea.width(), buttonSize);
		bmpExcellent = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_exc.png", rectPlayArea.width(), buttonSize * 2);
		bmpRateTitle = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_rating.png", buttonSize, buttonSize);
		// Grades ordered from best to worst; GamePlay.getRating values 0 to 7 index this array
		// directly.
		bmpRating = new Bitmap[8];
		bmpRating[0] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_sss.png", buttonSize, buttonSize);
		bmpRating[1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_ss.png", buttonSize, buttonSize);
		bmpRating[2] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_s.png", buttonSize, buttonSize);
		bmpRating[3] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_a.png", buttonSize, buttonSize);
		bmpRating[4] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_b.png", buttonSize, buttonSize);
		bmpRating[5] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_c.png", buttonSize, buttonSize);
		bmpRating[6] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_d.png", buttonSize, buttonSize);
		bmpRating[7] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_e.png", buttonSize, buttonSize);
		bmpFullCombo = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_fullcombo.png", buttonSize, buttonSize);
		bmpMachineBest = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_new_macrec.png", buttonSize, buttonSize);
		bmpPlayAgain = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_playagain.png", buttonSize, buttonSize);
		bmpBack = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_goback.png", buttonSize, buttonSize);
		bmpStartHere = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_starthere.png", buttonSize, buttonSize);

		// Each effect option has one icon per choice; a choice v above 0 draws icon v - 1.
		bmpEffect1 = new Bitmap[3];
		bmpEffect1[0] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef1_0.png", 12, 5, 36, 35, 36, 35);
		bmpEffect1[1] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef1_1.png", 12, 5, 36, 35, 36, 35);
		bmpEffect1[2] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef1_2.png", 12, 5, 36, 35, 36, 35);
		bmpEffect2 = new Bitmap[4];
		bmpEffect2[0] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef2_0.png", 12, 5, 36, 35, 36, 35);
		bmpEffect2[1] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef2_1.png", 12, 5, 36, 35, 36, 35);
		bmpEffect2[2] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef2_2.png", 12, 5, 36, 35, 36, 35);
		bmpEffect2[3] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef2_3.png", 12, 5, 36, 35, 36, 35);
		bmpEffect3 = new Bitmap[2];
		bmpEffect3[0] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef3_0.png", 12, 5, 36, 35, 36, 35);
		bmpEffect3[1] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef3_1.png", 12, 5, 36, 35, 36, 35);
		bmpEffect4 = new Bitmap[1];
		bmpEffect4[0] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef4_0.png", 12, 5, 36, 35, 36, 35);
		bmpEffect5 = new Bitmap[1];
		bmpEffect5[0] = DmlResLoader.loadBitmapFromAssetsEx(CommonData.sysResources.getAssets(), "sys_image/mus_ef5_0.png", 12, 5, 36, 35, 36, 35);
	
		// Pause panel 240 x 216 centred on screen. Its two menu rows are 60 px tall and 76 px
		// apart, at top + 64..124 and top + 140..200; input maps row 0 to the Game scene and row 1
		// to song select.
		rectPause = DmlUIUtility.GetDockRect(rectBackground, 240, 216, DmlUIUtility.RectDockTypeX.CENTER, DmlUIUtility.RectDockTypeY.MIDDLE);
		bmpPause = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_pause.png", 240, 216);
		rectPauseButton = new Rect[3];
		for (int i = 0; i < 2; i++) {
			rectPauseButton[i] = new Rect(rectPause.left + 16, rectPause.top + 64 + i * 76, rectPause.right - 16, rectPause.top + 124 + i * 76);
		}
		// Both timers start here; part 1 restarts the part timer on its first frame.
		partStartTime = System.currentTimeMillis();
		sceneStartTime = System.currentTimeMillis();
		partTime = 0;
		sceneTime = 0;
		
		// Song metadata comes from the pack; GamePlay is built for the same identifier and
		// supplies the start-here buttons.
		songInfo = new SongInfo(CommonData.songSelected);
		songInfo.fromPackForInfo();
		gamePlay = new GamePlay(songInfo.identifier);
		whereToStart = gamePlay.findWhereToStart();
	
		// Any failure to open or prepare the audio is swallowed and leaves mediaLen at 0, which
		// run treats as a song with no audio to wait for.
		try {
			player.setDataSource(CommonData.outerDataPath + "/songs/" + songInfo.identifier + "/song.mp3");
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			mediaLen = player.getDuration();
		} catch (Exception e) {
			// Do nothing.
		}
		// Acts only while in part 1, so the first completed seek moves to live play with play
		// start 0; clearing inScene makes part 2 restart the part timer.
		listener = new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (scenePart == 1) {
					scenePart = 2;
					inScene = false;
					gamePlay.setPlayStart(0);
				}
			}
		};
		player.setOnSeekCompleteListener(listener);
	
		// Zero-filled, so no judgment animation shows until a button is judged.
		judgeEffectPos = new long[16];
		judgeEffectType = new int[16];
	}

	/**
	 * Draws one frame, back to front: background, the current part's content (intro, markers and
	 * combo, or results), the 16 buttons, the technical bars, score, song bar, level, effect
	 * icons, grid separators and, when paused, the pause overlay. A part change made inside it can
	 * already draw later blocks in the same frame, since those blocks test scenePart again.
	 */
	@Override
	public void run(Canvas canvas, Paint paint) {
		sceneTime = System.currentTimeMillis() - sceneStartTime;

		// A chosen background covers the whole screen with the play square dimmed; the default one
		// fills only the info area on black.
		if (CommonData.bgSelected > 0) {
			canvas.drawBitmap(bmpPlayBg, null, rectBackground, paint);
			canvas.drawBitmap(bmpDarkArea75, null, rectPlayArea, paint);
		} else {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bmpPlayBg, null, rectInfoArea, paint);
		}

		// Intro timeline in part time: start-here marks 0..4000 ms, Ready 2000..3000, Go
		// 3000..4000, marks fade 4000..4500, music from 5000.
		if (scenePart == 1) {
			if (!inScene) {
				inScene = true;
				partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			
			if (partTime > 2000 && partTime <= 3000) {
				// Alpha rises as partTime - 1995 (6 to 254) over the first 250 ms, holds 255, then
				// falls as 3000 - partTime over the last 250 ms.
				if (partTime > 2000 && partTime < 2250) {
					paint.setAlpha((int)(partTime - 1995));
				}
				if (partTime >= 2250 && partTime < 2750) {
					paint.setAlpha(255);
				}
				if (partTime >= 2750 && partTime < 3000) {
					paint.setAlpha((int)(3000 - partTime));
				}
				// The image starts inset 50 px inside the play square and grows 1 px per side
				// every 20 ms, so at 3000 ms it fills the square exactly.
				tmpRect.top = rectPlayArea.top + 50 - (int)(partTime - 2000) / 20;
				tmpRect.left = rectPlayArea.left + 50 - (int)(partTime - 2000) / 20;
				tmpRect.right = rectPlayArea.right - 50 + (int)(partTime - 2000) / 20;
				tmpRect.bottom = rectPlayArea.bottom - 50 + (int)(partTime - 2000) / 20;
				canvas.drawBitmap(bmpReady, null, tmpRect, paint);
				paint.setAlpha(255);
			}
			// Same fade and zoom as Ready, one second later.
			if (partTime > 3000 && partTime <= 4000) {
				if (partTime > 3000 && partTime < 3250) {
					paint.setAlpha((int)(partTime - 2995));
				}
				if (partTime >= 3250 && partTime < 3750) {
					paint.setAlpha(255);
				}
				if (partTime >= 3750 && partTime < 4000) {
					paint.setAlpha((int)(4000 - partTime));
				}
				tmpRect.top = rectPlayArea.top + 50 - (int)(partTime - 3000) / 20;
				tmpRect.left = rectPlayArea.left + 50 - (int)(partTime - 3000) / 20;
				tmpRect.right = rectPlayArea.right - 50 + (int)(partTime - 3000) / 20;
				tmpRect.bottom = rectPlayArea.bottom - 50 + (int)(partTime - 3000) / 20;
				canvas.drawBitmap(bmpGo, null, tmpRect, paint);
				paint.setAlpha(255);
			}
			if (partTime >= 0 && partTime < 4000) {
				for (Integer i : whereToStart) {
					canvas.drawBitmap(bmpStartHere, null, rectButton[i], paint);
				}
			}
			if (partTime >= 4000 && partTime < 4500) {
				// Linear fade over 500 ms; at 4250 ms alpha is 250 * 255 / 500 = 127.
				int alpha = (int)(4500 - partTime) * 255 / 500;
				paint.setAlpha(alpha);
				for (Integer i : whereToStart) {
					canvas.drawBitmap(bmpStartHere, null, rectButton[i], paint);
				}
				paint.setAlpha(255);
			}
			// Runs on every frame past 5000 ms until the seek-complete listener moves the scene to
			// part 2. The play start set here only holds until the listener resets it to 0. A song
			// that could not be prepared (mediaLen 0) never completes a seek, so it goes to part 2
			// at once.
			if (partTime > 5000 && mediaLen == 0) {
				listener.onSeekComplete(player);
			} else if (partTime > 5000) {
				player.start();
				player.seekTo(1);
				gamePlay.setPlayStart(player.getCurrentPosition());
			}
		}
		
		// Live play and pause share this drawing; pause reads the frozen pausePlayTime, and only
		// live play can end the song or shrink the combo pop.
		if (scenePart == 2 || scenePart == 4) {
			if (!inScene) {
				inScene = true;
				partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			
			// Ends play two seconds of play time after the song length.
			if (scenePart == 2 && gamePlay.getPlayTime() > mediaLen + 2000) {
				scenePart = 3;
				inScene = false;
			}
			
			// Combo shows from 5. Digits are centred on the play width: combo 12 with 170 px
			// buttons and width 720 starts at (720 - 340) / 2 = 190, so the digits sit at 190 and
			// 360. comboIndex widens each digit by that many px on every side.
			if (gamePlay.comboNum > 4) {
				tmpStr = String.valueOf(gamePlay.comboNum);
				for (int i = 0; i < tmpStr.length(); i++) {
					int index = Integer.parseInt(tmpStr.substring(i, i + 1));
					tmpRect.left = (rectPlayArea.width() - buttonSize * tmpStr.length()) / 2 + buttonSize * i - comboIndex;
					tmpRect.top = rectPlayArea.top + buttonSize * 5 / 4 - comboIndex;
					tmpRect.right = (rectPlayArea.width() - buttonSize * tmpStr.length()) / 2 + buttonSize * i + buttonSize + comboIndex;
					tmpRect.bottom = rectPlayArea.top + buttonSize * 5 / 4 + buttonSize * 3 / 2 + comboIndex;
					canvas.drawBitmap(bmpComboNum[index], null, tmpRect, paint);
				}

				// The label grows by comboIndex horizontally and by half of it vertically.
				tmpRect.left = (rectPlayArea.width() - buttonSize) / 2 - comboIndex;
				tmpRect.top = rectPlayArea.top + buttonSize * 11 / 4 - comboIndex / 2;
				tmpRect.right = (rectPlayArea.width() + buttonSize) / 2 + comboIndex;
				tmpRect.bottom = rectPlayArea.top + buttonSize * 11 / 4 + buttonSize / 4 + comboIndex / 2;
				canvas.drawBitmap(bmpCombo, null, tmpRect, paint);
			}
			
			if (comboIndex > 0 && scenePart == 2) {
				comboIndex -= 3;
			}
			
			for (int i = 0; i < 16; i++) {
				long time;
				if (scenePart == 2) {
					time = gamePlay.getPlayTime();
				} else {
					time = pausePlayTime;
				}
				// GamePlay gives the marker's animation level on this button at this time; 0 to 24
				// is drawn, above 24 is too late, and other values draw nothing.
				int showLevel = gamePlay.calculateNoteLevel(time, i);

				if (showLevel >= 0 && showLevel <= 24) {
					int alpha = 255;
					int displayPic = 0;
					// Effect 4 choice 1 plays the frames backwards, so level 3 shows frame 21.
					if (CommonData.effect4Selected == 0) {
						displayPic = showLevel;
					}
					if (CommonData.effect4Selected == 1) {
						displayPic = 24 - showLevel;
					}
					// Effect 1 choice 1 hides markers through level 8 and fades them in over 9..14
					// (level 11 gives 127); choice 2 is opaque up to level 4, fades out over 5..11
					// (level 8 gives 127) and hides later levels; choice 3 draws no markers.
					if (CommonData.effect1Selected == 1) {
						if (showLevel <= 8) {
							alpha = 0;
						}
						if (showLevel > 8 && showLevel < 15) {
							alpha = (showLevel - 8) * 255 / 6;
						}
						paint.setAlpha(alpha);
					}
					if (CommonData.effect1Selected == 2) {
						if (showLevel >= 5 && showLevel <= 11) {
							alpha = (11 - showLevel) * 255 / 6;
						}
						if (showLevel > 11) {
							alpha = 0;
						}
						paint.setAlpha(alpha);
					}
					if (CommonData.effect1Selected != 3) {
						canvas.drawBitmap(bmpMarker[displayPic], rectButton[i].left, rectButton[i].top, paint);
					}
					// Restores full alpha so the rest of the frame is not faded.
					if ((CommonData.effect1Selected == 1 || CommonData.effect1Selected == 2) && alpha != 255) {
						paint.setAlpha(255);
					}
				}
				// A marker past its last frame is a miss: counted, removed and added to procNotes.
				if (showLevel > 24) {
					gamePlay.addMissHit();
					gamePlay.deleteNote(time, i);
					procNotes++;
				}
				// Autoplay hits a note as perfect once it reaches level 15 or 16, with the same
				// count, animation and combo pop as a pressed perfect but without lighting the
				// button.
				if (CommonData.effect6Selected == 1) {
					if (showLevel == 15 || showLevel == 16) {
						gamePlay.addPerfectHit();
						judgeEffectPos[i] = time;
						judgeEffectType[i] = 1;
						gamePlay.deleteNote(time, i);
						procNotes++;
						comboIndex = 9;
					}
				}

				// The judgment frame advances every 40 ms of play time, so 15 frames last 600 ms;
				// 200 ms after the hit shows frame 5. A judgment recorded at play time 0 is not
				// animated.
				if (judgeEffectPos[i] != 0 && judgeEffectType[i] != 0) {
					int judgeLevel = (int)((time - judgeEffectPos[i]) / 40);
					if (judgeLevel >= 0 && judgeLevel <= 14) {
						switch (judgeEffectType[i]) {
							case 1:
								canvas.drawBitmap(bmpPerfect[judgeLevel], rectButton[i].left, rectButton[i].top, paint);
								break;
							case 2:
								canvas.drawBitmap(bmpGreat[judgeLevel], rectButton[i].left, rectButton[i].top, paint);
								break;
							case 3:
								canvas.drawBitmap(bmpGood[judgeLevel], rectButton[i].left, rectButton[i].top, paint);
								break;
							case 4:
								canvas.drawBitmap(bmpPoor[judgeLevel], rectButton[i].left, rectButton[i].top, paint);
								break;
						}
					}
				}
			}
		}

		if (scenePart == 3) {
			if (!inScene) {
				inScene = true;
				partStartTime = System.currentTimeMillis();
				// On entry the record is saved only when autoplay and effects 4 and 5 are all off,
				// using basic plus bonus score and the longest combo.
				if (CommonData.effect6Selected == 0 && CommonData.effect4Selected == 0 && CommonData.effect5Selected == 0) {
					if (HighScoreManager.changeHighScore(songInfo.identifier, CommonData.diffSelected, gamePlay.getBasicScore() + gamePlay.getBonusScore(), gamePlay.maxComboNum)) {
						showMacBest = true;
					}
				}
			}
			partTime = System.currentTimeMillis() - partStartTime;
			
			// For 500 ms the final combo fades out and score is set to the full total, so the
			// counter rolls up to include the bonus.
			if (partTime >= 0 && partTime < 500) {
				if (gamePlay.comboNum > 4) {
					paint.setAlpha(255 - (int)partTime * 255 / 500);
					tmpStr = String.valueOf(gamePlay.comboNum);
					for (int i = 0; i < tmpStr.length(); i++) {
						int index = Integer.parseInt(tmpStr.substring(i, i + 1));
						tmpRect.left = (rectPlayArea.width() - buttonSize * tmpStr.length()) / 2 + buttonSize * i;
						tmpRect.top = rectPlayArea.top + buttonSize * 5 / 4;
						tmpRect.right = (rectPlayArea.width() - buttonSize * tmpStr.length()) / 2 + buttonSize * i + buttonSize;
						tmpRect.bottom = rectPlayArea.top + buttonSize * 5 / 4 + buttonSize * 3 / 2;
						canvas.drawBitmap(bmpComboNum[index], null, tmpRect, paint);
					}

					tmpRect.left = (rectPlayArea.width() - buttonSize) / 2;
					tmpRect.top = rectPlayArea.top + buttonSize * 11 / 4;
					tmpRect.right = (rectPlayArea.width() + buttonSize) / 2;
					tmpRect.bottom = rectPlayArea.top + buttonSize * 11 / 4 + buttonSize / 4;
					canvas.drawBitmap(bmpCombo, null, tmpRect, paint);
					paint.setAlpha(255);
				}
				score = gamePlay.getBasicScore() + gamePlay.getBonusScore();
			}
			
			// Results appear after 1300 ms, the same moment input starts accepting the menu. A
			// rating of 999 shows the excellent banner alone; 0..5 shows cleared, any other value
			// failed, each with the grade image on buttons 9 and 10.
			if (partTime >= 1300) {
				if (CommonData.effect6Selected == 0) {
					if (gamePlay.getRating() == 999) {
						canvas.drawBitmap(bmpExcellent, rectPlayArea.left, rectButton[4].top + 4, paint);
					} else {
						if (gamePlay.getRating() >= 0 && gamePlay.getRating() <= 5) {
							canvas.drawBitmap(bmpCleared, rectPlayArea.left, rectButton[4].top, paint);
							canvas.drawBitmap(bmpRateTitle, null, rectButton[9], paint);
							canvas.drawBitmap(bmpRating[gamePlay.getRating()], null, rectButton[10], paint);
						} else {
							canvas.drawBitmap(bmpFailed, rectPlayArea.left, rectButton[4].top, paint);
							canvas.drawBitmap(bmpRateTitle, null, rectButton[9], paint);
							canvas.drawBitmap(bmpRating[gamePlay.getRating()], null, rectButton[10], paint);
						}
					}

					// Full combo badge when the final combo equals the note count.
					if (gamePlay.comboNum == gamePlay.noteNum) {
						canvas.drawBitmap(bmpFullCombo, null, rectButton[0], paint);
					}
					if (showMacBest) {
						canvas.drawBitmap(bmpMachineBest, null, rectButton[3], paint);
					}
				}

				// Play again and back sit on buttons 14 and 15, even in autoplay; input hit-tests
				// the same rectangles.
				canvas.drawBitmap(bmpPlayAgain, null, rectButton[14], paint);
				canvas.drawBitmap(bmpBack, null, rectButton[15], paint);
			}
		}

		// A button looks pressed for 30 ms of scene time after its last press; a press at scene
		// time 0 stores 0 and does not light.
		for (int i = 0; i < 16; i++) {
			if (buttonLight[i] > 0 && sceneTime - buttonLight[i] < 30) {
				canvas.drawBitmap(bmpButtonLight, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButtonShadow, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButtonDown, rectButton[i].left, rectButton[i].top, paint);
			} else {
				canvas.drawBitmap(bmpButtonShadow, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButton, rectButton[i].left, rectButton[i].top, paint);
			}
		}

		rectLineEffect.top = (int)((sceneTime % 320) / 20);
		rectLineEffect.bottom = (int)((sceneTime % 320) / 20) + rectInfoArea.height();

		// Five 7 px bars on an 8 px pitch for perfect, great, good, poor and miss counts. Each bar
		// starts 32 px in, its length comes from GamePlay scaled to the remaining width, and the
		// count is drawn over it in 6 px digits.
		canvas.drawBitmap(bmpDarkArea50, null, rectTechnical, paint);
		if (CommonData.effect6Selected == 0) {
			canvas.drawBitmap(bmpTechnical, rectTechnical.left + 1, rectTechnical.top + 1, paint);
			
			if (gamePlay.perfectNum > 0) {
				paint.setColor(Color.rgb(255, 128, 0));
				canvas.drawRect(rectTechnical.left + 32, rectTechnical.top + 1, rectTechnical.left + 33 + (gamePlay.getPerfectPercentageSize(rectTechnical.width() - 32)), rectTechnical.top + 8, paint);
			}
			tmpStr = String.valueOf(gamePlay.perfectNum);
			for (int i = 0; i < tmpStr.length(); i++) {
				int index = Integer.parseInt(tmpStr.substring(i, i + 1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left + 32 + i * 6, rectTechnical.top + 1, paint);
			}
			if (gamePlay.greatNum > 0) {
				paint.setColor(Color.rgb(0, 128, 0));
				canvas.drawRect(rectTechnical.left + 32, rectTechnical.top + 9, rectTechnical.left + 33 + (gamePlay.getGreatPercentageSize(rectTechnical.width() - 32)), rectTechnical.top + 16, paint);
			}
			tmpStr = String.valueOf(gamePlay.greatNum);
			for (int i = 0; i < tmpStr.length(); i++) {
				int index = Integer.parseInt(tmpStr.substring(i, i + 1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left + 32 + i * 6, rectTechnical.top + 9, paint);
			}
			if (gamePlay.goodNum > 0) {
				paint.setColor(Color.BLUE);
				canvas.drawRect(rectTechnical.left + 32, rectTechnical.top + 17, rectTechnical.left + 33 + (gamePlay.getGoodPercentageSize(rectTechnical.width() - 32)), rectTechnical.top + 24, paint);
			}
			tmpStr = String.valueOf(gamePlay.goodNum);
			for (int i = 0; i < tmpStr.length(); i++) {
				int index = Integer.parseInt(tmpStr.substring(i, i + 1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left + 32 + i * 6, rectTechnical.top + 17, paint);
			}
			if (gamePlay.poorNum > 0) {
				paint.setColor(Color.rgb(128, 0, 255));
				canvas.drawRect(rectTechnical.left + 32, rectTechnical.top + 25, rectTechnical.left + 33 + (gamePlay.getPoorPercentageSize(rectTechnical.width() - 32)), rectTechnical.top + 32, paint);
			}
			tmpStr = String.valueOf(gamePlay.poorNum);
			for (int i = 0; i < tmpStr.length(); i++) {
				int index = Integer.parseInt(tmpStr.substring(i, i + 1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left + 32 + i * 6, rectTechnical.top + 25, paint);
			}
			if (gamePlay.missNum > 0) {
				paint.setColor(Color.RED);
				canvas.drawRect(rectTechnical.left + 32, rectTechnical.top + 33, rectTechnical.left + 33 + (gamePlay.getMissPercentageSize(rectTechnical.width() - 32)), rectTechnical.top + 40, paint);
			}
			tmpStr = String.valueOf(gamePlay.missNum);
			for (int i = 0; i < tmpStr.length(); i++) {
				int index = Integer.parseInt(tmpStr.substring(i, i + 1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left + 32 + i * 6, rectTechnical.top + 33, paint);
			}
		}
		// Autoplay hides the counts and shows its banner instead.
		if (CommonData.effect6Selected == 1) {
			canvas.drawBitmap(bmpAutoPlay, null, rectAutoPlay, paint);
		}

		canvas.drawBitmap(bmpScoreBg, null, rectScore, paint);
		// During play the shown score leaves out the bonus; the results add it.
		if (scenePart == 2) {
			score = gamePlay.getBasicScore();
		}
		// The counter climbs by 30% of the gap per frame, at least 9, and is clamped. Score 1000
		// from 0 goes 300, 510, 657 and so on, then steps of 9 until it lands on 1000.
		if (displayScore < score) {
			int par = (score - displayScore) * 3 / 10;
			if (par < 9) {
				par = 9;
			}
			displayScore += par;
			if (displayScore > score) {
				displayScore = score;
			}
		}
		if (CommonData.effect6Selected == 0) {
			tmpStr = String.valueOf(displayScore);
		}
		// Autoplay shows the live score directly and only rolls the number on the results.
		if (CommonData.effect6Selected == 1) {
			if (scenePart == 3) {
				tmpStr = String.valueOf(displayScore);
			} else {
				tmpStr = String.valueOf(score);
			}
		}
		// Seven digit slots 36 px apart, right aligned, with dark zeros in front. 12345 gives dark
		// zeros in slots 0 and 1 and its digits in slots 2 to 6.
		for (int i = 0; i < 7 - tmpStr.length(); i++) {
			canvas.drawBitmap(bmpScoreDarkZero, rectScore.left + 1 + i * 36, rectScore.top, paint);
		}
		for (int i = 7 - tmpStr.length(); i < 7; i++) {
			int index = Integer.parseInt(tmpStr.substring(i - (7 - tmpStr.length()), i - (7 - tmpStr.length()) + 1));
			// Digits turn gold from 700000.
			if (displayScore >= 700000) {
				canvas.drawBitmap(bmpScoreGold[index], rectScore.left + 1 + i * 36, rectScore.top, paint);
			} else {
				canvas.drawBitmap(bmpScore[index], rectScore.left + 1 + i * 36, rectScore.top, paint);
			}
		}
		// Bonus gauge of 50 ticks; tick i lights once the bonus reaches (i + 1) * 2000, so 7000
		// lights three and 100000 lights all. When full, the ticks cycle colour with partTime.
		for (int i = 0; i < 50; i++) {
			if ((i + 1) * 2000 <= gamePlay.getBonusScore()) {
				if (gamePlay.getBonusScore() == 100000) {
					paint.setColor(Color.rgb((int)partTime % 255, 255, 255));
					canvas.drawRect(rectScore.left + 3 + i * 5, rectScore.bottom - 13, rectScore.left + 5 + i * 5, rectScore.bottom - 3, paint);
				} else {
					paint.setColor(Color.RED);
					canvas.drawRect(rectScore.left + 3 + i * 5, rectScore.bottom - 13, rectScore.left + 5 + i * 5, rectScore.bottom - 3, paint);
				}
			}
		}

		// Song bar: cover at its left, title in the top 40 px starting 71 px in, composer in the
		// 16 px band below; getTextBounds writes into tmpRect to centre each line.
		canvas.drawBitmap(bmpDarkArea50, null, rectSongInfo, paint);
		canvas.drawBitmap(songInfo.cover, rectSongInfo.left, rectSongInfo.top, paint);
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(28f);
		int tSize = songInfo.name.length();
		paint.getTextBounds(songInfo.name, 0, tSize, tmpRect);
		canvas.drawText(songInfo.name, rectSongInfo.left + 40 + 31, rectSongInfo.top + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()) + (40 - tmpRect.height()) / 2, paint);

		paint.setColor(Color.GRAY);
		paint.setTextSize(16f);
		tSize = songInfo.composer.length();
		paint.getTextBounds(songInfo.composer, 0, tSize, tmpRect);
		canvas.drawText(songInfo.composer, rectSongInfo.left + 40 + 32, rectSongInfo.top + 40 + DmlUIUtility.GetTextBaseLine(paint, tmpRect.height()) + (16 - tmpRect.height()) / 2, paint);

		// The difficulty label sits on the side of the song bar that faces the play area, and the
		// level number follows it at a per-difficulty x offset (194, 248, 233).
		if (CommonData.buttonPosSelected == 0) {
			canvas.drawBitmap(bmpLevel, rectSongInfo.left + 32, rectSongInfo.bottom + 32, paint);

			if (CommonData.diffSelected == 0) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[0] - 1], rectSongInfo.left + 32 + 194, rectSongInfo.bottom + 32, paint);
			}
			if (CommonData.diffSelected == 1) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[1] - 1], rectSongInfo.left + 32 + 248, rectSongInfo.bottom + 32, paint);
			}
			if (CommonData.diffSelected == 2) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[2] - 1], rectSongInfo.left + 32 + 233, rectSongInfo.bottom + 32, paint);
			}
		} else {
			canvas.drawBitmap(bmpLevel, rectSongInfo.left + 32, rectSongInfo.top - 64, paint);

			if (CommonData.diffSelected == 0) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[0] - 1], rectSongInfo.left + 32 + 194, rectSongInfo.top - 64, paint);
			}
			if (CommonData.diffSelected == 1) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[1] - 1], rectSongInfo.left + 32 + 248, rectSongInfo.top - 64, paint);
			}
			if (CommonData.diffSelected == 2) {
				canvas.drawBitmap(bmpLevelNum[songInfo.level[2] - 1], rectSongInfo.left + 32 + 233, rectSongInfo.top - 64, paint);
			}
		}

		// Active effect icons; choice 0 draws nothing.
		if (CommonData.effect1Selected > 0) {
			canvas.drawBitmap(bmpEffect1[CommonData.effect1Selected - 1], null, rectEffect1, paint);
		}
		if (CommonData.effect2Selected > 0) {
			canvas.drawBitmap(bmpEffect2[CommonData.effect2Selected - 1], null, rectEffect2, paint);
		}
		if (CommonData.effect3Selected > 0) {
			canvas.drawBitmap(bmpEffect3[CommonData.effect3Selected - 1], null, rectEffect3, paint);
		}
		if (CommonData.effect4Selected > 0) {
			canvas.drawBitmap(bmpEffect4[CommonData.effect4Selected - 1], null, rectEffect4, paint);
		}
		if (CommonData.effect5Selected > 0) {
			canvas.drawBitmap(bmpEffect5[CommonData.effect5Selected - 1], null, rectEffect5, paint);
		}
		
		// Dark 8 px strips over the gaps: five vertical ones at the column edges, then for each
		// column five horizontal ones at the row edges, each as wide as a button.
		for (int i = 0; i < 5; i++) {
			tmpRect.left = rectPlayArea.left + (buttonSize + 8) * i;
			tmpRect.top = rectPlayArea.top;
			tmpRect.right = rectPlayArea.left + 8 + (buttonSize + 8) * i;
			tmpRect.bottom = rectPlayArea.bottom;
			canvas.drawBitmap(bmpDarkArea75, null, tmpRect, paint);
		}
		for (int x = 0; x < 4; x++) {
			for (int i = 0; i < 5; i++) {
				tmpRect.left = rectPlayArea.left + 8 + (buttonSize + 8) * x;
				tmpRect.top = rectPlayArea.top + (buttonSize + 8) * i;
				tmpRect.right = rectPlayArea.left + (buttonSize + 8) * (x + 1);
				tmpRect.bottom = rectPlayArea.top + 8 + (buttonSize + 8) * i;
				canvas.drawBitmap(bmpDarkArea75, null, tmpRect, paint);
			}
		}
		
		// Pause dims the whole screen and draws the panel last, over everything.
		if (scenePart == 4) {
			canvas.drawBitmap(bmpDarkArea50, null, rectBackground, paint);
			canvas.drawBitmap(bmpPause, null, rectPause, paint);
		}
		// GamePlay.startTimeUpdate runs on every frame in which procNotes is a positive multiple
		// of 1000.
		if (procNotes > 0) {
			if (procNotes % 1000 == 0) {
				gamePlay.startTimeUpdate();
			}
		}
	}
	
	/**
	 * Recycles the bitmaps this scene loaded and releases the media player; none of them may be
	 * drawn or played afterwards.
	 */
	@Override
	public void release() {
		bmpPlayBg.recycle();
		bmpButton.recycle();
		bmpButtonDown.recycle();
		bmpButtonLight.recycle();
		bmpButtonShadow.recycle();
		bmpTechnical.recycle();
		bmpDarkArea50.recycle();
		bmpDarkArea75.recycle();
		for (int i = 0; i < bmpMarker.length; i++) {
			bmpMarker[i].recycle();
		}
		for (int i = 0; i < bmpPerfect.length; i++) {
			bmpPerfect[i].recycle();
		}
		for (int i = 0; i < bmpGreat.length; i++) {
			bmpGreat[i].recycle();
		}
		for (int i = 0; i < bmpGood.length; i++) {
			bmpGood[i].recycle();
		}
		for (int i = 0; i < bmpPoor.length; i++) {
			bmpPoor[i].recycle();
		}
		for (int i = 0; i < bmpScore.length; i++) {
			bmpScore[i].recycle();
		}
		for (int i = 0; i < bmpScoreGold.length; i++) {
			bmpScoreGold[i].recycle();
		}
		bmpScoreDarkZero.recycle();
		bmpScoreBg.recycle();
		bmpCombo.recycle();
		for (int i = 0; i < bmpComboNum.length; i++) {
			bmpComboNum[i].recycle();
		}
		for (int i = 0; i < bmpTechNum.length; i++) {
			bmpTechNum[i].recycle();
		}

		bmpLevel.recycle();
		for (int i = 0; i < bmpLevelNum.length; i++) {
			bmpLevelNum[i].recycle();
		}

		bmpReady.recycle();
		bmpGo.recycle();

		bmpCleared.recycle();
		bmpFailed.recycle();
		bmpExcellent.recycle();
		bmpRateTitle.recycle();
		for (int i = 0; i < bmpRating.length; i++) {
			bmpRating[i].recycle();
		}
		bmpFullCombo.recycle();
		bmpMachineBest.recycle();
		bmpPlayAgain.recycle();
		bmpBack.recycle();

		bmpStartHere.recycle();

		for (int i = 0; i < bmpEffect1.length; i++) {
			bmpEffect1[i].recycle();
		}
		for (int i = 0; i < bmpEffect2.length; i++) {
			bmpEffect2[i].recycle();
		}
		for (int i = 0; i < bmpEffect3.length; i++) {
			bmpEffect3[i].recycle();
		}
		for (int i = 0; i < bmpEffect4.length; i++) {
			bmpEffect4[i].recycle();
		}
		for (int i = 0; i < bmpEffect5.length; i++) {
			bmpEffect5[i].recycle();
		}
		bmpPause.recycle();
		bmpAutoPlay.recycle();

		player.release();
	}
	
	/**
	 * Song length in ms from the prepared player, 0 when the audio could not be prepared.
	 */
	int mediaLen;
	/**
	 * Notes judged or missed so far, counted by run and doButtonAction.
	 */
	int procNotes;
	/**
	 * Set while input runs; an event arriving meanwhile is dropped, not queued.
	 */
	boolean inputProcessing;
	/**
	 * Turns a touch into at most one press per button and, on the results or pause screen, into a
	 * scene change request.
	 */
	@Override
	public void input(MotionEvent event) {
		if (!inputProcessing) {
			inputProcessing = true;
			// Play time is read once, so every probe of a press is judged at the same instant.
			int time = gamePlay.getPlayTime();
			int action = event.getActionMasked();
			// Autoplay ignores presses; otherwise only a pointer going down presses, never a move
			// or a lift.
			if (CommonData.effect6Selected == 0 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
				boolean[] pressed = new boolean[16];
				int i = event.getActionIndex();
				int tchX = (int)event.getX(i);
				int tchY = (int)event.getY(i);
				// Only the pointer that goes down presses. It probes its own point and four
				// corners 8 px away, so a touch near a gap can hit neighbouring buttons; each
				// button is acted on at most once per press.
				int[] tgX = {tchX - 8, tchX + 8, tchX, tchX - 8, tchX + 8};
				int[] tgY = {tchY - 8, tchY - 8, tchY, tchY + 8, tchY + 8};
				for (int k = 0; k < 5; k++) {
					for (int j = 0; j < 16; j++) {
						if (DmlTouchUtility.pointInRect(tgX[k], tgY[k], rectButton[j]) && !pressed[j]) {
							pressed[j] = true;
							// While paused a press is only marked; in the intro and results it
							// still reaches doButtonAction.
							if (scenePart != 4) {
								doButtonAction(j, time);
							}
						}
					}
				}
			}
			// The results menu opens at 1300 ms, when its buttons are drawn. The primary pointer
			// lifting rearms it; any other pointer or a touch while disarmed is ignored, and the
			// first accepted touch disarms it before hit testing.
			if (scenePart == 3 && partTime >= 1300) {
				if (event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
					isTouchAvailable = true;
					inputProcessing = false;
					return;
				}
				if (event.getActionIndex() > 0 || !isTouchAvailable) {
					inputProcessing = false;
					return;
				}
				isTouchAvailable = false;
				int tchX = (int)event.getX(0);
				int tchY = (int)event.getY(0);
				// Only requests a scene switch through CommonData: button 14 asks for Game, button
				// 15 for SongSelect.
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectButton[14])) {
					CommonData.nextScene = "Game";
					CommonData.currSceneState = SceneState.Exchange;
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectButton[15])) {
					CommonData.nextScene = "SongSelect";
					CommonData.currSceneState = SceneState.Exchange;
				}
			}
			// The pause menu uses the same one-tap gating on the two pause rows.
			if (scenePart == 4) {
				if (event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
					isTouchAvailable = true;
					inputProcessing = false;
					return;
				}
				if (event.getActionIndex() > 0 || !isTouchAvailable) {
					inputProcessing = false;
					return;
				}
				isTouchAvailable = false;
				int tchX = (int)event.getX(0);
				int tchY = (int)event.getY(0);
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectPauseButton[0])) {
					CommonData.nextScene = "Game";
					CommonData.currSceneState = SceneState.Exchange;
				}
				if (DmlTouchUtility.pointInRect(tchX, tchY, rectPauseButton[1])) {
					CommonData.nextScene = "SongSelect";
					CommonData.currSceneState = SceneState.Exchange;
				}
			}
			inputProcessing = false;
		}
	}
	
	/**
	 * Judges a press on one button at the given play time. It lights the button and asks GamePlay
	 * for the note level; when there is a note (level not -1), GamePlay's verdict 0..3 (perfect,
	 * great, good, poor) becomes a count, a judgment animation and removal of the note, plus a
	 * combo pop for all but poor.
	 */
	private void doButtonAction(int touchButton, int time) {
		if (scenePart != 4) {
			buttonLight[touchButton] = System.currentTimeMillis() - sceneStartTime;
			int level = gamePlay.calculateInputLevel(time, touchButton);
			
			if (level != -1) {
				int hitJudgeResult = gamePlay.noteHitJudge(level);
				// Effect 5 choice 1 swaps verdicts: perfect trades with poor, great with good.
				if (hitJudgeResult >= 0 && hitJudgeResult <= 3 && CommonData.effect5Selected == 1) {
					hitJudgeResult = 3 - hitJudgeResult;
				}
				// Verdicts outside 0..3 do nothing.
				switch (hitJudgeResult) {
					case 0:
						gamePlay.addPerfectHit();
						judgeEffectPos[touchButton] = time;
						judgeEffectType[touchButton] = 1;
						gamePlay.deleteNote(time, touchButton);
						comboIndex = 9;
						procNotes++;
						break;
					case 1:
						// Effect 3 choice 2 turns a great into a poor.
						if (CommonData.effect3Selected == 2) {
    						gamePlay.addPoorHit();
    						judgeEffectPos[touchButton] = time;
    						judgeEffectType[touchButton] = 4;
    						gamePlay.deleteNote(time, touchButton);
							procNotes++;
    						break;
    					}
						gamePlay.addGreatHit();
						judgeEffectPos[touchButton] = time;
						judgeEffectType[touchButton] = 2;
						gamePlay.deleteNote(time, touchButton);
						comboIndex = 9;
						procNotes++;
						break;
					case 2:
						// Any effect 3 choice turns a good into a poor.
						if (CommonData.effect3Selected > 0) {
    						gamePlay.addPoorHit();
    						judgeEffectPos[touchButton] = time;
    						judgeEffectType[touchButton] = 4;
    						gamePlay.deleteNote(time, touchButton);
							procNotes++;
    						break;
    					}
						gamePlay.addGoodHit();
						judgeEffectPos[touchButton] = time;
						judgeEffectType[touchButton] = 3;
						gamePlay.deleteNote(time, touchButton);
						comboIndex = 9;
						procNotes++;
						break;
					case 3:
						gamePlay.addPoorHit();
						judgeEffectPos[touchButton] = time;
						judgeEffectType[touchButton] = 4;
						gamePlay.deleteNote(time, touchButton);
						procNotes++;
						break;
				}
			}
		}
	}

	/**
	 * Back only pauses during live play: the music stops, play time is frozen for drawing and the
	 * pause part starts; in other parts back does nothing here.
	 */
	@Override
	public void backPressed() {
		if (scenePart == 2) {
			player.pause();
			pausePlayTime = gamePlay.getPlayTime();
			scenePart = 4;
			inScene = false;
		}
	}

}
