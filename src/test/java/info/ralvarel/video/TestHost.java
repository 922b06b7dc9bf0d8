package info.ralvarel.video;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.service.syncronization.DiamondSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part in tests: the account a login leaves, a sync run as the sync manager runs
 * it, and waiting for the main looper and the loaders' threads.
 */
public class TestHost {
    public static final String USER = "user@videoapp.example";
    public static final String PASSWORD = "secret123";

    /**
     * Each test is a new process on a phone: the app's per-process singletons, kept in statics that
     * Robolectric keeps from test to test, start empty.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(SettingsWrapper.class, "instance_", null);
        ReflectionHelpers.setStaticField(DownloadHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DiamondSyncService.class, "sSyncAdapter", null);
        ReflectionHelpers.setStaticField(PlayerService.class, "state", PlayerService.PlayState.STOP);
        PlayerService.nowPlaying = false;
        // The device's download ids are row ids, from 1; the recorder's start at 0, which the app
        // reads as "no download".
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    /** The account, token and sync settings that a login with these credentials leaves. */
    public static Account addAccount(String name, String password) {
        Intent intent = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, MediaProviderMetaData.AUTHORITY)
                .putExtra(AccountManager.KEY_AUTHTOKEN, password);
        DiamondAuthUtils.createAcount(RuntimeEnvironment.getApplication(), intent, true);
        // Same name and type as the account just created, so it equals that account.
        return new Account(name, MediaProviderMetaData.AUTHORITY);
    }

    /**
     * Binds the sync service and starts a sync through its binder, as the sync manager does; one
     * that finds the last still closing is started again, as the sync manager reschedules it.
     */
    public static SyncResult sync(Account account) throws Exception {
        // setupService creates the service and runs onCreate before onBind, as the system would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(DiamondSyncService.class)
                .onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array, so the callback can set the result.
        final SyncResult[] result = new SyncResult[1];
        do {
            // A new latch each round, since a latch counts down only once and can't be reset.
            final CountDownLatch done = new CountDownLatch(1);
            // The sync manager calls as the system.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                    done.countDown();
                }
            }, MediaProviderMetaData.AUTHORITY, account, new Bundle());
            // Resets the calling uid, so later binder calls in the test are not made as the
            // system.
            ShadowBinder.reset();
            // onFinished may come from another thread after startSync returns; after 60 seconds
            // the test fails instead of hanging.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("sync did not finish");
            }
        } while (result[0].syncAlreadyInProgress);
        // Lets the main looper run what the sync posted before the result is handed back.
        idle();
        return result[0];
    }

    /** The texts that visible TextViews under this view show, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        // INVISIBLE and GONE views are skipped with all their children, and empty texts are left
        // out.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                found.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while loaders work on their threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms give about 10 seconds before the failure.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // A real sleep, so work on other threads goes on between checks.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
