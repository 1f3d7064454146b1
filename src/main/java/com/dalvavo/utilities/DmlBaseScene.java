/*
 * Abstract scene contract: subclasses initialize, draw frames in run on a canvas with a paint,
 * handle touches and back presses, and release.
 */
package com.dalvavo.utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public abstract class DmlBaseScene {
     public enum SceneState
    {
        Run,Exchange;
    }
    abstract public void initialize();
    abstract public void run(Canvas canvasIn,Paint paintIn);
    abstract public void release();
    abstract public void input(MotionEvent event);
    abstract public void backPressed();
}
