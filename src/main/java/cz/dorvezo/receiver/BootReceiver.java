/*
 * On boot, starts the softphone only if the rebootStart flag in its private preferences is true,
 * defaulting to false. The same preferences file holds the top-bar notification flag, which the
 * application reads with a default of true.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.dorvezo.service.SoftphoneApplication;

public final class BootReceiver extends BroadcastReceiver {
  public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
  public static final String REBOOT_START = "rebootStart";
  public static final String TOP_BAR_NOTIFY = "rebootNotify";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    SharedPreferences preferences =
        context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);

    // Start service only when user has choose so
    if (preferences.getBoolean(REBOOT_START, false)) {
      SoftphoneApplication.start();
    }
  }
}
