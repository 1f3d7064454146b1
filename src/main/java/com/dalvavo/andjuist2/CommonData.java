/*
 * Static state shared by the scenes and classes shown here. ConfigManager loads and saves
 * diffSelected, markerSelected, buttonPosSelected, musicDelay and bgSelectedFile. ExternSong reads
 * outerDataPath and effect2Selected. GamePlay reads gameMode, effect2Selected and musicDelay.
 * ConfigManager builds its file path from innerDataPath only once, when that class is first used,
 * so innerDataPath has to be set before then.
 */
package com.dalvavo.andjuist2;

import android.content.res.Resources;

import com.dalvavo.utilities.DmlBaseScene;

public class CommonData {
	
	//游戏模式
	public static int		gameMode = 0;			//Andjuist2游戏模式 0=内置模式 1=外包模式
	/**
	 * Set only by code not shown here; nothing in these files reads it.
	 */
	public static boolean	noSDCard = false;		//(是否没有SDCard？)
	public static boolean	noExtraPatterns = false;//(外包模式内无文件)
	
	public static String[]	markerList = {"flower", "ripples", "thundergate", "knit"};	//标记列表
	public static String[]	bgList;					//背景列表
	public static int		songPageNum = 0;		//当前选择的歌单页码
	public static String	songSelected = "";		//当前选择的歌曲名
	public static int		diffSelected = 0;		//当前选择的难度
	public static String[]	songList;				//歌曲列表
	public static String[]	extSongList;			//外包谱面列表
	public static String	extSongSelected = "";	//当前选择的外包谱面名
	
	//特效选择
	public static int		effect1Selected = 0;
	/**
	 * Remaps chart cells: 1 flips rows, 2 flips columns, 3 does both (ExternSong), and 4 randomly
	 * reorders the 16 cell lists (GamePlay.loadPattern). Any other value leaves the layout
	 * unchanged.
	 */
	public static int		effect2Selected = 0;
	public static int		effect3Selected = 0;
	public static int		effect4Selected = 0;
	public static int		effect5Selected = 0;
	public static int		effect6Selected = 0;
	/**
	 * Added in milliseconds to each note's distance in GamePlay, so a positive value moves the
	 * judging window later by that amount.
	 */
	public static int		musicDelay = 0;			//音乐延迟
	public static int		markerSelected = 0;		//选择的标记
	public static int		buttonPosSelected = 0;
	public static int		bgSelected = 0;			//选择的背景
	public static String	bgSelectedFile = "";	//背景文件名
	
	//公共部分
	public static ScreenManager screenManager;		//画面管理器
	public static Resources	sysResources;			//系统资源管理器
	public static String	nextScene = "";			//下一场景
	public static DmlBaseScene.SceneState	currSceneState = DmlBaseScene.SceneState.Run;	//当前场景状态
	public static int		selectLastPage = 1;		//选歌画面的最后选择页面
	public static int		extSelectLastPage = 1;	//选谱画面的最后选择页面

	//路径部分
	public static String	innerDataPath = "";		//内置数据的路径
	/**
	 * External charts are opened from the ext_pts subfolder of this path.
	 */
	public static String	outerDataPath = "";		//外部数据的路径
}
