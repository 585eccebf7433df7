/*
 * Shows a full-screen image with two touch areas, one for login and one for registration. Either
 * area opens a terms dialog. Accepting sets MainTabActivity.RESULT_LOGIN or RESULT_REGISTER as the
 * result and finishes, and onActivityResult there reacts to those codes.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.util.SoftphoneActivity;
import net.jaldalia.bbphoneapp.R;

public class NewAccountActivity extends SoftphoneActivity {
    /**
     * The login argument decides which result code an accept returns.
     */
    private void showEula(final boolean login) {
		View v = LayoutInflater.from(this).inflate(R.layout.eula_dialog, null);
		
		final Resources resources = getResources();
		TextView linkDeclaration = (TextView)v.findViewById(R.id.dialog_declaration);
		TextView linkTerms = (TextView)v.findViewById(R.id.dialog_terms);

        // Both captions are parsed as HTML from string resources. Tapping either one opens its
        // link resource with ACTION_VIEW.
        linkDeclaration.setText(Html.fromHtml(resources.getText(R.string.declaration).toString()));
		
		linkTerms.setText(Html.fromHtml(resources.getText(R.string.and_terms).toString()));
		
		linkTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = resources.getText(R.string.terms_link).toString();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		linkDeclaration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = resources.getText(R.string.declaration_link).toString();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.bb_app)
			.setView(v)
			.setCancelable(false)
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // Finishes with the result, so the caller decides what to do next.
                    setResult(login? MainTabActivity.RESULT_LOGIN: MainTabActivity.RESULT_REGISTER);
                    finish();
				}
			})
			.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without accepting reports a cancel.
        setResult(RESULT_CANCELED);
        // The title feature must be requested before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_account);
        
        final ImageView background = (ImageView) findViewById(R.id.clickable_background_image);
        background.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent e) {
        		boolean res = false;
        		if (e.getAction() == MotionEvent.ACTION_DOWN) {
        			// The drawable's corners are mapped through the image matrix to find where the
        			// image sits inside the view.
        			Rect r = background.getDrawable().getBounds();
        			Matrix m = background.getImageMatrix();
        			float[] corners = {0, 0, r.right, r.bottom};
        			m.mapPoints(corners);
        			float x1 = corners[0];
        			float y1 = corners[1];
        			float x2 = corners[2];
        			float y2 = corners[3];
        			// A collapsed image would divide by zero, so the touch is then ignored.
        			if (x1 != x2 && y1 != y2) {
        				float tx = e.getX();
        				float ty = e.getY();
        				// map the touch onto a 640x980 reference image
        				float tpx = (tx - x1) * r.right / (x2 - x1);
        				float tpy = (ty - y1) * r.bottom / (y2 - y1);
        				// For a 640x980 drawable drawn at half size from (0,0), a touch at
        				// (160,200) becomes (320,400). That falls in the 320-472 band and means
        				// login.
        				float nx = 640.0f * tpx / (float) r.right;
        				float ny = 980.0f * tpy / (float) r.bottom;
        				if (nx >= 100 && nx <= 540) {
        					if (ny > 320 && ny < 472) {
        						showEula(true);
        						res = true;
        					} else if (ny > 568 && ny < 720) {
        						showEula(false);
        						res = true;
        					}
        				}
        			}
        		}
        		// The touch is consumed only when it hit one of the two bands.
        		return res;
        	}
        });
    }
}
