package info.ralvarel.video.service.syncronization;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system sync manager; hosts the one DiamondSyncAdapter of the process and hands out
 * its binder.
 */
public class DiamondSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static DiamondSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per process, under the lock, as the service may be created again while the
        // adapter lives on.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context lets the adapter outlive the service instance that
                // created it without holding on to it.
                sSyncAdapter = new DiamondSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind comes only after onCreate, so the adapter is set by now.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
