/*
 * Shows the in-call lock and reboot options, loads them from stored preferences in onCreate and
 * writes them back in save. The proximity-sensor and hardware-lock boxes depend on lock-in-call:
 * they are disabled and cleared when it is off, and save stores them as false unless it is on.
 * Checking or unchecking the hardware-lock box activates or deactivates device admin. That
 * listener exists only between onResume and onPause, so the setCheckBox calls in onCreate never
 * reach it.
 */
package cz.dorvezo.softphone;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

import java.util.List;

public class OtherSettingsActivity extends SaveOnBackKeyActivity {
	
	/**
	 * Capability flags fixed in onCreate; a dependent box is enabled only when its flag and the
	 * lock-in-call box are both true.
	 */
	private boolean mCanUseProximity;
	private boolean mCanUseHardwareLock;

	protected void save() {
    	boolean lock_in_call = getCheckBoxBoolean(R.id.other_lock_in_call);
    	Instance.Settings.setOptionValue("lockCallScreen", PreferencesUtil.boolean2String(lock_in_call));
    	Instance.Settings.setOptionValue("rebootStart", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.other_reboot_start)));    	
    	// ANDed with lock_in_call so a dependent option is stored as false whenever lock-in-call
    	// is off, even if its box was left checked.
    	Instance.Settings.setOptionValue("proximitySensor", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.other_use_proximity_sensor) && lock_in_call));
    	Instance.Settings.setOptionValue("hardwareLock", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.other_use_hardware_lock) && lock_in_call));
    	boolean notify = getCheckBoxBoolean(R.id.other_reboot_notify);
    	Instance.Settings.setOptionValue("rebootNotify", PreferencesUtil.boolean2String(notify));

		// Runs after all setOptionValue calls so the change notification and the persisted data
		// cover every option written above.
		Instance.Settings.triggerSettingsChanged();
		Instance2.System.savePersistentData();
		
		//save settings in preferences
		SharedPreferences prefs_boot = getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_boot = prefs_boot.edit();
		// The reboot options are also copied into a separate private preferences file; commit
		// writes synchronously before save returns.
		editor_boot.putBoolean("rebootStart", getCheckBoxBoolean(R.id.other_reboot_start));
		editor_boot.putBoolean("rebootNotify", notify);
		editor_boot.commit();
		SoftphoneApplication.sInstance.setNotificationEnabled(notify);
    }
	
	/**
	 * Returns true when any active device admin belongs to this package. It returns false below
	 * Froyo, where the API is absent, or when getActiveAdmins returns null.
	 */
	private boolean isCurrentAppDeviceAdmin(){
		boolean ret = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			String ourPackage = getPackageName();
			DevicePolicyManager mgr = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> activeAdmins = mgr.getActiveAdmins();
			if(activeAdmins != null) {
				for(ComponentName admin : activeAdmins) {
					if(admin.getPackageName().equals(ourPackage)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	protected void onPause() {
		super.onPause();
		CheckBox hardwareLock = (CheckBox) findViewById(R.id.other_use_hardware_lock);
		// Removing the listener keeps the programmatic uncheck in the next onResume, and any state
		// change while paused, from calling DeviceAdmin.
		hardwareLock.setOnCheckedChangeListener(null);
	}

    protected void onResume() {
		super.onResume();
		// If device admin was revoked elsewhere, the box is cleared to match. This runs before the
		// listener is attached, so it does not call deactivate.
		if (!isCurrentAppDeviceAdmin()) {
			setCheckBox(R.id.other_use_hardware_lock, false);
		}

		CheckBox hardwareLock = (CheckBox) findViewById(R.id.other_use_hardware_lock);
		hardwareLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					DeviceAdmin.activate(OtherSettingsActivity.this);
				else
					DeviceAdmin.deactivate(OtherSettingsActivity.this);
			}
		});
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCanUseProximity = Util.isProximitySensor();
        mCanUseHardwareLock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.other);

        final boolean lock = PreferencesUtil.getBooleanPreference("lockCallScreen");
        setCheckBox(R.id.other_lock_in_call, lock);
        final CheckBox prox = (CheckBox) findViewById(R.id.other_use_proximity_sensor);
        prox.setEnabled(mCanUseProximity && lock);
        final CheckBox hw = (CheckBox) findViewById(R.id.other_use_hardware_lock);
        hw.setEnabled(mCanUseHardwareLock && lock);
        final CheckBox lockCb = (CheckBox) findViewById(R.id.other_lock_in_call);
        // Unchecking lock-in-call also clears both dependent boxes, and the enabled state of each
        // follows its capability flag ANDed with the new value.
        lockCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {						
				if (checked == false) {
					setCheckBox(R.id.other_use_proximity_sensor, false);
					setCheckBox(R.id.other_use_hardware_lock, false);
				}
				prox.setEnabled(mCanUseProximity && checked);
				hw.setEnabled(mCanUseHardwareLock && checked);
    		}
    	});
        setCheckBox(R.id.other_use_proximity_sensor, PreferencesUtil.getBooleanPreference("proximitySensor") && mCanUseProximity);
        // Checked only if the stored preference, the API level and the current admin status all
        // agree, so a stale preference does not show the box checked after admin was revoked.
        setCheckBox(R.id.other_use_hardware_lock, PreferencesUtil.getBooleanPreference("hardwareLock") && mCanUseHardwareLock && isCurrentAppDeviceAdmin());
        setCheckBox(R.id.other_reboot_start, PreferencesUtil.getBooleanPreference("rebootStart"));
        setCheckBox(R.id.other_reboot_notify, PreferencesUtil.getBooleanPreference("rebootNotify"));
        // Hides the whole hardware-lock row when the build turns these options off; the null check
        // allows layouts without that container.
        if (!Settings.showScreenHardwareLockOptions) {
        	View hardwareLockLayout = findViewById(R.id.hardware_lock_layout);
        	if (hardwareLockLayout != null)
        		hardwareLockLayout.setVisibility(View.GONE);
        }
    }	 
}
