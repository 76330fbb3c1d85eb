/*
 * Binds the contacts account services the way the system does and calls them through their AIDL
 * stubs, so the Binder wrappers are exercised as well as the Java code. The authenticator refuses
 * to add an account and answers with an error that sends the user to the app. The sync adapter
 * finishes a sync with an untouched SyncResult.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import phone.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactsAccountTest {

    /**
     * The account both services are called with.
     */
    static final Account ACCOUNT = new Account("Aqua Depot", "tz.co.kiwelu.water.contacts");

    @Test
    public void systemBindsTheAuthenticatorAndGetsTheErrorBundle() throws Exception {
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The authenticator's Binder wrapper checks that the caller holds ACCOUNT_MANAGER, so that
        // permission is granted before addAccount.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Bundle answer = new Bundle();
        // The response stub records either outcome in one Bundle, so a result and an error can be
        // checked the same way.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) {
                answer.putAll(result);
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
                answer.putInt(AccountManager.KEY_ERROR_CODE, code);
                answer.putString(AccountManager.KEY_ERROR_MESSAGE, message);
            }
        }, ACCOUNT.type, null, null, new Bundle());
        // The refusal arrives through onError as ERROR_CODE_UNSUPPORTED_OPERATION, with a message
        // naming the in-app screen to use.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, answer.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals("Use the Aqua Depot app: Customers \u2192 Phone contacts",
                answer.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void systemBindsTheSyncAdapterAndItsSyncChangesNothing() throws Exception {
        // Registers a provider under the contacts authority so the sync has a provider to reach.
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        // AbstractThreadedSyncAdapter's Binder ignores callers other than the system, so the
        // calling uid is set to SYSTEM_UID.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync finishes on another thread, so the test waits on a future with a ten-second
        // limit.
        CompletableFuture<SyncResult> finished = new CompletableFuture<>();
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.complete(result);
            }
        }, "com.android.contacts", ACCOUNT, new Bundle());
        SyncResult result = finished.get(10, TimeUnit.SECONDS);
        // Comparing against a fresh SyncResult's text checks that every counter is still zero.
        assertEquals(new SyncResult().toString(), result.toString());
        assertTrue(!result.hasError() && !result.madeSomeProgress());
    }
}
