/*
 * Static helpers that read text line by line from the asset manager, from a file path, or from a
 * file under CommonData.outerDataPath, and that write a string array as newline-terminated lines.
 * The readers return a list of lines, or null when an IOException occurs, and the writer returns
 * false on any exception.
 */
package com.dalvavo.utilities;

import android.content.res.AssetManager;

import com.dalvavo.andjuist2.CommonData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DmlFileOperator {
	
	public static ArrayList<String> readTextFromAssets(
    		AssetManager assetManagerIn,
    		String fileAddrIn)
    {
		ArrayList<String>resultStrings = new ArrayList<String>();
		
    	try
		{
			InputStream tmpInputStream = assetManagerIn.open(fileAddrIn);
			BufferedReader tmpReader = 
					new BufferedReader(new InputStreamReader(tmpInputStream));
			
			String tmpStringBuff = null;
			// readLine strips line terminators, so an empty source yields an empty list rather
			// than null.
			while((tmpStringBuff = tmpReader.readLine()) != null)
			{
				resultStrings.add(tmpStringBuff);
			}
			tmpReader.close();
			tmpInputStream.close();
			
		}
		catch (IOException e)
		{
			resultStrings = null;
		}
    	
    	return 	resultStrings;
		     	 
    }

    public static ArrayList<String> readTextFromFile(String fileAddrIn)
    {
        ArrayList<String>resultStrings = new ArrayList<String>();

        try
        {
            InputStream tmpInputStream =
                    new FileInputStream(new File(fileAddrIn)) ;
            BufferedReader tmpReader =
                    new BufferedReader(new InputStreamReader(tmpInputStream));

            String tmpStringBuff = null;
            while((tmpStringBuff = tmpReader.readLine()) != null)
            {
                resultStrings.add(tmpStringBuff);
            }
            tmpReader.close();
            tmpInputStream.close();

        }
        catch (IOException e)
        {
            resultStrings = null;
        }

        return 	resultStrings;

    }

	public static ArrayList<String> readTextFromPack(String fileAddrIn)
    {
		 // The name is joined with a slash, so "a/b.txt" becomes outerDataPath plus "/a/b.txt".
		 return readTextFromFile(CommonData.outerDataPath +"/"+fileAddrIn);
    }
	
	public static boolean writeTextToFile(String addrIn,String []dataIn)
	{
		try
		{
			File tmpFile = new File(addrIn);
			// Any existing file is removed and recreated empty before writing.
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
			tmpFile.createNewFile();
			OutputStream tmpOutputStream = new FileOutputStream(new File(addrIn));
			BufferedWriter tmpWriter = 
					new BufferedWriter(new OutputStreamWriter(tmpOutputStream)); 

			for(int i = 0;i < dataIn.length;i++)
			{
				// Each entry gets a trailing newline, so {"a","b"} writes "a\nb\n", which
				// readTextFromFile reads back as two lines.
				tmpWriter.append((dataIn[i])+"\n");
			}
			tmpWriter.flush();
			tmpWriter.close();
			return true;
		}
		catch(Exception e)
		{
			// Any exception, such as an unwritable path or a null dataIn, yields false.
			return false;
		}
	}
}
