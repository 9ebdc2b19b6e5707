/*
 * Runs a VNC client on its own looper thread and serves connect, disconnect, send-string and
 * status requests that arrive as messages on myHandler. Each request except exit is answered to
 * the activity handler with a reply code, the client's result in arg1 and any exception text in
 * obj. The thread connects by itself as soon as its loop starts, and VNC_MSG_EXITTHREAD stops the
 * loop.
 */
package com.alteza.barcodeclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alteza.vncclient.VNCClient;
import com.alteza.vncclient.VNCException;

public class VNC extends Thread
{
	public static final int VNC_MSG_CONNECT = 0, VNC_MSG_DISCONNECT = 1, VNC_MSG_SEND_BARCODE = 2, VNC_MSG_ICCONNECTED = 3, VNC_MSG_EXITTHREAD = 4;
	private VNCClient vncClient;
	/**
	 * Null until run() creates it on this thread, so senders must wait until the thread has
	 * started.
	 */
	public Handler myHandler;
	private Handler mActivityHandler;
	
	
	VNC(Handler activityHandler)
	{
		mActivityHandler = activityHandler;
		vncClient = new VNCClient();
	}
	
	public VNCClient getVNCClient()
	{
		return vncClient;
	}
	
	@Override
    public void run()
    {
	    Looper.prepare();
	    
	    myHandler = new Handler()
	    {
	    	@Override
	    	public void handleMessage(android.os.Message msg) 
	    	{
	    		// Starting at ERR_ERR makes a thrown VNCException reply as a failure.
	    		int res = VNCClient.ERR_ERR;
		    	String sDescr = null;
		    	// message code reported back to the activity handler
		    	int msgWhat = -1; 
	    		switch(msg.what)
	    		{
	    		case VNC_MSG_CONNECT:
	    			try { res = vncClient.Connect(Settings.sWIFIHost, Settings.iWIFIPort, Settings.sWIFIPassword); } catch(VNCException e) { sDescr = e.getMessage(); }
	    			msgWhat = 2;
	    			break;
	    		case VNC_MSG_DISCONNECT:
	    			try { res = vncClient.Disconnect(); } catch(VNCException e) { sDescr = e.getMessage(); }
	    			msgWhat = 3;
	    			break;
	    		case VNC_MSG_SEND_BARCODE:
	    			try 
	    			{ 
	    				// The send runs after any needed connect, so res reports the send unless
	    				// an exception cuts in first, which leaves ERR_ERR plus the exception
	    				// text.
	    				if (!vncClient.IsConnected())
	    					res = vncClient.Connect(Settings.sWIFIHost, Settings.iWIFIPort, Settings.sWIFIPassword);	
	    				res = vncClient.SendString((String)msg.obj); 
	    			} 
	    			catch(VNCException e) 
	    			{ 
	    				sDescr = e.getMessage(); 
	    			}
	    			msgWhat = 4;
	    			break;
	    		case VNC_MSG_ICCONNECTED:
	    			res = (vncClient.IsConnected()) ? VNCClient.ERR_OK : VNCClient.ERR_ERR;
	    			msgWhat = 5;
	    			break;
	    		case VNC_MSG_EXITTHREAD:
	    			// Ends the thread's loop without sending a reply.
	    			Looper.myLooper().quit();
	    			return;
	    		}
    			Message m = Message.obtain(mActivityHandler, msgWhat, res, 0, sDescr);
    			mActivityHandler.sendMessage(m);
		    	super.handleMessage(msg);
	    	}
	    };
	    
	    // Although obtained for the activity handler, the message is retargeted to myHandler by
	    // sendMessage, so the thread connects as soon as the loop starts.
	    myHandler.sendMessage(Message.obtain(mActivityHandler, VNC_MSG_CONNECT, 0, 0, null));
	    
	    Looper.loop();
    }
}
