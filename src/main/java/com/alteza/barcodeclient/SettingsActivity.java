/*
 * Shows the app's preference screen and keeps it in step with the static Settings values and the
 * stored preferences. onCreate fills summaries from Settings, builds the frame-size and camera
 * lists, and registers this activity as the change listener. Each later stored change re-runs the
 * enable/disable pass and refreshes or checks the changed field's summary. Clicking the activate
 * entry starts ActivateSoft, whose finish message reaches myHandler and writes the new key into
 * both the summary and the stored preferences. Leaving the screen hands the stored preferences to
 * Settings.Load, and destroying it unregisters the listener.
 */
package com.alteza.barcodeclient;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.List;

public final class SettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * its messages run where preferences may be touched.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			PreferenceScreen preferences;
			PreferenceScreen ps;
			SharedPreferences sp;
			SharedPreferences.Editor spe;
			switch(msg.what)
			{
			case R.id.activation_finish:
				preferences = getPreferenceScreen();
				ps = (PreferenceScreen) preferences.findPreference("preferences_activation_key"); 
				ps.setSummary(Settings.sActivationKey);
                sp = preferences.getSharedPreferences();
                // Committing the key fires onSharedPreferenceChanged if the value changed; that
                // key falls to the final branch, whose cast to EditTextPreference fails for this
                // PreferenceScreen and is caught there.
                spe = sp.edit();
                spe.putString("preferences_activation_key", Settings.sActivationKey);
                spe.commit();
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen preferences = getPreferenceScreen();
        // Registered before any edit so every stored change made on this screen reaches
        // onSharedPreferenceChanged; onDestroy removes it again.
        preferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        EnableDisableControls(preferences);
        InitEditControls(preferences);
        PreferenceScreen ps = (PreferenceScreen) preferences.findPreference("preferences_activation_key"); 
		ps.setSummary(Settings.sActivationKey);
		ps = (PreferenceScreen) preferences.findPreference("preferences_activate"); 
		ps.setOnPreferenceClickListener(this);
		
		ListPreference lp = (ListPreference) preferences.findPreference("preferences_main_camera_frame");
		List<Camera.Size> listFrames = Settings.GetFrameList();
		
		// Entries show each size as width x height while values are list positions, e.g. sizes
		// 640x480 and 1280x720 give entries "640 x 480" and "1280 x 720" with values "0" and "1",
		// so the stored choice is an index into GetFrameList.
		CharSequence[] entries = new CharSequence[listFrames.size()];
        CharSequence[] entryValues = new CharSequence[listFrames.size()];
        for(int i = 0; i < listFrames.size(); i++)
        {
        	entries[i] = listFrames.get(i).width + " x " + listFrames.get(i).height;
        	entryValues[i] = Integer.toString(i);
        }
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);
        // Settings.iFrameIndex must lie within the frame list, else this lookup throws.
        lp.setValue(entryValues[Settings.iFrameIndex].toString());
        lp.setSummary(entries[Settings.iFrameIndex]);
        
        // The camera-number list is filled and enabled only on API 9 and later; on older versions
        // it stays as the XML declares it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
	        ListPreference numlp = (ListPreference) preferences.findPreference("preferences_main_camera_number");
	        entries = new CharSequence[Settings.iCameraCount];
	        entryValues = new CharSequence[Settings.iCameraCount];
	        for(int i = 0; i < Settings.iCameraCount; i++)
	        {
	        	// Labels count from 1 while values count from 0, so two cameras give entries
	        	// "Camera 1" and "Camera 2" with values "0" and "1".
	        	entries[i] = "Camera " + Integer.toString(i+1);
	        	entryValues[i] = Integer.toString(i);
	        }
	        numlp.setEnabled(true);
	        numlp.setEntries(entries);
	        numlp.setEntryValues(entryValues);
	        // Settings.iCameraNumber must be below iCameraCount for this lookup to succeed.
	        numlp.setValue(entryValues[Settings.iCameraNumber].toString());
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	PreferenceScreen preferences = getPreferenceScreen();
        // Re-run on each change so that toggling a checkbox at once enables or disables the entry
        // it governs.
        EnableDisableControls(preferences);
        if(key.equals("preferences_main_bulk_scan_delay"))
        {
            String ss = sharedPreferences.getString(key, "0.5");
            EditTextPreference et = (EditTextPreference) preferences.findPreference("preferences_main_bulk_scan_delay"); 
            et.setSummary(ss);
            // The summary first shows the raw text and is cleared again, with an error dialog,
            // when it does not parse as a float; the stored value is left as typed.
            if (!Helper.IsFloat(ss))
            {
                MyDialogs.ShowErrorDialog(R.string.msg_invalid_float, this, null);  
            	et.setSummary("");
            }
        }
        else if(key.equals("preferences_main_camera_frame"))
        {
        	ListPreference lp = (ListPreference) preferences.findPreference("preferences_main_camera_frame");
   		 	// getEntry maps the newly stored index back to its width x height label.
   		 	lp.setSummary(lp.getEntry().toString());
        }
        else if(key.equals("preferences_wifi_ip"))
        {
        	SetEditTextPreferenceSummary("preferences_wifi_ip", sharedPreferences.getString(key, ""), preferences);
        }
        else if(key.equals("preferences_wifi_password"))
        {
        }
        else
        {
            // Remaining keys are treated as integer fields; keys whose preference is not an
            // EditTextPreference, such as checkboxes or the camera-number list, throw
            // ClassCastException on the cast and are ignored.
            try
            {
                EditTextPreference et = (EditTextPreference) preferences.findPreference(key); 
                String ss = sharedPreferences.getString(key, "0");
                et.setSummary(ss);
                if (!Helper.IsInteger(ss))
                {
                    MyDialogs.ShowErrorDialog(R.string.msg_invalid_int, this, null);  
                	et.setSummary("");
                }
            }
            catch (ClassCastException e)
            {
            }
        }
    }

    private void SetEditTextPreferenceSummary(String key, String sVal, PreferenceScreen preferences)
    {
    	EditTextPreference et = (EditTextPreference) preferences.findPreference(key);
         et.setSummary(sVal);
    }

    private void SetPreferenceScreenSummary(String key, String sVal, PreferenceScreen preferences)
    {
    	PreferenceScreen ps = (PreferenceScreen) preferences.findPreference(key);
         ps.setSummary(sVal);
    }

    /**
     * Summaries come from the current Settings values rather than from the stored strings, e.g. a
     * bulk delay of 0.5f shows as "0.5". Each key here must name an EditTextPreference, except the
     * activation key, which is a PreferenceScreen.
     */
    private void InitEditControls(PreferenceScreen preferences)
    {
        SetEditTextPreferenceSummary("preferences_main_bulk_scan_delay", Float.toString(Settings.fBulkScanDelay), preferences);
        SetEditTextPreferenceSummary("preferences_main_camera_autofocus_delay", Integer.toString(Settings.iCameraAutoFocusDelay), preferences);
        SetEditTextPreferenceSummary("preferences_main_camera_light_delay", Integer.toString(Settings.iCameraLightDelay), preferences);
        SetPreferenceScreenSummary("preferences_activation_key", Settings.sActivationKey, preferences);
        
        SetEditTextPreferenceSummary("preferences_1D_settings_Int_Min", Integer.toString(Settings.mbr.uiLinearInterl25MinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Int_Max", Integer.toString(Settings.mbr.uiLinearInterl25MaxLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Ind_Min", Integer.toString(Settings.mbr.uiLinearIndustr25MinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Ind_Max", Integer.toString(Settings.mbr.uiLinearIndustr25MaxLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code39_Min", Integer.toString(Settings.mbr.uiLinearCode39MinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code39_Max", Integer.toString(Settings.mbr.uiLinearCode39MaxLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code128_Min", Integer.toString(Settings.mbr.uiLinearCode128MinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code128_Max", Integer.toString(Settings.mbr.uiLinearCode128MaxLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Codabar_Min", Integer.toString(Settings.mbr.uiLinearCodabarMinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Codabar_Max", Integer.toString(Settings.mbr.uiLinearCodabarMaxLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code93_Min", Integer.toString(Settings.mbr.uiLinearCode93MinLen), preferences);
        SetEditTextPreferenceSummary("preferences_1D_settings_Code93_Max", Integer.toString(Settings.mbr.uiLinearCode93MaxLen), preferences);

        SetEditTextPreferenceSummary("preferences_wifi_ip", Settings.sWIFIHost, preferences);
        SetEditTextPreferenceSummary("preferences_wifi_port", Integer.toString(Settings.iWIFIPort), preferences);
    }

    /**
     * Pairs each checkbox with the entry it governs: the five decode checkboxes enable their
     * settings sub-screens, and the bulk-scan, autofocus and light checkboxes enable their delay
     * fields.
     */
    private void EnableDisableControls(PreferenceScreen preferences)
    {
        CheckBoxPreference chk = (CheckBoxPreference) preferences.findPreference("preferences_decode_1D"); 
        PreferenceScreen sc = (PreferenceScreen) preferences.findPreference("preferences_1D_settings"); 
        sc.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_decode_PDF417"); 
        sc = (PreferenceScreen) preferences.findPreference("preferences_PDF417_settings"); 
        sc.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_decode_DataMatrix"); 
        sc = (PreferenceScreen) preferences.findPreference("preferences_DataMatrix_settings"); 
        sc.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_decode_QRCode"); 
        sc = (PreferenceScreen) preferences.findPreference("preferences_QRCode_settings"); 
        sc.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_decode_AztecCode"); 
        sc = (PreferenceScreen) preferences.findPreference("preferences_AztecCode_settings"); 
        sc.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_main_bulk_scan"); 
        EditTextPreference et = (EditTextPreference) preferences.findPreference("preferences_main_bulk_scan_delay"); 
        et.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_main_camera_autofocus"); 
        et = (EditTextPreference) preferences.findPreference("preferences_main_camera_autofocus_delay"); 
        et.setEnabled(chk.isChecked());

        chk = (CheckBoxPreference) preferences.findPreference("preferences_main_camera_light"); 
        et = (EditTextPreference) preferences.findPreference("preferences_main_camera_light_delay"); 
        et.setEnabled(chk.isChecked());
    }

    @Override
	public boolean onPreferenceClick(Preference preference) 
    {
		// ActivateSoft receives myHandler and R.id.activation_finish, the code the handler above
		// reacts to; returning true marks the click handled, and any other key returns false.
		if (preference.getKey().equals("preferences_activate"))
		{
			final ActivateSoft as = new ActivateSoft(this, myHandler, R.id.activation_finish);
    	    as.Execute();
    	    return true;
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Mirrors the registration made in onCreate.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
    protected void onPause() 
	{
        super.onPause();
        PreferenceScreen preferences = getPreferenceScreen();
        SharedPreferences prefs = preferences.getSharedPreferences();
        // Each pause hands the stored preferences to Settings.Load, after the base class has
        // paused.
        Settings.Load(prefs);
	}
	
}
