/*
 * Posts a rating for one media item to the server from a loader thread, authenticating with the
 * first provider account and a blocking token request. The Integer returned by the rating helper
 * becomes the load result, and null stands for no account or any caught failure.
 */
package info.ralvarel.video.ui.loaders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.synchelper.RatingApiHelper;

import java.io.IOException;

import org.json.JSONException;

public class RatingLoader extends AsyncTaskLoader<Integer> {
    private long mMediaId;
    private byte mMediaRating;
    public static final String KEY_RATING = "rating";
    public static final String KEY_MEDIA_ID = "mediaId";

    public RatingLoader(Context context, Bundle bundle) {
        super(context);
        mMediaId = bundle.getLong(KEY_MEDIA_ID);
        // The rating travels as a byte; absent keys give 0 for both fields, while a null bundle
        // throws.
        mMediaRating = bundle.getByte(KEY_RATING);
    }

    @Override
    public Integer loadInBackground() {
        Account res = null;
        AccountManager am = AccountManager.get(getContext());
        final Account[] accounts = am.getAccountsByType(
                MediaProviderMetaData.AUTHORITY);
        if (accounts != null && accounts.length > 0) {
            // Only the first account of the type is used.
            res = accounts[0];
        }

        if (res != null) {
            try {
                AccountManager mAccountManager = AccountManager.get(getContext());
                // This blocks for the token, which is allowed since it runs on the worker thread.
                String token = mAccountManager.blockingGetAuthToken(res, MediaProviderMetaData.AUTHORITY, true);

                RatingApiHelper ratingApiHelper = new RatingApiHelper(getContext(), res.name, token);
                try {
                    // This return is the only path that yields a non-null result; a JSONException
                    // falls through to the final return null.
                    return ratingApiHelper.setRating(mMediaId, mMediaRating);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (ApiIOException e) {
                e.printStackTrace();
            } catch (ApiHttpException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
