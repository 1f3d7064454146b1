package com.dalvavo.andjuist2;

import com.dalvavo.utilities.DmlFileOperator;

import java.io.File;
import java.util.ArrayList;

public class HighScoreManager {
	
	/**
	 * The path is fixed when this class is first used, so CommonData.innerDataPath must already be
	 * set by then.
	 */
	public static String hsFile = CommonData.innerDataPath + "/aj2hs.dat";	//高分文件
	/**
	 * Each record is "<identifier>_<difficulty>.<score>.<combo>", e.g. "song1_2.950.120".
	 */
	public static ArrayList<String> highScoreTable = new ArrayList<String>();
	
	/**
	 * 从文件在内存读入高分表
	 */
	public static void readHighScoreFromFile() {
		ArrayList<String> conf;
		String line;
		
		File ck = new File(hsFile);
		if(ck.exists()) {
			conf = DmlFileOperator.readTextFromFile(hsFile);
			if(conf != null) {
				for (String s:conf) {
					line = s.trim();
					if (line.length() != 0) {
						// Every valid record holds at least two dots, so lines without one are
						// dropped.
						if (!line.contains(".")) continue;
						try {
							highScoreTable.add(line);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * 从内存将高分表写入文件
	 */
	public static void writeHighScoreToFile() {
		try {
			File opw = new File(hsFile);
			if(opw.exists()) opw.delete();
			opw.createNewFile();
		} catch (Exception e) {
		}
		String[] writeText = new String[highScoreTable.size()];
		highScoreTable.toArray(writeText);
		
		DmlFileOperator.writeTextToFile(hsFile, writeText);
	}
	
	/**
	 * 在高分表寻找指定歌曲的高分
	 * @param identifier	歌曲标识符
	 * @param difficulty	难度(0 - Basic, 1 - Advanced, 2 - Extended)
	 * @return				高分
	 */
	public static String seekHighScore(String identifier, int difficulty) {
		String key = identifier + "_" + difficulty;
		String ret = "0.0";
		for (String s:highScoreTable) {
			if(s.startsWith(key + ".")) {
				ret = "0.0";
				try {
					// Returns everything after the key and its dot, e.g. "song1_2.950.120" gives
					// "950.120"; "0.0" when no record matches.
					ret = s.substring(key.length()+1);
				} catch (Exception e) {
				}
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * 尝试在表中修改一个高分纪录，如果不高于原纪录则不修改
	 * @param identifier	歌曲标识符
	 * @param difficulty	难度(0 - Basic, 1 - Advanced, 2 - Extended)
	 * @param score			得分
	 * @param combo			连击数
	 * @return				是否修改了纪录
	 */
	public static boolean changeHighScore(String identifier, int difficulty, int score, int combo) {
		// A score of zero is never recorded.
		if(score == 0) return false;
		
		String key = identifier + "_" + difficulty;
		for (int i=0;i<highScoreTable.size();i++) {
			if(highScoreTable.get(i).startsWith(key + ".")) {
				int orig = 0;
				try {
					// If the stored score cannot be parsed, it counts as 0, so any positive score
					// replaces it.
					orig = Integer.parseInt(highScoreTable.get(i).substring(key.length()+1).split("\\.")[0]);
				} catch (Exception e) {
				}
				if(score > orig) {
					// Only the first matching record is compared; the new one goes to the end, and
					// the whole table is rewritten.
					highScoreTable.remove(i);
					highScoreTable.add(key + "." + score + "." + combo);
					writeHighScoreToFile();
					return true;
				}
				else return false;
			}
		}
		highScoreTable.add(key + "." + score + "." + combo);
		writeHighScoreToFile();
		return true;
	}
	
}
