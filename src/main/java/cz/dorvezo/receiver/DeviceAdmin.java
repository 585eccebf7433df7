/*
 * Grants and revokes this receiver's device-administrator rights. activate opens the system
 * consent screen with an explanatory string, while deactivate drops the rights directly through
 * the policy manager without asking the user.
 */
package cz.dorvezo.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.softphone.R;

public final class DeviceAdmin extends DeviceAdminReceiver {
  public static void activate(final Context context) {
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    // The component name ties the request to this receiver class.
    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
        new ComponentName(context, DeviceAdmin.class));
    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.lock_admin_explanation));
    context.startActivity(intent);
  }

  public static void deactivate(final Context context) {
    DevicePolicyManager manager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    manager.removeActiveAdmin(new ComponentName(context, DeviceAdmin.class));
  }
}
