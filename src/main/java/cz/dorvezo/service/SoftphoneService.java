/*
 * Bound service whose creation starts the softphone and refreshes the status notification; its
 * binder returns this instance. Destruction hides the registration notification and then kills the
 * whole process.
 */
package cz.dorvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class SoftphoneService extends Service {
  private final IBinder mBinder = new Binder();

  public class Binder extends android.os.Binder {
    public SoftphoneService getService() {
      return SoftphoneService.this;
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    SoftphoneApplication.start();
    SoftphoneApplication.sInstance.updateNotification();
  }
  
  @Override
  public void onDestroy() {
    SoftphoneApplication.sInstance.setNotificationEnabled(false);
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
