/*
 * Builds the settings hub: each row opens a sub-screen, and Settings flags decide which rows
 * appear. onCreate wires the rows through setStartActivityView and hides or reveals them. onResume
 * re-checks the add-ons row, and the SIP log row against the live sipTrafficLogging option, each
 * time the screen returns. onActivityResult opens the coupon screen on result code 1 and closes
 * this screen on request code 158.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class SettingsActivity extends SoftphoneActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The result code is checked first, so a result of 1 opens the coupon screen whatever the
		// request code.
		if(resultCode == 1) {
			Intent i = new Intent();
			i.setClass(this, CouponActivity.class);
			startActivity(i);
		}
		else if (requestCode == 158) {
			finish();
		}
	}  

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!Settings.addonsInSettings) {
			View addons = findViewById(R.id.settings_addons);
			addons.setVisibility(View.GONE);
		}
		
		String trafficLog = Instance.Settings.getOptionValue("sipTrafficLogging");
		View v = findViewById(R.id.settings_sip_log_layout);
		// The row is shown for any option value except "off".
		if(v != null) v.setVisibility(!trafficLog.equals("off") ? View.VISIBLE : View.GONE);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView; Android throws if the content is
		// already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		// With a single allowed account, the row opens a dialog instead of the accounts list.
		if (Settings.accountManagement.getMaxAccountCount() == 1) {
			View v = findViewById(R.id.settings_sip_accounts);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.startWhitelableAccountDialog(SettingsActivity.this, false);
				}
			});
		}
		else {
			setStartActivityView(R.id.settings_sip_accounts, SipAccountsActivity.class);
		}
		
		setStartActivityView(R.id.settings_preferences, PreferencesActivity.class);
		setStartActivityView(R.id.settings_sip_log, SipLogActivity.class);
		setStartActivityView(R.id.settings_about, AboutActivity.class);
		setStartActivityView(R.id.settings_usage, UsageActivity.class);
		setStartActivityView(R.id.settings_addons, AddOnsActivity.class);

		// The help row is shown only when a help screen class is configured.
		if (Settings.helpActivityClass != null) {
			View v = findViewById(R.id.settings_help);
			v.setVisibility(View.VISIBLE);
			setStartActivityView(R.id.settings_help, Settings.helpActivityClass);
		}

		setStartActivityView(R.id.preferences_sound, SoundSettingsActivity.class);
		setStartActivityView(R.id.preferences_logging, LoggingSettingsActivity.class);
		setStartActivityView(R.id.preferences_other, OtherSettingsActivity.class);
		setStartActivityView(R.id.preferences_wifi, WiFiSettingsActivity.class);

		//support access to wi-fi setting in emulator
		if(Util.isEmulator(this)) {
			View v = findViewById(R.id.preferences_wifi);
			if(v != null) v.setVisibility(View.VISIBLE);
		}

		Settings.accountManagement.handleContactButton(this);
		
		Intent myIntent = getIntent();
		boolean createProvidersActivity = myIntent.getBooleanExtra("CreateProvidersActivity", false);
		// The flag is removed from this activity's intent and passed on to SipAccountsActivity,
		// which opens on top at once.
		if(createProvidersActivity) {
			myIntent.removeExtra("CreateProvidersActivity");
		    Intent i = new Intent();
			i.setClass(this, SipAccountsActivity.class);
			i.putExtra("CreateProvidersActivity", true);
			startActivity(i);
		}
		
		if (Settings.shareWithFriends) {
			View sv = findViewById(R.id.settings_share);
			sv.setVisibility(View.VISIBLE);
			setStartActivityView(R.id.settings_share, ShareWithFriendsActivity.class);
		}
		
		if(!Settings.showUsage) {
			findViewById(R.id.settings_usage).setVisibility(View.GONE);
		}
		
		// The logging row is hidden when both log kinds are hidden, or when hiding is forced.
		if((Settings.hideSdcardLog && Settings.hideSipLog) || Settings.forceHideLoggingSettings) {
			View v = findViewById(R.id.preferences_logging);
			if(v != null) v.setVisibility(View.GONE);
		}
		
		// This is in addition to the onResume check, which hides the same row when add-ons are not
		// shown in settings.
		if (!Settings.Addons.G729.addon && !Settings.Addons.Zrtp.addon){
			View v = findViewById(R.id.settings_addons);
			if(v != null) v.setVisibility(View.GONE);
		}
		
		if(!Settings.showSettingsInformationText) {
			View v = findViewById(R.id.settings_information_layout);
			v.setVisibility(View.GONE);
		}
	}
}
