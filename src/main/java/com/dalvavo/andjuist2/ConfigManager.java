/*
 * Keeps five user settings from CommonData in a Key=Value text file. readConfig copies recognised
 * keys into CommonData, or writes a default file if none exists. saveConfig rewrites the whole
 * file from the current CommonData values. Both writers delete and recreate the file first, and
 * any error from that step is ignored. Values read back from the file overwrite whatever
 * CommonData held before the call.
 */
package com.dalvavo.andjuist2;

import com.dalvavo.utilities.DmlFileOperator;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

/** 说明
 * 使用Key=Value格式保存设置
 */

public class ConfigManager {
	/**
	 * Built once, at class initialisation, from innerDataPath; if that path is still empty then,
	 * this becomes "/aj2conf.dat".
	 */
	public static String configFile = CommonData.innerDataPath + "/aj2conf.dat";
	
	//重置设置文件
	private static void resetConfig(){
		try{
			File cnf = new File(configFile);
			if(cnf.exists()){
				cnf.delete();
			}
			cnf.createNewFile();
		}catch(Exception e){}
		
		// Defaults match the numeric initial values in CommonData, except that BgFile stores the
		// literal text null.
		String[] tmp={"/* 此文件由Andjuist2自动生成。请勿手动修改此文件 */"," ","Diff=0","Marker=0","BgFile=null","BtnPos=0","MuDelay=0"};
		DmlFileOperator.writeTextToFile(configFile, tmp);
	}
	
	//读取设置
	public static void readConfig(){
		File cnf = new File(configFile);
		// On a missing file the defaults are written to disk, but the CommonData fields are not
		// touched in this call.
		if(!cnf.exists()){
			resetConfig();
		}
		else{
			ArrayList<String> conf = DmlFileOperator.readTextFromFile(configFile);
			if(conf==null){
				return;
			}
			else{
				String tmp1;
				for(String tmp:conf){
					tmp1 = tmp.trim();
					// Lines that match no key, such as the header line, are ignored; if a key
					// appears twice, the later line wins.
					if(tmp1.length()==0)continue;
					
					//难度选择
					if(tmp1.startsWith("Diff=")){
						// substring skips the key and its "=". A non-numeric value makes
						// Integer.parseInt throw out of readConfig, and keys applied before that
						// line stay set.
						CommonData.diffSelected = Integer.parseInt(EncodingUtils.getString(tmp1.substring(5).getBytes(), "UTF-8"));
					}
					if(tmp1.startsWith("Marker=")){
						CommonData.markerSelected = Integer.parseInt(EncodingUtils.getString(tmp1.substring(7).getBytes(), "UTF-8"));
					}
					if(tmp1.startsWith("BtnPos=")){
						CommonData.buttonPosSelected = Integer.parseInt(EncodingUtils.getString(tmp1.substring(7).getBytes(), "UTF-8"));
					}
					if(tmp1.startsWith("MuDelay=")){
						CommonData.musicDelay = Integer.parseInt(EncodingUtils.getString(tmp1.substring(8).getBytes(), "UTF-8"));
					}
					if(tmp1.startsWith("BgFile=")){
						CommonData.bgSelectedFile = EncodingUtils.getString(tmp1.substring(7).getBytes(), "UTF-8");
					}
				}
			}
		}
	}
	
	//保存设置
	public static void saveConfig(){
		try{
			File cnf = new File(configFile);
			if(cnf.exists()){
				cnf.delete();
			}
			cnf.createNewFile();
		}catch(Exception e){}
		
		// Uses the same key layout as resetConfig, so readConfig reads the same values back; an
		// empty bgSelectedFile is written as "BgFile=" and reads back as "".
		String[] tmp={"/* 此文件由Andjuist2自动生成。请勿手动修改此文件夹 */"," ","Diff="+CommonData.diffSelected,"Marker="+CommonData.markerSelected,
				"BgFile="+CommonData.bgSelectedFile,"BtnPos="+CommonData.buttonPosSelected,"MuDelay="+CommonData.musicDelay};
		DmlFileOperator.writeTextToFile(configFile, tmp);
	}
}
