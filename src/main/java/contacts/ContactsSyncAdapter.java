/*
 * Sync adapter for the contacts sync authority. autoInitialize goes straight to the framework
 * superclass, and onPerformSync returns at once without reading the provider or writing counts
 * into syncResult, so every requested sync ends at once.
 */
package contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter for the contacts sync authority; it performs no work.
 */
public final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Intentionally empty.
    }
}
