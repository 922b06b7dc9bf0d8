package info.ralvarel.video.ui.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.pojo.MediaItem;

import java.util.Set;

/**
 * Deletes every downloaded file, then removes the media rows queued for deletion in settings;
 * always returns null.
 */
public class DeleteLoader extends AsyncTaskLoader {
    private DownloadHelper mDownloadHelper;

    public DeleteLoader(Context context) {
        super(context);
        mDownloadHelper = DownloadHelper.getInstance(getContext());
    }

    @Override
    public Object loadInBackground() {
        //delete downloaded files
        String s = "downloaded > 0";
        Cursor c = getContext().getContentResolver().query(MediaProviderMetaData.MEDIA_URI,
                ProjectionConstants.MEDIA_LIST_PROJECTION,
                s, null, null);
        // Each file is deleted blocking and in order, so all files are gone before the queued rows
        // are removed.
        while (c.moveToNext()) {
            MediaItem item = MediaItem.getFromCursor(c);
            mDownloadHelper.deleteBlocking(item.getId(), item.getVideoPath());
        }
        c.close();


        // now delete media rows queued for deletion
        Set<String> del = SettingsWrapper.getInstance(getContext()).getDownloadedMediaToDelete();
        // A queue never stored (null until a language change) or empty skips the delete, since
        // "_id in ()" would not be a valid clause.
        if (del != null && del.size() > 0) {
            // list of ids to delete
            String wClause = "_id in (";
            for (String id : del) {
                wClause = wClause + id + ",";
            }

            // Drops the trailing comma, e.g. "_id in (3,7," becomes "_id in (3,7" and then "_id in
            // (3,7)".
            int i = wClause.length();
            wClause = wClause.substring(0, i - 1);
            wClause = wClause + ")";

            getContext().getContentResolver().
                    delete(MediaProviderMetaData.MEDIA_URI, wClause, null);
            // clear the queue
            del.clear();

            // Writing back the emptied set keeps the same ids from being deleted again on the next
            // run.
            SettingsWrapper.getInstance(getContext()).setDownloadedMediaToDelete(del);
        }

        return null;
    }
}
