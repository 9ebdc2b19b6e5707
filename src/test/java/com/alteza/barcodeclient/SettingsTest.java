/*
 * Checks that the settings screen shows the current values, rejects bad input and changes how the
 * scanner behaves. Preferences are edited on the screen or preset with Prefs, and the effect is
 * observed through the camera parameters and through whether a scan opens the result screen.
 * OpenSettings reaches the screen through the overlay's settings button, the same way a user does.
 */
package com.alteza.barcodeclient;

import static com.alteza.barcodeclient.ScannerTest.Message;
import static com.alteza.barcodeclient.ScannerTest.Picture;
import static com.alteza.barcodeclient.ScannerTest.Prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	static SettingsActivity OpenSettings(DataSymbolDecoder s)
	{
		ScannerTest.Touch(s, s.mDrawOnTop.rSettingsButton);
		return (SettingsActivity) Phone.Open();
	}

	@Test
	public void SettingsScreenTakesEffectInScanner() throws Exception
	{
		DataSymbolDecoder s = Phone.Start();
		SettingsActivity sa = OpenSettings(s);
		// Summaries show the stored or default values, such as the Code 128 maximum of 70.
		assertEquals("70", sa.findPreference("preferences_1D_settings_Code128_Max").getSummary());
		assertEquals("5900", sa.findPreference("preferences_wifi_port").getSummary());
		assertEquals("0.5", sa.findPreference("preferences_main_bulk_scan_delay").getSummary());
		ListPreference frames = (ListPreference) sa.findPreference("preferences_main_camera_frame");
		// Frame entries come from the camera's preview sizes and are written as "W x H".
		assertEquals("[320 x 240, 640 x 480]", Arrays.toString(frames.getEntries()));
		assertEquals("320 x 240", frames.getSummary());

		EditTextPreference min = (EditTextPreference) sa.findPreference("preferences_1D_settings_Code128_Min");
		min.setText("abc");
		assertEquals(sa.getString(R.string.msg_invalid_int), Message());
		// A non-integer is refused with a message, and its summary stays empty.
		assertEquals("", min.getSummary());

		((CheckBoxPreference) sa.findPreference("preferences_decode_1D")).setChecked(false);
		assertFalse(sa.findPreference("preferences_1D_settings").isEnabled());
		Phone.Back();
		// With 1D unchecked, a Code 128 scan leaves the scanner in front.
		assertSame(s, Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128)));

		sa = OpenSettings(s);
		((CheckBoxPreference) sa.findPreference("preferences_decode_1D")).setChecked(true);
		assertTrue(sa.findPreference("preferences_1D_settings").isEnabled());
		Phone.Back();
		assertTrue(Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128)) instanceof DecodeResultActivity);
	}

	@Test
	public void LoadedValuesReachCameraAndReader() throws Exception
	{
		Prefs("preferences_main_camera_autofocus", true, "preferences_main_camera_autofocus_delay", "100",
				"preferences_main_camera_light", true, "preferences_main_camera_light_delay", "200",
				"preferences_main_camera_frame", "1", "preferences_1D_settings_Int_Max", "6");
		DataSymbolDecoder s = Phone.Start();
		Camera.Parameters p = DataSymbolDecoder.mCamera.getParameters();
		// Frame index 1 selects the second preview size, 640x480.
		assertEquals(640, p.getPreviewSize().width);
		assertFalse(shadowOf(DataSymbolDecoder.mCamera).hasRequestedAutoFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// Autofocus at 100 ms has fired by 150 ms, while the light at 200 ms has not; 100 ms more
		// switches the torch on.
		assertTrue(shadowOf(DataSymbolDecoder.mCamera).hasRequestedAutoFocus());
		assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, DataSymbolDecoder.mCamera.getParameters().getFlashMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DataSymbolDecoder.mCamera.getParameters().getFlashMode());

		// Interleaved 2/5, which 1D turns on, is limited to 6 characters.
		assertSame(s, Phone.Scan(Picture("12345678", BarcodeFormat.ITF)));
		assertTrue(Phone.Scan(Picture("123456", BarcodeFormat.ITF)) instanceof DecodeResultActivity);
	}
}
