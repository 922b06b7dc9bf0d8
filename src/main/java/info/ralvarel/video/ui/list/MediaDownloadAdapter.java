/*
 * Lists media rows together with their download state. bindView converts each cursor row into a
 * MediaItem. When the item has a positive downloading id, the row swaps its data block for a
 * download block. That block's progress bar, caption and percentage come from the shared
 * DownloadHelper map entry for that id. The overlay icon opens a confirmation dialog that cancels
 * the download through DownloadHelper, and thumbnail loads are skipped when the holder already
 * shows the same image path.
 */
package info.ralvarel.video.ui.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.service.pojo.MediaItem;

public class MediaDownloadAdapter extends CursorAdapter {
    private static final String TAG = "MediaCursorAdapter";
    private LayoutInflater mInflater;
    /**
     * Refers to the holder of the view currently being bound and is replaced on each bindView
     * call.
     */
    private ViewHolder mHolder;
    /**
     * Kept for the DownloadHelper lookup and for building the cancel dialog. Both run during
     * bindView or on a later click.
     */
    private Context mContext;

    ImageLoader mImageLoader;




    public MediaDownloadAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View v = mInflater.inflate(R.layout.item_media_card, null);
        final ViewHolder holder = new ViewHolder();

        holder.imageView = (ImageView) v.findViewById(R.id.imageView);
        holder.name = (TextView) v.findViewById(R.id.textViewName);
        holder.authorName = (TextView) v.findViewById(R.id.textViewAuthor);
        holder.duration = (TextView) v.findViewById(R.id.textViewDuration);
        holder.rating = (TextView) v.findViewById(R.id.textViewRating);
        holder.vCount = (TextView) v.findViewById(R.id.textViewVisits);
        holder.dataBlock = v.findViewById(R.id.dataBlock);
        holder.downloadBlock = v.findViewById(R.id.downloadBlock);
        holder.overlayIcon = v.findViewById(R.id.overlay_icon);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        holder.downloadCaption = (TextView) v.findViewById(R.id.downloadCaption);
        holder.downloadPercent = (TextView) v.findViewById(R.id.downloadPercent);

        v.setTag(R.string.view_tag, holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mHolder = (ViewHolder) view.getTag(R.string.view_tag);
        final MediaItem mediaItem = MediaItem.getFromCursor(cursor);

        mHolder.name.setText(mediaItem.getName());
        mHolder.authorName.setText(mediaItem.getAuthorName());

        // A downloading id above zero selects the download layout. Zero or a negative id shows the
        // normal block with duration, visits and rating instead.
        if (mediaItem.getDownloadingId() > 0) {
            mHolder.dataBlock.setVisibility(View.GONE);
            mHolder.downloadBlock.setVisibility(View.VISIBLE);
            mHolder.overlayIcon.setVisibility(View.VISIBLE);
            DownloadHelper.DownloadItem downloadProgress = DownloadHelper.getInstance(mContext).map.get(mediaItem.getDownloadingId());
            // The map may not have an entry yet; progress widgets are then cleared, so a recycled
            // view does not keep the previous row's values.
            if (downloadProgress != null) {
                // The progress value is scaled to the bar's range and truncated. With a max of 100
                // and progress 0.456, the bar is set to 45.
                mHolder.progressBar.setProgress((int) (mHolder.progressBar.getMax() * downloadProgress.progress));
                // The caption reads the downloaded amount over the total, both converted by
                // Utils.byteToMb, followed by "MB".
                mHolder.downloadCaption.setText(
                        Utils.byteToMb(downloadProgress.downloaded) + "/" +
                                Utils.byteToMb(downloadProgress.total) + "MB");
                // The label truncates the same way, so 0.999 shows as "99%". Only a progress of 1
                // gives "100%".
                mHolder.downloadPercent.setText((int) (100 * downloadProgress.progress) + "%");
            } else {
                mHolder.progressBar.setProgress(0);
                mHolder.downloadCaption.setText("");
                mHolder.downloadPercent.setText("");
            }
        } else {
            mHolder.dataBlock.setVisibility(View.VISIBLE);
            mHolder.downloadBlock.setVisibility(View.GONE);
            mHolder.overlayIcon.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, replacing the one from the view's previous row. A
        // click therefore always acts on the item captured in this call, and the icon is only
        // visible in the download layout.
        mHolder.overlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(mContext.getString(R.string.cancel_download_caption));
                // Not cancelable, so the back key or an outside touch cannot dismiss it; the user
                // has to choose yes or no.
                alertDialog.setCancelable(false);
                alertDialog.setMessage(mContext.getString(R.string.cancel_download_confirm));
                alertDialog.setPositiveButton(mContext.getString(R.string.cancel_download_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the downloading id of the MediaItem captured when this row was
                        // bound.
                        DownloadHelper.getInstance(mContext).cancelDownload(mediaItem.getDownloadingId());
                    }
                });

                // The no button does nothing beyond closing the dialog.
                alertDialog.setNegativeButton(mContext.getString(R.string.cancel_download_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });

        mHolder.duration.setText(mediaItem.getDurationInTimeFormat());
        mHolder.vCount.setText(String.valueOf(mediaItem.getVisitCount()));
        mHolder.rating.setText(String.valueOf(mediaItem.getRating()));
        view.setTag(R.string.view_tag_media_item, mediaItem);
        // imgUri remembers the last path loaded into this holder. Rebinding a view to the same
        // image does not restart the load, while a different path is recorded and triggers a new
        // request.
        if (!mediaItem.getImagePath().equals(mHolder.imgUri)) {
            mHolder.imgUri = mediaItem.getImagePath();
            mImageLoader.displayImage(mediaItem.getImagePath(), mHolder.imageView);
        }

    }

    private static class ViewHolder {
        TextView name;
        TextView authorName;
        TextView rating;

        TextView duration;
        TextView vCount;
        ImageView imageView;

        View downloadBlock;
        View dataBlock;
        View overlayIcon;

        TextView downloadCaption;
        TextView downloadPercent;
        ProgressBar progressBar;
        /**
         * The last image path handed to the loader for this view; it stays null until the first
         * bind.
         */
        String imgUri;
    }
}
