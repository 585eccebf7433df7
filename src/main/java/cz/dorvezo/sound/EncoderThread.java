/*
 * Consumes recorded frames from the queue on its own thread, hands each to VoiceUnit.send, then
 * returns it to the shared FramePool for the recorder to reuse. An empty frame ends the loop, and
 * a running overload counter discards queued frames when encoding falls behind.
 */
package cz.dorvezo.sound;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class EncoderThread extends Thread {

	private static final boolean sEncoderTimeLogging = true;

	final int mSampleRate;
	final ArrayBlockingQueue<short[]> mQueue;
	final RecorderThread.FramePool mPool;

	public EncoderThread(int sampleRate, ArrayBlockingQueue<short[]> queue, RecorderThread.FramePool pool) {
		mSampleRate = sampleRate;
		mQueue = queue;
		mPool = pool;
	}

	@Override public void run() {
		Log.d("VoiceUnit", "Encoder thread started");

		long flushoutQueue = 0;
		encoding:
		for (;;) {
			try {
				short[] buf = mQueue.take();
				if (buf.length == 0) break;

				long t1 = 0;
				if (sEncoderTimeLogging) {
					t1 = SystemClock.currentThreadTimeMillis();
				}

				VoiceUnit.send(mSampleRate, buf);

				if (sEncoderTimeLogging) {
					long t2 = SystemClock.currentThreadTimeMillis();
					long delta = t2 - t1;
					// True when encoding took longer than the audio the frame holds; e.g. 160
					// samples at 8000 Hz is 20 ms, so a 25 ms encode is logged.
					if (mSampleRate*delta > buf.length*1000) {
						Log.w("Voice unit", "Encoding performance problem: " + delta + "ms * " + mSampleRate
								+ "Hz > 1000 *" + buf.length + " samples");
					}

					// The counter grows by how far encoding exceeds the frame length minus 4 ms;
					// e.g. an encode taking the frame length plus 6 ms adds 10 ms.
					flushoutQueue += delta - VoiceUnit.FRAME_LENGTH + 4;
				}

				// check for overload
				if (flushoutQueue >= 0) {
					while (flushoutQueue >= VoiceUnit.FRAME_LENGTH) {
						// the queue is too loaded, dispose of older data
						flushoutQueue -= VoiceUnit.FRAME_LENGTH;
						short[] dropped = mQueue.poll();
						if (dropped != null) {
							// an empty frame is the stop signal
							if (dropped.length == 0)
								break encoding;

							Log.w("VoiceUnit", "Outgoing audio frame dropped because of overload! Outgoing audio buffer has " + mQueue.size()
									+ " frames now...");
							mPool.push(dropped);
						}
					}
				} else {
					// A negative balance is reset, so fast frames never bank credit against later
					// slow ones.
					flushoutQueue = 0;
				}

				// recycle the frame
				mPool.push(buf);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("VoiceUnit", "Encoder thread stopped");
	}
}
