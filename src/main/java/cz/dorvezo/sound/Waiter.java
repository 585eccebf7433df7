/*
 * Sleeps the calling thread for a fixed delay, returning early if interrupted.
 */
package cz.dorvezo.sound;

public class Waiter {
	private long	mWaitTimeMs;

	public Waiter( long waitTimeMs ) {
		mWaitTimeMs = waitTimeMs;
	}
	
	public void sleep() {
		try {
			Thread.sleep(mWaitTimeMs);
		} catch (InterruptedException e) {
		}
	}
}
