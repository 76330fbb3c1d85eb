/*
 * Account authenticator that lets the system know the account type but refuses interactive account
 * work. Adding an account, editing properties, fetching tokens and updating credentials all return
 * the bundle from createErrorBundle. That bundle carries the unsupported-operation code and a
 * message that sends the user to a screen inside the app.
 */
package contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Account authenticator whose account operations answer with an error bundle.
 */
public final class ContactsAuthenticator extends AbstractAccountAuthenticator {

    public ContactsAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        return createErrorBundle();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Unlike the other account operations, this one returns null instead of the error bundle.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return createErrorBundle();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        return createErrorBundle();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is offered for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false for any feature list, so a caller filtering accounts by features gets no
        // match.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return createErrorBundle();
    }

    /**
     * Static, so the same error bundle can be built without an authenticator instance.
     */
    public static Bundle createErrorBundle() {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "Use the Aqua Depot app: Customers \u2192 Phone contacts");
        return result;
    }
}
