/*
 * Settings screen that loads its preferences from XML and seeds them from HomeActivity's
 * preference bundle. It also reacts to preference changes by calling into the static HomeActivity
 * state and instance. On each resume the screen is rebuilt, and the update and reset entries are
 * enabled or disabled from the activity's connection and firmware flags. Registering the change
 * listener in onResume and unregistering it in onPause limits callbacks to the time the fragment
 * is visible.
 */
package com.zalnedex.android.kickstart.fragment;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.zalnedex.android.kickstart.HomeActivity;
import com.zalnedex.android.kickstart.R;
import com.zalnedex.android.kickstart.util.PreferenceUtil;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_preference);

        // Both are needed to copy the activity's bundle into the preferences; if either is null
        // the screen keeps its XML defaults and only an error is logged.
        if (getPreferenceScreen() != null && HomeActivity.theActivity != null) {
            PreferenceUtil.setPreferences(getPreferenceScreen().getRootAdapter(),
                    HomeActivity.theActivity.getPrefBundle());
        } else {
            Log.e("Unable to successfully create.",
                    String.format("One of these was null, getPreferenceScreen(): %s or HomeActivity.theActivity: %s",
                    getPreferenceScreen(), HomeActivity.theActivity));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference changes made while the fragment
        // is paused reach no callback here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        // The listener is registered on the current screen's SharedPreferences before the screen
        // is replaced below.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Clearing the screen and inflating again starts every preference from its XML state, so a
        // summary or disabled flag from an earlier resume does not carry over.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.settings_preference);

        // some preferences should be hidden or disabled
        Preference updatePreference = findPreference("pref_update");
        // update preference should show the file version.
        // The fragment's own activity, as HomeActivity.theActivity may be null here.
        updatePreference.setSummary(((HomeActivity) getActivity()).getFirmwareFileVersion());
        // When connected, the summaries show HomeActivity's static device fields, and update stays
        // enabled only if new firmware is reported.
        if(HomeActivity.aclConnected){
        // when connected, show the device information
        Preference versionPreference = findPreference("pref_version");
        versionPreference.setSummary(HomeActivity.FIRMWARE_PREFERENCE);
        Preference hardwareVersionPreference = findPreference("pref_hardware_version");
        hardwareVersionPreference.setSummary(HomeActivity.HARDWARE_PREFERENCE);
        Preference namePreference = findPreference("pref_name");
        namePreference.setSummary(HomeActivity.MODEL_PREFERENCE);
            // disable the update preference unless new firmware is available
            if(!((HomeActivity) getActivity()).newFirmwareAvailable()){
                updatePreference.setEnabled(false);
            }
        }else{
            // When not connected, both update and factory reset are disabled.
            updatePreference.setEnabled(false);
            Preference resetPreference = findPreference("pref_reset");
            resetPreference.setEnabled(false);
        }
        super.onResume();
    }

    /**
     * Update firmware and Factory reset run the activity's own handlers.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if ("pref_update".equals(preference.getKey())) {
            // The handlers are called with null as their argument. super is still called
            // afterwards, so default click handling runs for every key.
            HomeActivity.theActivity.updateNowClicked(null);
        } else if ("pref_reset".equals(preference.getKey())) {
            HomeActivity.theActivity.factoryResetClicked(null);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /** Some preference has changed.  Find out which one and do something appropriate.
     *
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(HomeActivity.debug)Log.e("SettingsFragment:","Some preference changed: "+key);
        // Acts only on the pause key, and only while a HomeActivity instance exists. shouldPause
        // is set first, then music is paused or resumed to match the new value. A missing value
        // counts as false.
        if("pausePlayPreference".equals(key)){
            if(HomeActivity.debug)Log.e("SettingsFragment:","playPause preference changed.");
            if(HomeActivity.theActivity != null){
                HomeActivity.shouldPause = true;
                if(prefs.getBoolean("pausePlayPreference",false)){
                    if(HomeActivity.debug)Log.e("SettingsFragment:","Pausing music if needed.");
                    HomeActivity.theActivity.pauseMusicIfNeeded();
                }else{
                    if(HomeActivity.debug)Log.e("SettingsFragment:","Playing music if needed.");
                    HomeActivity.theActivity.resumeMusicIfNeeded();
                }
                // Reloads the activity's pause setting after the change has been applied.
                HomeActivity.theActivity.getShouldPauseFromPreferences();  // refresh the activity's pause setting
            }
        }
        if("showDeviceListPreference".equals(key)){
            if(HomeActivity.debug)Log.e("SettingsFragment:","showDeviceList preference changed.");
            // Defaults to true when the key is absent.
            HomeActivity.showDeviceList = prefs.getBoolean("showDeviceListPreference",true);
            if(HomeActivity.showDeviceList == false){
                if(HomeActivity.theActivity != null){
                    // Turning the list off empties the device list and refreshes the view; turning
                    // it back on does not repopulate it here.
                    HomeActivity.theActivity.devices = new ArrayList<>();               // clear the bluetooth devices
                    HomeActivity.theActivity.updateBluetoothDeviceList();
                }
            }
        }
    }
}
