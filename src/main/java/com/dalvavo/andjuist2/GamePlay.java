/*
 * Loads a chart into 16 cell queues of note times, judges hits against them, and accumulates the
 * results into a score. setPlayStart fixes the time reference and getPlayTime measures elapsed
 * time from it. calculateInputLevel turns the gap to a cell's head note into a 40 ms level,
 * noteHitJudge maps that level to a judgement, and deleteNote removes the head note. The add*Hit
 * methods update the counts, the combo and gradeNum. From these, getBasicScore (up to 900000) and
 * getBonusScore (up to 100000) produce the score that getRating grades.
 */
package com.dalvavo.andjuist2;

import java.util.ArrayList;
import java.util.Random;

public class GamePlay {
	/**
	 * Counted once when the chart is loaded, so percentages and scores are measured against all
	 * notes, even after deleteNote has removed some.
	 */
	int							noteNum = 0;	//谱面音符总数量
	public int					perfectNum = 0;	//完美按键数
	public int					greatNum = 0;	//很好按键数
	public int					goodNum = 0;	//不错按键数
	public int					poorNum = 0;	//差劲按键数
	public int					missNum = 0;	//错失按键数
	public int					comboNum = 0;	//连续按键数
	public int					maxComboNum = 0;//最大连续按键数
	/**
	 * Changes by +2048 for perfect or great, +1024 for good, and −8192 for poor or miss; it can go
	 * negative.
	 */
	public int					gradeNum = 0;

	/**
	 * System-clock milliseconds at which play time is 0.
	 */
	protected long				playStart = 0;		//场景开始时间（包括延迟）
	
	ArrayList<ArrayList<Integer>>	pattern;		//加载的谱面信息
	int difficultySelected;		//已选择的难度
	String						identifier;		//载入的谱面文件

	
	//构造函数
	public GamePlay(String id){
		identifier = id;
		// Loading happens in the constructor, so the pattern is ready as soon as the object
		// exists.
		loadPattern();
	}
	
	//谱面读取
	protected void loadPattern(){
		if(CommonData.gameMode == 0){
			SongInfo si = new SongInfo(identifier);
			si.fromPackForPattern();
			pattern = si.pattern;
		}
		else{
			ExternSong es = new ExternSong(identifier);
			es.fromFile();
			pattern = es.pattern;
		}
		
		// Sums the notes before any shuffle, which only moves whole lists, so the total stays
		// valid.
		for(int i=0; i<16; i++)	noteNum += pattern.get(i).size();
		
		/**
		 * 随机打乱按键位置
		 */
		if(CommonData.effect2Selected == 4){
			Random random = new Random();
			// Each round copies list 0, inserts the copy at index 1-16 of the 17-entry list, then
			// removes index 0. Inserting at 1 changes nothing; inserting at 16 moves list 0 to
			// cell 15 and shifts the other lists down by one cell.
			for(int k=0;k<20;k++){//20次随机交换
				/**
				 * 		把第一个列表的副本插入到随机位置，然后删掉第一个
				 */
				ArrayList<Integer> tmp=new ArrayList<Integer>();//缓冲的列表
				for(int i=0;i<pattern.get(0).size();i++){
					tmp.add(pattern.get(0).get(i));
				}
				int rnd = random.nextInt(16)+1;	//获得1-16的随机数
				pattern.add(rnd, tmp);			//把缓冲的第1个拿来放在随机位置以制造交换	
				pattern.remove(0);				//删除第一个
			}
			return;
		}
	}

	//判断出哪里打到了
	public int noteHitJudge(int hitLevel){
		// Stays -1 for levels outside 0-24, meaning the input is not judged.
		int judgedResult = -1;
		//一个等级约等于40ms
		
		//perfect
		if(hitLevel==15 || hitLevel==16){
			judgedResult = 0;
		}
		//great
		else if (hitLevel==14 || hitLevel==17){
			// Great is 40-79 ms early (level 14) or 80-119 ms late (level 17).
			judgedResult = 1;
		}
		//good
		else if (hitLevel==13 || hitLevel==12 || hitLevel==18 || hitLevel==19){
			// Good is 80-159 ms early (levels 13 and 12) or 120-199 ms late (levels 18 and 19).
			judgedResult = 2;
		}
		//其余有效范围
		else if ((hitLevel>=20 && hitLevel<=24) || (hitLevel>=0 && hitLevel<=11) ){
			// Poor is 160-639 ms early (levels 11 down to 0) or 200-399 ms late (levels 20-24).
			judgedResult = 3;
		}
		return judgedResult;
	}
	
	//全打中时
	protected void processPositiveHit(){
		comboNum++;
		if(comboNum>maxComboNum) maxComboNum=comboNum;
	}
	
	//失败时
	protected void processNegativeHit(){
		comboNum = 0;
	}
	
	//将要开始的音件的位置(0-15)
	public ArrayList<Integer> findWhereToStart(){
		ArrayList<Integer> result = new ArrayList<Integer>();
		// Acts as a larger-than-any-time sentinel: if every cell is empty, the result list is
		// empty.
		int timePoint = 999999;
		
		for(int i=0;i<16;i++){
			if(pattern.get(i).size() != 0){
				if(timePoint > pattern.get(i).get(0)) {
					timePoint = pattern.get(i).get(0);
				}
			}
		}
		
		// Every cell whose head note has the earliest time is returned, so simultaneous notes come
		// back together.
		for(int i=0;i<16;i++){
			if(pattern.get(i).size() != 0){
				if(pattern.get(i).get(0) == timePoint){
					result.add(i);
				}
			}
		}
		
		return result;
	}

	//按照当前时间计算该位置下一个音符的等级
	public int calculateNoteLevel(long playTime,int index){
		int returnVal = -1;	//音符等级
		if(pattern.get(index).size()==0){
			//该位置已无音符
			returnVal = -1;
		}else{
			// Uses only the head of the cell's list; a positive distance means the note is still
			// ahead.
			int distance = (int) (pattern.get(index).get(0) - playTime + CommonData.musicDelay); //准备时间与延迟之差
			// Integer division truncates toward zero, so distance -39..39 gives 15; for example, a
			// note 100 ms ahead with no delay gives 15 − 2 = 13.
			returnVal = 15-distance/40;
		}
		return returnVal;
	}
	
	//按照当前时间计算该位置输入的判定等级
	public int calculateInputLevel(long playTime,int index){
		// Same formula as calculateNoteLevel; the result is the level that noteHitJudge expects.
		int returnVal = -1;	//判定等级
		if(pattern.get(index).size()==0){
			//该位置已无音符
			returnVal = -1;
		}else{
			int distance = (int) (pattern.get(index).get(0) - playTime + CommonData.musicDelay); //准备时间与延迟之差
			returnVal = 15-distance/40;
		}
		return returnVal;
	}
	
	//删除已判定的音符
	public void deleteNote(long playProcess, int index){
		// Nothing is removed while play time is 0 or negative, for example during the lead-in set
		// by setPlayStart.
		if(pattern.get(index).size()>0 && playProcess>0){
			pattern.get(index).remove(0);
		}			
	}
	
	
	//设定开始时间
	public void setPlayStart(int time){
		long nowTime = System.currentTimeMillis();
		// A positive time puts the reference in the future, so getPlayTime stays negative for that
		// many milliseconds.
		playStart = nowTime + time;
	}
	//更新开始时间
	public void startTimeUpdate(){
		// Each call moves the reference 3 ms later, lowering getPlayTime by 3.
		playStart += 3;
	}
	
	
	//读取音乐播放时间
	public int getPlayTime(){
		long now = System.currentTimeMillis();
		int tm =(int) (now-playStart);
		return tm;
	}
	
	
	public void addPerfectHit(){
		perfectNum++;
		processPositiveHit();
		gradeNum += 2048;
	}
	public void addGreatHit(){
		greatNum++;
		processPositiveHit();
		gradeNum += 2048;
	}
	public void addGoodHit(){
		goodNum++;
		processPositiveHit();
		gradeNum += 1024;
	}
	public void addPoorHit(){
		poorNum++;
		processNegativeHit();
		gradeNum -= 8192;
	}
	public void addMissHit(){
		missNum++;
		processNegativeHit();
		gradeNum -= 8192;
	}
	public int getPerfectPercentageSize(int nWidth){
		int w;
		if(noteNum==0){
			w=0;
		}
		else{
			float perc = (float)perfectNum/(float)noteNum;
			// The bar width is scaled by this share of all notes, e.g. 50 perfects of 200 notes at
			// width 400 gives 100.
			w = (int)(nWidth*perc);
		}
		return w;
	}
	public int getGreatPercentageSize(int nWidth){
		int w;
		if(noteNum==0){
			w=0;
		}
		else{
			float perc = (float)greatNum/(float)noteNum;
			w = (int)(nWidth*perc);
		}
		return w;
	}
	public int getGoodPercentageSize(int nWidth){
		int w;
		if(noteNum==0){
			w=0;
		}
		else{
			float perc = (float)goodNum/(float)noteNum;
			w = (int)(nWidth*perc);
		}
		return w;
	}
	public int getPoorPercentageSize(int nWidth){
		int w;
		if(noteNum==0){
			w=0;
		}
		else{
			float perc = (float)poorNum/(float)noteNum;
			w = (int)(nWidth*perc);
		}
		return w;
	}
	public int getMissPercentageSize(int nWidth){
		int w;
		if(noteNum==0){
			w=0;
		}
		else{
			float perc = (float)missNum/(float)noteNum;
			w = (int)(nWidth*perc);
		}
		return w;
	}
	public int getComboNumber(){
		return comboNum;
	}
	
	public int getBasicScore(){
		int basicScore;
		if(noteNum==0)
			basicScore=0;
		else{
			// Weights are 10, 7, 4 and 1, and a miss counts 0, so all perfects give 900000.
			int baseRate = perfectNum*10+greatNum*7+goodNum*4+poorNum;

			int allRate = noteNum*10;
			float scoreRate = (float)baseRate/(float)allRate;
			basicScore = (int)(scoreRate*900000);
		}
		return basicScore;
	}
	
	public int getBonusScore(){
		int bonusScore;
		if(noteNum==0)
			bonusScore = 0;
		else{
			// Equals 100000 × gradeNum / (1024 × noteNum); all goods give exactly 100000, and all
			// perfects would give 200000, so the value is clamped to 0-100000.
			bonusScore = (int)(gradeNum*100000.0F/1024/(float)noteNum);
			if(bonusScore<0) bonusScore=0;
			if(bonusScore>100000) bonusScore=100000;
		}
		return bonusScore;
	}
	
	public int getRating(){
		int score = getBasicScore() + getBonusScore();
		// Only a score of exactly 1000000 (all perfect) gives 999; lower bands step from 0 (980000
		// and up) to 7 (below 500000).
		return	(score==1000000)?999:
				(score>=980000 && score<1000000)?0:
				(score>=950000 && score<980000)?1:
				(score>=900000 && score<950000)?2:
				(score>=850000 && score<900000)?3:
				(score>=800000 && score<850000)?4:
				(score>=700000 && score<800000)?5:
				(score>=500000 && score<700000)?6:
				7;
	}
}
