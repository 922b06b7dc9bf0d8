/*
 * Adds a header card above the inherited media list and fills it from the first row of each cursor
 * the list loads. When a cursor arrives, the inherited handler runs first. The header then shows
 * that row's name, author, duration, cover image and full description, and a click on it opens the
 * info screen for that item. A second loader, id 0, is then restarted with the item's local path
 * or HQ link, and the bitmap it returns replaces the cover. A null or empty cursor hides the
 * header.
 */
package info.ralvarel.video.ui.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import info.ralvarel.video.R;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.loaders.VideoPreviewLoader;

import java.util.concurrent.TimeUnit;

public class HeadMediaListFragment extends MediaListFragment {

    private TextView mHeaderName;
    private TextView mHeaderAuthor;
    private TextView mHeaderTime;
    private TextView mHeaderDescription;
    private ImageView mImageView;
    View mHeaderView;
    ImageLoader mImageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is built first because the header below is inflated against mListView
        // and attached to it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with mListView as parent but without attaching gives the header the list's
        // layout params, and addHeaderView then adds it as a header.
        mHeaderView = getActivity().getLayoutInflater()
                .inflate(R.layout.item_media_card_head, mListView, false);
        mListView.addHeaderView(mHeaderView);
        mImageLoader = ImageLoader.getInstance();
        mHeaderName = (TextView) mHeaderView.findViewById(R.id.textViewName);
        mHeaderAuthor = (TextView) mHeaderView.findViewById(R.id.textViewAuthor);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.textViewTime);
        mImageView = (ImageView) mHeaderView.findViewById(R.id.imageView);
        mHeaderDescription = (TextView) mHeaderView.findViewById(R.id.textViewDescription);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);
        // A cursor with rows whose moveToFirst still fails leaves the header as the previous load
        // left it.
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                mHeaderView.setVisibility(View.VISIBLE);
                // The item is captured by the click listener, and each load sets a new listener
                // that replaces the one from the last load.
                final MediaItem item = MediaItem.getFromCursor(cursor);
                mHeaderView.setTag(R.string.view_tag_media_item, item);
                mHeaderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MediaInfoActivity.start(getActivity(), item.getId());
                    }
                });

                mHeaderName.setText(cursor.getString(cursor
                        .getColumnIndex("name")));
                mHeaderAuthor.setText(cursor.getString(cursor
                        .getColumnIndex("authorname")));
                // duration is stored in minutes
                long durationL = cursor.getLong(cursor
                        .getColumnIndex("duration")) * 60 * 1000;
                // Example: a stored duration of 95 minutes becomes 5,700,000 ms, which gives 1
                // hour and 95 % 60 = 35 minutes, so the text is "01:35".
                String duration = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationL),
                        TimeUnit.MILLISECONDS.toMinutes(durationL) % 60);
                mHeaderTime.setText(duration);
                // The options are built on every load: the image is cached in memory and on disc,
                // the grey color is shown while it loads, and it then fades in over 700 ms.
                DisplayImageOptions specialOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(new FadeInBitmapDisplayer(700))
                        .showImageOnLoading(R.color.grey_color)
                        .build();
                mImageLoader.displayImage(cursor.getString(cursor
                        .getColumnIndex("imagelink")), mImageView, specialOptions);
                mHeaderDescription.setText(cursor
                        .getString(cursor
                                .getColumnIndex("fulldescription")));

                // These arguments reach VideoPreviewLoader through onCreateLoader below; a
                // downloaded item gets its local video path and any other item gets its HQ link.
                Bundle args = new Bundle();
                args.putBoolean("keyDownloaded", item.isDownloaded());
                if (item.isDownloaded()) {
                    args.putString("keyUri", item.getVideoPath());
                } else {
                    args.putString("keyUri", item.getVideoLinkHQ());
                }
                // Loader id 0 is restarted, so a later cursor load gets a loader with its own
                // args; forceLoad makes it run.
                Loader webLoader = getLoaderManager().restartLoader(
                        0, args, mCallBack);
                webLoader.forceLoad();

            }
        } else {
            // Covers both a null cursor and one with no rows.
            mHeaderView.setVisibility(View.GONE);
        }

    }

    /**
     * Uses raw types, so the loaded object is cast to Bitmap by hand. A null result leaves
     * whatever image the image loader has already shown.
     */
    LoaderManager.LoaderCallbacks mCallBack = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader onCreateLoader(int i, Bundle args) {
            return new VideoPreviewLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            if (data != null) {
                Bitmap bitmap = (Bitmap) data;
                mImageView.setImageBitmap(bitmap);
            }
        }

        // Nothing is held from the loader, so there is nothing to release.
        @Override
        public void onLoaderReset(Loader loader) {

        }
    };
}
