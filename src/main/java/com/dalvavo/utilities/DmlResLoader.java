/*
 * Loads bitmaps from a file path, from CommonData.outerDataPath or from assets, and scales each
 * one to the requested width and height with the private matrix-based resize. One variant crops a
 * source region before scaling. When an asset load throws, the unscaled bitmap is returned, which
 * is null if opening failed. loadFileFromAssets returns an asset file descriptor, or null.
 */
package com.dalvavo.utilities;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.dalvavo.andjuist2.CommonData;

import java.io.IOException;
import java.io.InputStream;

public class DmlResLoader {
	
	private static Bitmap resizeBitmap(Bitmap bitmapIn,int widthIn,int heightIn)
	{
		int tmpWidth =  bitmapIn.getWidth();
		int tmpHeight =  bitmapIn.getHeight();		
		
		// 创建操作图片用的矩阵 
		Matrix tmpMatrix = new Matrix(); 

		// 计算缩放率，新尺寸除原始尺寸 
		float tmpScaleWidth = ((float) widthIn) / tmpWidth; 
		// Each scale factor is target over source, so 200x100 to 100x100 gives 0.5 horizontally
		// and 1.0 vertically, and the aspect ratio is not kept.
		float tmpScaleHeight = ((float) heightIn) / tmpHeight; 
		// 缩放图片动作 
		tmpMatrix.postScale(tmpScaleWidth, tmpScaleHeight); 
		
		// The matrix is applied to the whole source area, and true enables bilinear filtering.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapIn,
				0, 0, tmpWidth, tmpHeight, tmpMatrix, true); 
		return resizedBitmap;
	}
	//读取图片
    public static Bitmap loadBitmapViaPath(String pathIn,int dstWidth,int dstHeight)
    {
    	Bitmap tmpBitmap = BitmapFactory.decodeFile(pathIn);
    	return resizeBitmap(tmpBitmap,dstWidth,dstHeight);
    }
    
    public static Bitmap loadBitmapFromPack(String nameIn,int dstWidth,int dstHeight)
    {
    	return loadBitmapViaPath(CommonData.outerDataPath+"/"+nameIn,dstWidth,dstHeight);
    }
    
    public static Bitmap loadBitmapFromAssets(AssetManager assetManagerIn,
    		String pathIn,int dstWidth,int dstHeight)
    {
    	Bitmap tmpBitmap = null;
    	try
		{
			InputStream tmpInputStream =assetManagerIn.open(pathIn);
			tmpBitmap = BitmapFactory.decodeStream(tmpInputStream);
			tmpInputStream.close();
		}
		catch (Exception e) {return tmpBitmap;}
    	return resizeBitmap(tmpBitmap,dstWidth,dstHeight);
    }
    
    public static Bitmap loadBitmapFromAssetsEx(AssetManager assetManagerIn,
    		String pathIn,int xIn,int yIn,int srcWidthIn,int srcHeightIn,
    		int dstWidth,int dstHeight)
    {
    	Bitmap tmpBitmap = null;
    	try
		{
			InputStream tmpInputStream =assetManagerIn.open(pathIn);
			tmpBitmap = BitmapFactory.decodeStream(tmpInputStream);
			tmpInputStream.close();
		}
		catch (Exception e) {return tmpBitmap;}
    	
    	// The crop uses source pixel coordinates, so x 32, y 0, 32x32 cuts the second 32-pixel
    	// tile of the top row before scaling.
    	Bitmap tmpClipedResult = Bitmap.createBitmap(tmpBitmap, 
				xIn, yIn, srcWidthIn, srcHeightIn);
		return resizeBitmap(tmpClipedResult,dstWidth,dstHeight);
    }
    
    public static AssetFileDescriptor loadFileFromAssets(AssetManager assetManagerIn,
    		String pathIn)
    {
    	AssetFileDescriptor resultFileDescripter = null;
    	try 
    	{
			resultFileDescripter = assetManagerIn.openFd(pathIn);
		} 
    	catch (IOException e) {}
		// Null means openFd threw an IOException.
		return resultFileDescripter;
    }
}
