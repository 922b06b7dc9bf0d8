/*
 * Extracts a single frame from a video as a preview bitmap, reading a local path when the item is
 * downloaded and a remote URI otherwise; any failure yields null.
 */
package info.ralvarel.video.ui.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.HashMap;

public class VideoPreviewLoader extends AsyncTaskLoader<Bitmap> {
    private String mUri;
    private boolean mDownloaded;
    public static final String KEY_URI = "keyUri";
    public static final String KEY_DOWNLOADED = "keyDownloaded";

    public VideoPreviewLoader(Context context, Bundle bundle) {
        super(context);
        mUri = bundle.getString(KEY_URI);
        mDownloaded = bundle.getBoolean(KEY_DOWNLOADED);
    }

    @Override
    public Bitmap loadInBackground() {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (mDownloaded) {
                retriever.setDataSource(mUri);
                bitmap = retriever.getFrameAtTime();
            } else {
                // The two-argument form with an empty header map treats mUri as a network URL
                // rather than a file path.
                retriever.setDataSource(mUri, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            }
        } catch (Exception ex) {
            // not too serious, eat and continue
        } finally {
            try {
                // The retriever is released in finally so it is freed whether or not a frame was
                // taken.
                retriever.release();
            } catch (IOException ex) {
                // the frame is already taken, or there is none
            }
        }
        return bitmap;
    }
}
