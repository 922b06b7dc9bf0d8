/*
 * Refreshes one media item on a loader thread: it picks the first account of the provider's type,
 * blocks for its auth token, has the media sync helper update the item by id, then asks the rating
 * helper for the item's rating with the same account name and token. Every exception is printed
 * and swallowed, and the result is null whatever happens.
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
import info.ralvarel.video.service.syncronization.exception.ApiAuthException;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;
import info.ralvarel.video.service.syncronization.synchelper.MediaSyncHelper;
import info.ralvarel.video.service.syncronization.synchelper.RatingApiHelper;

import java.io.IOException;

import org.json.JSONException;

public class MediaInfoLoader extends AsyncTaskLoader {
    public static final String KEY_MEDIA_ID = "mediaId";
    private long mediaId;

    public MediaInfoLoader(Context context, Bundle bundle) {
        super(context);
        // Without KEY_MEDIA_ID the id is 0, and a null bundle throws.
        mediaId = bundle.getLong(KEY_MEDIA_ID);
    }


    @Override
    public Object loadInBackground() {
        Account res = null;
        AccountManager am = AccountManager.get(getContext());
        final Account[] accounts = am.getAccountsByType(
                MediaProviderMetaData.AUTHORITY);
        if (accounts != null && accounts.length > 0) {
            // Only the first account is used; with none, res stays null and nothing is fetched.
            res = accounts[0];
        }

        if (res != null) {
            try {
                AccountManager mAccountManager = AccountManager.get(getContext());
                String token = mAccountManager.blockingGetAuthToken(res, MediaProviderMetaData.AUTHORITY, true);
                MediaSyncHelper mediaSyncHelper = new MediaSyncHelper(getContext(), res.name, token);
                // If this update throws, control leaves for the outer catches and the rating below
                // is never requested.
                mediaSyncHelper.updateMediaItem(mediaId, false);

                // now load the rating
                RatingApiHelper ratingApiHelper = new RatingApiHelper(getContext(), res.name, token);
                // This inner try keeps a JSON error in the rating from reaching the outer
                // handlers; the update above has already run by then.
                try {
                    ratingApiHelper.getRating(mediaId);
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
            } catch (ApiParseException e) {
                e.printStackTrace();
            } catch (ApiAuthException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
