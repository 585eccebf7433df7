/*
 * Callback that receives an integer index together with an Intent.
 */
package cz.dorvezo.forms.gui;

import android.content.Intent;

public interface IndexRunnable
{
    public void run(int index, Intent intent);
}
