package jp.co.talvatix.picopiconv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for one runtime permission at a time and is read by polling from the frame loop. A
 * permission not yet held is first explained with a dialog; OK passes on to the system's request,
 * whose answer comes back through onPermissionResult, and Cancel counts as a refusal.
 */
public class PermissionChecker {

    private static final int REQUEST_CODE = 1;

    private Activity activity;
    private volatile boolean finished;
    private volatile boolean granted;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
        finished = true;
        granted = false;
    }

    /**
     * Called from the GL thread. Before Android 6.0 permissions are granted at install, so the
     * check finishes granted at once, as it does when the permission is already held.
     */
    public void start(final String permission, final String message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
            finished = true;
            return;
        }
        granted = false;
        finished = false;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.dialog_button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
                            }
                        });
                builder.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finished = true;
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Called each frame. Nothing is timed: the dialog and the system's answer finish the check.
     */
    public void update(float seconds) {
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isGranted() {
        return granted;
    }

    /**
     * The system's answer to the request made from the dialog. An empty result (the request was
     * interrupted) counts as a refusal.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        finished = true;
    }
}
