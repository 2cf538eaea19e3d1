/*
 * A ScrollView whose user scrolling can be switched off while programmatic scrolling still works.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
	public boolean locked = false;
	
	public LockableScrollView(Context context) {
		super(context);
	}
	
	  public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public LockableScrollView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public void lock() {
	    	locked = true;
	    }

	public void unlock() {
		locked = false;
	}

	/**
	 * The lock only filters touch events, so it never blocks this scrollTo call.
	 */
	public void scrollToAndLock(int x, int y) {
		scrollTo(x, y);
		lock();
	}

	public void scrollToStartAndLock() {
		scrollToAndLock(0, 0);
	}

	  @Override
	    public boolean onTouchEvent(MotionEvent motionEvent) {
	        switch (motionEvent.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            // Refusing ACTION_DOWN while locked means this view doesn't take the gesture, so
	            // the moves that follow are not scrolled here.
	            return locked ? false : super.onTouchEvent(motionEvent);
	        }

	        return super.onTouchEvent(motionEvent);
	    }

	  @Override
	  public boolean onInterceptTouchEvent(MotionEvent ev) {
	      // While locked, touches are never intercepted and pass on to the children.
	      return (locked) ? false : super.onInterceptTouchEvent(ev);
	  }
}
