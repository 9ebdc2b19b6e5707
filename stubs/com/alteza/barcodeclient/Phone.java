package com.alteza.barcodeclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone: Robolectric runs the app, and this class plays the device's part. It
 * registers one back camera, starts the manifest's launcher activity, hands each picture to the
 * camera's preview callback as an NV21 frame at the preview size that the app chose, and opens
 * the screen that the app starts. Run() is the start command (see README):
 * mvn -q test -Dtest=Phone -Dpictures="a.png b.png"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
	// The screens from the scanner up to the one in front.
	static ArrayDeque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<ActivityController<? extends Activity>>();

	public static DataSymbolDecoder Start()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Application app = RuntimeEnvironment.getApplication();
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mScreens.clear();
		mScreens.push(Build(launch));
		SurfaceCreated();
		shadowOf(app).clearNextStartedActivities();
		return (DataSymbolDecoder) mScreens.peek().get();
	}

	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> Build(Intent intent)
	{
		try
		{
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void SurfaceCreated()
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) mScreens.peek().get().findViewById(R.id.preview_view))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
	}

	/**
	 * Shows the picture to the camera; returns the screen in front afterwards.
	 */
	public static Activity Scan(BufferedImage picture)
	{
		Camera.Size size = DataSymbolDecoder.mCamera.getParameters().getPreviewSize();
		shadowOf(DataSymbolDecoder.mCamera).invokePreviewCallback(Frame(picture, size.width, size.height));
		return Open();
	}

	/**
	 * Opens the screen that the one in front has started, if any.
	 */
	public static Activity Open()
	{
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null)
		{
			mScreens.peek().pause().stop();
			mScreens.push(Build(next));
		}
		return mScreens.peek().get();
	}

	/**
	 * Closes the screen in front and brings back the one below it.
	 */
	public static void Back()
	{
		mScreens.pop().pause().stop().destroy();
		mScreens.peek().restart().resume();
		// Robolectric keeps managed cursors aside; the platform requeries them on restart.
		for (Cursor c : shadowOf(mScreens.peek().get()).getManagedCursors())
			c.requery();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] Frame(BufferedImage picture, int width, int height)
	{
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = frame.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		double scale = Math.min(0.9 * width / picture.getWidth(), 0.9 * height / picture.getHeight());
		int w = (int) (picture.getWidth() * scale), h = (int) (picture.getHeight() * scale);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
		byte[] nv21 = Arrays.copyOf(((DataBufferByte) frame.getRaster().getDataBuffer()).getData(), width * height * 3 / 2);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		return nv21;
	}

	static void PrintTexts(View v)
	{
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				PrintTexts(((ViewGroup) v).getChildAt(i));
	}

	@Test
	public void Run() throws Exception
	{
		Start();
		for (String name : System.getProperty("pictures", "").trim().split("\\s+"))
		{
			if (name.isEmpty())
				continue;
			Activity front = Scan(ImageIO.read(new File(name)));
			System.out.println(name + ": " + front.getClass().getSimpleName());
			PrintTexts(front.getWindow().getDecorView());
			if (mScreens.size() > 1)
				Back();
		}
	}
}
