/*
 * Declares four accessors: an AlertDialog for a Context, two strings and an activity class.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Context;

public interface EulaInterface
{
    AlertDialog getAlertDialog(Context context);
    String getEula();
    String getAccept();
    Class<?> getActivity();
}
