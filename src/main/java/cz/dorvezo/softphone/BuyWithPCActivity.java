/*
 * Shows this device's license code and the shop address so the purchase can be made from another
 * computer.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class BuyWithPCActivity extends SoftphoneActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy_with_pc);
		setTextViewString(R.id.buy_with_pc_code, Util.getLicense());
		setTextViewString(R.id.buy_with_pc_url, "https://shop.vendor.example/");
	}
}
