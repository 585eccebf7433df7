/*
 * Shows the about screen, built by the configured account management object after the base
 * activity setup.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class AboutActivity extends SoftphoneActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Settings.accountManagement.createAboutScreen(this);
	}
}
