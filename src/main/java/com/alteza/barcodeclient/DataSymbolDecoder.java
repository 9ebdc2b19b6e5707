/*
 * Runs the scanner screen by tying together the camera, the barcode reader, the overlay and an
 * optional VNC thread. onCreate points Settings at a new reader, loads the preferences into it and
 * starts the library. onResume opens the camera, sets the preview size chosen in Settings and
 * starts the preview. StartPreview runs only once both the camera is open and the surface exists,
 * so either onResume or surfaceCreated can be the call that starts it. DecodeImage sorts a frame's
 * results: undecoded symbols are drawn as outlines, and the first decoded one either goes to the
 * VNC thread or opens the result screen. The static fields are shared with Settings and with other
 * screens.
 */
package com.alteza.barcodeclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alteza.barcodereader.BarcodeReaderWrapper;
import com.alteza.barcodereader.DecodingResult;

import java.io.IOException;
import java.util.Arrays;

/**
 * The scanner: shows the camera preview with the DrawOnTop overlay and decodes each preview frame.
 * A decoded barcode opens DecodeResultActivity, or is typed into a PC through the VNC thread.
 */
public class DataSymbolDecoder extends Activity
{
	public static final String TAG = "DataSymbolDecoder";

	/**
	 * Replaced on every onCreate, so it always refers to the database manager of the newest
	 * scanner instance.
	 */
	public static DBManager dbm;
	/**
	 * This is the same object as Settings.mbr, so the length limits and types that Settings.Load
	 * writes apply to every Decode call.
	 */
	public static BarcodeReaderWrapper mbr;
	/**
	 * Null while the screen is paused or when opening the camera failed.
	 */
	public static Camera mCamera;

	/**
	 * Any result whose type has one of these bits set is a symbol that was found but not read; it
	 * is outlined on the overlay and never returned as a barcode.
	 */
	private static final int UNDEC_TYPES = BarcodeReaderWrapper.ST_LINEAR_UNDEC | BarcodeReaderWrapper.ST_PDF417_UNDEC
			| BarcodeReaderWrapper.ST_DATAMATRIX_UNDEC | BarcodeReaderWrapper.ST_QRCODE_UNDEC | BarcodeReaderWrapper.ST_AZTECCODE_UNDEC;

	/**
	 * Stays null when library init fails, and onResume uses that to skip all camera work.
	 */
	DrawOnTop mDrawOnTop;
	private SurfaceHolder mHolder;
	/**
	 * True from surfaceCreated to surfaceDestroyed; the preview cannot be attached to the holder
	 * outside that span.
	 */
	private boolean mbSurface;
	/**
	 * Tracks the torch so the lamp button can toggle it; it is reset whenever a camera is opened.
	 */
	private boolean mbLight;
	/**
	 * Created on the first resume that has WiFi on, then kept and reused until onDestroy sends it
	 * the exit message.
	 */
	private VNC mVNC;
	/**
	 * Text decoded from the previous frame in WiFi mode, or null when that frame had none.
	 */
	private String msLastSent;
	/**
	 * Main-thread handler that runs the autofocus and light tasks; onPause clears every task it
	 * holds.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dbm = new DBManager(this);
		// Settings.mbr has to be set before Load, because Load writes straight into this reader.
		mbr = Settings.mbr = new BarcodeReaderWrapper();
		Settings.Load(PreferenceManager.getDefaultSharedPreferences(this));

		// On failure the dialog's button finishes the activity, and the early return leaves
		// mDrawOnTop null.
		if (!mbr.InitLib(this))
		{
			DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					finish();
				}
			};
			MyDialogs.ShowErrorDialog(R.string.msg_error_barlib, this, cl);
			return;
		}

		setContentView(R.layout.main);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(surfaceCallback);
		// The viewfinder rectangle starts out empty and is sized in onResume once the preview size
		// is known.
		mDrawOnTop = new DrawOnTop(this, new Rect());
		mDrawOnTop.setOnTouchListener(touchListener);
		// Added after setContentView so the overlay sits above the preview surface and receives
		// the touches.
		addContentView(mDrawOnTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// A recreated activity has a saved state, so the splash appears only on the first
		// creation.
		if (savedInstanceState == null)
			startActivity(new Intent(this, SplashActivity.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mDrawOnTop == null)
			return;

		try
		{
			// Camera.open throws a RuntimeException when the camera is busy or missing; the error
			// dialog is shown and the screen stays without a camera.
			mCamera = Camera.open(Settings.iCameraNumber);
		}
		catch (RuntimeException e)
		{
			MyDialogs.ShowErrorDialog(R.string.msg_error_camera, this, null);
			return;
		}
		Settings.iCameraCount = Camera.getNumberOfCameras();
		Camera.Parameters params = mCamera.getParameters();
		Settings.listFrames = params.getSupportedPreviewSizes();
		// iFrameIndex indexes the supported sizes; for example, 1 on a camera offering 320x240 and
		// 640x480 selects 640x480.
		Camera.Size size = Settings.listFrames.get(Settings.iFrameIndex);
		params.setPreviewSize(size.width, size.height);
		mCamera.setParameters(params);
		// The frame callback is attached before the preview starts, so frames are delivered from
		// the first one on.
		mCamera.setPreviewCallback(new PreviewCallback(this));
		// The viewfinder covers the whole frame, e.g. (0, 0, 640, 480) for a 640x480 preview.
		mDrawOnTop.rViewFinder.set(0, 0, size.width, size.height);
		mbLight = false;
		// If the surface does not exist yet this does nothing, and surfaceCreated starts the
		// preview later.
		StartPreview();

		// When WiFi is on, a running thread is asked to reconnect, because settings may have
		// changed while paused; when it is off, a running thread is told to disconnect, and
		// SendToVNC ignores the call if there is no thread.
		if (Settings.bWIFIConnect)
		{
			if (mVNC == null)
			{
				mVNC = new VNC(vncHandler);
				mVNC.start();
			}
			else
				SendToVNC(VNC.VNC_MSG_CONNECT, null);
		}
		else
			SendToVNC(VNC.VNC_MSG_DISCONNECT, null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops any pending autofocus or light task so it cannot run after the camera is released.
		mHandler.removeCallbacksAndMessages(null);
		if (mCamera != null)
		{
			// The callback is cleared before release so that no frame arrives for a camera that is
			// already gone.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SendToVNC(VNC.VNC_MSG_EXITTHREAD, null);
		mbr.FreeLib();
	}

	private void StartPreview()
	{
		// Both the camera and the surface are needed; whichever of onResume or surfaceCreated
		// comes second actually starts the preview.
		if (mCamera == null || !mbSurface)
			return;
		try
		{
			mCamera.setPreviewDisplay(mHolder);
		}
		catch (IOException e)
		{
			MyDialogs.ShowErrorDialog(R.string.msg_error_camera, this, null);
			return;
		}
		mCamera.startPreview();
		// Autofocus repeats every iCameraAutoFocusDelay ms, while the light task switches the
		// torch on once after iCameraLightDelay ms.
		if (Settings.bCameraAutoFocus)
			mHandler.postDelayed(autoFocusTask, Settings.iCameraAutoFocusDelay);
		if (Settings.bCameraLight)
			mHandler.postDelayed(lightTask, Settings.iCameraLightDelay);
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		public void surfaceCreated(SurfaceHolder holder)
		{
			mbSurface = true;
			StartPreview();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			mbSurface = false;
		}
	};

	private Runnable autoFocusTask = new Runnable()
	{
		public void run()
		{
			Focus();
			// Reposting itself makes the focus repeat until onPause removes it from the handler.
			mHandler.postDelayed(this, Settings.iCameraAutoFocusDelay);
		}
	};

	private Runnable lightTask = new Runnable()
	{
		public void run()
		{
			SetLight(true);
		}
	};

	private void Focus()
	{
		if (mCamera != null)
			mCamera.autoFocus(null);
	}

	private void SetLight(boolean bOn)
	{
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();
		// Torch mode keeps the flash lit continuously during the preview, unlike a single flash.
		params.setFlashMode(bOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(params);
		mbLight = bOn;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only the press counts; returning false for other actions leaves moves and releases
			// unconsumed.
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return false;
			int x = (int) event.getX(), y = (int) event.getY();
			// Buttons are checked in this order: focus, settings, then lamp. The focus and lamp
			// buttons react only when their setting is on, otherwise a touch on them falls
			// through, and a touch outside every button opens the options menu.
			if (Settings.bCameraFocus && mDrawOnTop.rFocusButton.contains(x, y))
				Focus();
			else if (mDrawOnTop.rSettingsButton.contains(x, y))
				startActivity(new Intent(DataSymbolDecoder.this, SettingsActivity.class));
			else if (Settings.bCameraLight && mDrawOnTop.rLampButton.contains(x, y))
				SetLight(!mbLight);
			else
				openOptionsMenu();
			return true;
		}
	};

	/**
	 * Decodes one preview frame (NV21, luminance first) over the whole frame.
	 */
	public void DecodeImage(byte[] data, int width, int height)
	{
		// The region passed is the full frame, (0, 0, width, height).
		DecodingResult[] results = mbr.Decode(data, width, height, 0, 0, width, height);
		DecodingResult decoded = null;
		if (results != null)
		{
			for (DecodingResult dr : results)
			{
				// For example, with results [undecoded QR, Code 128, EAN-13], the QR is outlined,
				// the Code 128 is taken, and the EAN-13 is ignored because a barcode was already
				// found.
				if ((dr.barcodeType & UNDEC_TYPES) != 0)
					mDrawOnTop.DrawUndecResult(dr);
				else if (decoded == null)
					decoded = dr;
			}
		}

		// The text is built from the raw bytes with the platform default charset.
		String sBarcode = (decoded == null) ? null : new String(decoded.data);
		if (Settings.bWIFIConnect)
		{
			// A barcode is sent once while it stays in view.
			if (sBarcode != null && !sBarcode.equals(msLastSent))
				SendToVNC(VNC.VNC_MSG_SEND_BARCODE, sBarcode);
			// This is updated on every frame, including to null, so a barcode that leaves the view
			// and comes back is sent again.
			msLastSent = sBarcode;
		}
		else if (decoded != null)
		{
			// No more frames until the scanner is in front again.
			mCamera.setPreviewCallback(null);
			// Only the luminance plane is kept: for 320x240 that is the first 76800 bytes of the
			// 115200-byte NV21 frame.
			ShowResult(decoded, sBarcode, Arrays.copyOf(data, width * height), width, height);
		}
	}

	private void ShowResult(DecodingResult dr, String sBarcode, byte[] image, int width, int height)
	{
		Intent intent = new Intent(this, DecodeResultActivity.class);
		intent.putExtra("Barcode_Text", sBarcode);
		intent.putExtra("Barcode_Type", dr.barcodeType);
		intent.putExtra("Barcode_Image", image);
		intent.putExtra("Barcode_ImgWidth", width);
		intent.putExtra("Barcode_ImgHeight", height);
		// The four corner points become extras Barcode_x1/Barcode_y1 through
		// Barcode_x4/Barcode_y4, so dr.pt must hold at least four points.
		for (int i = 0; i < 4; i++)
		{
			intent.putExtra("Barcode_x" + (i + 1), dr.pt[i].x);
			intent.putExtra("Barcode_y" + (i + 1), dr.pt[i].y);
		}
		startActivity(intent);
	}

	private void SendToVNC(int what, String sBarcode)
	{
		// A message is dropped when the thread does not exist or has not created its handler yet.
		if (mVNC != null && mVNC.myHandler != null)
			mVNC.myHandler.sendMessage(Message.obtain(mVNC.myHandler, what, sBarcode));
	}

	/**
	 * Replies of the VNC thread: what 2 connect, 3 disconnect, 4 send, 5 is-connected; arg1 0 is
	 * success, obj the error text.
	 */
	private Handler vncHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean bOk = (msg.arg1 == 0);
			// A disconnect reply always shows the link as down, whatever its status; any other
			// reply shows either the error state or the connected state.
			if (msg.what == 3)
				mDrawOnTop.DrawVNC(false, false);
			else
				mDrawOnTop.DrawVNC(!bOk, bOk);

			// Every failed reply shows a toast with the error text from obj; only a successful
			// connect gives a short confirmation.
			if (!bOk)
				Toast.makeText(DataSymbolDecoder.this, getString(R.string.msg_vnc_error) + " " + msg.obj, Toast.LENGTH_LONG).show();
			else if (msg.what == 2)
				Toast.makeText(DataSymbolDecoder.this, R.string.msg_vnc_connected, Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.barcodelistid:
				startActivity(new Intent(this, BarcodeListActivity.class));
				break;
			case R.id.settingsid:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.aboutid:
				MyDialogs.ShowInfoDialog(R.string.msg_about, this, null);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
