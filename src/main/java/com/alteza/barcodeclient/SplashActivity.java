package com.alteza.barcodeclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that closes itself after SPLASH_SHOW_DELAY ms or on the first touch.
 */
public class SplashActivity extends Activity 
{
	private final int SPLASH_SHOW_DELAY = 1500;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);        
    }

	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
		finish();
		return false;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
        // A new timer is scheduled on every resume, and finish runs on the timer's thread.
        Timer t = new Timer();
        t.schedule(new FinishTimerTask(), SPLASH_SHOW_DELAY);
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
