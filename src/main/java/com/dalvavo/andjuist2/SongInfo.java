/*
 * Holds one song's metadata and chart, both read from its folder in the song pack. fromPackForInfo
 * parses key=value lines in manifest.txt and loads a 64x64 cover for the list view. It reports
 * success only when the name and composer are set and the levels aren't all zero.
 * fromPackForPattern reads the chart for CommonData.diffSelected into sixteen per-column lists of
 * note values, remapping columns by CommonData.effect2Selected.
 */
package com.dalvavo.andjuist2;

import android.graphics.Bitmap;

import com.dalvavo.utilities.DmlFileOperator;
import com.dalvavo.utilities.DmlResLoader;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class SongInfo {

	public SongInfo(String id) {
		identifier = id;
	}
	
	public String identifier = "";
	public String name = "";
	public String composer = "";
	public String from = "";
	public String bpm = "";
	public int[] level;
	
	public Bitmap cover;
	public ArrayList<ArrayList<Integer>> pattern;
	
	/**
	 * 从歌曲包中读取歌曲信息
	 * 为列表显示用
	 * @return	是否读取成功
	 */
	public Boolean fromPackForInfo() {
		String line;
		try {
			ArrayList<String> manf = DmlFileOperator.readTextFromPack("songs/" + identifier + "/manifest.txt");
			if(manf == null) return false;
			for (String s:manf) {
				line = s.trim();
				if (line.length() != 0) {
					// Keys match by prefix, so a repeated key keeps its last value. The text is
					// re-encoded with the platform default charset and then decoded as UTF-8.
					if(line.startsWith("Name=")) this.name = EncodingUtils.getString(line.substring(5).getBytes(), "UTF-8");
					if(line.startsWith("Composer=")) this.composer = EncodingUtils.getString(line.substring(9).getBytes(), "UTF-8");
					if(line.startsWith("BPM=")) this.bpm = EncodingUtils.getString(line.substring(4).getBytes(), "UTF-8");
					if(line.startsWith("From=")) this.from = EncodingUtils.getString(line.substring(5).getBytes(), "UTF-8");
					if(line.startsWith("Level=")) {
						// Needs at least three comma-separated integers: "Level=3,6,9" gives
						// {3,6,9}. Fewer values or non-numbers throw, and the method returns
						// false.
						String lvl[] = line.substring(6).split(",");
						this.level = new int[3];
						level[0] = Integer.parseInt(lvl[0]);
						level[1] = Integer.parseInt(lvl[1]);
						level[2] = Integer.parseInt(lvl[2]);
					}
				}
			}
			this.cover = DmlResLoader.loadBitmapFromPack("songs/" + identifier + "/pic.jpg", 64, 64);
		} catch(Exception ex) {
			return false;
		}
		if(this.name.length() != 0 && this.composer.length() != 0) 
			if(level == null || (level[0] == 0 && level[1] == 0 && level[2] == 0)) return false;
			else return true;
		else return false;
	}
	
	/**
	 * 从歌曲包中读取歌曲谱面
	 */
	public void fromPackForPattern() {
		this.pattern = new ArrayList<ArrayList<Integer>>();
		for(int i=0;i<16;i++) this.pattern.add(new ArrayList<Integer>());
		String patr;
		// Any difficulty other than 0 or 1 loads the ext chart.
		if(CommonData.diffSelected == 0) patr = "bsc";
		else if(CommonData.diffSelected == 1) patr = "adv";
		else patr = "ext";
		ArrayList<String> jmt = DmlFileOperator.readTextFromPack("songs/" + identifier + "/pt_" + patr + ".jmt");
		// A chart missing from the pack leaves all sixteen columns empty.
		if(jmt == null) return;
		for(String s:jmt) {
			if(s.startsWith("#")) {
				// A line like "#5.1200" splits into ["5","1200"], giving column index 4 and value
				// 1200.
				String[] note = s.substring(1).split("\\.");
				int fcol = Integer.parseInt(note[0]) - 1;
				int fpnt = Integer.parseInt(note[1]);
				// The sixteen columns are treated as four groups of four. Mode 1 reverses the
				// group order, mode 2 reverses the position within each group, and mode 3 does
				// both. Index 4 becomes 8, 7 and 11 respectively.
				if(CommonData.effect2Selected == 1) {
					int basex = fcol / 4;
					int basey = fcol % 4;
					fcol = (3 - basex) * 4 + basey;
				}
				if(CommonData.effect2Selected == 2) {
					int basex = fcol / 4;
					int basey = fcol % 4;
					fcol = basex * 4 + (3 - basey);
				}
				if(CommonData.effect2Selected == 3) {
					int basex = fcol / 4;
					int basey = fcol % 4;
					fcol = (3 - basex) * 4 + (3 - basey);
				}
				this.pattern.get(fcol).add(fpnt);
			}
		}
	}
	
}
