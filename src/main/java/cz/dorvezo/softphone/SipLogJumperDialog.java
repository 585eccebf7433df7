/*
 * Lets the user pick a log position on a seek bar whose range and start come from the launching
 * intent's extras. OK returns the chosen progress under INTENT_EXTRA_POS_CHARACTERS, and
 * SipLogActivity scrolls its log view there.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.util.SoftphoneActivity;

public class SipLogJumperDialog extends SoftphoneActivity 
{
	public static String INTENT_EXTRA_ALL_CHARACTERS = "INTENT_EXTRA_ALL_CHARACTERS";
	public static String INTENT_EXTRA_POS_CHARACTERS = "INTENT_EXTRA_POS_CHARACTERS";
	
	SeekBar mSeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_log_jumper);
        
        // Hook into OK button
        Button ok = (Button) findViewById(R.id.sip_log_mover_ok);        
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentResult = new Intent();
                intentResult.putExtra(SipLogJumperDialog.INTENT_EXTRA_POS_CHARACTERS, mSeekBar.getProgress());
                // The caller ignores the result code and reads only the position extra, which is
                // always present when OK closes the screen.
                setResult(RESULT_CANCELED, intentResult);
                  
		    	finish();
            }
        });
		
        Bundle extras = getIntent().getExtras();
        int all = extras.getInt(INTENT_EXTRA_ALL_CHARACTERS);
        int pos = extras.getInt(INTENT_EXTRA_POS_CHARACTERS);

		mSeekBar = (SeekBar)findViewById(R.id.sip_log_mover_seek_bar);
		// The maximum is set before the progress, because SeekBar limits progress to the current
		// maximum.
		mSeekBar.setMax(all);
		mSeekBar.setProgress(pos);
		
		setResult(pos);
	}
}
