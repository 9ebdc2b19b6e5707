/*
 * Tests the scanner app's path from a scanned barcode to keys typed on a PC, against a local Xvnc
 * server. StartServer runs once for the class. It writes a password file, picks a free display,
 * starts Xvnc and then xev on that display. A daemon thread turns xev's output into the shared
 * mKeys buffer of space-separated key names. Each test clears mKeys before sending, then polls it
 * with Until because keys arrive asynchronously. StopServer ends both processes.
 */
package com.alteza.barcodeclient;

import static com.alteza.barcodeclient.ScannerTest.Picture;
import static com.alteza.barcodeclient.ScannerTest.Prefs;
import static com.alteza.barcodeclient.ScannerTest.Until;
import static org.junit.Assert.*;

import com.alteza.vncclient.VNCClient;
import com.alteza.vncclient.VNCException;
import com.google.zxing.BarcodeFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PC side is a real VNC server, Xvnc, on a free display; xev reports the keys that reach it,
 * without the modifier keys that Xvnc adds.
 */
@RunWith(RobolectricTestRunner.class)
public class VNCTest
{
	/**
	 * RFB port of the running Xvnc, which is 5900 plus the display number StartServer picked.
	 */
	static int mPort;
	static Process mXvnc, mXev;
	/**
	 * A StringBuffer, since the xev reader thread appends while the test thread reads and clears
	 * it.
	 */
	static StringBuffer mKeys = new StringBuffer();

	@BeforeClass
	public static void StartServer() throws Exception
	{
		File passwd = File.createTempFile("passwd", null);
		// With -f, vncpasswd reads the password from stdin and writes its encoded form to stdout,
		// here the temp file. Closing stdin and waiting makes sure the file is complete before
		// Xvnc reads it.
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwd).start();
		p.getOutputStream().write("secret\n".getBytes());
		p.getOutputStream().close();
		p.waitFor();

		int display = 20;
		// Skips displays that have an X lock file or whose VNC port already answers. For example,
		// if :20 is taken and :21 is free, display becomes 21 and mPort 5921.
		while (new File("/tmp/.X" + display + "-lock").exists() || !PortFree(5900 + display))
			display++;
		mPort = 5900 + display;
		mXvnc = new ProcessBuilder("Xvnc", ":" + display, "-rfbport", "" + mPort, "-SecurityTypes", "VncAuth",
				"-PasswordFile", passwd.getPath(), "-localhost", "yes").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// Waits at most 100 × 100 ms, about 10 s, stopping as soon as Xvnc accepts connections.
		// Nothing fails here if it never does.
		for (int i = 0; i < 100 && PortFree(mPort); i++)
			Thread.sleep(100);

		ProcessBuilder pb = new ProcessBuilder("xev", "-root", "-event", "keyboard");
		pb.environment().put("DISPLAY", ":" + display);
		mXev = pb.start();
		Thread reader = new Thread(() -> {
			Pattern keysym = Pattern.compile("keysym 0x[0-9a-f]+, (\\w+)\\)");
			try (BufferedReader r = new BufferedReader(new InputStreamReader(mXev.getInputStream())))
			{
				boolean bPress = false;
				for (String line; (line = r.readLine()) != null; )
				{
					// xev prints each event as a block of lines that begins with the event name
					// and ends with a blank line. bPress stays true from a KeyPress line up to
					// that blank line, so key releases are never recorded.
					bPress = line.startsWith("KeyPress") || (bPress && !line.isEmpty());
					Matcher m = keysym.matcher(line);
					// Shift and Caps_Lock are dropped, so the expected strings list only the typed
					// keys.
					if (bPress && m.find() && !m.group(1).matches("Shift_.|Caps_Lock"))
						mKeys.append(m.group(1)).append(' ');
				}
			}
			catch (Exception e)
			{
			}
		});
		// A daemon thread, so that a blocked read on xev's output cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		Thread.sleep(1000);
	}

	@AfterClass
	public static void StopServer()
	{
		mXev.destroy();
		mXvnc.destroy();
	}

	static boolean PortFree(int port)
	{
		// A successful connect means something is listening; any exception, including one that
		// isn't a refusal, counts as free.
		try (Socket s = new Socket("127.0.0.1", port))
		{
			return false;
		}
		catch (Exception e)
		{
			return true;
		}
	}

	static DataSymbolDecoder StartScanner(String sPassword) throws Exception
	{
		Prefs("preferences_wifi_connect", true, "preferences_wifi_ip", "127.0.0.1", "preferences_wifi_port", "" + mPort,
				"preferences_wifi_password", sPassword);
		return Phone.Start();
	}

	@Test
	public void ScannedBarcodesAreTypedIntoPc() throws Exception
	{
		DataSymbolDecoder s = StartScanner("secret");
		Until(() -> s.mDrawOnTop.bVncDrawGreen);
		assertTrue(s.mDrawOnTop.bVncDrawGreen);
		assertEquals(s.getString(R.string.msg_vnc_connected), ShadowToast.getTextOfLatestToast());
		// The icon lies inside the overlay.
		assertTrue(s.mDrawOnTop.ptVNC.y + s.mDrawOnTop.mVNCBmpGreen.getHeight() <= s.mDrawOnTop.getHeight());

		// Cleared only after the connection is up, so only keys from the scans below are compared.
		mKeys.setLength(0);
		assertSame(s, Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128)));
		// Still in view: not sent again.
		assertSame(s, Phone.Scan(Picture("ABC-123", BarcodeFormat.CODE_128)));
		assertSame(s, Phone.Scan(Picture("4006381333931", BarcodeFormat.EAN_13)));
		// Each character arrives as one keysym, and '-' arrives as "minus". The repeated ABC-123
		// scan contributes nothing.
		String sExpected = "A B C minus 1 2 3 4 0 0 6 3 8 1 3 3 3 9 3 1 ";
		Until(() -> mKeys.toString().equals(sExpected));
		assertEquals(sExpected, mKeys.toString());

		// When the app ends, the VNC thread ends too.
		Thread vnc = ReflectionHelpers.getField(s, "mVNC");
		// Finishes the scanner screen's lifecycle; join then waits up to 5 s for its VNC thread.
		Phone.mScreens.pop().pause().stop().destroy();
		vnc.join(5000);
		assertFalse(vnc.isAlive());
	}

	@Test
	public void WrongPasswordShowsRedIconAndError() throws Exception
	{
		DataSymbolDecoder s = StartScanner("wrong");
		Until(() -> s.mDrawOnTop.bVncDrawRed);
		assertTrue(s.mDrawOnTop.bVncDrawRed);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(s.getString(R.string.msg_vnc_error)));
	}

	@Test
	public void ClientRules() throws Exception
	{
		VNCClient c = new VNCClient();
		try
		{
			c.Connect("127.0.0.1", mPort, "wrong");
			fail();
		}
		catch (VNCException e)
		{
			// A wrong password gives ERR_READ_SECRES and leaves the client disconnected.
			assertEquals(VNCClient.ERR_READ_SECRES, e.getErrID());
		}
		assertFalse(c.IsConnected());

		assertEquals(VNCClient.ERR_OK, c.Connect("127.0.0.1", mPort, "secret"));
		// An empty string is refused with ERR_INVALID_ARG.
		assertEquals(VNCClient.ERR_INVALID_ARG, c.SendString(""));
		mKeys.setLength(0);
		// A newline is typed as the Return key.
		c.SendString("\n");
		Until(() -> mKeys.length() > 0);
		assertEquals("Return ", mKeys.toString());
		// A character past ASCII arrives as its own key.
		mKeys.setLength(0);
		c.SendString("\u00e9");
		Until(() -> mKeys.length() > 0);
		assertEquals("eacute ", mKeys.toString());
		c.Disconnect();
	}
}
