/*
 * Runs the software activation flow: it checks for a network, asks the user for an activation key
 * in a dialog, then fetches a license key from a web service on a background thread. onClick
 * builds the request URL from the key and the device ID, starts the thread, and run performs the
 * HTTP GET and parses the reply. SendResultMessage posts the outcome to this object's own handler
 * and to the caller's handler. The own handler dismisses the progress dialog, then saves the key
 * or shows an error.
 */
package com.alteza.barcodeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivateSoft implements Runnable, DialogInterface.OnClickListener
{
	/**
	 * Message code used on the private handler. The caller's handler gets mParentMsgId instead.
	 */
	public static final int AS_MSG_ACTIVATION_FINISH = 0;
	
	/**
	 * Result codes carried in Message.arg1; run only ever reports OK, WRONG_RESP or SERVER_ERR.
	 */
	public static final int AS_ERR_OK 		= 0;
	public static final int AS_ERR_ERROR 	= 1;
	public static final int AS_ERR_NO_INET 	= 2;
	public static final int AS_ERR_WRONG_RESP = 3;
	public static final int AS_ERR_SERVER_ERR = 4;
	
	/**
	 * Two placeholders: the first takes the activation key, the second takes the device ID from
	 * GetIMEI.
	 */
	private final String sActivateServicePath = "http://activation.example/gethidkey.php?tid=%s&hid=%s&lang=en"; 
	private Activity mActivity = null;
	private AlertDialog mdlg;
	private String mActivationURL;
	private ProgressDialog mpd;
	private Handler mParentHandler;
	/**
	 * The caller's handler and message id; a null handler means the caller is not notified.
	 */
	private int mParentMsgId;
	
	ActivateSoft(Activity a, Handler h, int msgId)
	{
		mActivity = a;
		mParentHandler = h; 
		mParentMsgId = msgId;
	}
		
	/**
	 * Shows the key dialog only when IsOnline reports a connection; this object is both buttons'
	 * listener, so onClick receives the choice.
	 */
	public void Execute()
	{
		boolean ret = IsOnline();
		if(ret == true)
		{
			LayoutInflater factory = mActivity.getLayoutInflater();
			View dlgView = factory.inflate(R.layout.activationkey, null);
			EditText et = (EditText)dlgView.findViewById(R.id.editText1);
			// Pre-fills the last key saved in Settings so a repeat activation needs no retyping.
			et.setText(Settings.sActivationKey);
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		    alert.setView(dlgView);
		    alert.setIcon(R.drawable.icon_activate);
		    alert.setTitle(R.string.msg_software_activation);
	    	alert.setPositiveButton(R.string.button_ok, this);
	    	alert.setNegativeButton(R.string.button_cancel, this);
	    	mdlg = alert.create();
	    	// mdlg is kept so onClick can read the EditText back from the inflated view.
	    	mdlg.setOwnerActivity(mActivity);
	    	mdlg.show();
		}
		else
		{
			MyDialogs.ShowErrorDialog(R.string.msg_no_internet, mActivity, null);
		}
	}
	
	private String GetActivationURL(String tid)
	{
		String _result = null;
		_result = String.format(sActivateServicePath, tid, GetIMEI());
		return _result;
	}
	
	private String GetIMEI()
	{
		String imei = DataSymbolDecoder.mbr.getDeviceID(mActivity);		
		return imei;
	}
	
	/**
	 * Returns the whole response body as a string, or whatever was read before an exception
	 * (possibly ""), so failures surface later as a wrong-response result.
	 */
	private String GetRequestedURL(String sURL)
	{
		String sResp = "";
		try 
		{
			DefaultHttpClient httpclient = new DefaultHttpClient(); 
			HttpGet httpget = new HttpGet(sURL); 
		    HttpResponse response = httpclient.execute(httpget); 
		    HttpEntity entity = response.getEntity(); 
		    InputStream is = entity.getContent(); 
		    int rlen;
		    // The body is read in 200-byte chunks; each chunk is decoded with the platform default
		    // charset and appended.
		    byte[] b = new byte[200];
		    for(;;)
		    {
		    	rlen = is.read(b);	
		    	if(rlen == -1)
		    		break;
		    	String stmp = new String(b, 0, rlen);
		    	sResp += stmp;
		    }
		} 
		catch (IllegalStateException e) 
		{
			
		} 
		catch (ClientProtocolException e) 
		{
			
		} 
		catch (IOException e) 
		{
			
		}         
		return sResp;
	}
	
	/**
	 * Any exception, including a null active network info, ends in the catch and reports offline.
	 */
	public boolean IsOnline() 
	{
	    try 
	    {
	        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null)
	        {
	            if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
	            {
	            	return true;
	            }
	        }
	    }
        catch (Exception e) 
        {
        	
        }
        return false;
    }
	
	/**
	 * Parsed reply: err is one of the AS_ERR_ codes and sKey holds the key on success or the
	 * server's message text on a server error.
	 */
	private final class SERVER_RESP
	{
		public int err;
		public String sKey;
	}
	
	// Expects "Error-" followed by a 4-digit code (index 6..10) and the payload from index 11
	private SERVER_RESP GetKeyFromServerResponce(String sResp)
	{
		// Starts as WRONG_RESP, so a null reply, one shorter than 14 characters, a missing prefix
		// or a non-numeric code all fall through to that result.
		SERVER_RESP _result = new SERVER_RESP(); 
		_result.err = AS_ERR_WRONG_RESP;
		if(sResp != null)
		{
			if(sResp.length() >= 14)
			{
				if(sResp.startsWith("Error-") == true)
				{
					String sErrCode = sResp.substring(6, 10);
					int err = Helper.GetInteger(sErrCode, -1);
					// Example: "Error-0000 ABC" gives code "0000" = 0, so AS_ERR_OK with key
					// "ABC"; "Error-0012 bad key" gives AS_ERR_SERVER_ERR with message "bad key".
					if(err != -1)
					{
						_result.err = err;
						_result.sKey = sResp.substring(11);
						_result.err = (err == 0) ? AS_ERR_OK : AS_ERR_SERVER_ERR;
					}	
				}
			}
		}
		return _result;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) 
	{
		// Only OK does work; Cancel just lets the dialog close.
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			EditText et = (EditText)mdlg.findViewById(R.id.editText1);
			String sKey = et.getText().toString();
			sKey = sKey.trim();
			if(sKey.length() != 0)
			{
				// A non-empty sActivationKeyAction takes precedence: the typed key is then neither
				// stored nor sent, and the preset value goes into the URL.
				if(Settings.sActivationKeyAction.length() == 0)
					Settings.sActivationKey = sKey;
				// The non-cancelable spinner is shown before the thread starts and is dismissed in
				// ActivationFinish.
				ShowProgressDialog(mActivity.getString(R.string.msg_please_wait));
				if(Settings.sActivationKeyAction.length() != 0)
				{
					sKey = Settings.sActivationKeyAction;
				}
				mActivationURL = GetActivationURL(sKey);
			    Thread rt = new Thread(this);
				rt.start();
			}
			else
			{
				MyDialogs.ShowErrorDialog(R.string.msg_activation_key_empty, mActivity, null);	
			}
		}
	}
	
	private void ShowProgressDialog(String sMsg)
	{
		mpd = new ProgressDialog(mActivity);
		mpd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpd.setMessage(sMsg);
		mpd.setCancelable(false);
		mpd.show();
	}
	
	/**
	 * Created with the no-argument Handler, so it is bound to the Looper of the thread that
	 * constructs ActivateSoft. Results from run are therefore handled on that thread, and the
	 * dialog code needs it to be the UI thread.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case AS_MSG_ACTIVATION_FINISH:
					ActivationFinish(msg);
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private void ActivationFinish(Message msg)
	{
		String sKey;
		if(mpd != null)
			mpd.dismiss();
		switch(msg.arg1)
		{
			case AS_ERR_OK:
				sKey = (String)msg.obj;
				// On success msg.obj is the key parsed from the reply; a failed save gets its own
				// error message.
				boolean ret = Settings.SaveLicenseKey(sKey, mActivity);
				if(ret == true)
					MyDialogs.ShowOkDialog(R.string.msg_activation_ok, mActivity, null);
				else MyDialogs.ShowErrorDialog(R.string.msg_error_key_save, mActivity, null);
				break;
			case AS_ERR_SERVER_ERR:
				sKey = (String)msg.obj;
				// For a server error msg.obj carries the server's message text, which is shown as
				// is.
				MyDialogs.ShowErrorDialog(sKey, mActivity, null);
				break;
			case AS_ERR_WRONG_RESP:
				MyDialogs.ShowErrorDialog(R.string.msg_wrong_server_resp, mActivity, null);
				break;
			case AS_ERR_NO_INET:
				MyDialogs.ShowErrorDialog(R.string.msg_no_internet, mActivity, null);
				break;
			default: 
				MyDialogs.ShowErrorDialog(R.string.msg_activation_error, mActivity, null);
				break;
		}
	}
	
	private void SendResultMessage(int res, Object obj)
	{
		if(myHandler != null)
		{
			// arg1 carries the result code and obj the key or message; the same pair goes to the
			// caller under its own message id.
			Message msg = Message.obtain(myHandler, AS_MSG_ACTIVATION_FINISH, res, 0, obj);
			myHandler.sendMessage(msg);
		}
		if(mParentHandler != null)
		{
			Message msg = Message.obtain(mParentHandler, mParentMsgId, res, 0, obj);
			mParentHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the worker thread started in onClick and touches no views; all UI work happens via
	 * SendResultMessage.
	 */
	@Override
	public void run()
	{
		String sResp = GetRequestedURL(mActivationURL);
		SERVER_RESP sr = GetKeyFromServerResponce(sResp);
		if(sr.err != AS_ERR_OK)
			SendResultMessage(sr.err, sr.sKey);
		else SendResultMessage(AS_ERR_OK, sr.sKey);
	}
}
