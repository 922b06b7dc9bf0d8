package info.ralvarel.video.service.authorization;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import info.ralvarel.video.R;
import info.ralvarel.video.ui.activities.ManualLoginActivity;

/**
 * Authenticator of the app's account type (the provider authority). The token is the account's
 * password, so a missing token is recovered by logging in again with the stored password.
 */
public class DiamondAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public DiamondAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Answers the login screen; it hands its result back through the response.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, ManualLoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Answers the cached token, else the stored password once the server accepts it; a network
     * error when the server can't be reached (the account manager throws it as an IOException);
     * otherwise the login screen with the account name filled in.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AccountManager am = AccountManager.get(mContext);
        // This only reads the token cached on the device and does not contact the server. It is
        // null or empty after the token was invalidated.
        String authToken = am.peekAuthToken(account, authTokenType);
        DiamondAuthUtils.LoginResult login = null;
        if (TextUtils.isEmpty(authToken)) {
            String password = am.getPassword(account);
            // Without a stored password, login stays null, which leads to the login screen below.
            if (password != null) {
                login = DiamondAuthUtils.userLogin(account.name, password);
            }
            // Only a password the server accepted becomes the token. FAIL and TIMEOUT leave
            // authToken empty.
            if (login == DiamondAuthUtils.LoginResult.OK) {
                authToken = password;
            }
        }

        Bundle result = new Bundle();
        // A cached token wins without any server check, so this branch works offline too.
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else if (login == DiamondAuthUtils.LoginResult.TIMEOUT) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "server unreachable");
        } else {
            // A rejected password or no password at all ends here. The caller gets an intent to
            // show, not a token.
            Intent intent = new Intent(mContext, ManualLoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.auth_label);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        return null;
    }
}
