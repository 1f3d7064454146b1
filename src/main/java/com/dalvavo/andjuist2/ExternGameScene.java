/*
 * Runs one play of a 4x4 tap-rhythm game against a song file: initialize lays out the screen and
 * loads the bitmaps, the MediaPlayer and a GamePlay built from CommonData.extSongSelected, then
 * run draws each frame and input turns touches into judged button presses. The scene is a state
 * machine on scenePart, with 1 for the ready/go intro, 2 for play, 3 for results and 4 for pause.
 * Each move to a new part sets inScene to false, so the next frame restarts partStartTime. Timing,
 * note levels, hit judgment and scoring come from GamePlay; this class draws them and applies the
 * CommonData option flags effect1Selected to effect6Selected. The scene is left through
 * CommonData.nextScene and SceneState.Exchange, and release frees the bitmaps and the player.
 */
package com.dalvavo.andjuist2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.view.MotionEvent;

import com.dalvavo.utilities.DmlBaseScene;
import com.dalvavo.utilities.DmlResLoader;
import com.dalvavo.utilities.DmlTouchUtility;
import com.dalvavo.utilities.DmlUIUtility;
import com.dalvavo.utilities.DmlUIUtility.RectDockTypeX;
import com.dalvavo.utilities.DmlUIUtility.RectDockTypeY;

import java.util.ArrayList;

public class ExternGameScene extends DmlBaseScene {
	Rect rectBackground;
	/**
	 * Scratch rectangle reused for every computed draw position and for getTextBounds, so its
	 * contents only hold until the next use sets them.
	 */
	Rect tmpRect = new Rect();
	Rect rectInfoArea;
	Rect rectPlayArea;
	Rect rectLineEffect;
	Rect rectAutoPlay;
	Rect rectTechnical;
	Rect rectSongInfo;
	Rect rectScore;
	Rect rectEffect1;
	Rect rectEffect2;
	Rect rectEffect3;
	Rect rectEffect4;
	Rect rectEffect5;
	Rect[] rectButton;
	/**
	 * False means the current scenePart has not been entered yet; the first run frame of a part
	 * sets it true and restarts partStartTime, so every transition must reset it.
	 */
	boolean inScene = false;
	/**
	 * 1 intro, 2 playing, 3 results, 4 paused; the seek listener sets 2, run sets 3 and
	 * backPressed sets 4.
	 */
	int scenePart = 1;
	long sceneStartTime;
	long partStartTime;
	/**
	 * Milliseconds since initialize, refreshed at the start of each run frame; buttonLight stores
	 * press times on this same scale.
	 */
	long sceneTime;
	/**
	 * Milliseconds since the current scenePart was entered; input also reads it to hold off
	 * result-menu touches until 1300 ms.
	 */
	long partTime;
	int buttonSize;
	Bitmap bmpPlayBg;
	Bitmap bmpButton;
	Bitmap bmpButtonDown;
	Bitmap bmpButtonShadow;
	Bitmap bmpButtonLight;
	Bitmap[] bmpMarker;
	/**
	 * Per button, the sceneTime of its latest press; 0 means never pressed, and run lights a
	 * button for 30 ms after this time.
	 */
	long[] buttonLight;
	Bitmap[] bmpPerfect;
	Bitmap[] bmpGreat;
	Bitmap[] bmpGood;
	Bitmap[] bmpPoor;
	Bitmap bmpTechnical;
	Bitmap bmpAutoPlay;
	Bitmap[] bmpTechNum;
	Bitmap bmpScoreBg;
	Bitmap[] bmpScore;
	Bitmap[] bmpScoreGold;
	Bitmap bmpScoreDarkZero;
	Bitmap bmpDarkArea50;
	Bitmap bmpDarkArea75;
	
	Bitmap bmpCombo;
	Bitmap[] bmpComboNum;
	Bitmap bmpLevel;
	Bitmap[] bmpLevelNum;
	Bitmap bmpReady;
	Bitmap bmpGo;
	Bitmap bmpCleared;
	Bitmap bmpFailed;
	Bitmap bmpExcellent;
	Bitmap bmpRateTitle;
	Bitmap[] bmpRating;
	Bitmap bmpFullCombo;
	Bitmap bmpMachineBest;
	Bitmap bmpPlayAgain;
	Bitmap bmpBack;
	Bitmap bmpStartHere;
	Bitmap[] bmpEffect1;
	Bitmap[] bmpEffect2;
	Bitmap[] bmpEffect3;
	Bitmap[] bmpEffect4;
	Bitmap[] bmpEffect5;
	Bitmap bmpPause;
	Bitmap bmpAnalyserPic;
	
	/**
	 * Per button, the play time at which its latest judgment was made; run turns the time elapsed
	 * since then into a frame of the judgment animation.
	 */
	long[] judgeEffectPos;
	/**
	 * Per button, which animation to play: 1 perfect, 2 great, 3 good, 4 poor, 0 none.
	 */
	int[] judgeEffectType;
	
	Rect rectPause;
	Rect[] rectPauseButton;
	
	ExternSong externSong;
	GamePlay gamePlay;
	/**
	 * Button indices from GamePlay, each used directly as an index into rectButton, so they must
	 * lie in 0..15.
	 */
	ArrayList<Integer> whereToStart;
	/**
	 * Target the score display counts up toward: the basic score while playing, basic plus bonus
	 * once the results part begins.
	 */
	int score = 0;
	/**
	 * Score currently drawn; run moves it toward score by one step per frame.
	 */
	int displayScore = 0;
	/**
	 * One-shot gate for the result and pause menus: cleared by the first handled touch and set
	 * again when the primary pointer goes up, so one press triggers at most one menu hit test.
	 */
	boolean isTouchAvailable = true;
	boolean showMacBest = false;
	
	/**
	 * Pixel growth of the combo digits: set to 9 by each counted hit and lowered by 3 per playing
	 * frame, so the digits are drawn enlarged by 9, 6 and 3 before settling at 0.
	 */
	int comboIndex = 0;
	String tmpStr = "";
	
	/**
	 * Created with the scene; initialize prepares it and release frees it.
	 */
	MediaPlayer player = new MediaPlayer();
	/**
	 * Kept in a field so run can call it directly when there is no playable song.
	 */
	OnSeekCompleteListener listener;

	@Override
	public void initialize() {
		// buttonPosSelected 0 puts the square play area, one screen width tall, at the bottom with
		// the info area above it; any other value puts the play area at the top. On a 480x800
		// screen with 0, the play area spans y 320..800 and the info area y 0..320.
		rectBackground = CommonData.screenManager.getScreenRect();
		if(CommonData.buttonPosSelected == 0){
			rectInfoArea = new Rect(rectBackground.left,rectBackground.top,rectBackground.right,rectBackground.bottom-rectBackground.width());
			rectPlayArea = new Rect(rectBackground.left,rectBackground.bottom-rectBackground.width(),rectBackground.right,rectBackground.bottom);
			rectLineEffect = new Rect(rectBackground.left,rectBackground.top,rectBackground.right,rectBackground.bottom-rectBackground.width());
			// Each info piece is placed by its distance from the edge next to the play area: the
			// 41-px technical strip touches it, the score box and the five 36x35 effect icons end
			// 57 px away, and the 64-px song strip takes the far edge.
			rectTechnical = new Rect(rectInfoArea.left,rectInfoArea.bottom-41,rectInfoArea.right,rectInfoArea.bottom);
			rectSongInfo = new Rect(rectInfoArea.left,rectInfoArea.top,rectInfoArea.right,rectInfoArea.top+64);
			rectScore = new Rect(rectInfoArea.right-270,rectInfoArea.bottom-121,rectInfoArea.right-16,rectInfoArea.bottom-57);
			rectEffect1 = new Rect(rectInfoArea.left+16,rectInfoArea.bottom-92,rectInfoArea.left+52,rectInfoArea.bottom-57);
			rectEffect2 = new Rect(rectInfoArea.left+54,rectInfoArea.bottom-92,rectInfoArea.left+90,rectInfoArea.bottom-57);
			rectEffect3 = new Rect(rectInfoArea.left+92,rectInfoArea.bottom-92,rectInfoArea.left+128,rectInfoArea.bottom-57);
			rectEffect4 = new Rect(rectInfoArea.left+130,rectInfoArea.bottom-92,rectInfoArea.left+166,rectInfoArea.bottom-57);
			rectEffect5 = new Rect(rectInfoArea.left+168,rectInfoArea.bottom-92,rectInfoArea.left+204,rectInfoArea.bottom-57);
		}else{
			// Mirror of the layout above with the play area on top, so the info pieces are
			// measured down from the info area's top edge instead.
			rectInfoArea = new Rect(rectBackground.left,rectBackground.top+rectBackground.width(),rectBackground.right,rectBackground.bottom);
			rectPlayArea = new Rect(rectBackground.left,rectBackground.top,rectBackground.right,rectBackground.top+rectBackground.width());
			rectLineEffect = new Rect(rectBackground.left,rectBackground.top+rectBackground.width(),rectBackground.right,rectBackground.bottom);
			rectTechnical = new Rect(rectInfoArea.left,rectInfoArea.top,rectInfoArea.right,rectInfoArea.top+41);
			rectSongInfo = new Rect(rectInfoArea.left,rectInfoArea.bottom-64,rectInfoArea.right,rectInfoArea.bottom);
			rectScore = new Rect(rectInfoArea.right-270,rectInfoArea.top+57,rectInfoArea.right-16,rectInfoArea.top+121);
			rectEffect1 = new Rect(rectInfoArea.left+16,rectInfoArea.top+57,rectInfoArea.left+52,rectInfoArea.top+92);
			rectEffect2 = new Rect(rectInfoArea.left+54,rectInfoArea.top+57,rectInfoArea.left+90,rectInfoArea.top+92);
			rectEffect3 = new Rect(rectInfoArea.left+92,rectInfoArea.top+57,rectInfoArea.left+128,rectInfoArea.top+92);
			rectEffect4 = new Rect(rectInfoArea.left+130,rectInfoArea.top+57,rectInfoArea.left+166,rectInfoArea.top+92);
			rectEffect5 = new Rect(rectInfoArea.left+168,rectInfoArea.top+57,rectInfoArea.left+204,rectInfoArea.top+92);
		}
		// The autoplay label is 200x41, centred in the technical strip it stands in for when
		// effect6Selected is 1.
		rectAutoPlay = DmlUIUtility.GetDockRect(rectTechnical,200,41,RectDockTypeX.CENTER,RectDockTypeY.MIDDLE);
		bmpAutoPlay = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_autoplay.png", 200, 41);
		
		// Four buttons and five 8-px gaps fill the play width: at 480 px, buttonSize is (480-40)/4
		// = 110. Button i sits in column i%4 and row i/4 with a 118-px pitch, so button 6 spans x
		// 244..354 and y top+126..top+236.
		buttonSize = (rectPlayArea.width()-40)/4;
		rectButton = new Rect[16];
		for(int i=0;i<16;i++){
			int ix = i%4;
			int iy = i/4;
			rectButton[i] = new Rect(rectPlayArea.left+8+(buttonSize+8)*ix,rectPlayArea.top+8+(buttonSize+8)*iy,
						rectPlayArea.left+8+buttonSize+(buttonSize+8)*ix,rectPlayArea.top+8+buttonSize+(buttonSize+8)*iy);
		}
		
		// Both dark overlays are loaded at 1x1 and stretched over whatever destination rectangle
		// run draws them into.
		bmpDarkArea50 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/cm_darkarea50.png", 1, 1);
		bmpDarkArea75 = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/cm_darkarea75.png", 1, 1);
		
		// bgSelected 0 uses the built-in background; any other value loads bgSelectedFile from the
		// pack, and run lays the two cases out differently.
		if(CommonData.bgSelected == 0){
			bmpPlayBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_def_bg.png", rectBackground.width(), rectBackground.height());
		}else{
			bmpPlayBg = DmlResLoader.loadBitmapFromPack("play_bgs/" + CommonData.bgSelectedFile, rectBackground.width(), rectBackground.height());
		}
		
		bmpButton = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button.png", buttonSize, buttonSize);
		bmpButtonDown = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_down.png", buttonSize, buttonSize);
		bmpButtonShadow = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_shadow.png", buttonSize, buttonSize);
		bmpButtonLight = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_button_light.png", buttonSize, buttonSize);
		buttonLight = new long[16];
		
		// 25 marker frames, indices 0..24, matching the note levels run draws; file numbers start
		// at 1 and are padded to four digits, so i=7 loads base0007 and i=12 loads base0012.
		bmpMarker = new Bitmap[25];
		for(int i=1;i<=25;i++){
		if(i>9)bmpMarker[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/marker_base/base00" + i + ".png", buttonSize, buttonSize);
		else bmpMarker[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/marker_base/base000" + i + ".png", buttonSize, buttonSize);
		}
		// 15 frames per judgment, indices 0..14, matching the judgeLevel range run accepts; the
		// same four-digit naming holds for all four sets.
		bmpPerfect = new Bitmap[15];
		for(int i=1;i<=15;i++){
		if(i>9)bmpPerfect[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_perfect/perfect00" + i + ".png", buttonSize, buttonSize);
		else bmpPerfect[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_perfect/perfect000" + i + ".png", buttonSize, buttonSize);
		}
		bmpGreat = new Bitmap[15];
		for(int i=1;i<=15;i++){
		if(i>9)bmpGreat[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_great/great00" + i + ".png", buttonSize, buttonSize);
		else bmpGreat[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_great/great000" + i + ".png", buttonSize, buttonSize);
		}
		bmpGood = new Bitmap[15];
		for(int i=1;i<=15;i++){
		if(i>9)bmpGood[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_good/good00" + i + ".png", buttonSize, buttonSize);
		else bmpGood[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_good/good000" + i + ".png", buttonSize, buttonSize);
		}
		bmpPoor = new Bitmap[15];
		for(int i=1;i<=15;i++){
		if(i>9)bmpPoor[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_poor/poor00" + i + ".png", buttonSize, buttonSize);
		else bmpPoor[i-1] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "aj2_markers/" + CommonData.markerList[CommonData.markerSelected] + "/touch_poor/poor000" + i + ".png", buttonSize, buttonSize);
		}
		
		bmpTechnical = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_technical.png", 24, 40);
		// Digit bitmaps 5x7 px, drawn 6 px apart over the technical bars.
		bmpTechNum = new Bitmap[10];
		for(int i=0;i<10;i++){
			bmpTechNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_tech_" + i + ".png", 5, 7);
		}
		bmpScoreBg = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_score_bg.png", 254, 64);
		// Score digits are 36x48; seven of them at 36-px steps span 252 px inside the 254-px score
		// background.
		bmpScore = new Bitmap[10];
		bmpScoreGold = new Bitmap[10];
		for(int i=0;i<10;i++){
			bmpScore[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_" + i + ".png", 36, 48);
			bmpScoreGold[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_gold_" + i + ".png", 36, 48);
		}
		bmpScoreDarkZero = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_scorenum_dark_0.png", 36, 48);
		
		// The combo label is one button wide and a quarter button tall; each combo digit is one
		// button wide and one and a half tall.
		bmpCombo = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_combo.png", buttonSize, buttonSize/4);
		bmpComboNum = new Bitmap[10];
		for(int i=0;i<10;i++){
			bmpComboNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_combonum_" + i + ".png", buttonSize, buttonSize*3/2);
		}
		// The difficulty label is picked by diffSelected 0, 1 or 2.
		if(CommonData.diffSelected == 0){
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_bsc.png", 256, 32);
		}
		if(CommonData.diffSelected == 1){
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_adv.png", 256, 32);
		}
		if(CommonData.diffSelected == 2){
			bmpLevel = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_ext.png", 256, 32);
		}
		bmpLevelNum = new Bitmap[10];
		for(int i=0;i<10;i++){
			// Array index i holds the file numbered i+1, so bmpLevelNum[0] is pl_lv1 and
			// bmpLevelNum[9] is pl_lv10.
			bmpLevelNum[i] = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_lv" + (i+1) + ".png", 48, 32);
		}
		
		bmpReady = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_ready.png", rectPlayArea.width(), rectPlayArea.height());
		bmpGo = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_go.png", rectPlayArea.width(), rectPlayArea.height());
		bmpCleared = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_clr.png", rectPlayArea.width(), buttonSize);
		bmpFailed = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_fail.png", rectPlayArea.width(), buttonSize);
		bmpExcellent = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_exc.png", rectPlayArea.width(), buttonSize*2);
		bmpRateTitle = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_rez_rating.png", buttonSize, buttonSize);
		// Indexed directly by gamePlay.getRating() on the results screen: 0..5 are shown with the
		// cleared banner and the other indices with the failed banner.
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
		
		// Each effect array holds one bitmap per non-zero value of the matching effectNSelected
		// option, and run draws entry effectNSelected-1 into rectEffectN.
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
		
		// The pause panel is a 240x216 image centred on the screen.
		rectPause = DmlUIUtility.GetDockRect(rectBackground,240,216,RectDockTypeX.CENTER,RectDockTypeY.MIDDLE);
		bmpPause = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/pl_pause.png", 240, 216);
		// Builds the two panel buttons, each inset 16 px and 60 px tall: entry 0 spans panel
		// top+64..124 and entry 1 top+140..200; input maps them to this scene again and to song
		// select.
		rectPauseButton = new Rect[3];
		for(int i=0;i<2;i++){
			rectPauseButton[i] = new Rect(rectPause.left+16,rectPause.top+64+i*76,rectPause.right-16,rectPause.top+124+i*76);
		}
		
		bmpAnalyserPic = DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/mus_analyser.png", 64,64);
		
		// Both clocks start from now; run resets partStartTime again on the first frame of part 1.
		partStartTime = System.currentTimeMillis();
		sceneStartTime = System.currentTimeMillis();
		partTime = 0;
		sceneTime = 0;
		
		// The ExternSong supplies musicFile for the player, and the GamePlay built from the same
		// selection supplies notes, timing, judgment and score for the rest of the scene.
		externSong = new ExternSong(CommonData.extSongSelected);
		externSong.fromFileForInfo();
		gamePlay = new GamePlay(CommonData.extSongSelected);
		whereToStart = gamePlay.findWhereToStart();
		// Prepares the song synchronously; if any step throws, mediaLen stays 0, which run treats
		// as no song and which also ends play once play time passes 2000 ms.
		try{
			player.setDataSource(CommonData.outerDataPath + "/ext_pts/" + externSong.musicFile);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			mediaLen = player.getDuration();
		}catch(Exception e){
			
		}
		// Ends the intro: only while scenePart is 1 it switches to part 2, marks the part as not
		// entered and sets the play start to 0, so later seek completions change nothing.
		listener = new OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                    if(scenePart==1){
                            scenePart = 2;
                            inScene = false;
                            gamePlay.setPlayStart(0);
                    }
            }
		};
		player.setOnSeekCompleteListener(listener);
		// Fresh arrays are all zero, which run reads as no judgment animation on any button.
		judgeEffectPos = new long[16];
		judgeEffectType = new int[16];
		
	}

	@Override
	public void run(Canvas canvas, Paint paint) {
		// sceneTime is refreshed first so the button lights drawn later in this frame compare
		// against the current time.
		sceneTime = System.currentTimeMillis() - sceneStartTime;
		// A pack background covers the whole screen with the darker overlay on the play area; the
		// built-in one is drawn only in the info area, on black.
		if(CommonData.bgSelected > 0){
			canvas.drawBitmap(bmpPlayBg, null, rectBackground, paint);
			canvas.drawBitmap(bmpDarkArea75, null, rectPlayArea, paint);
		}else{
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bmpPlayBg, null, rectInfoArea, paint);
		}
		// draw background and darkarea.
		
		if(scenePart == 1){
			// Each part block uses this same entry pattern, so partTime counts from the first
			// frame drawn in the part rather than from the transition.
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// Ready shows from 2000 to 3000 ms: alpha rises as partTime-1995 (6 at 2001, 250 at
			// 2245), holds at 255, then falls as 3000-partTime. The image starts inset 50 px and
			// grows one pixel per 20 ms on each side, so at 2500 ms the inset is 25 and at 3000 it
			// is 0.
			if(partTime>2000&&partTime<=3000){
				if(partTime>2000&&partTime<2250){
					paint.setAlpha((int)(partTime-1995));
				}
				if(partTime>=2250&&partTime<2750){
					paint.setAlpha(255);
				}
				if(partTime>=2750&&partTime<3000){
					paint.setAlpha((int)(3000-partTime));
				}
				tmpRect.top = rectPlayArea.top+50-(int)(partTime-2000)/20;
				tmpRect.left = rectPlayArea.left+50-(int)(partTime-2000)/20;
				tmpRect.right = rectPlayArea.right-50+(int)(partTime-2000)/20;
				tmpRect.bottom = rectPlayArea.bottom-50+(int)(partTime-2000)/20;
				canvas.drawBitmap(bmpReady, null, tmpRect, paint);
				// The paint is shared by all later draws in the frame, so its alpha is set back to
				// opaque.
				paint.setAlpha(255);
			}
			
			// Go repeats the Ready animation one second later, from 3000 to 4000 ms.
			if(partTime>3000&&partTime<=4000){
				if(partTime>3000&&partTime<3250){
					paint.setAlpha((int)(partTime-2995));
				}
				if(partTime>=3250&&partTime<3750){
					paint.setAlpha(255);
				}
				if(partTime>=3750&&partTime<4000){
					paint.setAlpha((int)(4000-partTime));
				}
				tmpRect.top = rectPlayArea.top+50-(int)(partTime-3000)/20;
				tmpRect.left = rectPlayArea.left+50-(int)(partTime-3000)/20;
				tmpRect.right = rectPlayArea.right-50+(int)(partTime-3000)/20;
				tmpRect.bottom = rectPlayArea.bottom-50+(int)(partTime-3000)/20;
				canvas.drawBitmap(bmpGo, null, tmpRect, paint);
				paint.setAlpha(255);
			}
			
			// Start markers cover the buttons from findWhereToStart for the first 4 s, then fade
			// out over 500 ms: at 4250 ms alpha is (4500-4250)*255/500 = 127.
			if(partTime>=0&&partTime<4000){
				for(Integer i:whereToStart){
					canvas.drawBitmap(bmpStartHere, null, rectButton[i], paint);
				}
			}
			
			if(partTime>=4000&&partTime<4500){
				int alpha = (4500-(int)partTime)*255/500;
				paint.setAlpha(alpha);
				for(Integer i:whereToStart){
					canvas.drawBitmap(bmpStartHere, null, rectButton[i], paint);
				}
				paint.setAlpha(255);
			}
			
			// Once 5 s have passed, start and seekTo(1) are repeated on every frame while
			// scenePart stays 1. Only the seek-complete callback moves the scene to part 2, so
			// that callback is what ends the intro. A song that could not be prepared (mediaLen 0)
			// never completes a seek, so the callback is called at once.
			if(partTime>5000 && mediaLen==0){
				listener.onSeekComplete(player);
			}else if(partTime>5000){
				player.start();
				player.seekTo(1);
				gamePlay.setPlayStart(player.getCurrentPosition());
			}
		}
		
		// Part 4 shares this drawing so the paused board stays visible, with note time frozen at
		// pausePlayTime and the combo pulse not shrinking.
		if(scenePart == 2||scenePart == 4){
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			// Play ends 2000 ms after the song length: a 180000-ms song switches to results once
			// play time passes 182000. The check runs only in part 2, so a paused game never ends
			// by itself.
			if(scenePart==2 && gamePlay.getPlayTime()>mediaLen+2000){
				scenePart = 3;
				inScene = false;
			}
			// The combo appears from 5 on. Digits are parsed one character at a time and centred
			// as a row, widened on every side by comboIndex: with play width 480, buttonSize 110
			// and combo 12, the row starts at (480-220)/2 = 130, so the first digit spans 130..240
			// and the second 240..350 before the pulse.
			if(gamePlay.comboNum>4){
				tmpStr = String.valueOf(gamePlay.comboNum);
				for(int i=0;i<tmpStr.length();i++){
					int index = Integer.parseInt(tmpStr.substring(i,i+1));
					tmpRect.left = (rectPlayArea.width()-buttonSize*tmpStr.length())/2+buttonSize*i - comboIndex;
					tmpRect.top = rectPlayArea.top+buttonSize*5/4 - comboIndex;
					tmpRect.right = (rectPlayArea.width()-buttonSize*tmpStr.length())/2+buttonSize*i+buttonSize + comboIndex;
					tmpRect.bottom = rectPlayArea.top+buttonSize*5/4+buttonSize*3/2 + comboIndex;
					canvas.drawBitmap(bmpComboNum[index], null, tmpRect, paint);
				}
				// The combo label is centred under the digits and grows only half as much
				// vertically as horizontally.
				tmpRect.left = (rectPlayArea.width()-buttonSize)/2 - comboIndex;
				tmpRect.top = rectPlayArea.top+buttonSize*11/4 - comboIndex/2;
				tmpRect.right = (rectPlayArea.width()+buttonSize)/2 + comboIndex;
				tmpRect.bottom = rectPlayArea.top+buttonSize*11/4+buttonSize/4 + comboIndex/2;
				canvas.drawBitmap(bmpCombo, null, tmpRect, paint);
			}
			if(comboIndex>0&&scenePart==2){
				comboIndex -= 3;
			}
			// Per button, play time drives the note level, using the frozen time while paused.
			// Levels 0..24 pick a marker frame, a level above 24 counts a miss and removes the
			// note, and any other value draws nothing.
			for(int i=0;i<16;i++){
				long time;
				if(scenePart == 2)	time = gamePlay.getPlayTime();
				else time = pausePlayTime;
				int showLevel = gamePlay.calculateNoteLevel(time, i);
				if(showLevel >= 0 && showLevel <=24){
					int alpha = 255;
					int displayPic = 0;
					// effect4Selected 1 plays the marker frames in reverse: level 3 shows frame
					// 21.
					if(CommonData.effect4Selected == 0) displayPic = showLevel;
					if(CommonData.effect4Selected == 1) displayPic = 24-showLevel;
					// effect1Selected 1 hides markers up to level 8 and fades them in over 9..14
					// (level 11 gives 127); 2 fades them out over 5..11 (level 8 gives 127) and
					// hides them above 11; 3 skips drawing markers while judging goes on.
					if(CommonData.effect1Selected == 1){
						if(showLevel<=8) alpha = 0;
						if(showLevel>8&&showLevel<15) alpha = (showLevel-8)*255/6;
						paint.setAlpha(alpha);
					}
					if(CommonData.effect1Selected == 2){
						if(showLevel>=5&&showLevel<=11) alpha = (11-showLevel)*255/6;
						if(showLevel>11) alpha = 0;
						paint.setAlpha(alpha);
					}
					if(CommonData.effect1Selected != 3){
						canvas.drawBitmap(bmpMarker[displayPic], rectButton[i].left, rectButton[i].top, paint);
					}
					if(CommonData.effect1Selected == 1 || CommonData.effect1Selected == 2){
						if(alpha!=255) paint.setAlpha(255);
					}
				}
				if(showLevel > 24){
					gamePlay.addMissHit();
					gamePlay.deleteNote(time, i);
				}
				// With effect6Selected 1 the scene plays itself: a note reaching level 15 or 16 is
				// judged perfect and removed here, while input stops judging touches.
				if(CommonData.effect6Selected == 1 && (showLevel ==15||showLevel==16)){
					gamePlay.addPerfectHit();
					judgeEffectPos[i] = time;
					judgeEffectType[i] = 1;
					gamePlay.deleteNote(time, i);
					comboIndex = 9;
				}
				// Buttons with no judgment, or one recorded at play time 0, draw nothing. The
				// animation advances one frame every 40 ms over 15 frames: 200 ms after the hit
				// shows frame 5, and from 600 ms on nothing is drawn.
				if(judgeEffectPos[i]==0||judgeEffectType[i]==0) continue;
				int judgeLevel = (int)((time - judgeEffectPos[i])/40);
				if(judgeLevel < 0||judgeLevel> 14) continue;
				switch(judgeEffectType[i]){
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
		
		// Results: during the first 500 ms the final combo fades out (alpha 255 at 0, 128 at 250)
		// and score is set to basic plus bonus, which starts the count-up to the total.
		if(scenePart == 3){
			if(!inScene){
				inScene = true;
				partStartTime = System.currentTimeMillis();
			}
			partTime = System.currentTimeMillis() - partStartTime;
			if(partTime>=0&&partTime<500){
				if(gamePlay.comboNum>4){
					paint.setAlpha(255-(int)partTime*255/500);
					tmpStr = String.valueOf(gamePlay.comboNum);
					for(int i=0;i<tmpStr.length();i++){
						int index = Integer.parseInt(tmpStr.substring(i,i+1));
						tmpRect.left = (rectPlayArea.width()-buttonSize*tmpStr.length())/2+buttonSize*i;
						tmpRect.top = rectPlayArea.top+buttonSize*5/4;
						tmpRect.right = (rectPlayArea.width()-buttonSize*tmpStr.length())/2+buttonSize*i+buttonSize;
						tmpRect.bottom = rectPlayArea.top+buttonSize*5/4+buttonSize*3/2;
						canvas.drawBitmap(bmpComboNum[index], null, tmpRect, paint);
					}
					tmpRect.left = (rectPlayArea.width()-buttonSize)/2;
					tmpRect.top = rectPlayArea.top+buttonSize*11/4;
					tmpRect.right = (rectPlayArea.width()+buttonSize)/2;
					tmpRect.bottom = rectPlayArea.top+buttonSize*11/4+buttonSize/4;
					canvas.drawBitmap(bmpCombo, null, tmpRect, paint);
					paint.setAlpha(255);
				}
				score = gamePlay.getBasicScore()+gamePlay.getBonusScore();
			}
			// From 1300 ms the result board shows, except under autoplay where only the two menu
			// buttons appear. A rating of 999 draws the excellent banner alone; 0..5 draw the
			// cleared banner plus rating; any other value draws the failed banner plus rating, so
			// those values must stay within bmpRating's 0..7.
			if(partTime>=1300){
				if(CommonData.effect6Selected == 0){
					if(gamePlay.getRating()==999){
						canvas.drawBitmap(bmpExcellent, rectPlayArea.left, rectButton[4].top+4, paint);
					}else
					if(gamePlay.getRating()>=0&&gamePlay.getRating()<=5){
						canvas.drawBitmap(bmpCleared, rectPlayArea.left, rectButton[4].top, paint);
						canvas.drawBitmap(bmpRateTitle, null, rectButton[9], paint);
						canvas.drawBitmap(bmpRating[gamePlay.getRating()], null, rectButton[10], paint);
					}else{
						canvas.drawBitmap(bmpFailed, rectPlayArea.left, rectButton[4].top, paint);
						canvas.drawBitmap(bmpRateTitle, null, rectButton[9], paint);
						canvas.drawBitmap(bmpRating[gamePlay.getRating()], null, rectButton[10], paint);
					}
					// A full combo is shown when the current combo equals the note count.
					if(gamePlay.comboNum==gamePlay.noteNum){
						canvas.drawBitmap(bmpFullCombo, null, rectButton[0], paint);
					}
					if(showMacBest){
						canvas.drawBitmap(bmpMachineBest, null, rectButton[3], paint);
					}
				}
				// Buttons 14 and 15, the two right-hand buttons of the bottom row, become
				// play-again and back; input tests the same rectangles.
				canvas.drawBitmap(bmpPlayAgain, null, rectButton[14], paint);
				canvas.drawBitmap(bmpBack, null, rectButton[15], paint);
			}
		}
		
		// A button shows pressed for 30 ms of sceneTime after doButtonAction stamps it; the
		// pressed face is drawn over the light, the normal face over the shadow.
		for(int i=0;i<16;i++){
			if(buttonLight[i]>0&&sceneTime-buttonLight[i]<30){
				canvas.drawBitmap(bmpButtonLight, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButtonShadow, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButtonDown, rectButton[i].left, rectButton[i].top, paint);
			}else{
				canvas.drawBitmap(bmpButtonShadow, rectButton[i].left, rectButton[i].top, paint);
				canvas.drawBitmap(bmpButton, rectButton[i].left, rectButton[i].top, paint);
			}
		}
		// draw play area.
		canvas.drawBitmap(bmpDarkArea50, null, rectTechnical, paint);
		// Five 7-px bars at 8-px steps for perfect, great, good, poor and miss. Each bar's length
		// comes from GamePlay given the strip width less the 32-px label area, plus one pixel. A
		// bar is drawn only for a non-zero count, and the count's digits go over it.
		if(CommonData.effect6Selected == 0){
			canvas.drawBitmap(bmpTechnical, rectTechnical.left+1, rectTechnical.top+1, paint);
			if(gamePlay.perfectNum>0){
				paint.setColor(Color.rgb(255, 128, 0));
				canvas.drawRect(rectTechnical.left+32, rectTechnical.top+1, rectTechnical.left+33 + gamePlay.getPerfectPercentageSize(rectTechnical.width()-32), rectTechnical.top+8, paint);
			}
			tmpStr = String.valueOf(gamePlay.perfectNum);
			for(int i=0;i<tmpStr.length();i++){
				int index = Integer.parseInt(tmpStr.substring(i, i+1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left+32+i*6, rectTechnical.top+1, paint);
			}
			if(gamePlay.greatNum>0){
				paint.setColor(Color.rgb(0, 128, 0));
				canvas.drawRect(rectTechnical.left+32, rectTechnical.top+9, rectTechnical.left+33 + gamePlay.getGreatPercentageSize(rectTechnical.width()-32), rectTechnical.top+16, paint);
			}
			tmpStr = String.valueOf(gamePlay.greatNum);
			for(int i=0;i<tmpStr.length();i++){
				int index = Integer.parseInt(tmpStr.substring(i, i+1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left+32+i*6, rectTechnical.top+9, paint);
			}
			if(gamePlay.goodNum>0){
				paint.setColor(Color.BLUE);
				canvas.drawRect(rectTechnical.left+32, rectTechnical.top+17, rectTechnical.left+33 + gamePlay.getGoodPercentageSize(rectTechnical.width()-32), rectTechnical.top+24, paint);
			}
			tmpStr = String.valueOf(gamePlay.goodNum);
			for(int i=0;i<tmpStr.length();i++){
				int index = Integer.parseInt(tmpStr.substring(i, i+1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left+32+i*6, rectTechnical.top+17, paint);
			}
			if(gamePlay.poorNum>0){
				paint.setColor(Color.rgb(128, 0, 255));
				canvas.drawRect(rectTechnical.left+32, rectTechnical.top+25, rectTechnical.left+33 + gamePlay.getPoorPercentageSize(rectTechnical.width()-32), rectTechnical.top+32, paint);
			}
			tmpStr = String.valueOf(gamePlay.poorNum);
			for(int i=0;i<tmpStr.length();i++){
				int index = Integer.parseInt(tmpStr.substring(i, i+1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left+32+i*6, rectTechnical.top+25, paint);
			}
			if(gamePlay.missNum>0){
				paint.setColor(Color.RED);
				canvas.drawRect(rectTechnical.left+32, rectTechnical.top+33, rectTechnical.left+33 + gamePlay.getMissPercentageSize(rectTechnical.width()-32), rectTechnical.top+40, paint);
			}
			tmpStr = String.valueOf(gamePlay.missNum);
			for(int i=0;i<tmpStr.length();i++){
				int index = Integer.parseInt(tmpStr.substring(i, i+1));
				canvas.drawBitmap(bmpTechNum[index], rectTechnical.left+32+i*6, rectTechnical.top+33, paint);
			}
		}
		if(CommonData.effect6Selected == 1){
			canvas.drawBitmap(bmpAutoPlay, null, rectAutoPlay, paint);
		}
		

		canvas.drawBitmap(bmpScoreBg, null, rectScore, paint);
		// While playing, the box shows only the basic score; the bonus enters at results.
		if(scenePart == 2) score = gamePlay.getBasicScore();
		
		// Count-up step: 30% of the remaining gap, at least 9, clamped at the target. From 0
		// toward 1000 the shown values run 300, 510, 657, 759, and a gap of 20 still moves by 9.
		if(displayScore<score){
			int par = (score-displayScore)*3/10;
			if(par<9) par = 9;
			displayScore += par;
			if(displayScore>score) displayScore = score;
		}
		// Under autoplay the target is shown directly during play and eased only on the results
		// screen.
		if(CommonData.effect6Selected == 0) tmpStr = String.valueOf(displayScore);
		if(CommonData.effect6Selected == 1){
			if(scenePart == 3) tmpStr = String.valueOf(displayScore);
			else tmpStr = String.valueOf(score);
		}
		// The box holds seven digits: slots before the number's length show dark zeros, so 12345
		// fills slots 0 and 1 with dark zeros and its digits take slots 2..6 at 36-px steps.
		// Digits turn gold once the displayed score reaches 700000.
		for(int i=0;i<7-tmpStr.length();i++){
			canvas.drawBitmap(bmpScoreDarkZero, rectScore.left+1+i*36, rectScore.top, paint);
		}
		for(int i=7-tmpStr.length();i<7;i++){
			// i-(7-length) maps a slot back to a position in the string.
			int index = Integer.parseInt(tmpStr.substring(i-(7-tmpStr.length()),i-(7-tmpStr.length())+1));
			if(displayScore>=700000) canvas.drawBitmap(bmpScoreGold[index], rectScore.left+1+i*36, rectScore.top, paint);
			else canvas.drawBitmap(bmpScore[index], rectScore.left+1+i*36, rectScore.top, paint);
		}
		// Bonus gauge of 50 two-pixel ticks at 5-px steps, one per 2000 bonus points, so 10000
		// bonus lights ticks 0..4. At exactly 100000 all 50 are lit with a red channel that cycles
		// with partTime.
		for(int i=0;i<50;i++){
			if((i+1)*2000<=gamePlay.getBonusScore()){
				if(gamePlay.getBonusScore()==100000){
					paint.setColor(Color.rgb(((int)partTime)%255, 255, 255));
					canvas.drawRect(rectScore.left+3+i*5, rectScore.bottom-13, rectScore.left+5+i*5, rectScore.bottom-3, paint);
				}else{
					paint.setColor(Color.RED);
					canvas.drawRect(rectScore.left+3+i*5, rectScore.bottom-13, rectScore.left+5+i*5, rectScore.bottom-3, paint);
				}
			}
		}
		
		// Song strip: the 64-px analyser picture sits at the left and the song name starts 71 px
		// in.
		canvas.drawBitmap(bmpDarkArea50, null, rectSongInfo, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(28f);
		int tSize = CommonData.extSongSelected.length();
		// The measured text height centres the name within 40 px: half of 40 minus that height is
		// added to the baseline offset from GetTextBaseLine.
		paint.getTextBounds(CommonData.extSongSelected, 0, tSize, tmpRect);
		canvas.drawText(CommonData.extSongSelected, rectSongInfo.left+71, rectSongInfo.top+DmlUIUtility.GetTextBaseLine(paint, tmpRect.height())+(40-tmpRect.height())/2, paint);
		
		canvas.drawBitmap(bmpAnalyserPic, rectSongInfo.left, rectSongInfo.top, paint);
		// An effect setting of 0 draws no icon; value n draws entry n-1.
		if(CommonData.effect1Selected > 0) canvas.drawBitmap(bmpEffect1[CommonData.effect1Selected-1], null, rectEffect1, paint);
		if(CommonData.effect2Selected > 0) canvas.drawBitmap(bmpEffect2[CommonData.effect2Selected-1], null, rectEffect2, paint);
		if(CommonData.effect3Selected > 0) canvas.drawBitmap(bmpEffect3[CommonData.effect3Selected-1], null, rectEffect3, paint);
		if(CommonData.effect4Selected > 0) canvas.drawBitmap(bmpEffect4[CommonData.effect4Selected-1], null, rectEffect4, paint);
		if(CommonData.effect5Selected > 0) canvas.drawBitmap(bmpEffect5[CommonData.effect5Selected-1], null, rectEffect5, paint);
		
		// The dark 8-px gutters are drawn over the board after the buttons: five full-height
		// strips at x = left+(buttonSize+8)*i, then for each of the four columns five horizontal
		// bars between and around the rows. With buttonSize 110 the strips start at 0, 118, 236,
		// 354 and 472.
		for(int i=0;i<5;i++){
			tmpRect.left = rectPlayArea.left + (buttonSize+8)*i;
			tmpRect.top = rectPlayArea.top;
			tmpRect.right = rectPlayArea.left+8 + (buttonSize+8)*i;
			tmpRect.bottom = rectPlayArea.bottom;
			canvas.drawBitmap(bmpDarkArea75, null, tmpRect, paint);
		}
		for(int x=0;x<4;x++){
			for(int y=0;y<5;y++){
				tmpRect.left = rectPlayArea.left+8 + (buttonSize+8)*x;
				tmpRect.top = rectPlayArea.top + (buttonSize+8)*y;
				tmpRect.right = rectPlayArea.left + (buttonSize+8)*(x+1);
				tmpRect.bottom = rectPlayArea.top+8 + (buttonSize+8)*y;
				canvas.drawBitmap(bmpDarkArea75, null, tmpRect, paint);
			}
		}
		// The pause panel is drawn last, over a dark layer across the whole screen.
		if(scenePart == 4){
			canvas.drawBitmap(bmpDarkArea50, null, rectBackground, paint);
			canvas.drawBitmap(bmpPause, null, rectPause, paint);
		}
		
	}
	
	/**
	 * Judges one press of touchButton at play time time, unless paused. A level of -1 from
	 * GamePlay means no note to judge, and results outside 0..3 fall through the switch untouched.
	 */
	private void doButtonAction(int touchButton, int time){
		if(scenePart != 4){
			// Stamped before judging, so the button lights even when no note is due.
			buttonLight[touchButton] = System.currentTimeMillis() - sceneStartTime;
			int level = gamePlay.calculateInputLevel(time, touchButton);
			if(level == -1) return;
			int hitJudgeResult = gamePlay.noteHitJudge(level);
			// effect5Selected 1 reverses the scale: perfect and poor swap, and so do great and
			// good.
			if(hitJudgeResult >=0 && hitJudgeResult <= 3){
				if(CommonData.effect5Selected == 1) hitJudgeResult = 3 - hitJudgeResult;
			}
			// 0 perfect, 1 great, 2 good, 3 poor
			switch(hitJudgeResult){
			case 0:
				gamePlay.addPerfectHit();
				judgeEffectPos[touchButton] = time;
				judgeEffectType[touchButton] = 1;
				gamePlay.deleteNote(time, touchButton);
				comboIndex = 9;
				break;
			case 1:
				// effect3Selected 2 counts a great as poor, and any non-zero effect3Selected below
				// counts a good as poor. Poors never start the combo pulse.
				if(CommonData.effect3Selected == 2){
					gamePlay.addPoorHit();
					judgeEffectPos[touchButton] = time;
					judgeEffectType[touchButton] = 4;
					gamePlay.deleteNote(time, touchButton);
				}
				else{
					gamePlay.addGreatHit();
					judgeEffectPos[touchButton] = time;
					judgeEffectType[touchButton] = 2;
					gamePlay.deleteNote(time, touchButton);
					comboIndex = 9;
				}
				break;
			case 2:
				if(CommonData.effect3Selected > 0){
					gamePlay.addPoorHit();
					judgeEffectPos[touchButton] = time;
					judgeEffectType[touchButton] = 4;
					gamePlay.deleteNote(time, touchButton);
				}
				else{
					gamePlay.addGoodHit();
					judgeEffectPos[touchButton] = time;
					judgeEffectType[touchButton] = 3;
					gamePlay.deleteNote(time, touchButton);
					comboIndex = 9;
				}
				break;
			case 3:
				gamePlay.addPoorHit();
				judgeEffectPos[touchButton] = time;
				judgeEffectType[touchButton] = 4;
				gamePlay.deleteNote(time, touchButton);
				break;
			}
		}
	}

	/**
	 * Recycles the bitmaps loaded in initialize and releases the player, so run must not be called
	 * afterwards.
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
		for(int i=0;i<bmpMarker.length;i++) bmpMarker[i].recycle();
		for(int i=0;i<bmpPerfect.length;i++) bmpPerfect[i].recycle();
		for(int i=0;i<bmpGreat.length;i++) bmpGreat[i].recycle();
		for(int i=0;i<bmpGood.length;i++) bmpGood[i].recycle();
		for(int i=0;i<bmpPoor.length;i++) bmpPoor[i].recycle();
		for(int i=0;i<bmpScore.length;i++) bmpScore[i].recycle();
		for(int i=0;i<bmpScoreGold.length;i++) bmpScoreGold[i].recycle();
		bmpScoreDarkZero.recycle();
		bmpScoreBg.recycle();
		bmpCombo.recycle();
		for(int i=0;i<bmpComboNum.length;i++) bmpComboNum[i].recycle();
		for(int i=0;i<bmpTechNum.length;i++) bmpTechNum[i].recycle();
		bmpLevel.recycle();
		for(int i=0;i<bmpLevelNum.length;i++) bmpLevelNum[i].recycle();
		bmpReady.recycle();
		bmpGo.recycle();
		bmpCleared.recycle();
		bmpFailed.recycle();
		bmpExcellent.recycle();
		bmpRateTitle.recycle();
		for(int i=0;i<bmpRating.length;i++) bmpRating[i].recycle();
		bmpFullCombo.recycle();
		bmpMachineBest.recycle();
		bmpPlayAgain.recycle();
		bmpBack.recycle();
		bmpStartHere.recycle();
		for(int i=0;i<bmpEffect1.length;i++) bmpEffect1[i].recycle();
		for(int i=0;i<bmpEffect2.length;i++) bmpEffect2[i].recycle();
		for(int i=0;i<bmpEffect3.length;i++) bmpEffect3[i].recycle();
		for(int i=0;i<bmpEffect4.length;i++) bmpEffect4[i].recycle();
		for(int i=0;i<bmpEffect5.length;i++) bmpEffect5[i].recycle();
		bmpPause.recycle();
		bmpAnalyserPic.recycle();
		bmpAutoPlay.recycle();
		player.release();
	}
	
	@Override
	public void input(MotionEvent event){
		// Play time is sampled once, so every button hit by this event is judged at the same
		// moment.
		int time = gamePlay.getPlayTime();
		// Only the pointer that goes down presses, and each button at most once per press.
		int action = event.getActionMasked();
		// Judging touches is off under autoplay. The five points lie 8 px around the touch, so a
		// touch in the middle of an 8-px gap reaches the buttons on both sides, and the pressed
		// array keeps one touch from judging any button twice.
		if(CommonData.effect6Selected == 0 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)){	
			boolean[] pressed = new boolean[16];
			int i = event.getActionIndex();
			int tchX = (int) event.getX(i);
			int tchY = (int) event.getY(i);
			// four corners and the centre of the touch point
			int[] tgX = {tchX-8, tchX+8, tchX, tchX-8, tchX+8};
			int[] tgY = {tchY-8, tchY-8, tchY, tchY+8, tchY+8};
			for(int k=0;k<5;k++){
				for(int j=0;j<16;j++){
					if(DmlTouchUtility.pointInRect(tgX[k], tgY[k], rectButton[j]) && !pressed[j]){
						pressed[j] = true;
						if(scenePart != 4) doButtonAction(j,time);
					}
				}
			}
		}
		// The results menu opens 1300 ms into part 3, when its buttons are drawn. Only the primary
		// pointer counts: the first event that is not its UP, a down or a move, uses up
		// isTouchAvailable and does one hit test, and lifting that pointer re-arms it.
		if(scenePart == 3 && partTime>=1300){
			if(event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP){
				isTouchAvailable = true;
			}else{
				if(event.getActionIndex() > 0) return;
				if(!isTouchAvailable) return;
				isTouchAvailable = false;
				int tchX = (int) event.getX(0);
				int tchY = (int) event.getY(0);
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectButton[14])){
					// Play again requests this scene as the next one; back requests the song
					// select scene.
					CommonData.nextScene = "ExternGame";
					CommonData.currSceneState = SceneState.Exchange;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectButton[15])){
					CommonData.nextScene = "ExternSongSelect";
					CommonData.currSceneState = SceneState.Exchange;
				}
			}
		}
		// The pause menu uses the same one-shot gate; entry 0 requests this scene again and entry
		// 1 song select, and no touch here resumes play.
		if(scenePart == 4){
			if(event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP){
				isTouchAvailable = true;
			}else{
				if(event.getActionIndex() > 0) return;
				if(!isTouchAvailable) return;
				isTouchAvailable = false;
				int tchX = (int) event.getX(0);
				int tchY = (int) event.getY(0);
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectPauseButton[0])){
					CommonData.nextScene = "ExternGame";
					CommonData.currSceneState = SceneState.Exchange;
				}
				if(DmlTouchUtility.pointInRect(tchX, tchY, rectPauseButton[1])){
					CommonData.nextScene = "ExternSongSelect";
					CommonData.currSceneState = SceneState.Exchange;
				}
			}
		}
	}
	
	/**
	 * Song duration in ms from the prepared player; it stays 0 if any preparing step threw, which
	 * run uses to skip playback and to end play after 2000 ms.
	 */
	int mediaLen = 0;
	/**
	 * Play time captured on pausing; run draws notes and judgment frames at this time while in
	 * part 4.
	 */
	int pausePlayTime = 0;
	@Override
	public void backPressed(){
		// Back only acts during play: it pauses the player and freezes the note time. From part 4
		// the scene leaves only through the pause menu.
		if(scenePart == 2){
			player.pause();
			pausePlayTime = gamePlay.getPlayTime();
			scenePart = 4;
			inScene = false;
		}
	}

}
