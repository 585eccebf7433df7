/*
 * Plays received audio on an audio-priority thread: each pass pulls one frame through
 * VoiceUnit.recv and writes it to an AudioTrack on the voice-call stream. It follows
 * VoiceUnit.sWantSilence by releasing the track and reporting through oneThreadSwitchedToSilence,
 * then recreating it when sound is wanted again. It starts the recorder thread only once its own
 * track is up.
 */
package cz.dorvezo.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

class PlaybackThread extends Thread {
	private static final String TAG = "PlaybackThread";

	private int mStream;
	private int mBufferSize;
	private int mSampleRate;
	private AudioTrack mAudioTrack = null;
	private boolean mShouldSyncVolume;

	private void initAudioTrack() {
		mShouldSyncVolume = false;
		mAudioTrack = new AudioTrack(mStream, mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
		try {
			mAudioTrack.play();
		} catch (Exception e) {
			Log.e(TAG, "AudioTrack init error");
			Log.e(TAG, "AudioTrack(" + mStream + ", " + mSampleRate + ", " + AudioFormat.CHANNEL_CONFIGURATION_MONO + ", "
					+ AudioFormat.ENCODING_PCM_16BIT + ", " + mBufferSize + ", " + AudioTrack.MODE_STREAM + ")");
			Log.e(TAG, "trying again with default values...");
			mAudioTrack.release();
			// The fallback opens the track on the music stream with the same rate and buffer size;
			// an exception here is not caught.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}
		VoiceUnit.sSpeakerSilent = false;
	}

	private void destroyAudioTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		VoiceUnit.sSpeakerSilent = true;
	}

	void doSyncPlaybackVolume() {
		int curVolume = VoiceUnit.sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int maxVolume = VoiceUnit.sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// Track volume is the voice-call stream level as a fraction of its maximum, e.g. level 3
		// of 5 gives 0.6 on both channels.
		float volume = (float) curVolume / maxVolume;
		mAudioTrack.setStereoVolume(volume, volume);
		mShouldSyncVolume = false;
	}

	void syncPlaybackVolume() {
		// Only sets a flag; the playback loop applies the volume before its next write, so the
		// track is touched from its own thread.
		mShouldSyncVolume = true;
	}

	@Override public void run() {
		Log.d("VoiceUnit", "Playback thread started");
		Waiter waiter;

		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		mSampleRate = VoiceUnit.sSampleRate;
		mBufferSize = VoiceUnit.getPlaybackBufferSize(mSampleRate);
		mStream = AudioManager.STREAM_VOICE_CALL;

		short[] buffer = new short[VoiceUnit.sFrameSize];

		initAudioTrack();
		if (VoiceUnit.sRecorderThread != null) {
			VoiceUnit.sRecorderThread.start();
		}

		waiter = new Waiter(VoiceUnit.FRAME_LENGTH);
		while (VoiceUnit.sActive) {
			// recv runs on every pass, even while silent, so incoming frames keep being consumed.
			VoiceUnit.recv(mSampleRate, buffer);

			if (VoiceUnit.sSpeakerSilent) {
				if (!VoiceUnit.sWantSilence) {
					initAudioTrack();
				}
				// With no track to block on, Waiter paces silent passes by the frame length; while
				// playing, the write itself paces the loop.
				waiter.sleep();
			} else {
				if (VoiceUnit.sWantSilence) { // want silence and speaker was not in silent mode before
					// need to stop the speaker
					destroyAudioTrack();

					VoiceUnit.oneThreadSwitchedToSilence();
					waiter.sleep();
				} else { // wants audio and is in audio
					if (mShouldSyncVolume) {
						doSyncPlaybackVolume();
					}
					mAudioTrack.write(buffer, 0, buffer.length);
				}
			}
		}

		destroyAudioTrack();

		Log.d("VoiceUnit", "Playback thread stopped");
	}
}
