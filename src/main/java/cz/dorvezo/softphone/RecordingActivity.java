/*
 * Shows one WAV recording, given by the EXTRA_WAV_FILE extra, with play/stop through native JNI
 * calls, a percentage seek bar, position and duration text, and buttons to open, share or copy the
 * file. onCreate reads the file's byte length and rate, derives the duration, and wires the
 * playback controls only if that duration is positive. While playing, a Timer task posts to the
 * UI-thread Handler once per second to move the seek bar and stop at the end; each cancel replaces
 * mTimer with a new Timer. Copying goes through the save dialog, which reports success or failure
 * in a second dialog.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends SoftphoneActivity {
	
	// Dialog box types
	private static final int SAVE_DIALOG       = 1;
	private static final int COPY_OK_DIALOG    = 2;
	private static final int COPY_ERROR_DIALOG = 3;
	
	/**
	 * Recording length in milliseconds, derived in onCreate.
	 */
	private int mMs;
	/**
	 * Recording length in bytes, as reported by getWavFileInfo.
	 */
	private int mBytes;
	private boolean mIsPlaying;
	
	public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";
	
	private String mWavFile;
	
	Handler mHandler;
    Timer   mTimer;
    
    SeekBar mSeekBar;
    Button mPlay;
    
    // Set the playback position
    private void setPosition(int progressPercentage){
    	// Percent is turned into time and bytes through long math; with mMs 60000 and mBytes
    	// 480000, 25% gives 15000 ms and byte 120000.
    	setTextViewString(R.id.recording_position,
    					  Util.getHumanReadableTime(mMs * progressPercentage / 100));
    	if (mIsPlaying){
    		// When stopped, only the text moves; the Play button later starts from the seek bar's
    		// percentage.
    		JNI.setCurrentPlaybackPosition((int) ((long) mBytes * progressPercentage / 100));
    	}
    }
    
    // Start the GUI for advancing the replay position
    private void startPlaybackGui(){
        mPlay.setText(getResources().getText(R.string.stop));

        TimerTask t = new TimerTask() {
    		public void run() {
    	        // The TimerTask runs on the timer thread, so widget updates are posted to
    	        // mHandler, which was created on the UI thread.
    	        mHandler.post(new Runnable() {
					public void run() {
						if (isFinishing()) {
							// app closed with live timer
							mTimer.cancel();
							// A cancelled Timer cannot schedule again, so a new one is created for
							// later plays.
							mTimer = new Timer();
							return;
						}
	    		    	int pos = JNI.getCurrentPlaybackPosition();
	    		    	// Byte position becomes percent: 120000 of 480000 gives 25.
	    		    	mSeekBar.setProgress((int) ((long) pos * 100 / mBytes));
	    		    	setTextViewString(R.id.recording_position,
								          Util.getHumanReadableTime((long)pos * mMs / mBytes));
	    		    	// Reaching the end stops playback, so the check below then resets the
	    		    	// button.
	    		    	if (pos >= mBytes){
	    		    		JNI.stopPlayback();
	    		    	}
	    		    	if (!JNI.isPlaybackFile()) {
							mIsPlaying = false;
	    		    		String play = getResources().getText(R.string.play).toString();
							mPlay.setText(play);
							mTimer.cancel();
							mTimer = new Timer();
	    		    	}
					}
	    		});
    		}
    	};
    	
    	// First update runs at once, then every 1000 ms.
    	mTimer.schedule(t, 0, 1000);
    }
    
    
    // Handle the BACK button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the first BACK press counts, and playback stops before the activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			JNI.stopPlayback();
			finish();
	        return true;
		}
		return false; // other keys are not consumed here
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.recording);
        
        final Bundle extras =  getIntent().getExtras();
        
        mWavFile = extras.getString(EXTRA_WAV_FILE);
        // Without a file name, no info is read and no button is wired.
        if (mWavFile == null) return; // invalid call
        
        // obtain wav file info
        int[] res = JNI.getWavFileInfo(mWavFile);
        // Unreadable file info shows a toast and closes the activity.
        if (res == null) {
        	Toast.makeText(SoftphoneApplication.sInstance , getResources().getString(R.string.cannot_read) +" "+ mWavFile,
		       		       Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        	
        // Handle buttons clicks
        final Button openButton = (Button) findViewById(R.id.recording_open);
        final Button mailButton = (Button) findViewById(R.id.recording_mail);
        final Button copyButton = (Button) findViewById(R.id.recording_copy);
        
        openButton.setOnClickListener
        (new View.OnClickListener() {
			public void onClick(View v) {
				File f = new File(mWavFile);
				if(f.exists()){
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The recording is opened by file URI with the MIME type looked up for the
					// "wav" extension.
					Uri u = Uri.parse("file://"+mWavFile);
					MimeTypeMap map = MimeTypeMap.getSingleton();
					String ext	  = "wav";
					String mimetype = map.getMimeTypeFromExtension(ext);
					
					i.setDataAndType(u, mimetype);
					startActivity(i);
				}				
			}
		});
        mailButton.setOnClickListener
        (new View.OnClickListener() {
			public void onClick(View v) {
				File f = new File(mWavFile);
				if(f.exists()){
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					// The recipient list holds one empty address for the user to fill in.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.recording_email_subject)); 
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getResources().getString(R.string.recording_email_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+mWavFile));
					RecordingActivity.this.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
				}
			}
		});
        copyButton.setOnClickListener
        (new View.OnClickListener() {
			public void onClick(View v) {
				// Removing first forces onCreateDialog to run again, so the default name is
				// recomputed for each copy.
				removeDialog(SAVE_DIALOG);
				showDialog(SAVE_DIALOG);
			}
		});
		
		// initialize
        mHandler = new Handler();
        mBytes = res[0];
        // res[1] is used as bytes per second: 160000 bytes at 16000 gives 10000 ms.
        mMs = (int) ((long) mBytes * 1000 / res[1]);
       
        if(mMs > 0){
        	setTextViewString(R.id.recording_duration, Util.getHumanReadableTime(mMs));
        	setPosition(0);
        	
        	mTimer = new Timer();
        	
        	// handle the Play button
        	mPlay = (Button) findViewById(R.id.recording_play);
        
        	// check if we already play the file
        	mIsPlaying = JNI.isPlaybackFile();
        	if (mIsPlaying){
        		mPlay.setText(getResources().getText(R.string.stop));
        		startPlaybackGui();
        	}
        
        	// Handle Play/Stop button click
	        mPlay.setOnClickListener
	        (new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if (mIsPlaying){
	    				JNI.stopPlayback();
	    				mPlay.setText(getResources().getText(R.string.play));
	    				mIsPlaying = false;
	    				mTimer.cancel();
						mTimer = new Timer();
		    		}else{
		    			// Playback starts at the byte offset for the seek bar's percentage.
		    			JNI.playWavFile(mWavFile, (int) ((long) mBytes * mSeekBar.getProgress() / 100));
		    			mIsPlaying = true;
		    			startPlaybackGui();
		    		}
	    		}
	    	});
			
			// handle the Seekbar
			mSeekBar =  (SeekBar) findViewById(R.id.recording_seeker);
			mSeekBar.setOnSeekBarChangeListener
			(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; the timer's setProgress calls do not.
					if (fromUser){
						setPosition(progress);
					}				
				}
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar)  { }
			});
		}
    }
    
    // Save helper functions
    private static boolean exists(String fileName) {
        File file = new File(fileName);
        boolean res = false;
        try {
        	// A SecurityException is treated as "does not exist".
        	res = file.exists();
        }
        catch (SecurityException se) {
        }
        return res;
    }
    
    /**
     * Returns the first free name among recording.wav, recording1.wav, recording2.wav, and so on.
     */
    private static String getDefaultFileName(String path) {
        String name = "recording";
        String ext  = ".wav";
        String str  = path + '/' + name + ext;
        if (!exists(str)) return str;
        for (int i=1; ; i++) {
        	str = path + '/' + name + i + ext;
        	if (!exists(str)) return str;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
	        case SAVE_DIALOG:
	        	final EditText edSave = new EditText(this);
	        	final String defName = getDefaultFileName(Environment.getExternalStorageDirectory().getAbsolutePath());
	        	edSave.setText(defName);
		        dialog = new AlertDialog.Builder(this)
		            .setTitle(getResources().getString(R.string.copy))
		            .setMessage(getResources().getString(R.string.please_enter_filename))
		            .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// A return of 0 from Util.copy is treated as success.
		                	if (Util.copy(mWavFile, edSave.getText().toString()) == 0) {
		                		showDialog(COPY_OK_DIALOG);
		                	}
		                	else {
		                		showDialog(COPY_ERROR_DIALOG);
		                	}
		                }
		            })
		            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    // do nothing
		                }
		            })
		            .setView(edSave)
		            .create();
		        break;
	        case COPY_OK_DIALOG:
	        	dialog = new AlertDialog.Builder(this)
	            .setTitle(getResources().getString(R.string.copy))
	            .setMessage(getResources().getString(R.string.file_copy_ok))
	            .setPositiveButton(getResources().getString(R.string.ok), null)
	            .create();
	        	break;
	        case COPY_ERROR_DIALOG:
	        	dialog = new AlertDialog.Builder(this)
	            .setTitle(getResources().getString(R.string.copy))
	            .setMessage(getResources().getString(R.string.file_copy_error))
	            .setPositiveButton(getResources().getString(R.string.ok), null)
	            .create();
	        	break;
	        default:
	        	// Other dialog ids go to the superclass.
	        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
