/*
 * Account helpers for server login and the Android AccountManager. userLogin posts the email and
 * password to user/checkUser and maps the reply, or any exception, to a LoginResult. createAcount
 * stores the account and, for a new one, sets up periodic sync and clears cached data when a
 * different account signs in. getCurrentAccount and isDemo both read the first account of the
 * MediaProviderMetaData.AUTHORITY type.
 */
package info.ralvarel.video.service.authorization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.syncronization.HttpDataProvider;
import info.ralvarel.video.service.syncronization.synchelper.SyncApiHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DiamondAuthUtils {
    /**
     * Sync interval in seconds for addPeriodicSync: 60 * 60 * 3 = 10800, which is three hours.
     */
    private final static int SYNC_PEDIOD = 60 * 60 * 3;
    public final static String DEMO_ACCOUNT = "demouser@videoapp.example";
    public final static String DEMO_PWD = "DEMO_PASSWORD_PLACEHOLDER";

    // OK if the credentials are accepted,
    // FAIL if they are rejected,
    // TIMEOUT if the request fails
    public static LoginResult userLogin(String user, String password) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", user));
        params.add(new BasicNameValuePair("password", password));
        String response;
        // The result starts as OK and can only be downgraded, so a positive parsed reply leaves it
        // unchanged.
        LoginResult exit = LoginResult.OK;
        try {
            response = HttpDataProvider.executeRequest("user/checkUser", params);
            if(!SyncApiHelper.parseAuthResponse(response)) {
                exit = LoginResult.FAIL;
            }
        } catch (Exception e) {
            exit = LoginResult.TIMEOUT;
        }
        return exit;
    }

    public static void createAcount(Context context, Intent intent, boolean newAcc) {
        AccountManager accountManager = AccountManager.get(context);
        String name = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The password is read from the KEY_AUTHTOKEN extra, so for a new account the same value
        // is stored as both password and auth token.
        String pwd = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        Account account = new Account(name, accountType);
        // When newAcc is false, only the existing account's password is updated; sync settings and
        // cached data are left alone.
        if (newAcc) {
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String authtokenType = MediaProviderMetaData.AUTHORITY;
            accountManager.addAccountExplicitly(account, pwd, null);
            accountManager.setAuthToken(account, authtokenType, authtoken);
            SettingsWrapper settings = SettingsWrapper.getInstance(context);
            String oldAcc = settings.getCurrentAcc();
            // Switching to a differently named account wipes the settings and every cached table.
            // A first sign-in with no stored account, or the same name signing in again, keeps the
            // data.
            if (oldAcc != null && !oldAcc.equals(account.name)) {
                settings.resetData();
                context.getContentResolver().delete(MediaProviderMetaData.MEDIA_URI, null, null);
                context.getContentResolver().delete(MediaProviderMetaData.AUTHORS_URI, null, null);
                context.getContentResolver().delete(MediaProviderMetaData.TAGS_URI, null, null);
                context.getContentResolver().delete(MediaProviderMetaData.PLAYLISTS_URI, null, null);
                context.getContentResolver().delete(MediaProviderMetaData.AUDIO_URI, null, null);
            }
            settings.setCurrentAcc(account.name);
            ContentResolver.setIsSyncable(account, MediaProviderMetaData.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, MediaProviderMetaData.AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, MediaProviderMetaData.AUTHORITY, Bundle.EMPTY, SYNC_PEDIOD);
        } else {
            accountManager.setPassword(account, pwd);
        }
    }

    /**
     * Returns the first account of the app type, or null when none exists.
     */
    public static Account getCurrentAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account acc = null;
        Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
        if (accs != null && accs.length > 0) {
            acc = accs[0];
        }
        return acc;
    }

    public static boolean isDemo(Context context) {
        AccountManager am = AccountManager.get(context);
        boolean result = false;
        Account acc = null;
        Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
        if (accs != null && accs.length > 0) {
            acc = accs[0];
            // Only the first listed account is checked, so the demo flag follows whichever account
            // getAccountsByType returns first.
            if (acc.name.equals(DEMO_ACCOUNT)) {
                result = true;
            }
        }
        return result;
    }

    public static enum LoginResult {
        OK, FAIL, TIMEOUT
    };

}
