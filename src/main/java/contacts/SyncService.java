/*
 * Keeps one ContactsSyncAdapter per process in a static field, created under a class lock in
 * onCreate, so later service creations reuse it. onBind relies on onCreate having run first.
 */
package contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands ContactsSyncAdapter, created once for the process, to the system's sync manager. */
public final class SyncService extends Service {

    private static ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
