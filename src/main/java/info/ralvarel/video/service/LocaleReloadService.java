/*
 * Clears the media catalog held by the app's content provider and asks for it to be synced again,
 * while keeping downloaded media. On each start with an intent it saves the ids of downloaded
 * media rows to settings, deletes the other media rows and every author, tag, playlist and audio
 * row, then notifies observers of each of those URIs and requests a sync. Binding returns a
 * LocalBinder whose getService hands back this same instance, so a bound caller can reach the
 * service directly.
 */
package info.ralvarel.video.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;

import java.util.HashSet;
import java.util.Set;

public class LocaleReloadService extends Service {

    public class LocalBinder extends Binder{
        public LocaleReloadService getService(){
            return LocaleReloadService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts this sticky service after killing it; in
        // that case nothing is deleted or synced.
        if (intent != null){
            Set<String> ids = new HashSet<>();
            // Ids are gathered before the deletes. Rows with downloaded = 1 are not removed from
            // the table; their ids go to settings as a set of strings, and an empty result stores
            // an empty set.
            Cursor c = getContentResolver().query(MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, "downloaded = 1", null, null);
            if (c != null && c.moveToFirst())
                do {
                    int ind = c.getInt(c.getColumnIndex("_id"));
                    ids.add(String.valueOf(ind));
                } while (c.moveToNext());
            if (c != null)
                c.close();
            SettingsWrapper.getInstance(this).setDownloadedMediaToDelete(ids);
            getContentResolver().delete(MediaProviderMetaData.MEDIA_URI, "downloaded = 0", null);
            getContentResolver().delete(MediaProviderMetaData.AUTHORS_URI, null, null);
            getContentResolver().delete(MediaProviderMetaData.TAGS_URI, null, null);
            getContentResolver().delete(MediaProviderMetaData.PLAYLISTS_URI, null, null);
            getContentResolver().delete(MediaProviderMetaData.AUDIO_URI, null, null);
            // Each notify lets observers of that URI reload from the now emptied table.
            getContentResolver().notifyChange(MediaProviderMetaData.MEDIA_URI, null);
            getContentResolver().notifyChange(MediaProviderMetaData.AUTHORS_URI, null);
            getContentResolver().notifyChange(MediaProviderMetaData.TAGS_URI, null);
            getContentResolver().notifyChange(MediaProviderMetaData.PLAYLISTS_URI, null);
            getContentResolver().notifyChange(MediaProviderMetaData.AUDIO_URI, null);

            Bundle syncBundle = new Bundle();
            // The expedited and manual flags ask the sync framework to run this sync now rather
            // than wait for its schedule.
            syncBundle.putBoolean ( ContentResolver.SYNC_EXTRAS_EXPEDITED , true );
            syncBundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL , true );

            ContentResolver.requestSync(null, MediaProviderMetaData.AUTHORITY, syncBundle);
        }
        return START_STICKY;
    }
}
