/*
 * Edits two ZRTP preferences with checkboxes and offers a button that clears the ZRTP cache after
 * confirmation. onCreate fills the boxes through PreferencesUtil.getBooleanPreference. save writes
 * both back as option strings, signals the change and persists the data. The clear button only
 * opens the confirmation dialog, and the cache is cleared only when that dialog's Clear button is
 * pressed.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class ZRTPSettingsActivity extends SaveOnBackKeyActivity {
	
	private static final int DIALOG_CLEAR_CACHE = 1000;
	
	@Override
	protected void save() {
		
    Instance.Settings.setOptionValue("preferBase256Sas",
    PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.zrtp_prefer_two_words)));
		
		Instance.Settings.setOptionValue("keyAgreementPreferDH2k",
		PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.zrtp_prefer_dh2k)));

		// Signalled after both options are written and before the data is persisted, the same
		// order the sound settings save uses.
		Instance.Settings.triggerSettingsChanged();
		Instance2.System.savePersistentData();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zrtp_settings);
		
		setCheckBox(R.id.zrtp_prefer_two_words, PreferencesUtil
				.getBooleanPreference("preferBase256Sas"));
		
		setCheckBox(R.id.zrtp_prefer_dh2k, PreferencesUtil
				.getBooleanPreference("keyAgreementPreferDH2k"));
		
		View clear = findViewById(R.id.zrtp_clear_cache);
		
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CLEAR_CACHE);
			}
		});
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_CLEAR_CACHE: {
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.clear_zrtp_cache)
				.setMessage(R.string.are_you_sure)
				.setPositiveButton(
						getResources().getString(R.string.clear),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Softphone.Calls.clearZrtpCache();
									}
				}).setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//do nothing
							}
				}).create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	
}
