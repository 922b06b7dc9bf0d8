/*
 * Fills media card rows from a cursor, turning each row into a MediaItem. newView inflates the
 * card and keeps its child views in a ViewHolder under the R.string.view_tag key. bindView fetches
 * the holder, sets the name, author, duration, visit count and rating, and starts loading the
 * thumbnail through the ImageLoader singleton. It also attaches the bound MediaItem to the row
 * view under a second key.
 */
package info.ralvarel.video.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import info.ralvarel.video.R;
import info.ralvarel.video.service.pojo.MediaItem;

public class MediaCursorAdapter extends CursorAdapter {
    private static final String TAG = "MediaCursorAdapter";
    private LayoutInflater mInflater;
    /**
     * Overwritten on every bindView call, so it refers to the current view only while that call
     * runs.
     */
    private ViewHolder mHolder;

    ImageLoader mImageLoader;

    public MediaCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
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

        v.setTag(R.string.view_tag, holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView puts the holder under a keyed tag, so the same key is needed here. The unkeyed
        // tag is never set on these views.
        mHolder = (ViewHolder) view.getTag(R.string.view_tag);
        MediaItem mediaItem = MediaItem.getFromCursor(cursor);

        mHolder.name.setText(mediaItem.getName());
        mHolder.authorName.setText(mediaItem.getAuthorName());

        mHolder.duration.setText(mediaItem.getDurationInTimeFormat());
        mHolder.vCount.setText(String.valueOf(mediaItem.getVisitCount()));
        mHolder.rating.setText(String.valueOf(mediaItem.getRating()));
        // The item gets its own key, so it sits alongside the holder tag. When a view is recycled,
        // this replaces the item from its previous position with the one it now shows.
        view.setTag(R.string.view_tag_media_item, mediaItem);

        // This runs on every bind, so a recycled view gets a fresh load request for its new row.
        mImageLoader.displayImage(mediaItem.getImagePath(), mHolder.imageView);
    }

    private static class ViewHolder {
        TextView name;
        TextView authorName;
        TextView rating;

        TextView duration;
        TextView vCount;
        ImageView imageView;
    }
}
