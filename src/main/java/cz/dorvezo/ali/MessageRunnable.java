package cz.dorvezo.ali;

import android.os.Handler;
import android.os.SystemClock;

/**
 * 
 * This class is a link betwen java runnable and native messages.
 * It uses to to send messages to native code when you need it.
 * Using this class prevents need to write your own timers when
 * you need send message to native code.
 * 
 *
 */

public class MessageRunnable implements Runnable
{
  private static Runnable wakeUpRunnable=new MessageRunnable();
  private static Handler handler=null;
  /**
   * Uptime of the pending timed wake-up, or -1 when none is pending.
   */
  private static long time=-1;
  
  /**
   * Call native's message to send.
   */
  @Override
  public void run()
  {
    // Cleared before calling native code, so a request made during wakeUp schedules a new run.
    time=-1;
    wakeUp();
  }
  
  /**
   * Lets the native code deliver its pending messages.
   */
  private native void wakeUp();

  /**
   * Schedules a native wake up.
   *
   * @param timeout delay in milliseconds, used only when sys is true
   * @param sys false to wake up as soon as possible, true to wake up after the timeout
   */
  static public void doLater( long timeout, boolean sys )
  {
    // Created on first use, so it posts to the Looper of the first calling thread. That thread
    // must have a Looper.
    if(handler==null)
    {
      handler=new Handler();
    }
    long uptime=SystemClock.uptimeMillis();
    if(sys==false)
    {
      // After an immediate post, a timed request is accepted only if its timeout is 0, until run
      // clears the time.
      time=uptime;
      handler.removeCallbacks(wakeUpRunnable);
      handler.post(wakeUpRunnable);
    }
    else
    {
      long messageTime=timeout+uptime;
      // Keeps the earliest deadline. A later request never pushes back a pending wake-up.
      if((time<0)||(messageTime<=time))
      {
        time=messageTime;
        // Give 'wakeUp' a 100 ms padding.
        handler.removeCallbacks(wakeUpRunnable);
        handler.postAtTime(wakeUpRunnable,100+messageTime);
      }
    }
  }
}
