/*
 * Tests the activation flow in the settings screen against a local activation HTTP server. The
 * server is started once for the class and stopped when the class ends. Activate walks the path a
 * user takes: it opens settings from the scanner, taps the activate preference, types the key into
 * the dialog, confirms, and idles the main looper so the posted work runs.
 */
package com.alteza.barcodeclient;

import static com.alteza.barcodeclient.ScannerTest.Message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.widget.EditText;

import com.alteza.activationserver.ActivationServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest
{
	static HttpServer mServer;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		mServer = ActivationServer.Start();
	}

	@AfterClass
	public static void StopServer()
	{
		mServer.stop(0);
	}

	static SettingsActivity Activate(String sKey)
	{
		SettingsActivity sa = SettingsTest.OpenSettings(Phone.Start());
		sa.onPreferenceClick(sa.findPreference("preferences_activate"));
		// The most recent dialog is the one the activate preference just opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(sKey);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return sa;
	}

	@Test
	public void ActivationServerRefuses() throws Exception
	{
		SettingsActivity sa = Activate("ABC-123");
		String sDevice = Secure.getString(sa.getContentResolver(), Secure.ANDROID_ID);
		assertNotNull(sDevice);
		// The server's answer arrives on another thread, so the test polls until the refusal
		// dialog appears.
		ScannerTest.Until(() -> Message().startsWith("Activation key"));
		assertEquals("Activation key ABC-123 is not valid for device " + sDevice, Message());
		// A refused key stores no licence, but the summary still shows the key that was typed.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(sa).contains("license_key"));
		assertEquals("ABC-123", sa.findPreference("preferences_activation_key").getSummary());
	}

	@Test
	public void EmptyKeyAndNoNetwork()
	{
		// A key made only of spaces counts as empty and is rejected before any network request.
		SettingsActivity sa = Activate("  ");
		assertEquals(sa.getString(R.string.msg_activation_key_empty), Message());

		// With no active network, the next tap reports that there is no internet instead of asking
		// for a key.
		shadowOf((ConnectivityManager) sa.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sa.onPreferenceClick(sa.findPreference("preferences_activate"));
		assertEquals(sa.getString(R.string.msg_no_internet), Message());
	}
}
