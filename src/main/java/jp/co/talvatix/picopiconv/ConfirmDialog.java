/*
 * Shows an OK/Cancel alert over an activity and records the answer in a field that other threads
 * poll. showMessage resolves string resources and passes them to showDialog. The button and cancel
 * listeners later set the result on the UI thread. A worker thread can call showDialog and then
 * loop on getResult until the result leaves RESULT_WAIT.
 */
package jp.co.talvatix.picopiconv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConfirmDialog {

    public enum Result {
        RESULT_WAIT,
        RESULT_OK,
        RESULT_NG,
    }

    private Activity activity;
    private AlertDialog dialog;
    /**
     * volatile so that a thread polling getResult sees the value the UI-thread listeners write.
     */
    private volatile Result result;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
        this.result = Result.RESULT_WAIT;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Both ids are string resources, looked up on the activity before the dialog is built.
     */
    public void showMessage(int titleId, int messageId) {
        showDialog(activity.getString(titleId),
                activity.getString(messageId));
    }

    /**
     * Result goes back to RESULT_WAIT on each show; closing the dialog without a button (back key)
     * counts as Cancel. The dialog is built on the UI thread, so this can be called from other
     * threads.
     */
    public void showDialog(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                result = Result.RESULT_OK;
            }
        });
        builder.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                result = Result.RESULT_NG;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                result = Result.RESULT_NG;
            }
        });
        // The reset happens before the post, so once showDialog returns, a poller cannot read the
        // previous dialog's answer.
        this.result = Result.RESULT_WAIT;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog = builder.create();
                dialog.show();
            }
        });
    }
}
