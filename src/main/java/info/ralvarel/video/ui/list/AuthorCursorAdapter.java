/*
 * Shows author rows from a cursor as cards with a name, a media count and a picture. The
 * constructor looks up the column positions once, from the initial cursor. bindView then reads
 * values by those positions rather than by name. newView caches the card's child views in a
 * ViewHolder kept as the view's plain, unkeyed tag.
 */
package info.ralvarel.video.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import info.ralvarel.video.R;

public class AuthorCursorAdapter extends CursorAdapter {
    private static final String TAG = "AuthorCursorAdapter";
    private LayoutInflater mInflater;
    private ViewHolder mHolder;

    private int mAuthorNameIndex;
    private int mMediaCountIndex;
    private int mImageIndex;
    private int mImageIndex2;

    ImageLoader mImageLoader;


    public AuthorCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);

        // The cursor passed here must be non-null, because getColumnIndex is called on it
        // directly. Any cursor used later must keep the same column layout, since these indices
        // are never recomputed. A missing column gives -1.
        mAuthorNameIndex = c.getColumnIndex("name");
        mMediaCountIndex = c.getColumnIndex("mediacount");
        mImageIndex = c.getColumnIndex("imagelinkList");
        mImageIndex2 = c.getColumnIndex("imagelink");
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = mInflater.inflate(R.layout.item_author_card, null);
        ViewHolder holder = new ViewHolder();

        holder.imageView = (ImageView) v.findViewById(R.id.imageView);
        holder.name = (TextView) v.findViewById(R.id.textViewAuthorName);
        holder.mediaCount = (TextView) v.findViewById(R.id.textViewMediaCount);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView stores the holder with the unkeyed setTag, so the plain getTag reads it back.
        mHolder = (ViewHolder) view.getTag();
        String authorName = cursor.getString(mAuthorNameIndex);
        String image = cursor.getString(mImageIndex);
        String image_old = cursor.getString(mImageIndex2);

        // For example, a mediacount of 12 gives "12 " followed by the localized word from
        // R.string.video_word.
        String count =  cursor.getString(mMediaCountIndex)+" "+ context.getString(R.string.video_word);
        mHolder.name.setText(authorName);
        mHolder.mediaCount.setText(count);

        // TextUtils.isEmpty treats null and "" alike. The imagelinkList value is used only when it
        // has text; otherwise the imagelink column supplies the picture.
        if (TextUtils.isEmpty(image)) {
            mImageLoader.displayImage(image_old, mHolder.imageView);
        } else {
            mImageLoader.displayImage(image, mHolder.imageView);
        }
    }


    private static class ViewHolder {
        TextView name;
        TextView mediaCount;
        ImageView imageView;
    }
}
