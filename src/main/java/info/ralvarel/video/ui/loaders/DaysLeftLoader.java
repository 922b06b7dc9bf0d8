/*
 * Fetches the number of days left for the first provider account and caches a non-negative answer
 * in the settings; -1 is returned when there is no account, no token, or the helper gives a
 * negative value.
 */
package info.ralvarel.video.ui.loaders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;

import java.io.IOException;

public class DaysLeftLoader extends AsyncTaskLoader<Integer> {

    public DaysLeftLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        int res = -1;
        String mAcc = null;
        String mPass = null;

        AccountManager am = AccountManager.get(getContext());
        final Account[] accounts = am.getAccountsByType(
                MediaProviderMetaData.AUTHORITY);
        if (accounts != null && accounts.length > 0) {
            final Account acc = accounts[0];
            mAcc = acc.name;
            try {
                // Token errors are only logged, which leaves mPass null so the check below skips
                // the server call.
                mPass = am.blockingGetAuthToken(acc, MediaProviderMetaData.AUTHORITY, true);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }

        if (mAcc != null && mPass != null) {
            AccessSyncHelper helper = new AccessSyncHelper(getContext(), mAcc, mPass);
            res = helper.getDaysLeft();
            // Only non-negative counts are stored, so a failure reported as -1 keeps the last
            // saved value: for example 5 is saved and returned, while -1 is only returned.
            if (res >= 0) {
                SettingsWrapper.getInstance(getContext()).setDays(res);
            }
        }
        return res;
    }
}
