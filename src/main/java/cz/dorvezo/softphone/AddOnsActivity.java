/*
 * Lists the G729 and ZRTP add-ons, hides each panel the configuration does not offer, and opens a
 * details screen for the one tapped. Restoring asks the server which add-ons this device owns and
 * enables or disables each in the native layer. Restore runs when the restore button is pressed
 * and again when the activity is destroyed.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopAllAppsCheckListener;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddOnsActivity extends SoftphoneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addons);
		
		if (!Settings.Addons.G729.addon) {
			this.findViewById(R.id.addons_g729_panel).setVisibility(View.GONE);
		}
		
		if (!Settings.Addons.Zrtp.addon) {
			this.findViewById(R.id.addons_zrtp_panel).setVisibility(View.GONE);
		}
		
		Button g729 = (Button)findViewById(R.id.addons_g729);
		g729.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addon = JNI.getG729AddonId();
				Intent i = new Intent();
				i.setClass(AddOnsActivity.this, AddOnDetailsActivity.class);
				// The enabled state is read from the native layer at tap time, so the result of an
				// earlier restore is already reflected.
				i.putExtra(AddOnDetailsActivity.ENABLED, JNI.isAddonEnabled(addon));
				i.putExtra(AddOnDetailsActivity.TITLE, getResources().getString(R.string.g729).toString());
				i.putExtra(AddOnDetailsActivity.NAME, addon);
				i.putExtra(AddOnDetailsActivity.DESCRIPTION, getResources().getString(R.string.g729_description).toString());
				startActivity(i);
			}
		});
		
		Button zrtp = (Button)findViewById(R.id.addons_zrtp);
		zrtp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addon = JNI.getZrtpAddonId();
				Intent i = new Intent();
				i.setClass(AddOnsActivity.this, AddOnDetailsActivity.class);
				i.putExtra(AddOnDetailsActivity.ENABLED, JNI.isAddonEnabled(addon));
				i.putExtra(AddOnDetailsActivity.TITLE, getResources().getString(R.string.zrtp_for_outgoing_calls).toString());
				i.putExtra(AddOnDetailsActivity.NAME, addon);
				i.putExtra(AddOnDetailsActivity.DESCRIPTION, getResources().getString(R.string.zrtp_description).toString());
				startActivity(i);
			}
		});
		
		Button restore = (Button)findViewById(R.id.addons_restore);
		restore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restore();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The server check continues asynchronously, and its callback touches only the native
		// layer and Settings, not this activity.
		restore();
		super.onDestroy();
	}
	
	/**
	 * Item ids are the application id, a dot and the add-on id, the same form buyWithBrowser sends
	 * to the shop.
	 */
	private void restore() {
		List<String> apps = new ArrayList<String>();
		apps.add(JNI.getApplicationId() + "." + JNI.getG729AddonId());
		apps.add(JNI.getApplicationId() + "." + JNI.getZrtpAddonId());
		Shop.checkAllServer(apps, new ShopAllAppsCheckListener() {
			@Override
			public void onCheckServerResult(List<String> addonsBought,
					List<String> addonsNotBought) {
				// alwaysOn keeps an add-on enabled whatever the server reports.
				JNI.setAddonEnabled(JNI.getG729AddonId(), Util.isG729InList(addonsBought) || Settings.Addons.G729.alwaysOn);
				JNI.setAddonEnabled(JNI.getZrtpAddonId(), Util.isZrtpInList(addonsBought) || Settings.Addons.Zrtp.alwaysOn);
			}
		});
	}
}
