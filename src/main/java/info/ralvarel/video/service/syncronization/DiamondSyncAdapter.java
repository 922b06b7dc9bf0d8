/*
 * Runs one background sync pass for an account. It obtains a fresh auth token, then pulls
 * languages, remaining access days, authors, playlists, video media and, in one build flavor,
 * audio into the content provider through helper classes. Every helper gets the same account name
 * and token, and the counts they return decide how many pages of BLOCK_SIZE are requested. Two
 * flags in SettingsWrapper choose between a full paged first load and a single update request.
 * Failures are caught and recorded in SyncResult stats instead of propagating to the framework.
 */
package info.ralvarel.video.service.syncronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import info.ralvarel.video.BuildConfig;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.NotificationService;
import info.ralvarel.video.service.syncronization.exception.ApiAuthException;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;
import info.ralvarel.video.service.syncronization.synchelper.MediaSyncHelper;
import info.ralvarel.video.service.syncronization.synchelper.SyncApiHelper;

import java.io.IOException;

public class DiamondSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Page size for the paged loops: with a count of 250 they request offsets 0, 100 and 200, then
     * stop when the offset reaches 300.
     */
    private static final int BLOCK_SIZE = 100;
    private final AccountManager mAccountManager;

    private Context mContext;

    public DiamondSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Both constructors keep the same AccountManager and Context; onPerformSync uses mContext
        // for broadcasts and helpers and getContext() for the content resolver.
        mAccountManager = AccountManager.get(context);
        mContext = context;
    }

    public DiamondSyncAdapter(Context context, boolean autoInitialize,
                              boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mAccountManager = AccountManager.get(context);
        mContext = context;
    }

    /**
     * Sends sync=true first and sync=false when the sync ends, normally, on a null token or with
     * an exception.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            // LocalBroadcastManager delivers by action only to receivers registered in this
            // process, so this action string must match the listener's registration.
            Intent messageIntent = new Intent("SyncProcessReceiver");
            messageIntent.putExtra("sync", true);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

            // Fetching, invalidating and fetching again asks the authenticator for a new token
            // rather than a cached one. notifyAuthFailure=true lets the framework post a
            // notification when the user must enter credentials.
            String authToken = mAccountManager.blockingGetAuthToken(account,
                    MediaProviderMetaData.AUTHORITY, true);
            mAccountManager.invalidateAuthToken(MediaProviderMetaData.AUTHORITY, authToken);
            authToken = mAccountManager.blockingGetAuthToken(account,
                    MediaProviderMetaData.AUTHORITY, true);
            // A null token means credentials are needed; the pass records an auth error and syncs
            // nothing.
            if (authToken == null) {
                syncResult.stats.numAuthExceptions++;
            } else {
                SyncApiHelper hapi = new SyncApiHelper(mContext, account.name, authToken);
                MediaSyncHelper mhelp = new MediaSyncHelper(mContext, account.name, authToken);

                mhelp.localesRequest();

                AccessSyncHelper aHelper = new AccessSyncHelper(mContext, account.name, authToken);
                int daysLeft = aHelper.getDaysLeft();
                // Only zero or more is saved, so a result of -1 keeps the previously stored day
                // count.
                if (daysLeft >= 0) {
                    SettingsWrapper.getInstance(getContext()).setDays(daysLeft);
                }

                int authorsCount = hapi.requestAuthorsCount();
                int currentC = 0;
                // The guard matters because do-while runs its body once before testing; without it
                // a count of 0 would still request the first page.
                if (authorsCount > 0) {
                    do {
                        hapi.requestAuthors(currentC, BLOCK_SIZE);
                        currentC += BLOCK_SIZE;
                    } while (currentC < authorsCount);
                    // The provider notifies observers of each page; they are told again once all are stored.
                    getContext().getContentResolver().notifyChange(MediaProviderMetaData.AUTHORS_URI, null);
                }

                // Playlists come in one request without paging, followed by a single change
                // notification.
                hapi.requestPlaylists();
                getContext().getContentResolver().notifyChange(MediaProviderMetaData.PLAYLISTS_URI, null);

                // This count drives both branches below; at 0 or less neither branch requests any
                // media.
                int mediaCount = mhelp.requestMediaCount();

                // After the first full load has finished (the flag set in the else branch), later
                // passes fetch everything in one update call and compare row counts before and
                // after.
                if (SettingsWrapper.getInstance(mContext).isDbLoaded()) {
                    int currentMediaCount = 0;
                    // A null cursor leaves the count at 0.
                    Cursor cCur = getContext().getContentResolver().query(MediaProviderMetaData.MEDIA_URI, null, null, null, null);
                    if (cCur != null) {
                        currentMediaCount = cCur.getCount();
                        cCur.close();
                    }
                    int newMediaCout = 0;
                    int difference = 0;
                    if (mediaCount > 0) {
                        // The whole range goes in one call here, unlike the paged initial load.
                        mhelp.requestMediaUpdate(0, mediaCount);
                        Cursor cNew = getContext().getContentResolver().query(MediaProviderMetaData.MEDIA_URI, null, null, null, null);
                        if (cNew != null) {
                            newMediaCout = cNew.getCount();
                            cNew.close();
                        }
                        // Example: 120 rows before and 125 after gives 5; if rows disappeared, the
                        // difference can be zero or negative and is still passed on.
                        difference = newMediaCout - currentMediaCount;
                        // The notification is skipped when the table was empty beforehand, so 0
                        // rows before and 125 after shows nothing.
                        if (currentMediaCount != 0) {
                            NotificationService.showNewVideoNotification(getContext(), difference);
                        }
                    }
                } else {
                    if (mediaCount > 0) {
                        currentC = 0;
                        do {
                            mhelp.requestMediaInitial(currentC, BLOCK_SIZE);
                            currentC += BLOCK_SIZE;
                        } while (currentC < mediaCount);
                        // The flag is set only after every page succeeded; an exception in any
                        // page skips this line, so the next pass repeats the full paged load. A
                        // count of 0 also leaves the flag false.
                        SettingsWrapper.getInstance(mContext).setDbLoaded(true);
                        getContext().getContentResolver().notifyChange(MediaProviderMetaData.MEDIA_URI, null);
                    }
                }
                // Audio sync runs only in the "ralvarel" build flavor; other flavors finish after
                // video.
                if(BuildConfig.FLAVOR.equals("ralvarel")) {
                    int audioCount = mhelp.requestAudioCount();
                    if (SettingsWrapper.getInstance(mContext).isDbLoadedAudio()) {
                        if (audioCount > 0) {
                            // Unlike video, the audio update compares no counts, shows no
                            // notification and sends no change notification here.
                            mhelp.requestAudioUpdate(0, audioCount);
                        }
                    } else {
                        if (audioCount > 0) {
                            currentC = 0;
                            do {
                                mhelp.requestAudioInitial(currentC, BLOCK_SIZE);
                                currentC += BLOCK_SIZE;
                            } while (currentC < audioCount);
                            // Same rule as for video: the flag is set only after all audio pages
                            // were stored.
                            SettingsWrapper.getInstance(mContext).setDbLoadedAudio(true);
                            getContext().getContentResolver().notifyChange(MediaProviderMetaData.AUDIO_URI, null);
                        }
                    }
                }
            }
        } catch (final OperationCanceledException e) {
            // A cancelled token request is only logged; no stat counter is incremented.
            e.printStackTrace();
        } catch (final IOException e) {
            // I/O failures from the token calls and the helpers' HTTP and IO exceptions all count
            // as IO errors, which SyncResult treats as soft errors.
            syncResult.stats.numIoExceptions++;
        } catch (final AuthenticatorException e) {
            e.printStackTrace();
            syncResult.stats.numAuthExceptions++;
        } catch (final RemoteException e) {
            // Provider failures are only logged and leave every stat counter unchanged.
            e.printStackTrace();
        } catch (final ApiHttpException e) {
            syncResult.stats.numIoExceptions++;

        } catch (final ApiIOException e) {
            syncResult.stats.numIoExceptions++;

        } catch (final ApiParseException e) {
            // Malformed responses count as parse errors, which SyncResult treats as a hard error,
            // as it does auth errors.
            syncResult.stats.numParseExceptions++;

        } catch (final ApiAuthException e) {
            syncResult.stats.numAuthExceptions++;
        } finally {
            // The finally block runs after each outcome above, including a null token, so a
            // listener waiting for sync=false gets it.
            Intent messageIntent1 = new Intent("SyncProcessReceiver");
            messageIntent1.putExtra("sync", false);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent1);
        }
    }
}
