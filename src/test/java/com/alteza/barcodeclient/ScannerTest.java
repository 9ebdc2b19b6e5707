/*
 * Runs the scanner from start to finish on barcode pictures drawn with ZXing and handed to the
 * Phone helpers. The helpers defined here are also static-imported by the other test classes.
 * Picture draws a symbol, Prefs presets preferences before a start, Message reads the latest
 * dialog, Touch presses an overlay rectangle, and Until polls the main looper.
 */
package com.alteza.barcodeclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	static BufferedImage Picture(String text, BarcodeFormat format) throws Exception
	{
		// 300x150 is the requested size; in the matrix, true marks a dark module.
		BitMatrix m = new MultiFormatWriter().encode(text, format, 300, 150);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		return img;
	}

	static void Prefs(Object... keysAndValues)
	{
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Arguments come in key/value pairs: Boolean values are stored as booleans and everything
		// else as strings, because Settings parses numbers from strings.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			if (keysAndValues[i + 1] instanceof Boolean)
				e.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
			else
				e.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
		}
		// Committed synchronously, so the next Settings.Load sees these values.
		e.commit();
	}

	static String Text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String Message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void Touch(DataSymbolDecoder s, Rect r)
	{
		// A single press at the rectangle's centre is enough, because the overlay's listener acts
		// on the press alone.
		s.mDrawOnTop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
	}

	static void Until(BooleanSupplier condition) throws Exception
	{
		// Up to 200 rounds of 50 ms, about 10 s; it returns silently on timeout, so the caller has
		// to assert afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent NextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void ScanShowsSavesAndFindsBarcode() throws Exception
	{
		// QR is off by default and is needed for the third scan.
		Prefs("preferences_decode_QRCode", true);
		Phone.Start();
		Activity r = Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128));
		assertTrue(r instanceof DecodeResultActivity);
		assertEquals("Code 128", Text(r, R.id.barcode_type));
		assertEquals("ABC-123", Text(r, R.id.barcode_text));
		// The frame's white luminance 0xFF shows as white.
		Bitmap bmp = ((BitmapDrawable) ((ImageView) r.findViewById(R.id.barcode_image_view)).getDrawable()).getBitmap();
		assertEquals(0xFFFFFFFF, bmp.getPixel(0, 0));
		((EditText) r.findViewById(R.id.editTextTitle)).setText("Box");
		r.findViewById(R.id.buttonPlus).performClick();
		r.findViewById(R.id.buttonSave).performClick();
		assertTrue(r.isFinishing());
		Phone.Back();

		r = Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128));
		// The second scan finds the saved row: the title comes back and the quantity reads 1.0,
		// and one more plus and save makes it 2.
		assertEquals("Box", Text(r, R.id.editTextTitle));
		assertEquals("1.0", Text(r, R.id.editTextQty));
		r.findViewById(R.id.buttonPlus).performClick();
		r.findViewById(R.id.buttonSave).performClick();
		assertEquals(2.0, DataSymbolDecoder.dbm.GetItem("ABC-123").qty, 0);
		Phone.Back();

		r = Phone.Scan(Picture("http://example.com/1", BarcodeFormat.QR_CODE));
		assertEquals("QRCode", Text(r, R.id.barcode_type));
		assertEquals("http://example.com/1", Text(r, R.id.barcode_text));
	}

	@Test
	public void BulkScanAddsOneAndSavesByItself() throws Exception
	{
		// The delay is given in seconds, here 1 s before the automatic save.
		Prefs("preferences_main_bulk_scan", true, "preferences_main_bulk_scan_delay", "1");
		Phone.Start();
		Activity r = Phone.Scan(Picture("BULK-1", BarcodeFormat.CODE_128));
		assertEquals("1.0", Text(r, R.id.editTextQty));
		assertFalse(r.isFinishing());
		Until(r::isFinishing);
		assertTrue(r.isFinishing());
		assertEquals(1.0, DataSymbolDecoder.dbm.GetItem("BULK-1").qty, 0);

		// Saved by hand before the delay: the automatic save adds no second row.
		Phone.Back();
		r = Phone.Scan(Picture("BULK-2", BarcodeFormat.CODE_128));
		r.findViewById(R.id.buttonSave).performClick();
		// Waits past the 1 s delay; the count of 2 means BULK-1 and BULK-2 each have one row, with
		// no duplicate.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = DataSymbolDecoder.dbm.GetCursor();
		assertEquals(2, c.getCount());
		c.close();

		// A quantity that is no number: the automatic save shows the error and the screen stays.
		Phone.Back();
		r = Phone.Scan(Picture("BULK-3", BarcodeFormat.CODE_128));
		((EditText) r.findViewById(R.id.editTextQty)).setText("x");
		Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(r.getString(R.string.msg_invalid_num), Message());
		assertFalse(r.isFinishing());
	}

	@Test
	public void UndecodedSymbolDrawsOutline() throws Exception
	{
		Prefs("preferences_decode_QRCode", true);
		DataSymbolDecoder s = Phone.Start();
		BufferedImage qr = Picture("DAMAGED", BarcodeFormat.QR_CODE);
		java.awt.Graphics g = qr.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		// A white square over the middle of the QR leaves it detectable but not readable.
		g.fillRect(130, 55, 40, 40);
		// An undecoded symbol neither opens the result screen nor leaves the scanner.
		assertSame(s, Phone.Scan(qr));
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		s.mDrawOnTop.draw(canvas);
		// Four lines make up the outline of the undecoded symbol.
		assertEquals(4, ((ShadowLegacyCanvas) shadowOf(canvas)).getLinePaintHistoryCount());
	}

	@Test
	public void OverlayButtonsAndMenu() throws Exception
	{
		// The long light delay keeps the automatic torch from interfering with the lamp button
		// toggles.
		Prefs("preferences_main_camera_light", true, "preferences_main_camera_light_delay", "100000");
		DataSymbolDecoder s = Phone.Start();
		Touch(s, s.mDrawOnTop.rFocusButton);
		assertTrue(shadowOf(DataSymbolDecoder.mCamera).hasRequestedAutoFocus());
		Touch(s, s.mDrawOnTop.rLampButton);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DataSymbolDecoder.mCamera.getParameters().getFlashMode());
		Touch(s, s.mDrawOnTop.rLampButton);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, DataSymbolDecoder.mCamera.getParameters().getFlashMode());
		Touch(s, s.mDrawOnTop.rSettingsButton);
		assertEquals(SettingsActivity.class.getName(), NextStarted().getComponent().getClassName());
		// The scanner has no bar: a touch beside the buttons opens its menu's panel.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
		// This empty rectangle's centre, (100, 200), lies outside every button.
		Touch(s, new Rect(100, 200, 100, 200));
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);

		shadowOf(s).clickMenuItem(R.id.barcodelistid);
		assertEquals(BarcodeListActivity.class.getName(), NextStarted().getComponent().getClassName());
		shadowOf(s).clickMenuItem(R.id.settingsid);
		assertEquals(SettingsActivity.class.getName(), NextStarted().getComponent().getClassName());
		shadowOf(s).clickMenuItem(R.id.aboutid);
		assertEquals(s.getString(R.string.msg_about), Message());
	}

	@Test
	public void SplashShowsAtStartAndCloses() throws Exception
	{
		// The first setup has no saved state, so the scanner starts the splash.
		Robolectric.buildActivity(DataSymbolDecoder.class).setup();
		Intent splash = NextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertFalse(a.isFinishing());
		// After one second the splash is still open; it later closes by itself, and a touch closes
		// it at once.
		Thread.sleep(1000);
		assertFalse(a.isFinishing());
		Until(a::isFinishing);
		assertTrue(a.isFinishing());

		a = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertFalse(a.isFinishing());
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(a.isFinishing());
	}
}
