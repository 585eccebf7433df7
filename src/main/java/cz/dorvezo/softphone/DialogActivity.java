/*
 * Activity that only shows one message dialog chosen by the launching intent. onCreate passes the
 * extra to showDialog, and onCreateDialog builds an AlertDialog for the two known ids. Both the OK
 * button and cancelling end the activity.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Shows the message dialog named by the "dialog" extra and closes itself when the dialog is
 * confirmed or cancelled: 1 = another call is already in progress, 2 = a Google Voice call is being
 * started.
 */
public class DialogActivity extends SoftphoneActivity
{
    public static final int DIALOG_CALL_IN_PROGRESS = 1;
    /**
     * Package-private, unlike DIALOG_CALL_IN_PROGRESS, so only this package can name it.
     */
    static final int DIALOG_GOOGLE_VOICE_CALL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After a configuration change the activity restores the managed dialog itself.
        if (savedInstanceState == null)
            showDialog(getIntent().getIntExtra("dialog", 0));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        int message;
        switch (id)
        {
        case DIALOG_CALL_IN_PROGRESS:
            message = R.string.call_in_progress;
            break;
        case DIALOG_GOOGLE_VOICE_CALL:
            message = R.string.starting_google_voice_call;
            break;
        default:
            // An intent without the extra gives 0, which also ends up here.
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing on OK and on cancel both close the activity, so it never stays
                        // open without its dialog.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
    }
}
