/*
 * Runs the game as a full-screen activity: onCreate sets up the window and data paths, checks the
 * screen size, and then either shows a GameView or a blocking error dialog. GameView loads
 * settings and high scores, scans the external data folders into CommonData lists, and when its
 * surface is created it starts at SplashScene with an UpdateThread. That thread draws the current
 * scene while CommonData.currSceneState is Run. When a scene sets Exchange, it draws a loading
 * image, disables touch under the holder lock, releases the old scene, builds the one named by
 * CommonData.nextScene, initialises it and returns to Run. Touch and back events reach the current
 * scene under the same lock.
 */
package com.dalvavo.andjuist2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.dalvavo.utilities.DmlBaseScene;
import com.dalvavo.utilities.DmlResLoader;

import java.io.File;
import java.util.ArrayList;

public class MainContainer extends Activity {
	
	/**
	 * Stays null when a check fails, because the view is then never built.
	 */
	GameView gameView;
	boolean playable = true;
	/**
	 * Each failed check overwrites this, so when both checks fail only the screen-size message is
	 * shown.
	 */
	String errorStr = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Makes the hardware volume keys change the music stream, not the ringer.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        try {
	        // getExternalFilesDir returns null when external storage is unavailable, so getPath
	        // throws and is caught here.
	        CommonData.outerDataPath = getExternalFilesDir(null).getPath();
        } catch (Exception ex) {
        	playable = false;
        	errorStr = "无法取得存储卡中的数据资料。请确认已经正确安装了数据包。若您已经打开系统的USB存储设备，请先关闭。";
        }
        // HighScoreManager builds its file path from innerDataPath when that class is first used,
        // in the GameView constructor, so this must be set before then.
        CommonData.innerDataPath = getFilesDir().getPath();
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // Both dimensions must pass; for example, a 720x480 display fails on height.
        if(display.getHeight() < 760 || display.getWidth() < 480) {
        	playable = false;
        	errorStr = "屏幕分辨率不足。Andjuist Extend需要屏幕分辨率至少为800x480";
        }
        
        if(playable) {
        	gameView = new GameView(this);
        	setContentView(gameView);
        }
        else {
        	// The dialog can't be cancelled, so its only way out is the button, which kills the
        	// process.
        	AlertDialog ad = new AlertDialog.Builder(this)
	        .setTitle("发生错误")
	        .setMessage(errorStr)
	        .setCancelable(false)
	        .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
	        })
	        .create();
        	ad.show();
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the activity ends the process, so every launch starts again from onCreate and
		// the splash scene.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onBackPressed() {
		gameView.sceneBackPressed();
	}
	
	class GameView extends SurfaceView implements SurfaceHolder.Callback {
		
		SurfaceHolder holder;
		Canvas canvas;
		boolean isRunning;
		Paint paint;
		
		DmlBaseScene currentScene = null;
		
		/**
		 * Cleared by UpdateThread during a scene swap, so touch and back events are dropped until
		 * the new scene is initialised.
		 */
		public boolean touchingEnabled = true;
		/**
		 * True only while a handler is inside the current scene's input or backPressed call.
		 */
		public boolean isTouchProcessing = false;
		
		Bitmap bmpLoading;
		Rect rectLoading;
		
		public GameView(Context context) {
			super(context);
			
			Display display = getWindowManager().getDefaultDisplay();
			// Scenes take their full-screen rectangle from this, as SplashScene does.
			CommonData.screenManager = new ScreenManager(display.getWidth(), display.getHeight());
			CommonData.sysResources = getResources();
			
			holder = getHolder();
			holder.addCallback(this);
			
			paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setAntiAlias(true);
			
			ConfigManager.readConfig();
			HighScoreManager.readHighScoreFromFile();
			
			// An empty .nomedia file keeps Android's media scanner out of these folders. If a
			// folder is missing, createNewFile throws, and the later files in this block are
			// skipped.
			File sngFd = new File(CommonData.outerDataPath + "/songs/.nomedia");
			File bgFd = new File(CommonData.outerDataPath + "/play_bgs/.nomedia");
			File extFd = new File(CommonData.outerDataPath + "/ext_pts/.nomedia");
			
			try {
				if(!sngFd.exists()) sngFd.createNewFile();
				if(!bgFd.exists()) bgFd.createNewFile();
				if(!extFd.exists()) extFd.createNewFile();
			} catch(Exception ex) {
			}
			
			// Each subdirectory of songs becomes one entry. If songs is missing, listFiles returns
			// null, the loop throws, and songList ends up null.
			try {
				File songPath = new File(CommonData.outerDataPath + "/songs");
				File songPacks[] = songPath.listFiles();
				ArrayList<String> songList = new ArrayList<String>();
				for(File f:songPacks) {
					if(f.isDirectory()) songList.add(f.getName());
				}
				// With no entries found, CommonData.songList keeps whatever value it already had.
				if(songList.size() > 0) {
					CommonData.songList = new String[songList.size()];
					songList.toArray(CommonData.songList);
				}
			} catch(Exception ex) {
				CommonData.songList = null;
			}
			
			try {
				File songPath = new File(CommonData.outerDataPath + "/ext_pts");
				File songPacks[] = songPath.listFiles();
				ArrayList<String> songList = new ArrayList<String>();
				// Only names ending in .txt are kept, and the match is case-sensitive.
				for(File f:songPacks) {
					if(f.getName().endsWith(".txt")) songList.add(f.getName());
				}
				if(songList.size() > 0) {
					CommonData.extSongList = new String[songList.size()];
					songList.toArray(CommonData.extSongList);
				}
			} catch(Exception ex) {
				CommonData.extSongList = null;
			}
			
			try {
				File bgPath = new File(CommonData.outerDataPath + "/play_bgs");
				File bgPics[] = bgPath.listFiles();
				ArrayList<String> bgList = new ArrayList<String>();
				for(File f:bgPics) {
					// Extension matching is case-sensitive, so a name like "a.JPG" is skipped.
					if(f.getName().endsWith(".jpg") || f.getName().endsWith(".png") || f.getName().endsWith(".bmp")) bgList.add(f.getName());
				}
				if(bgList.size() > 0) {
					CommonData.bgList = new String[bgList.size()];
					bgList.toArray(CommonData.bgList);
				}
			} catch(Exception ex) {
				CommonData.bgList = null;
			}
			
			bmpLoading= DmlResLoader.loadBitmapFromAssets(CommonData.sysResources.getAssets(), "sys_image/cm_loading.png", 200, 50);
			// Puts the 200x50 loading image 16 px in from the bottom-right corner; on an 800x480
			// screen it lands at (584,414)-(784,464).
			rectLoading = new Rect(display.getWidth()-216, display.getHeight()-66, display.getWidth()-16, display.getHeight()-16);
			
		}
		
		public void sceneBackPressed() {
			// Holds the same lock as onTouchEvent, so the update thread cannot block input and
			// swap scenes between the check and the call.
			synchronized (holder) {
				if(touchingEnabled) {
					isTouchProcessing = true;
					currentScene.backPressed();
					isTouchProcessing = false;
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			// Must be true before the thread starts, or its loop exits at once.
			isRunning = true;
			currentScene = new SplashScene();
			currentScene.initialize();
			updateThread = new UpdateThread();
			updateThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			synchronized (holder) {
				if(touchingEnabled) {
					isTouchProcessing = true;
					currentScene.input(evt);
					isTouchProcessing = false;
				}
			}
			return true;
		}
		
		/**
		 * 场景更新与绘制线程，负责场景切换
		 */
		class UpdateThread extends Thread implements Runnable {
			
			@Override
			public void run() {
				while (isRunning) {
					// Frames are drawn back to back with no pause between loop passes.
					if(CommonData.currSceneState == DmlBaseScene.SceneState.Run) {
						Canvas canvas = holder.lockCanvas();
						currentScene.run(canvas, paint);
						holder.unlockCanvasAndPost(canvas);
					}
					if(CommonData.currSceneState == DmlBaseScene.SceneState.Exchange) {
						Canvas canvas = holder.lockCanvas();
						// The loading screen is redrawn on every pass while the state stays
						// Exchange.
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(bmpLoading, null, rectLoading, paint);
						holder.unlockCanvasAndPost(canvas);
						// Taken under the input lock: once it is set, no input handler is running
						// or can start.
						synchronized (holder) {
							touchingEnabled = false;
						}
						// If an input handler is still marked as running, the swap waits for a
						// later pass, since the state stays Exchange.
						if(!isTouchProcessing) {
							// The old scene is released before the next one is built, so its
							// resources are freed first.
							currentScene.release();
							if(CommonData.nextScene == "SongSelect") {
								currentScene = new SongSelectScene();
							}
							else if(CommonData.nextScene == "Game") {
								currentScene = new GameScene();
							}
							else if(CommonData.nextScene == "ExternSongSelect") {
								currentScene = new ExternSongSelectScene();
							}
							else if(CommonData.nextScene == "ExternGame") {
								currentScene = new ExternGameScene();
							}
							else {
								currentScene = new SplashScene();
							}
							currentScene.initialize();
							// Set only after initialize, so run is never called on a scene that
							// isn't ready.
							CommonData.currSceneState = DmlBaseScene.SceneState.Run;
							touchingEnabled = true;
							System.gc();
						}
					}
				}
			}
		}
		UpdateThread updateThread;
	}
}
