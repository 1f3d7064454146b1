/*
 * Hit test: true when the point lies inside the rect, counting all four edges, right and bottom
 * included, as inside.
 */
package com.dalvavo.utilities;

import android.graphics.Rect;

public class DmlTouchUtility {
       public static boolean pointInRect(int ptX,int ptY,Rect desRect)
       {
    	   if(ptX >= desRect.left && ptX <= desRect.right
    			   &&ptY >= desRect.top && ptY <= desRect.bottom)
    	   {
    		   return true;
    	   }
    	   else
    	   {
    		   return false;
    	   }
       }
}
