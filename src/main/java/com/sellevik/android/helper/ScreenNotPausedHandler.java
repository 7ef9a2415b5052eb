/*
 * A Handler that discards, rather than delays, each message delivered while the public isPaused
 * flag is set; its owner toggles that flag.
 */
package com.sellevik.android.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ScreenNotPausedHandler extends Handler 
{
	public boolean isPaused = false;
	
	public ScreenNotPausedHandler() {
		super();
	}
	public ScreenNotPausedHandler(Looper l) {
		super( l );
	}
		
	@Override
	public void dispatchMessage(Message msg) 
	{		
		if (isPaused == false)
		{
			Dbg.debug("Dispatching ScreenNotPausedHandler");
			super.dispatchMessage(msg);
		} else {
			Dbg.debug("NOT Dispatching ScreenNotPausedHandler");
		}
	}
}
