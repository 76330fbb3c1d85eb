/*
 * Creates one ContactsAuthenticator per service instance in onCreate and hands its binder to every
 * client until the service is destroyed.
 */
package contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands ContactsAuthenticator to the system's account manager. */
public final class AuthenticatorService extends Service {

    private ContactsAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new ContactsAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
