/*
 * Runnable posted to the UI thread that performs one of three activity actions picked by kind.
 * Kind 0 starts a contact sync, asking for contact permissions first if needed. Kind 1 starts
 * contact removal. Any other kind records in the push preferences that the stored token is
 * registered.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import tz.co.kiwelu.water.MainActivity;

// Work posted to the UI thread: start a contact sync, remove contacts, or mark the push token as registered.
public final class ActivityTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        switch (kind) {
            case 0:
                // Both read and write contacts permission must already be granted. If either is
                // missing, the two are requested together and the sync is not started here.
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    mainActivity.launchTask("sync", true);
                    return;
                } else {
                    mainActivity.contactsPermissionLauncher.launch(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
                    return;
                }
            case 1:
            mainActivity.launchTask("remove", true);
            return;
            default:
            mainActivity.getSharedPreferences("kiwelu_push", Context.MODE_PRIVATE).edit().putBoolean("fcm_token_registered", true).apply();
            return;
        }
    }

}
