/*
 * While the softphone runs, hands each connectivity broadcast to the library's connection
 * management. VPN broadcasts are filtered first: a missing state, a repeat of the last recorded
 * state, or any state other than CONNECTED or DISCONNECTING returns without action.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;

public final class ConnectivityReceiver extends BroadcastReceiver {
  /**
   * Static, so it outlives receiver instances; only the two accepted states are ever stored.
   */
  private static String lastVPNState;
  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (SoftphoneApplication.running()) {
      AndroidUtil.log("Connectivity", "Received intent " + intent.toString());
      
      if ("vpn.connectivity".equals(intent.getAction())) {
      	Object connectionState = intent.getSerializableExtra("connection_state");
      	if (connectionState == null)
      		return;
      	String state = connectionState.toString();
      	if (state.equals(lastVPNState)) {
      		AndroidUtil.log("Connectivity", "VPN state not changed");
      		return;
      	}
      	
      	if (!state.equals("CONNECTED") && !state.equals("DISCONNECTING"))
      		return;
      	
      	lastVPNState = state;
      }
      
      Softphone.manageConnection(context);
    }
  }
}
