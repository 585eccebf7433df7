/*
 * Captures microphone audio on an audio-priority thread and feeds it to a paired EncoderThread
 * through an eight-frame queue, recycling frame arrays through FramePool. Each pass follows
 * VoiceUnit.sWantSilence, tearing the recorder down or rebuilding it, and sends zeroed frames
 * while silent so the encoder keeps running. A fixed schedule paces one frame per FRAME_LENGTH,
 * and on exit an empty frame stops the encoder before this thread joins it.
 */
package cz.dorvezo.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

class RecorderThread extends Thread {
	private int mSampleRate;
	private int mBufferSize;
	private AudioRecord mRecorder;

	/**
	 * Stack of reusable frame arrays shared by this thread and the encoder; Stack's methods are
	 * synchronized, so both threads can push and pop.
	 */
	final class FramePool extends Stack<short[]> {
		private static final long serialVersionUID = -891535683751826583L;
		private final int mLength;

		public FramePool(int length) {
			mLength = length;
		}

		public short[] pull() {
			try {
				return pop();
			} catch (EmptyStackException e) {
				// An empty pool allocates a fresh frame of the configured length instead of
				// failing.
				return new short[mLength];
			}
		}
	}

	private int detectMicrophoneAudioSource() {
		int res = MediaRecorder.AudioSource.DEFAULT;
		final int os = Build.VERSION.SDK_INT;
		// Before Honeycomb only devices whose Build.DEVICE starts with this prefix get MIC; from
		// Honeycomb on VOICE_COMMUNICATION is used, otherwise DEFAULT.
		if (os < Build.VERSION_CODES.HONEYCOMB && Build.DEVICE.toUpperCase().startsWith("GT-I9100")) {
			// Samsung Galaxy S2
			Log.i("AudioSource.MIC", "AudioSource.MIC");
			res = MediaRecorder.AudioSource.MIC;
		} else if (os >= Build.VERSION_CODES.HONEYCOMB) {
			res = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
		return res;
	}

	private void initAudioRecord() {
		// Tries up to three sources in order, detected, DEFAULT, then MIC, stopping at the first
		// recorder that initializes.
		for (int i = 0; i < 3; ++i) {
			int mediaRecorderAudioSource;
			switch (i) {
				case 0:
					// Use detection based algorithm
					mediaRecorderAudioSource = detectMicrophoneAudioSource();
					break;
				case 1:
					// Use default algorithm #1
					mediaRecorderAudioSource = MediaRecorder.AudioSource.DEFAULT;
					break;
				default:
				case 2:
					// Use default algorithm #2
					mediaRecorderAudioSource = MediaRecorder.AudioSource.MIC;
					break;
			}

			mRecorder = new AudioRecord(mediaRecorderAudioSource, mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					mBufferSize);
			if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				mRecorder.startRecording();
				VoiceUnit.sMicrophoneSilent = false;
				return;
			} else {
				mRecorder.release();
				Log.w("VoiceUnit", "recorder.getState() != AudioRecord.STATE_INITIALIZED, source = " + mediaRecorderAudioSource + ", sampleRate = "
						+ mSampleRate + ", bufferSize = " + mBufferSize);
			}
		}
	}

	private void destroyAudioRecord() {
		if (mRecorder != null) {
			// Only an initialized recorder is stopped and released; ones that failed were already
			// released in initAudioRecord.
			if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				mRecorder.stop();
				mRecorder.release();
			}
			mRecorder = null;
		}
		VoiceUnit.sMicrophoneSilent = true;
	}

	@Override public void run() {
		Log.d("VoiceUnit", "Recorder thread started");
		int silentReads = 0;

		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		mSampleRate = VoiceUnit.sSampleRate;
		mBufferSize = VoiceUnit.getRecorderBufferSize(mSampleRate);

		FramePool pool = new FramePool(VoiceUnit.sFrameSize);
		ArrayBlockingQueue<short[]> queue = new ArrayBlockingQueue<short[]>(8);
		Thread encoder = new EncoderThread(mSampleRate, queue, pool);
		encoder.start();

		initAudioRecord();

		long time = System.currentTimeMillis();
		while (VoiceUnit.sActive) {
			short[] buffer = pool.pull();
			boolean recording;

			if (VoiceUnit.sMicrophoneSilent) {
				if (VoiceUnit.sWantSilence) {
					recording = false;
				} else {
					initAudioRecord();
					recording = true;
				}
			} else {
				if (VoiceUnit.sWantSilence) { // want silence and microphone was not in silent mode before
					// need to stop the recorder
					destroyAudioRecord();

					recording = false;
					VoiceUnit.oneThreadSwitchedToSilence();
				} else {
					recording = true;
				}
			}

			if (recording) {
				mRecorder.read(buffer, 0, buffer.length);
				// check for silent audio
				boolean silent = true;
				for (int i = 0; i < buffer.length; ++i) {
					if (buffer[i] != 0) {
						silent = false;
						silentReads = 0;
						break;
					}
				}

				if (silent) {
					// Three all-zero reads in a row restart the recorder; since the count keeps
					// rising past 3, another restart needs a non-zero frame first.
					if (++silentReads == 3) {
						Log.w("VoiceUnit", "Silent microphone!");
						destroyAudioRecord();
						initAudioRecord();
					}
				}
			} else {
				for (int i = 0; i < buffer.length; ++i) {
					buffer[i] = 0;
				}
			}

			// important so that we observe isSilent state even when recording is muted
			if (!queue.offer(buffer)) {
				Log.w("VoiceUnit", "Outgoing audio buffer overflow!");
				pool.push(buffer);
			}

			// The target time advances from the start by one frame each pass, so slow passes do
			// not accumulate drift; sleep is skipped when 5 ms or less remain.
			time += VoiceUnit.FRAME_LENGTH;
			long timeout = time - System.currentTimeMillis();
			if (timeout > 5) {
				try {
					sleep(timeout);
				} catch (InterruptedException e) {
				}
			}
		}

		destroyAudioRecord();
		try {
			// put blocks until there is room, so the encoder always receives the stop signal
			// before join waits on it.
			queue.put(new short[0]);
			encoder.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d("VoiceUnit", "Recorder thread stopped");
	}
}
