/*
 * Keeps the whole application configuration in static fields. The scanner and the settings screen
 * read and write these without owning an instance. Load copies the default SharedPreferences into
 * these fields and into the shared reader mbr, so mbr must be assigned before Load is called.
 * Numeric preferences are stored as strings and parsed with a fallback value, so a missing or
 * non-numeric entry does not throw. The camera fields iCameraCount and listFrames are filled in by
 * the scanner rather than by Load.
 */
package com.alteza.barcodeclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.alteza.barcodereader.BarcodeReaderWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The application settings, loaded from the default SharedPreferences that SettingsActivity edits.
 */
public class Settings
{
	/**
	 * Load reads this preference into the reader's key, and SaveLicenseKey writes it.
	 */
	private static final String LICENSE_KEY = "license_key";

	// The reader that the scanner decodes with; DataSymbolDecoder.mbr is the same object.
	public static BarcodeReaderWrapper mbr;

	/**
	 * These defaults match the fallbacks used in Load, so they hold until the first Load and are
	 * also used when a preference is missing.
	 */
	public static boolean bBulkScan = false;
	public static float fBulkScanDelay = 0.5f;

	public static boolean bCameraFocus = true;
	public static boolean bCameraAutoFocus = false;
	public static int iCameraAutoFocusDelay = 3000;
	public static boolean bCameraLight = false;
	public static int iCameraLightDelay = 1000;
	/**
	 * Index into listFrames, the preview sizes of the current camera.
	 */
	public static int iFrameIndex = 0;
	public static int iCameraNumber = 0;
	/**
	 * The number of cameras, filled in by the scanner each time it opens a camera.
	 */
	public static int iCameraCount = 0;
	// Preview sizes of the open camera, stored by the scanner when it opens the camera.
	public static List<Camera.Size> listFrames = new ArrayList<Camera.Size>();

	/**
	 * Host, port and password for the VNC connection the scanner opens when bWIFIConnect is on.
	 */
	public static boolean bWIFIConnect = false;
	public static String sWIFIHost = "";
	public static int iWIFIPort = 5900;
	public static String sWIFIPassword = "";

	/**
	 * The activation key as the user typed it; the licence itself is kept under LICENSE_KEY.
	 */
	public static String sActivationKey = "";
	public static String sActivationKeyAction = "";

	public static List<Camera.Size> GetFrameList()
	{
		// Returns the live list that the scanner replaced, not a copy.
		return listFrames;
	}

	/**
	 * Reads every preference of the settings screen; text that is no number keeps the current value.
	 */
	public static void Load(SharedPreferences sp)
	{
		// The mask starts from zero, so unchecked groups are removed. For example, 1D unchecked
		// and QR checked gives only ST_QRCODE, while the defaults give every linear type and no 2D
		// type.
		int types = 0;
		if (sp.getBoolean("preferences_decode_1D", true))
			types |= BarcodeReaderWrapper.ST_CODE128 | BarcodeReaderWrapper.ST_CODE39 | BarcodeReaderWrapper.ST_INTERL25
					| BarcodeReaderWrapper.ST_EAN13 | BarcodeReaderWrapper.ST_EAN8 | BarcodeReaderWrapper.ST_CODABAR
					| BarcodeReaderWrapper.ST_CODE11 | BarcodeReaderWrapper.ST_UPCA | BarcodeReaderWrapper.ST_UPCE
					| BarcodeReaderWrapper.ST_INDUSTR25 | BarcodeReaderWrapper.ST_CODE93 | BarcodeReaderWrapper.ST_DATABAR_OMNI
					| BarcodeReaderWrapper.ST_DATABAR_LIM | BarcodeReaderWrapper.ST_DATABAR_STACKED
					| BarcodeReaderWrapper.ST_DATABAR_EXP | BarcodeReaderWrapper.ST_DATABAR_EXP_STACKED;
		if (sp.getBoolean("preferences_decode_PDF417", false))
			types |= BarcodeReaderWrapper.ST_PDF417;
		if (sp.getBoolean("preferences_decode_DataMatrix", false))
			types |= BarcodeReaderWrapper.ST_DATAMATRIX;
		if (sp.getBoolean("preferences_decode_QRCode", false))
			types |= BarcodeReaderWrapper.ST_QRCODE;
		if (sp.getBoolean("preferences_decode_AztecCode", false))
			types |= BarcodeReaderWrapper.ST_AZTECCODE;
		mbr.barcodeTypes = types;

		// The reader's current value is the fallback, so an empty or non-numeric length leaves
		// that limit unchanged.
		mbr.uiLinearInterl25MinLen = GetInteger(sp, "preferences_1D_settings_Int_Min", mbr.uiLinearInterl25MinLen);
		mbr.uiLinearInterl25MaxLen = GetInteger(sp, "preferences_1D_settings_Int_Max", mbr.uiLinearInterl25MaxLen);
		mbr.uiLinearIndustr25MinLen = GetInteger(sp, "preferences_1D_settings_Ind_Min", mbr.uiLinearIndustr25MinLen);
		mbr.uiLinearIndustr25MaxLen = GetInteger(sp, "preferences_1D_settings_Ind_Max", mbr.uiLinearIndustr25MaxLen);
		mbr.uiLinearCode39MinLen = GetInteger(sp, "preferences_1D_settings_Code39_Min", mbr.uiLinearCode39MinLen);
		mbr.uiLinearCode39MaxLen = GetInteger(sp, "preferences_1D_settings_Code39_Max", mbr.uiLinearCode39MaxLen);
		mbr.uiLinearCode128MinLen = GetInteger(sp, "preferences_1D_settings_Code128_Min", mbr.uiLinearCode128MinLen);
		mbr.uiLinearCode128MaxLen = GetInteger(sp, "preferences_1D_settings_Code128_Max", mbr.uiLinearCode128MaxLen);
		mbr.uiLinearCodabarMinLen = GetInteger(sp, "preferences_1D_settings_Codabar_Min", mbr.uiLinearCodabarMinLen);
		mbr.uiLinearCodabarMaxLen = GetInteger(sp, "preferences_1D_settings_Codabar_Max", mbr.uiLinearCodabarMaxLen);
		mbr.uiLinearCode93MinLen = GetInteger(sp, "preferences_1D_settings_Code93_Min", mbr.uiLinearCode93MinLen);
		mbr.uiLinearCode93MaxLen = GetInteger(sp, "preferences_1D_settings_Code93_Max", mbr.uiLinearCode93MaxLen);

		bBulkScan = sp.getBoolean("preferences_main_bulk_scan", false);
		// The bulk-scan delay is a string in seconds; text that cannot be parsed gives 0.5.
		fBulkScanDelay = Helper.GetFloat(sp.getString("preferences_main_bulk_scan_delay", "0.5"), 0.5f);

		// Unlike the length limits above, these fall back to fixed literals rather than to the
		// current field values.
		iFrameIndex = GetInteger(sp, "preferences_main_camera_frame", 0);
		iCameraNumber = GetInteger(sp, "preferences_main_camera_number", 0);
		bCameraFocus = sp.getBoolean("preferences_main_camera_focus", true);
		bCameraAutoFocus = sp.getBoolean("preferences_main_camera_autofocus", false);
		iCameraAutoFocusDelay = GetInteger(sp, "preferences_main_camera_autofocus_delay", 3000);
		bCameraLight = sp.getBoolean("preferences_main_camera_light", false);
		iCameraLightDelay = GetInteger(sp, "preferences_main_camera_light_delay", 1000);

		bWIFIConnect = sp.getBoolean("preferences_wifi_connect", false);
		sWIFIHost = sp.getString("preferences_wifi_ip", "");
		iWIFIPort = GetInteger(sp, "preferences_wifi_port", 5900);
		sWIFIPassword = sp.getString("preferences_wifi_password", "");

		sActivationKey = sp.getString("preferences_activation_key", "");
		// If no licence has been saved, the reader keeps the key it already holds.
		mbr.sKey = sp.getString(LICENSE_KEY, mbr.sKey);
	}

	private static int GetInteger(SharedPreferences sp, String key, int defVal)
	{
		// The preference is read as a string, and a missing key becomes "" before parsing with
		// defVal as the fallback.
		return Helper.GetInteger(sp.getString(key, ""), defVal);
	}

	/**
	 * Stores the licence key that the activation server returned; true when it was saved.
	 */
	public static boolean SaveLicenseKey(String sKey, Context c)
	{
		// commit writes synchronously, and its result is what this method returns.
		return PreferenceManager.getDefaultSharedPreferences(c).edit().putString(LICENSE_KEY, sKey).commit();
	}
}
