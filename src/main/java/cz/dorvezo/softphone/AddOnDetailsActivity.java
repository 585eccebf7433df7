/*
 * Shows one add-on's title, its HTML description with links made clickable and a locked or
 * unlocked icon, all taken from intent extras keyed by the constants here. For an add-on not yet
 * enabled it offers buying in a browser through Shop with the add-on name. It also offers a button
 * that opens the buy-on-PC screen.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class AddOnDetailsActivity extends SoftphoneActivity {
	/**
	 * Callers supply these extras. A missing ENABLED counts as false, and the other values are
	 * shown or used as given.
	 */
	public static final String ENABLED = "ENABLED";
	public static final String TITLE = "TITLE";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	
	private String mName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addondetails);

		TextView title = (TextView)findViewById(R.id.addondetails_title);
		TextView description = (TextView)findViewById(R.id.addondetails_description);
		ImageView enabled = (ImageView)findViewById(R.id.addondetails_enabled);

		Bundle b = getIntent().getExtras();
		
		boolean bEnabled = b.getBoolean(ENABLED, false);
		mName = b.getString(NAME);

		enabled.setImageResource(bEnabled ? R.drawable.unlocked : R.drawable.locked);
		title.setText(b.getString(TITLE));
		description.setText(Html.fromHtml(b.getString(DESCRIPTION)));
		Linkify.addLinks(description, Linkify.ALL);

		LinearLayout buyLayout = (LinearLayout)findViewById(R.id.addondetails_buy_layout);
		// Only the buy area is hidden; the PC button below is still wired.
		if (bEnabled) {
			buyLayout.setVisibility(View.GONE);
		}
		
		Button buy = (Button)findViewById(R.id.addondetails_buy_android);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mName is the bare add-on id, which buyWithBrowser joins to the application id.
				Shop.buyWithBrowser(mName, AddOnDetailsActivity.this);
			}
		});
		
		setStartActivityView(R.id.addondetails_buy_pc, BuyWithPCActivity.class);
	}
}
