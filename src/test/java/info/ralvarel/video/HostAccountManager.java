package info.ralvarel.video;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import info.ralvarel.video.service.authorization.DiamondAuthenticator;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's account manager: where Robolectric's answers no token, the framework asks the app's
 * authenticator for one and keeps what it answers, or throws the network error it reports as an
 * IOException. Registered in robolectric.properties.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * The authenticator is asked only when no token is stored, and a non-null answer is stored, so
     * later calls reuse it.
     */
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String token = peekAuthToken(account, authTokenType);
        if (token == null) {
            Bundle answer = new DiamondAuthenticator(RuntimeEnvironment.getApplication())
                    .getAuthToken(null, account, authTokenType, null);
            // Only a network error is thrown. Other errors fall through and answer whatever token
            // the bundle holds, possibly null.
            if (answer.getInt(AccountManager.KEY_ERROR_CODE) == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                throw HostAccountManager.<RuntimeException>unchecked(
                        new IOException(answer.getString(AccountManager.KEY_ERROR_MESSAGE)));
            }
            token = answer.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                setAuthToken(account, authTokenType, token);
            }
        }
        return token;
    }

    /** Throws a checked exception that the shadow's signature does not declare (AccountManager's does). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T unchecked(Throwable e) throws T {
        // The cast to T is erased, so the checked exception leaves as it is, without being
        // wrapped.
        throw (T) e;
    }
}
