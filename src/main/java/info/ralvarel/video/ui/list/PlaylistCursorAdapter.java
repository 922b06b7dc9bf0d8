/*
 * Shows playlists from a cursor as rows with a name and a video count. The constructor resolves
 * the column indices for name, videocount and _id once, from its own cursor. bindView reads each
 * row by those indices and fills the views cached in a ViewHolder. It also attaches the row's _id
 * to the view under R.string.view_tag_pl_item.
 */
package info.ralvarel.video.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.ralvarel.video.R;

public class PlaylistCursorAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private int mNameIndex;
    private int mVideoCountIndex;
    /**
     * Overwritten on each bindView call, so it only refers to the view being bound during that
     * call.
     */
    private ViewHolder mHolder;
    private int mInd;

    public PlaylistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);

        // The constructor's cursor must be non-null, and later cursors must share its column
        // layout, because these indices are not refreshed.
        mNameIndex = c.getColumnIndex("name");
        mVideoCountIndex = c.getColumnIndex("videocount");
        mInd = c.getColumnIndex("_id");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View v = mInflater.inflate(R.layout.item_playlist, null);
        final ViewHolder holder = new ViewHolder();

        holder.name = (TextView) v.findViewById(R.id.textViewName);
        holder.videoCount = (TextView) v.findViewById(R.id.textViewVideoCount);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mHolder = (ViewHolder) view.getTag();
        Long id = cursor.getLong(mInd);
        String name = cursor.getString(mNameIndex);
        // Two spaces separate the count from the word, for example "5" plus two spaces and the
        // localized R.string.video_word text.
        String count = cursor.getString(mVideoCountIndex)+"  "+ context.getString(R.string.video_word);
        mHolder.name.setText(name);
        mHolder.videoCount.setText(count);
        // The id goes under a keyed tag, separate from the plain tag holding the ViewHolder, so
        // both coexist on the view. The id is stored as a boxed Long.
        view.setTag(R.string.view_tag_pl_item, id);
    }

    private static class ViewHolder {
        TextView name;
        TextView videoCount;
    }

}
