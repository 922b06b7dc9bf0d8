package info.ralvarel.video;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import info.ralvarel.video.service.authorization.DiamondAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's account manager: where Robolectric's answers no token, the framework asks the app's
 * authenticator for one and keeps what it answers. Registered in robolectric.properties.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String token = peekAuthToken(account, authTokenType);
        if (token == null) {
            Bundle answer = new DiamondAuthenticator(RuntimeEnvironment.getApplication())
                    .getAuthToken(null, account, authTokenType, null);
            token = answer.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                setAuthToken(account, authTokenType, token);
            }
        }
        return token;
    }
}
