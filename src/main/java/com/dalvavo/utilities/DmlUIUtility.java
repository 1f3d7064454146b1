/*
 * Layout helpers: GetDockRect places a width-by-height rect at the left, center or right and the
 * top, middle or bottom of a container. IsRectOverFlow tells whether one rect extends past
 * another, and GetTextBaseLine finds a baseline that vertically centers text in a line.
 */
package com.dalvavo.utilities;

import android.graphics.Paint;
import android.graphics.Rect;

public class DmlUIUtility {
	  public enum RectDockTypeX
      {
           LEFT,
          CENTER,
          RIGHT
      }
      
      public enum RectDockTypeY
      {
           TOP,
          MIDDLE,
          BOTTOM
      }
      
      public static boolean IsRectOverFlow(Rect srcIn,Rect desRectIn)
      {
          // True if any edge lies outside; edges that only touch still count as fitting.
          return srcIn.left < desRectIn.left||
                  srcIn.right > desRectIn.right||
                  srcIn.top < desRectIn.top||
                  srcIn.bottom > desRectIn.bottom;
      }


      public static Rect GetDockRect(Rect containerRectIn,int widthIn,int heightIn,
                                     RectDockTypeX howX,
                                     RectDockTypeY howY)
      {
          // An axis whose dock type is null keeps zero coordinates.
          int desLeft = 0, desRight = 0, desTop = 0, desBottom = 0;
          if(howX == RectDockTypeX.LEFT)
          {
              desLeft = containerRectIn.left;
              desRight = containerRectIn.left + widthIn;
          }
          if(howX == RectDockTypeX.CENTER)
          {
              // Integer division halves the leftover, so container left 0, width 101 and item 50
              // give 25 to 75, and the odd pixel falls to the right.
              desLeft = containerRectIn.left + (containerRectIn.width() - widthIn) / 2;
              desRight = containerRectIn.left + (containerRectIn.width() + widthIn) / 2;
          }
          if(howX == RectDockTypeX.RIGHT)
          {
              desLeft = containerRectIn.right - widthIn;
              desRight = containerRectIn.right;
          }

          if (howY == RectDockTypeY.TOP)
          {
              desTop = containerRectIn.top;
              desBottom = containerRectIn.top + heightIn;
          }
          if(howY == RectDockTypeY.MIDDLE)
          {
              desTop = containerRectIn.top + (containerRectIn.height() - heightIn) / 2;
              desBottom = containerRectIn.top + (containerRectIn.height() + heightIn) / 2;
          }
          if(howY == RectDockTypeY.BOTTOM)
          {
              desTop = containerRectIn.bottom - heightIn;
              desBottom = containerRectIn.bottom;
          }
          return new Rect(desLeft,desTop,desRight,desBottom);
      }
      
      // 计算文字在指定行高内垂直居中时的基线位置
      public static int GetTextBaseLine(Paint paintIn,int lineHeight)
      {
    	  Paint.FontMetrics tmpMetrics = paintIn.getFontMetrics(); 
          // ascent is negative, so this centers the glyph box at lineHeight/2; height 40, ascent
          // -30, descent 10 gives (40-30-10)/2+30 = 30.
          return (int)(((lineHeight + tmpMetrics.ascent - tmpMetrics.descent)/ 2 - tmpMetrics.ascent));
      }
}
