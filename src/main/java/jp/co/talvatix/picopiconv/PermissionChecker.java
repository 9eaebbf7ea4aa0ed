package jp.co.talvatix.picopiconv;

import android.app.Activity;

// SKELETON: to be written
public class PermissionChecker {
    public PermissionChecker(Activity activity) { }
    public void start(String permission, String message) { }
    public void update(float seconds) { }
    public boolean isFinished() { return true; }
    public boolean isGranted() { return false; }
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) { }
}
