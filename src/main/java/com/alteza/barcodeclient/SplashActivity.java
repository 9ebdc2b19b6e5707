/*
 * Shows a splash layout that closes after 1.5 seconds or at the first touch, whichever comes
 * first. A timer task performs the delayed close, and onDestroy cancels the timer so that no close
 * runs once the activity is gone.
 */
package com.alteza.barcodeclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity 
{
	private final int SPLASH_SHOW_DELAY = 1500;
	private Timer mTimer = new Timer();
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);        
    }

	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
		// Any touch ends the splash; returning false leaves the event unconsumed.
		finish();
		return false;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
        // A finish is scheduled on every resume and runs on the timer's thread, which ends with
        // the screen.
        mTimer.schedule(new FinishTimerTask(), SPLASH_SHOW_DELAY);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mTimer.cancel();
    }

    class FinishTimerTask extends TimerTask 
    {
        @Override
        public void run()
        {
        	finish();
        }
    }
    
    
    
}
