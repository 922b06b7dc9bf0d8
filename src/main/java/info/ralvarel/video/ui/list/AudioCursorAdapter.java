/*
 * Binds each row of an audio cursor to a media card view. newView inflates the card and caches its
 * child views in a ViewHolder, stored under the R.string.view_tag key. bindView reads that holder
 * back, converts the current cursor row into an AudioItem, and fills the text fields. It then asks
 * the shared ImageLoader singleton to load the thumbnail asynchronously.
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
import info.ralvarel.video.service.pojo.AudioItem;

public class AudioCursorAdapter extends CursorAdapter {
    private static final String TAG = "MediaCursorAdapter";
    private LayoutInflater mInflater;
    /**
     * Points at the holder of the view being bound. It is overwritten on every bindView call, so
     * it only has meaning inside that call.
     */
    private ViewHolder mHolder;

    ImageLoader mImageLoader;

    public AudioCursorAdapter(Context context, Cursor c, boolean autoRequery) {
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

        // The holder is stored under a keyed tag, so bindView must read it back with the same key.
        // A plain getTag() would return null here.
        v.setTag(R.string.view_tag, holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every view passed in here was created by newView, so the keyed tag always holds a
        // ViewHolder.
        mHolder = (ViewHolder) view.getTag(R.string.view_tag);
        AudioItem audioItem = AudioItem.getFromCursor(cursor);

        mHolder.name.setText(audioItem.getName());
        mHolder.authorName.setText(audioItem.getAuthorName());

        mHolder.duration.setText(audioItem.getDurationInTimeFormat());
        // String.valueOf turns the numbers into text. Passing an int straight to setText would
        // make it look up a string resource id instead.
        mHolder.vCount.setText(String.valueOf(audioItem.getVisitCount()));
        mHolder.rating.setText(String.valueOf(audioItem.getRating()));

        mImageLoader.displayImage(audioItem.getImagePath(), mHolder.imageView);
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
