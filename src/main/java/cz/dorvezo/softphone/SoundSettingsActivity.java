/*
 * Shows and edits the sound settings: the default ringtone, several audio toggles, the echo delay,
 * output volume, and microphone and playback boost. onCreate loads each control from
 * Instance2.Ringtones, Instance.Settings, VoiceUnit and PreferenceKeys. The volume and boost bars
 * write their values as they move, but the ringtone, checkboxes and delay field are written back
 * only when save() runs. The ringtone spinner opens its own single-choice dialog through
 * getDialog. That dialog previews each tapped ringtone and commits the choice to the spinner only
 * on OK, and the preview stops when the dialog is dismissed or instance state is saved.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import cz.dorvezo.components.DialogSpinner;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.SaveOnBackKeyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the sound settings window
 */
public class SoundSettingsActivity extends SaveOnBackKeyActivity
    implements DialogSpinner.DialogProvider, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	
	/**
	 * Dialog id passed to showDialog when noise suppression is switched on; onCreateDialog
	 * recognises it.
	 */
	private static final int SLOW_PROCESSOR_WARNING_DIALOG = 1001;
	
	public static final String PREFERENCES = "Sound";
	
    @Override
    protected void save() {
    	
		// The spinner position indexes mRingtoneHandles directly, because mTitles was filled in the same
		// order as the handles.
		Instance2.Ringtones.setDefaultHandle( mRingtoneHandles.get(mRingtone.getSelectedItemPosition()));
		Instance2.Ringtones.save();
		
    	// Checkbox states are stored as strings through boolean2String, the form that onCreate
    	// reads back with string2Boolean.
    	Instance.Settings.setOptionValue("rememberLastCallAudioRoute",
    	PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.sound_settings_remember_audio)));
    	
		Instance.Settings.setOptionValue("keyTones",
		PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.sound_settings_key_beep)));
    	
    	Instance.Settings.setOptionValue("bns",
        PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.sound_settings_bns)));
    	
		Instance.Settings.setOptionValue("echoSuppressionEnabled",
		PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.sound_settings_aec)));
		
		Instance.Settings.setOptionValue("agc",
		PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.sound_settings_agc)));
		
		// The latency field text is stored as entered, with no number check here.
		Instance.Settings.setOptionValue("aecDelay", getEditTextString(R.id.sound_settings_latency));

    	// Signalled once, after all six options are written, and before the data is persisted.
    	Instance.Settings.triggerSettingsChanged();
		Instance2.System.savePersistentData();
    }

	/**
	 * Backs the ringtone spinner; getDialog reads its items to build the chooser list.
	 */
	ArrayAdapter<String> mAdapter;
	/**
	 * Pending ringtone index in the chooser dialog. It is set to the spinner selection when the
	 * dialog is built and changed by each tap. Only OK copies it to the spinner, so Cancel leaves
	 * the spinner as it was.
	 */
	private int mPosition;

	/**
	 * Parallel lists: index i in mRingtoneHandles is the handle of the title at index i in
	 * mTitles.
	 */
	List<String> mRingtoneHandles;
	List<String> mTitles;

    private DialogSpinner mRingtone;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sound_settings);

        mRingtone = (DialogSpinner) findViewById(R.id.ringtone);

        mRingtoneHandles = new ArrayList<String>();
		mTitles = new ArrayList<String>();
		String current = null;
		int selection = 0;
		
		// Titles are added in handle order, so spinner index i and mRingtoneHandles index i always name
		// the same ringtone. If the default handle is not in the list, selection stays 0.
		Instance2.Ringtones.getRingtoneHandles(mRingtoneHandles);
		int i = 0;
		current = Instance2.Ringtones.getDefaultHandle();
		for (String handle: mRingtoneHandles)
		{
			if (handle.equals(current))
				selection = i;
			mTitles.add(Instance2.Ringtones.getRingtoneTitle(handle));
			i++;
		}

        mRingtone.setDialogProvider(this);
		// The adapter is backed by mTitles, so its item count equals mRingtoneHandles.size().
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTitles);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRingtone.setAdapter(mAdapter);
		mRingtone.setSelection(selection);
        
		setCheckBox(R.id.sound_settings_remember_audio, PreferencesUtil.string2Boolean(
			Instance.Settings.getOptionValue("rememberLastCallAudioRoute")));
		
		SeekBar outputVolume  = (SeekBar) findViewById(R.id.sound_settings_output_volume_seek_bar);
		SeekBar inputBoost  = (SeekBar) findViewById(R.id.sound_settings_input_boost_seek_bar);
		SeekBar outputBoost  = (SeekBar) findViewById(R.id.sound_settings_output_boost_seek_bar);

		// The output volume bar uses VoiceUnit's own scale, from 0 to getMaxVolume, so progress is
		// passed through unchanged.
		final int vol_max = VoiceUnit.getMaxVolume();
		final int vol = VoiceUnit.getVolume();
		
		outputVolume.setMax(vol_max);
		outputVolume.setProgress(vol);
		
		// boost range -7..+8 is stored shifted by 7
		inputBoost.setMax(15);
		// Example: a stored microphone boost of -7 puts the bar at 0, a boost of 0 puts it at 7,
		// and +8 puts it at the maximum of 15.
		inputBoost.setProgress(PreferenceKeys.getVolumeBoostMicrophone() + 7);
		outputBoost.setMax(15);
		outputBoost.setProgress(PreferenceKeys.getVolumeBoostPlayback() + 7);
		
		
		// Listeners are attached only after setProgress, so filling the bars above does not write
		// any values back.
		inputBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Writes immediately rather than in save(); the shift is undone, so progress 10
				// stores a boost of 3.
				PreferenceKeys.setVolumeBoostMicrophone(progress - 7);
			}
		});
		
		outputBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				PreferenceKeys.setVolumeBoostPlayback(progress - 7);
			}
		});
		
		outputVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seek) {
			}
			
			public void onStartTrackingTouch(SeekBar seek) {
				
			}
			// Applies the volume at once on every change, whether or not it came from the user,
			// because fromUser is not checked.
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				final int volume = seek.getProgress();
				VoiceUnit.setVolume(volume);
			}
		});
		
		
		setCheckBox(R.id.sound_settings_key_beep, PreferencesUtil.string2Boolean(
			Instance.Settings.getOptionValue("keyTones")));
		setCheckBox(R.id.sound_settings_bns, PreferencesUtil.string2Boolean(
			Instance.Settings.getOptionValue("bns")));
		setCheckBox(R.id.sound_settings_aec, PreferencesUtil.string2Boolean(
				Instance.Settings.getOptionValue("echoSuppressionEnabled")));
		setCheckBox(R.id.sound_settings_agc, PreferencesUtil.string2Boolean(
				Instance.Settings.getOptionValue("agc")));
		setTextViewString(R.id.sound_settings_latency, Instance.Settings.getOptionValue("aecDelay"));

		// The echo suppression row is shown only for the OpenSL voice implementation. The catch
		// covers a layout id field that cannot be resolved at run time.
		if (VoiceUnit.implementation != VoiceUnit.Implementation.OpenSL) {
			try {
				View aecLayout = findViewById(R.id.sound_settings_aec_layout);
				if (aecLayout != null) {
					aecLayout.setVisibility(View.GONE);
				}
			} catch (NoSuchFieldError e) {}
		}
		
		final CheckBox bns = (CheckBox) findViewById(R.id.sound_settings_bns);
		bns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Warns only when the box is turned on and the CPU string is not exactly
			// armeabi-v7a-neon and contains neither armeabi-v8 nor armeabi-v9; for example, plain
			// armeabi-v7a gets the warning. Turning the box off never warns, and the box stays
			// checked in every case.
			@Override public void onCheckedChanged(CompoundButton view, boolean value) {
				if (value) {
					final String version = Instance2.System.getCpuVersion();
					if (!version.equals("armeabi-v7a-neon") && !version.contains("armeabi-v8")
						&& !version.contains("armeabi-v9")) {
						showDialog(SLOW_PROCESSOR_WARNING_DIALOG);
					}
				}
			}
		});
	}

	/**
	 * Builds the ringtone chooser from the adapter's titles, with the current spinner item
	 * preselected. Taps go to onClick below, Cancel has no listener, and the dismiss listener
	 * stops any preview.
	 */
	@Override
	public Dialog getDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence prompt = mRingtone.getPrompt();
		if (prompt != null) {
			builder.setTitle(prompt);
		}
		mPosition = mRingtone.getSelectedItemPosition();
		int count = mAdapter.getCount();
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = mAdapter.getItem(i);
		}
		builder.setSingleChoiceItems(items, mPosition, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRingtone.setSelection(mPosition);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		return dialog;
	}

	/**
	 * Each tap previews the tapped ringtone and records it as the pending choice. An index outside
	 * mRingtoneHandles is ignored.
	 */
	public void onClick(DialogInterface dialog, int which) {
    	mPosition = which;
		try {
			Instance2.Ringtones.playRingtonePreview(
			mRingtoneHandles.get(which));
		} catch (IndexOutOfBoundsException e) {}
	}
    
    /**
     * Runs however the chooser closes (OK, Cancel or back), so a preview does not keep playing
     * after it.
     */
    public void onDismiss(DialogInterface dialog) {
    	Instance2.Ringtones.stopRingtonePreview();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// Also stops the preview when the activity's state is saved, for example before a
    	// configuration change.
    	Instance2.Ringtones.stopRingtonePreview();
	}
	
	
	/**
	 * Only the slow-processor warning is built here, and any other id goes to the superclass. The
	 * warning has a single OK button with no action.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case SLOW_PROCESSOR_WARNING_DIALOG:
				dialog = new AlertDialog.Builder(this)
						.setMessage(R.string.noise_warning)
						.setTitle(R.string.warning)
						.setPositiveButton(R.string.ok, null)
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
			}
		return dialog;
	}
}
