/*
 * Turns a fling into onLeftSwipe or onRightSwipe when the gesture is mostly horizontal, long
 * enough and fast enough. onDown returns true so the GestureDetector keeps tracking the gesture
 * and can report the fling.
 */
package com.valtenia.ssms.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    final float vertLenThresh = 250;
    final float leftRightThresh = 120;
    final float velocityThresh = 200;
    
    float vertLen = Math.abs(e1.getY() - e2.getY());
    
    // A drift of more than 250 pixels up or down rejects the gesture; 300 pixels, for example,
    // returns before any callback.
    if (vertLen > vertLenThresh)  return false;
    
    // Leftward movement of more than 120 pixels at over 200 px/s calls onRightSwipe; rightward
    // movement calls onLeftSwipe.
    if (e1.getX() - e2.getX() > leftRightThresh && Math.abs(velocityX) > velocityThresh) {
      onRightSwipe();
    }
    else if (e2.getX() - e1.getX() > leftRightThresh && Math.abs(velocityX) > velocityThresh) {
      onLeftSwipe();
    }

    // Returns false whether or not a swipe fired.
    return false;
  }
  
  @Override
  public boolean onDown(MotionEvent e) {
      return true;
  }


  protected abstract void onLeftSwipe();
  protected abstract void onRightSwipe();
  
  
  
}
