/*
 * Queues video downloads with the system DownloadManager and keeps each media row's download
 * columns in step through the content resolver. The request methods read rows from the media
 * provider and enqueue a request for the high- or low-quality link. They store the returned
 * download id in the row's "downloading" column. DownloadReceiver later maps that id back to its
 * row and, on success or failure, writes the result through one of the two finishDownload
 * overloads. Deletion removes the file and resets the row's download columns.
 */
package info.ralvarel.video.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import info.ralvarel.video.service.pojo.MediaItem;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * Single shared instance created lazily by getInstance; the Context passed on the first call
     * is the one kept for every later call, whatever Context later callers pass.
     */
    private static DownloadHelper sInstance;

    /**
     * Synchronized so two threads calling at the same time cannot each build their own instance.
     */
    public static synchronized DownloadHelper getInstance(Context context){
        if(sInstance==null){
            sInstance = new DownloadHelper(context);
        }
        return sInstance;
    }


    private Context mContext;

    private DownloadHelper(Context c){
        this.mContext = c;
    }


    /**
     * Enqueues a download for each row of the playlist that is neither downloaded nor already has
     * a download id. The work runs on an AsyncTask so the provider queries and enqueue calls stay
     * off the caller's thread.
     */
    public void downloadListRequest(final long plId, final boolean isHighQuality){
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                String where = "playlistid=" + plId;
                Cursor cursor = mContext.getContentResolver().query(MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, where, null, null);
                while (cursor.moveToNext()) {
                    MediaItem item = MediaItem.getFromCursor(cursor);
                    // A downloading id above zero marks a request already enqueued. Rows reset by
                    // deleteBlocking carry -1 and rows finished by finishDownload carry 0, so both
                    // pass this check and can be requested again.
                    if(!item.isDownloaded() && item.getDownloadingId()<=0) {

                        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request;

                        if(isHighQuality) {
                            request = new DownloadManager.Request(Uri.parse(item.getVideoLinkHQ()));
                        } else {
                            request = new DownloadManager.Request(Uri.parse(item.getVideoLinkLQ()));
                        }
                        // The file is saved under the app's external Downloads directory and named
                        // by the media row id, giving one file per row.
                        request.setTitle(item.getName())
                                .setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "" + item.getId());

                        long enq = dm.enqueue(request);
                        ContentValues dcv = new ContentValues();
                        // Storing the DownloadManager id here is what lets DownloadReceiver find
                        // this row again through getMediaIdByDownloadId.
                        dcv.put("downloading", enq);
                        Uri urid = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, item.getId());
                        mContext.getContentResolver().update(urid, dcv, null, null);
                        // Observers registered on this row's URI are told, so they can show the
                        // new downloading state.
                        mContext.getContentResolver().notifyChange(urid, null);
                    }
                }
                cursor.close();
                return null;
            }

        }.execute();
    }




    /**
     * Performs the same enqueue as downloadListRequest for one media row, but without the
     * downloaded or downloadingId check. Calling it on a row with an active download enqueues
     * another request and replaces the stored id.
     */
    public void downloadRequest(final long mediaId, final boolean isHighQuality){

        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {

                Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId);
                Cursor cursor = mContext.getContentResolver().query(uri, ProjectionConstants.MEDIA_LIST_PROJECTION, null, null, null);
                // If the id matches no row the cursor is empty and nothing is enqueued.
                if(cursor.moveToFirst()){

                    MediaItem item = MediaItem.getFromCursor(cursor);

                    DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request;

                    if(isHighQuality) {
                        request = new DownloadManager.Request(Uri.parse(item.getVideoLinkHQ()));
                    } else {
                        request = new DownloadManager.Request(Uri.parse(item.getVideoLinkLQ()));
                    }
                    request.setTitle(item.getName())
                            .setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "" + mediaId);

                    long enq = dm.enqueue(request);
                    ContentValues dcv = new ContentValues();
                    dcv.put("downloading", enq);
                    Uri urid = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId);
                    mContext.getContentResolver().update(urid, dcv, null, null);
                    mContext.getContentResolver().notifyChange(urid, null);
                }
                cursor.close();

                return null;
            }

        }.execute();
    }



    /**
     * Handles DownloadManager broadcasts that carry EXTRA_DOWNLOAD_ID. Only successful and failed
     * downloads update the database; any other status leaves the row unchanged.
     */
    public static class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra yields 0, which is then queried like any other id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                // COLUMN_LOCAL_FILENAME holds the file path, which is stored as "videopath".
                int pathIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                int localUriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                // On success, the path-taking finishDownload writes the local file path and total
                // byte count and marks the row downloaded.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    String path = c.getString(pathIndex);

                    long resultMediaId = getMediaIdByDownloadId(context, downloadId);
                    // -1 means no media row holds this download id, for example after
                    // deleteBlocking set the column to -1, so the broadcast changes nothing.
                    if(resultMediaId>-1){
                        finishDownload(context, resultMediaId, path, c.getLong(sizeIndex));
                    }
                } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                    long resultMediaId = getMediaIdByDownloadId(context, downloadId);
                    if(resultMediaId>-1){
                        // A failed download leaves downloaded at 0 and sets downloading to 0, so
                        // the row can be requested again.
                        finishDownload(context, resultMediaId, false);
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Finds the media row whose downloading column equals the given DownloadManager id and returns
     * its _id, or -1 when no row matches. With several matches the first row returned is used.
     */
    private static long getMediaIdByDownloadId(Context context, long downloadId){
        long result = -1;
        Cursor cursor = context.getContentResolver().query(MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, "downloading = " + downloadId, null, null);
        if(cursor.moveToFirst()){
            result = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return result;
    }

    public static class DownloadClickReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getAction();
        }
    }


    /**
     * Takes a DownloadManager id, not a media id. The media row is reset only when the download
     * was found running and removed.
     */
    public void cancelDownload(final long dId){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

            DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(dId);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                // only a download that is still running can be cancelled
                if (DownloadManager.STATUS_RUNNING == c.getInt(columnIndex)) {
                    dm.remove(dId);
                    long resultMediaId = getMediaIdByDownloadId(mContext, dId);
                    if(resultMediaId>-1){
                        // Passing false marks the row not downloaded and sets downloading to 0, so
                        // either request method will enqueue it again.
                        finishDownload(mContext, resultMediaId, false);
                    }
                }
            }
            c.close();


            return null;
            }
        }.execute();
    }

    /**
     * Runs deleteBlocking on an AsyncTask; code already on a worker thread can call deleteBlocking
     * directly.
     */
    public void deleteDownloaded(final long mediaId, final String path){
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                deleteBlocking(mediaId, path);
                return null;
            }
        }.execute();


    }

    /**
     * The row is reset only if File.delete returns true. If the file is already gone or cannot be
     * removed, the row keeps its downloaded flag and path.
     */
    public void deleteBlocking(long mediaId, String path){
        Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId);
        File file = new File(path);
        boolean deleted = file.delete();
        if(deleted){
            ContentValues cv = new ContentValues();
            cv.put("downloaded", 0);
            // -1 here and 0 from finishDownload both count as no active download for the
            // downloadingId <= 0 check.
            cv.put("downloading", -1);
            cv.put("videopath", "");
            cv.put("datasize", 0);
            mContext.getContentResolver().update(uri, cv, null, null);
            // This notifies the whole media URI rather than the single row, so observers of the
            // full list also refresh.
            mContext.getContentResolver().notifyChange(MediaProviderMetaData.MEDIA_URI, null);
        }
    }



    public Map<Long, DownloadItem> map = new ConcurrentHashMap<>();

    public static class DownloadItem {
        public float progress;
        public int total;
        public int downloaded;
    }


    /**
     * Used for failure and cancellation. It returns the number of rows the provider reports as
     * updated, which the callers here ignore.
     */
    private static int finishDownload(Context context, long mediaId, boolean successful){
        ContentValues cv = new ContentValues();
        cv.put("downloaded", successful ? 1:0);
        cv.put("downloading", 0);
        Uri urid = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId);
        int upd = context.getContentResolver().update(urid, cv, null, null);
        context.getContentResolver().notifyChange(urid, null);
        return upd;
    }

    /**
     * Success path: besides the flags, it stores the file path from COLUMN_LOCAL_FILENAME and the
     * size from COLUMN_TOTAL_SIZE_BYTES, both of which deleteBlocking later clears.
     */
    private static int finishDownload(Context context, long mediaId, String path, Long size){
        ContentValues cv = new ContentValues();
        cv.put("downloaded", 1);
        cv.put("downloading", 0);
        cv.put("videopath", path);
        cv.put("datasize", size);
        Uri urid = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId);
        int upd = context.getContentResolver().update(urid, cv, null, null);
        context.getContentResolver().notifyChange(urid, null);
        return upd;
    }


}
