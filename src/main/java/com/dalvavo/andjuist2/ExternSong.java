/*
 * Reads an external chart from the ext_pts folder in two passes. fromFileForInfo decodes the file
 * with the charset that codeString guesses from its first two bytes, and takes the chart type and
 * music file name from it. fromFile then reads the file again as windows-31j and passes those
 * lines to fromAnalyser or fromMemo. Both parsers turn a symbol into a note time: a running
 * measure start plus msPerBeat times that symbol's beat offset. Both remap the cell with
 * CommonData.effect2Selected before storing the time, and pattern stays null until fromFile has
 * run.
 */
package com.dalvavo.andjuist2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Parses an external chart into 16 lists of note times in ms, one for each position 0-15 of a 4x4
 * grid. Header info is read in the detected encoding and note lines are read as windows-31j.
 */
public class ExternSong {
	/**
	 * A file name relative to the ext_pts folder, not a full path.
	 */
	public String fileName;							//文件名
	/**
	 * Stays the text "null" when the chart has no m= line.
	 */
	public String musicFile = "null";				//音乐文件
	/**
	 * Holds 16 lists indexed row-major on the 4x4 grid (row = index/4, column = index%4), each in
	 * the order the notes were parsed.
	 */
	public ArrayList<ArrayList<Integer>> pattern;	//生成的谱面信息

	String[] signStr;			//用于解析的标识，共18个：0-15为按键位置标识，16和17为特殊标识
	/**
	 * Appended by fromFile and never cleared, so each instance should be read only once.
	 */
	ArrayList<String> textLines = new ArrayList<String>();	//所有读取的行文字
		
	/**
	 * Changes to 2 only when fromFileForInfo sees a #memo line; nothing sets it back to 1.
	 */
	int ptType = 1;//1-analyser,2-memo
	
	//构造函数
	public ExternSong(String file){
		fileName = file;
        // The String charset constructor declares UnsupportedEncodingException; if it were thrown,
        // signStr would stay null and findSignIndex would fail.
        try{
        	// Each symbol is decoded with the same charset that fromFile uses for note lines, so
        	// single-character substrings of those lines can be compared with equals.
        	signStr = new String[] {
        			new String(new byte[] { (byte)0x87,(byte)0x40 },"windows-31j"),//0
        			new String(new byte[] { (byte)0x87,(byte)0x41 },"windows-31j"),//1
        			new String(new byte[] { (byte)0x87,(byte)0x42 },"windows-31j"),//2
        			new String(new byte[] { (byte)0x87,(byte)0x43 },"windows-31j"),//3
        			new String(new byte[] { (byte)0x87,(byte)0x44 },"windows-31j"),//4
        			new String(new byte[] { (byte)0x87,(byte)0x45 },"windows-31j"),//5
        			new String(new byte[] { (byte)0x87,(byte)0x46 },"windows-31j"),//6
        			new String(new byte[] { (byte)0x87,(byte)0x47 },"windows-31j"),//7
        			new String(new byte[] { (byte)0x87,(byte)0x48 },"windows-31j"),//8
        			new String(new byte[] { (byte)0x87,(byte)0x49 },"windows-31j"),//9
        			new String(new byte[] { (byte)0x87,(byte)0x4a },"windows-31j"),//10
        			new String(new byte[] { (byte)0x87,(byte)0x4b },"windows-31j"),//11
        			new String(new byte[] { (byte)0x87,(byte)0x4c },"windows-31j"),//12
        			new String(new byte[] { (byte)0x87,(byte)0x4d },"windows-31j"),//13
        			new String(new byte[] { (byte)0x87,(byte)0x4e },"windows-31j"),//14
        			new String(new byte[] { (byte)0x87,(byte)0x4f },"windows-31j"),//15
        			new String(new byte[] { (byte)0x81,(byte)0xa0 },"windows-31j"),//16
        			new String(new byte[] { (byte)0x81,(byte)0x7c },"windows-31j")};//17
        }catch(Exception e){}
	}
	
	//查找标识的编号（0-17，未找到时为-1）
	public int findSignIndex(String str){
		// Linear search that returns the first exact match; callers pass one-character substrings,
		// so a longer string never matches.
		int signIndex = -1;
		for(int i=0;i<signStr.length;i++){
			if(signStr[i].equals(str)){
				signIndex = i;
				break;
			}
		}
		
		return(signIndex);
	}
		
	//对文件内容编码的判断
	private static String codeString(String fileName){
		String code;
		
		try{
		BufferedInputStream bin = new BufferedInputStream(
				new FileInputStream(fileName));
		// Packs the first two bytes big-endian, e.g. EF BB becomes 0xefbb; for a file shorter than
		// two bytes, read returns -1 and p goes negative, which falls to GBK.
		int p = (bin.read() << 8) + bin.read();
		bin.close();
		
		// Only byte order marks are recognised: EF BB (the start of the UTF-8 mark), FF FE and FE
		// FF; a file without a mark is read as GBK.
		switch(p){
			case 0xefbb:
				code = "UTF-8";
				break;
			case 0xfffe:
				code = "Unicode";
				break;
			case 0xfeff:
				code = "UTF-16BE";
				break;
			default:
				code = "GBK";
		}
		return(code);
		}catch(Exception e){
		}
		// An open or read failure gives the same GBK result as a file with no mark.
		return("GBK");
	}
	
	/**
	 * Reads every line with the guessed charset, only to scan the header keys; on an I/O error the
	 * lines read so far are still scanned.
	 */
	public void fromFileForInfo(){
		
	/** 读取谱面格式和音乐文件名（按检测到的编码读取） */
		String code = codeString(CommonData.outerDataPath+"/ext_pts/"+fileName); 
		ArrayList<String> textLinesUTF = new ArrayList<String>();
        try{
            InputStream is = new FileInputStream(new File(CommonData.outerDataPath+"/ext_pts/"+fileName));
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is,code));
            while(true){
            	String tmp = bReader.readLine();
            	if(tmp==null)break;
            	else
            		textLinesUTF.add(tmp);
            }
            bReader.close();
            is.close();
        }catch(Exception e){}
        
        String tmp1;
        
        for(String tmp : textLinesUTF){
        	// The UTF-8 and UTF-16BE readers keep the byte order mark, and trim does not drop it.
        	tmp1 = tmp.replace("\uFEFF", "").trim();
        	// A #memo line anywhere in the file, not only at the top, selects the memo parser.
        	if(tmp1.startsWith("#memo")){//检测是否为memo格式
        		ptType = 2;
        	}
        	// The last m= line wins. With quotes, element 1 of the split is the text between the
        	// first two quotes, e.g. m="a b.ogg" gives a b.ogg.
        	if(tmp1.startsWith("m=")){
        		//读取音乐文件名
        		if(tmp1.contains("\"")){
        			/** 有时候谱面里面的音乐被套了引号，这个时候要取内容 */
        			musicFile = tmp1.split("\"")[1];
        		}
        		else{
        			/** 没有就直接读取 */
        			musicFile = tmp1.substring(2);
        		}
        		
        	}
        }
	}

	/**
	 * 检测文件编码并读取文件
	 */	
	public void fromFile(){
		/** 读取基本信息（自动识别文件编码类型） */
		
		fromFileForInfo();
		
        // fromFileForInfo must run first because it sets ptType, which picks the parser below.
        // Note lines are always decoded as windows-31j (code page 932, which holds ①..⑯) so they
        // compare equal to the symbols in signStr.
        try{
            // If this read fails, textLines stays empty and the chosen parser produces 16 empty
            // lists.
            InputStream is = new FileInputStream(new File(CommonData.outerDataPath+"/ext_pts/"+fileName));
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is,"windows-31j"));
            while(true){
            	String tmp = bReader.readLine();
            	if(tmp==null)break;
            	else
            		textLines.add(tmp);
            }
            bReader.close();
            is.close();
        }catch(Exception e){}
        
        // Any value other than 1 goes to the memo parser.
        if(ptType==1)
        	fromAnalyser();
        else
        	fromMemo();
	}
	
	/** 对Analyser格式的分析。最简化的指令支持（目前只接受指令单独在一行） <p>
	 * //注释 <p>
	 * m=文件名 <p>
	 * t=bpm数值 <p>
	 * --为判定线 <p>
	 * b=每小节节拍 <p>
	 * *X=X用的等分值 <p>
	 * o=时间ms <p>
	 * r=时间ms <p>
	 */
	private void fromAnalyser(){
		// These defaults hold until t= or b= appear: 600 ms per beat (100 bpm), 4 beats a measure,
		// and a first measure that starts at 100 ms.
		float msPerBeat=600;			//每拍的毫秒数
		float time=100;			//时间（ms）
		int beat = 4;			//n/4拍
		int btnPoint = 0;		//按键位置（0-15）
		String tStr;
		// Default offset of position symbol i is i/4 beat, e.g. symbol 5 falls 1.25 beats into the
		// measure; *X= lines override single entries, and these values carry over across measures.
		float[] sign=new float[16];
		for(int i=0;i<16;i++){
			sign[i] = (float)i/4;
		}
		pattern = new ArrayList<ArrayList<Integer>>();
		for(int i=0;i<16;i++){
			pattern.add(new ArrayList<Integer>());
		}
		for(String tmp : textLines){
			tStr = tmp.trim();
			
			// Cutting at "//" before the empty check means lines that hold only a comment are
			// skipped.
			if(tStr.contains("//")){
				int commentIndex = tStr.indexOf("//");
				tStr = tStr.substring(0, commentIndex);
			}
			
			if(tStr.length()==0)continue;
			// For example, t=120 gives 60000/120 = 500 ms per beat; a value that is not a number
			// makes parseFloat throw out of the parser.
			if(tStr.startsWith("t=")){
				float bpm = Float.parseFloat(tStr.substring(2));
				msPerBeat = 60000/bpm;
			}
			else if(tStr.startsWith("--")){
				// A measure line moves the start time on by beat beats (4 × 500 = 2000 ms at 120
				// bpm) and restarts grid filling at cell 0.
				time+=(msPerBeat*beat);
				btnPoint = 0;
			}
			else if(tStr.startsWith("o=") || tStr.startsWith("r=")){
				// Both o= and r= add a raw number of milliseconds to the measure start.
				time+=Float.parseFloat(tStr.substring(2));
			}
			else if(tStr.startsWith("b=")){
				// Truncated to a whole number of beats, so b=3.5 gives 3.
				beat=(int)Float.parseFloat(tStr.substring(2));
			}
			else if(tStr.startsWith("*")){
				// Expects exactly one symbol character at index 1 and the value after index 2,
				// e.g. "*X=0.5" sets symbol X's offset to half a beat; symbols not in signStr are
				// ignored.
				String p = tStr.substring(1,2);
				int where = findSignIndex(p);
				if(where>-1){
					sign[where] = Float.parseFloat(tStr.substring(3).trim());
				}
			}else{
				// Every character is tried as a grid cell read left to right: a position symbol
				// stores a note at the current cell, symbol 16 leaves the cell empty, and any
				// other character is skipped without moving to the next cell.
				for(int i=0;i<tStr.length();i++){
					String ch = tStr.substring(i,i+1);
					int index=findSignIndex(ch);
					if(index>-1 && index<16){
						
						/** 再加入额外的换色功能 */
						int btn = btnPoint;
						if(CommonData.effect2Selected==1){
							int row = btn/4;
							int col = btn%4;
							btn = (3-row)*4+col;
						}
						if(CommonData.effect2Selected==2){
							int row = btn/4;
							int col = btn%4;
							btn = row*4+(3-col);
						}
						if(CommonData.effect2Selected==3){
							int row = btn/4;
							int col = btn%4;
							btn = (3-row)*4+(3-col);
						}
						// Adding 0.5 before the int cast rounds to the nearest millisecond, e.g.
						// 100 + 500 × 1.25 = 725.
						pattern.get(btn).add((int)(time+msPerBeat*sign[index]+0.5));
						btnPoint++;
						// After 16 cells the position wraps to 0, so a measure with more than 16
						// cells writes over the grid again from the top left.
						if(btnPoint>15){
							btnPoint=0;
						}
					}
					if(index==16){
						btnPoint++;
						if(btnPoint>15)
							btnPoint=0;
					}
				}
			}
		}
	}	
	
	/** 对手打乐谱（memo）格式的分析
	 */
	private void fromMemo(){
		// Same starting tempo, measure length and start time as the Analyser parser.
		float msPerBeat=600;			//每拍的毫秒数
		float time=100;			//时间（ms）
		int beat = 4;			//n/4拍
		String tStr;
		// Memo offsets start at 0 because timing comes only from the rhythm part of each line; a
		// symbol with no rhythm entry plays at the block start.
		float[] sign=new float[16];
		for(int i=0;i<16;i++){
			sign[i] = 0;
		}
		// Gets up to 4 symbol indices per grid row, including 16 for an empty cell; other
		// characters are dropped, which shifts every later cell in the block.
		ArrayList<Integer> turnSign = new ArrayList<Integer>();	//可能的有效拍（按从左到右顺序）
		pattern = new ArrayList<ArrayList<Integer>>();
		for(int i=0;i<16;i++){
			pattern.add(new ArrayList<Integer>());
		}
		// Number of rhythm beats read so far in the current block.
		int turnTime = 0;
		for(String tmp : textLines){
			tStr = tmp.trim();
			
			if(tStr.contains("//")){
				int commentIndex = tStr.indexOf("//");
				tStr = tStr.substring(0, commentIndex);
			}
			
			if(tStr.length()==0)continue;
			if(tStr.startsWith("t=")){
				float bpm = Float.parseFloat(tStr.substring(2));
				msPerBeat = 60000/bpm;
			}
			else if(tStr.startsWith("o=") || tStr.startsWith("r=")){
				time+=Float.parseFloat(tStr.substring(2));
			}
			else if(tStr.startsWith("b=")){
				beat=(int)Float.parseFloat(tStr.substring(2));
			}
			else if(tStr.startsWith("*")){
				String p = tStr.substring(1,2);
				int where = findSignIndex(p);
				if(where>-1){
					sign[where] = Float.parseFloat(tStr.substring(3).trim());
				}
			}
			else if(tStr.startsWith("--")){
				// A measure line throws away any block that is only partly gathered and moves the
				// start time on by one measure, separately from the advance a finished block
				// makes.
				turnSign.clear();
				
				/**
				 * --除了作为判定线外，还有复位其他参数的功能，turnTime也需要复位
				 */
				
				for(int i=0;i<16;i++){
					sign[i] = 0;
				}
				turnTime = 0;
				
				time+=(msPerBeat*beat);
			}
			else if(tStr.contains("|")){//有|的情况
				// A line of the form grid|rhythm: the first four characters to the left of the bar
				// are one grid row, and the right part is the rhythm for one beat.
				String[] lineSet = tStr.split("\\|");
				// A left part shorter than four characters adds no cells to the block.
				if(lineSet[0].length()>=4){
					for(int i=0;i<4;i++){
						String tmp1 = lineSet[0].substring(i,i+1);
						int index = findSignIndex(tmp1);
						if(index>-1 && index<17){
							turnSign.add(index);
						}
					}
				}
				if(lineSet[1].length()>0){
					for(int i=0;i<lineSet[1].length();i++){
						String tmp1 = lineSet[1].substring(i,i+1);
						int index = findSignIndex(tmp1);
						if(index>-1 && index<16){
							// With n rhythm characters, the symbol at character i is placed at
							// turnTime + i/n beats, e.g. at beat 1 with 4 characters, character 2
							// gives 1.5 beats.
							sign[index] = turnTime+i*(1.0F/lineSet[1].length());
						}
					}
					turnTime++;//一拍加一次
					
					// A block is flushed only when the beat count equals b= and at least 16 cells
					// have been gathered; the gathered indices map to grid cells in order, and
					// entries past 16 wrap back to cell 0.
					if(turnTime==beat && turnSign.size()>=16){//拍点完成的时候强制结束
						int btnPoint = 0;
						for(int m=0;m<turnSign.size();m++){
							int in = turnSign.get(m);
							// Symbol 16 stores nothing, but btnPoint still moves on, so the cell
							// stays empty.
							if(in>=0 && in<=15){
								
								/** 再加入额外的换色功能 */
								int btn = btnPoint;
								if(CommonData.effect2Selected==1){
									int row = btn/4;
									int col = btn%4;
									btn = (3-row)*4+col;
								}
								if(CommonData.effect2Selected==2){
									int row = btn/4;
									int col = btn%4;
									btn = row*4+(3-col);
								}
								if(CommonData.effect2Selected==3){
									int row = btn/4;
									int col = btn%4;
									btn = (3-row)*4+(3-col);
								}
								// For example, with 500 ms per beat, a block start of 2100 and an
								// offset of 1.5 beats, the note lands at 2850.
								pattern.get(btn).add((int)(time+msPerBeat*sign[in]+0.5));
							}
							btnPoint++;
							if(btnPoint>15){
								btnPoint=0;
							}
						}
						// Clearing the cells, offsets and beat count means each flushed block is
						// exactly one measure, and the next block starts one measure later.
						turnSign.clear();
						//需要把节奏值清零
						for(int i=0;i<16;i++){
							sign[i] = 0;
						}
						turnTime = 0;
						//然后增加time
						time+=(msPerBeat*beat);
					}
				}
			}
			//没有|的情况，只读取按键位置
			else if(tStr.length()>=4){
				// A grid row with no rhythm part adds cells but no timing, and does not advance
				// turnTime.
				for(int i=0;i<4;i++){
					String tmp1 = tStr.substring(i,i+1);
					int index = findSignIndex(tmp1);
					if(index>-1 && index<17){
						turnSign.add(index);
					}
				}
				// Checked here as well, so a block whose last line is a grid row with no rhythm
				// part still flushes once enough beats have been read.
				if(turnTime==beat && turnSign.size()>=16){//拍点完成的时候强制结束
					int btnPoint = 0;
					for(int m=0;m<turnSign.size();m++){
						int in = turnSign.get(m);
						if(in>=0 && in<=15){
							
							/** 再加入额外的换色功能 */
							
							int btn = btnPoint;
							if(CommonData.effect2Selected==1){
								int row = btn/4;
								int col = btn%4;
								btn = (3-row)*4+col;
							}
							if(CommonData.effect2Selected==2){
								int row = btn/4;
								int col = btn%4;
								btn = row*4+(3-col);
							}
							if(CommonData.effect2Selected==3){
								int row = btn/4;
								int col = btn%4;
								btn = (3-row)*4+(3-col);
							}
							pattern.get(btn).add((int)(time+msPerBeat*sign[in]+0.5));
						}
						btnPoint++;
						if(btnPoint>15){
							btnPoint=0;
						}

					}
					turnSign.clear();
					//需要把节奏值清零
					for(int i=0;i<16;i++){
						sign[i] = 0;
					}
					turnTime = 0;
					//然后增加time
					time+=(msPerBeat*beat);
				}
			}
		}
	}
}
