/*
 * Shows one media item's details above a list of similar items, and lets the user rate, favourite,
 * download, listen to or play it. onCreate takes the item id from the intent or saved state,
 * inflates the detail panel as the list header and starts the loaders. When the item cursor
 * finishes, onLoadFinished fills the panel, stores the item and starts a preview loader for the
 * thumbnail. When the web loaders for item info and rating finish, they restart the item cursor
 * loader so the panel shows provider data again. A seek bar converts between player positions and
 * percentages for seeking.
 */
package info.ralvarel.video.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.access.AccessActionFactory;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.list.MediaCursorAdapter;
import info.ralvarel.video.ui.loaders.DaysLeftLoader;
import info.ralvarel.video.ui.loaders.MediaInfoLoader;
import info.ralvarel.video.ui.loaders.RatingLoader;
import info.ralvarel.video.ui.loaders.VideoPreviewLoader;

import java.text.SimpleDateFormat;

/**
 * Implements the raw LoaderCallbacks, so a single pair of callbacks serves every loader. They
 * dispatch on the loader id and cast each result to the type that loader yields.
 */
public class MediaInfoActivity extends InteractActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Key for both the intent extra and the saved-state entry that hold the item id as a long.
     */
    public static final String KEY_MEDIA_ID = "mediaid";

    /**
     * Loader ids must stay distinct, because onCreateLoader and onLoadFinished switch on them. The
     * web loaders receive a Bundle with the item id under mediaId.
     */
    private static final int LOADER_MEDIA_INFO = 1;
    private static final int LOADER_LIST = 2;
    private static final int LOADER_RATING_WEB = 3;
    private static final int LOADER_MEDIA_INFO_WEB = 4;


    private static final int LOADER_PREMIUM = 6;
    private static final int LOADER_VIDEO_PREVIEW = 5;


    private ListView mListView;
    private ImageView mImageView;
    private ImageButton mPlusButton;
    private ImageButton mMinusButton;
    private ImageView mRatingIcon;
    private TextView mRatingView;
    private ImageButton mFavouritesButton;
    private ImageButton mDownloadButton;
    private ImageButton mListenButton;

    private TextView mTextViewDuration;
    private TextView mTextViewCount;
    private TextView mTextViewDate;
    private TextView mTextViewAuthor;
    private TextView mTextViewDescription;
    private View mDescriptionGroup;


    private ImageView mArrowImage;


    private MediaCursorAdapter adapter;
    /**
     * -1 means no item. A negative value after onCreate makes the activity call finish().
     */
    private long mMediaId = -1;
    /**
     * Runs the favourite update off the main thread. On completion it notifies observers of the
     * item's URI, which is the URI the item cursor loader queries.
     */
    AsyncQueryHandler mQueryHandler;

    private SeekBar progressBar;

    /**
     * Item built from the latest item cursor. It is null until the first non-empty
     * LOADER_MEDIA_INFO result and is replaced on every reload.
     */
    MediaItem item;

    /**
     * Scales the player's position into the seek bar's range. For example, position 30 of duration
     * 120 with max 100 gives 3000 / 120 = 25. Multiplying before dividing keeps precision in
     * integer arithmetic.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int duration = intent.getIntExtra("duration", 0);
            int position = intent.getIntExtra("position", 0);

            int max = progressBar.getMax();
            int pos = (position * max) / duration;

            progressBar.setProgress(pos);
        }
    };

    /**
     * Opens this screen for the given id. The id travels as a long extra under KEY_MEDIA_ID, and
     * onCreate reads it back.
     */
    public static void start(Activity from, long mediaID) {
        Intent intent = new Intent();
        intent.setClass(from, MediaInfoActivity.class);
        intent.putExtra(KEY_MEDIA_ID, mediaID);
        from.startActivity(intent);
    }

    /**
     * Hides the description group when the description text is empty, and shows the listen button
     * only for audio items. With no item loaded yet, the listen button stays hidden.
     */
    private void checkElementsVisibility() {
        if(TextUtils.isEmpty(mTextViewDescription.getText())) {
            mDescriptionGroup.setVisibility(View.GONE);
        } else {
            mDescriptionGroup.setVisibility(View.VISIBLE);
        }
        if (null != item && item.isAudio()) {
            mListenButton.setVisibility(View.VISIBLE);
        } else {
            mListenButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A boolean resource can lock this screen to portrait.
        if (getResources().getBoolean(R.bool.lockvertical)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.screen_medialist_with_slide);

        initPlayerLayouts();

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }


        mListView = (ListView) findViewById(R.id.listView);

        TextView emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // Tapping a similar item opens a new instance of this screen. The adapter's row id is used
        // as the media id.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MediaInfoActivity.start(MediaInfoActivity.this, id);
            }
        });

        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);

                // Notifies on the single-item URI, so a cursor loaded from that URI can reload and
                // show the new favourite state.
                getContentResolver().notifyChange(ContentUris.withAppendedId(
                        MediaProviderMetaData.MEDIA_URI, mMediaId), null);
            }


        };


            // The title stays blank until the item cursor supplies the name.
            setTitle("");


            // The detail panel is inflated on its own and added later as the list header, so it
            // scrolls together with the similar items.
            View triptychView = View.inflate(this,R.layout.screen_media_info, null);


            mDescriptionGroup = triptychView.findViewById(R.id.description_group);
            mTextViewDuration =  (TextView) triptychView.findViewById(R.id.textViewDuration);
            mTextViewCount =  (TextView) triptychView.findViewById(R.id.textViewCount);
            mTextViewDate =  (TextView) triptychView.findViewById(R.id.textViewDate);
            mTextViewAuthor =  (TextView) triptychView.findViewById(R.id.textViewAuthor);
            mTextViewDescription =  (TextView) triptychView.findViewById(R.id.textViewDescription);
            mImageView = (ImageView) triptychView.findViewById(R.id.imageView);
            mPlusButton = (ImageButton) triptychView.findViewById(R.id.plusButton);
            mMinusButton = (ImageButton) triptychView.findViewById(R.id.minusButton);
            mRatingView = (TextView) triptychView.findViewById(R.id.ratingView);
            mRatingIcon = (ImageView) triptychView.findViewById(R.id.ratingImage);


            mPlusButton. setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Rating needs a connection, and offline only a toast appears. Otherwise both
                    // vote buttons are hidden at once, which prevents a second vote while the
                    // request runs, and a rating of 1 is sent.
                    if (!Utils.isOnline()) {
                        Toast.makeText(MediaInfoActivity.this, R.string.inet_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mMinusButton.setVisibility(View.GONE);
                        mPlusButton.setVisibility(View.GONE);
                        mRatingIcon.setVisibility(View.VISIBLE);

                        runRateLoader((byte) 1);
                    }

                }
            });

            mMinusButton. setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!Utils.isOnline()) {
                        Toast.makeText(MediaInfoActivity.this, R.string.inet_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mMinusButton.setVisibility(View.GONE);
                        mPlusButton.setVisibility(View.GONE);
                        mRatingIcon.setVisibility(View.VISIBLE);

                        // Same flow as the plus button, but sends a rating of -1.
                        runRateLoader((byte) -1);
                    }

                }
            });


            mArrowImage =  (ImageView) triptychView.findViewById(R.id.imageView10);
            // The description starts collapsed, with the down arrow. The description click handler
            // swaps the arrow as it expands or collapses the text.
            mArrowImage.setImageResource(R.drawable.down);

        mFavouritesButton = (ImageButton) triptychView.findViewById(R.id.favouriteButton);
        mDownloadButton = (ImageButton) triptychView.findViewById(R.id.downloadButton);
        mListenButton = (ImageButton) triptychView.findViewById(R.id.listenButton);

        // Runs before any item exists, so the listen button starts hidden. The description group
        // is also hidden while its text is empty.
        checkElementsVisibility();

        mListenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads item when clicked, so the audio action gets whatever item the latest
                // cursor load produced.
                new AccessHandler(AccessActionFactory.getActionRunner(
                        AccessActionFactory.Actions.AUDIO, MediaInfoActivity.this, item), MediaInfoActivity.this)
                        .handleAccess(item);
            }
        });


            mTextViewDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // a non-null tag marks the description as expanded
                    if(mTextViewDescription.getTag() == null){
                        mTextViewDescription.setMaxLines(Integer.MAX_VALUE);
                        mArrowImage.setImageResource(R.drawable.up);
                        mTextViewDescription.setTag(true);
                    }else{
                        mTextViewDescription.setMaxLines(4);
                        mTextViewDescription.setTag(null);
                        mArrowImage.setImageResource(R.drawable.down);
                    }

                }
            });


        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download action goes through the same AccessHandler path as audio and video,
                // with the current item.
                new AccessHandler(AccessActionFactory.getActionRunner(
                        AccessActionFactory.Actions.DOWNLOAD, MediaInfoActivity.this, item), MediaInfoActivity.this)
                        .handleAccess(item);
            }
        });


        // The intent extra takes priority. Saved state is used only when the intent carries no
        // usable id.
        mMediaId = getIntent().getLongExtra(KEY_MEDIA_ID, -1);
            if (mMediaId < 0 && savedInstanceState != null) {
                mMediaId = savedInstanceState.getLong(KEY_MEDIA_ID, -1);
            }

            if (mMediaId<0 ) {
                finish();
            }
        

        // The header is added before any adapter is set, which happens later in onLoadFinished.
        // Older ListView versions reject addHeaderView after setAdapter.
        mListView.addHeaderView(triptychView);

        // initLoader reuses existing loaders, for example after rotation. Both cursor loaders
        // build their URIs from mMediaId, so the id must be set before this call.
        getSupportLoaderManager().initLoader(LOADER_LIST, null, this);
        getSupportLoaderManager().initLoader(LOADER_MEDIA_INFO, null, this);

        Bundle b = new Bundle();
        b.putLong("mediaId", mMediaId);

        // forceLoad starts the fetch immediately, even when the loader already exists. Its
        // completion restarts the item cursor loader.
        Loader<Bundle> webLoader = getSupportLoaderManager().initLoader(LOADER_MEDIA_INFO_WEB, b, this);
        webLoader.forceLoad();

        // The premium loader is also forced. Its finish shows the access dialog when the stored
        // day count is negative.
        Loader<Bundle> premiumLoader = getSupportLoaderManager().initLoader(LOADER_PREMIUM, null, this);
        premiumLoader.forceLoad();


        mFavouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues cv = new ContentValues();
                // Sets favourite to 1 on the item's row. The button then disappears once the
                // reloaded item reports isFavourite().
                cv.put("favourite", 1);
                Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mMediaId);
                mQueryHandler.startUpdate(-1, null, uri, cv, null, null);
            }
        });


        // The seek bar belongs to the activity layout, not to the inflated header, so it is looked
        // up on the activity.
        progressBar = (SeekBar) findViewById(R.id.seekBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the bar position into a percentage, e.g. progress 25 of max 200 gives 12.
                // Only the user's changes seek; programmatic setProgress calls from broadcast
                // updates don't.
                if (fromUser) {
                    int percent = (progress * 100) / seekBar.getMax();
                    PlayerService.seekTo(percent, MediaInfoActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sends a vote through the rating web loader, with the id and rating in the bundle.
     * restartLoader replaces an existing loader so a repeat vote uses its new arguments, where
     * initLoader would reuse the old loader and its old bundle. forceLoad then starts the request
     * in either case.
     */
    private void runRateLoader(byte rating) {
        Bundle bundle = new Bundle();
        bundle.putLong("mediaId", mMediaId);
        bundle.putByte("rating", rating);
        Loader<Bundle> loader = getSupportLoaderManager().getLoader(LOADER_RATING_WEB);
        if (loader != null) {
            Loader<Bundle> webLoader = getSupportLoaderManager().restartLoader(LOADER_RATING_WEB, bundle, this);
            webLoader.forceLoad();
        } else {
            Loader<Bundle> webLoader = getSupportLoaderManager().initLoader(LOADER_RATING_WEB, bundle, this);
            webLoader.forceLoad();
        }

    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // An id that matches no case returns null.
        AsyncTaskLoader loader = null;



        switch (i) {
            case LOADER_MEDIA_INFO: {
                // Queries a single row, the media URI with mMediaId appended, using the list
                // projection.
                Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mMediaId);
                loader = new CursorLoader(this, uri, ProjectionConstants.MEDIA_LIST_PROJECTION, null, null, null);
                break;
            }
            case LOADER_LIST: {
                // Similar items come from a separate URI keyed by the same id and use the same
                // projection.
                Uri uri1 = ContentUris.withAppendedId(MediaProviderMetaData.SIMILARMEDIA_URI, mMediaId);
                loader = new CursorLoader(this, uri1, ProjectionConstants.MEDIA_LIST_PROJECTION, null, null, null);
                break;
            }
            case LOADER_RATING_WEB: {
                // Web loaders receive the bundle passed to initLoader or restartLoader. The
                // preview bundle carries keyDownloaded and keyUri.
                loader = new RatingLoader(this, bundle);
                break;
            }
            case LOADER_MEDIA_INFO_WEB: {
                loader = new MediaInfoLoader(this, bundle);
                break;
            }
            case LOADER_VIDEO_PREVIEW: {
                loader = new VideoPreviewLoader(this, bundle);
                break;
            }
            case LOADER_PREMIUM: {
                // Takes no arguments. On finish, the code reads the day count from
                // SettingsWrapper, not from this loader's result.
                loader = new DaysLeftLoader(this);
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {

        switch (loader.getId()) {
            case LOADER_MEDIA_INFO: {
                Cursor cursor = (Cursor) o;
                // An empty cursor leaves the panel and item unchanged.
                if (cursor.moveToFirst()) {

                    item = MediaItem.getFromCursor(cursor);
                    // The dd.MM.yyyy pattern formats with the device's default locale and time
                    // zone.
                    String date = new SimpleDateFormat("dd.MM.yyyy").format(item.getDate());
                    setTitle(item.getName());
                    mTextViewDuration.setText(item.getDurationInTimeFormat());
                    mTextViewCount.setText(String.valueOf(item.getVisitCount()));
                    mTextViewDate.setText(date);
                    mTextViewAuthor.setText(item.getAuthorName());
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        // Image tags are stripped with a lazy match before HTML rendering. For
                        // example, "<p>Hi<img src=x>!</p>" becomes "<p>Hi!</p>". An empty
                        // description keeps the previous text.
                        mTextViewDescription.setText(Html.fromHtml(item.getDescription().replaceAll("\\<img.*?>","")));
                    }

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A downloaded video plays straight from its local path. Otherwise
                            // playback goes through AccessHandler with the video action.
                            if (item.hasDownloadedVideo()) {
                                VideoPlayerActivity.start(MediaInfoActivity.this, item.getVideoPath());
                            } else {
                                new AccessHandler(AccessActionFactory.getActionRunner(
                                        AccessActionFactory.Actions.VIDEO, MediaInfoActivity.this, item),
                                        MediaInfoActivity.this)
                                        .handleAccess(item);
                            }
                        }
                    });

                    mTextViewAuthor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An author id of zero or below has no author screen, so the click
                            // does nothing.
                            if (item.getAuthorId() > 0) {
                                AuthorActivity.start(MediaInfoActivity.this, item.getAuthorId());
                            }
                        }
                    });

                    if (item.isFavourite()) {
                        mFavouritesButton.setVisibility(View.GONE);
                    } else {
                        mFavouritesButton.setVisibility(View.VISIBLE);
                    }

                    // Download is offered only when the item is not downloaded and has no positive
                    // downloading id.
                    if (!item.isDownloaded() && item.getDownloadingId() <= 0) {
                        mDownloadButton.setVisibility(View.VISIBLE);
                    } else {
                        mDownloadButton.setVisibility(View.GONE);
                    }

                    // the user has already rated this item
                    if (item.getMyRating() > 0) {
                        mPlusButton.setVisibility(View.GONE);
                        mMinusButton.setVisibility(View.GONE);
                        mRatingIcon.setVisibility(View.VISIBLE);
                    } else {
                        mPlusButton.setVisibility(View.VISIBLE);
                        mMinusButton.setVisibility(View.VISIBLE);
                        mRatingIcon.setVisibility(View.GONE);
                    }

                    mRatingView.setText(String.valueOf(item.getRating()));
                    checkElementsVisibility();

                    Bundle args = new Bundle();
                    // The preview comes from the local file once the item is downloaded, and from
                    // the low-quality link otherwise.
                    args.putBoolean("keyDownloaded",item.isDownloaded());
                    if (item.isDownloaded()) {
                        args.putString("keyUri",item.getVideoPath());
                    } else {
                        args.putString("keyUri",item.getVideoLinkLQ());
                    }
                    // restartLoader gives later cursor reloads a loader with their own arguments,
                    // so a finished download previews from its file.
                    Loader<Bundle> webLoader = getSupportLoaderManager().restartLoader(LOADER_VIDEO_PREVIEW, args, this);
                    webLoader.forceLoad();

                }
                break;
            }
            case LOADER_LIST: {

                Cursor cursor = (Cursor) o;
                // Every reload wraps the new cursor in a new adapter rather than swapping the
                // cursor.
                adapter = new MediaCursorAdapter(this, cursor, true);
                mListView.setAdapter(adapter);
                break;
            }
            case LOADER_RATING_WEB: {
                // After a vote, the item cursor is restarted so that the rating and the user's own
                // vote come from the provider.
                getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, null, this);
                break;
            }

            case LOADER_MEDIA_INFO_WEB: {
                // Same refresh once the web item info has finished loading.
                getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, null, this);
                break;
            }
            case LOADER_VIDEO_PREVIEW: {
                // A null result keeps the current image.
                if (null != o ) {
                    Bitmap bitmap = (Bitmap) o;
                    mImageView.setImageBitmap(bitmap);
                }
                break;
            }
            case LOADER_PREMIUM: {
                // A negative stored day count shows the access dialog.
                if (SettingsWrapper.getInstance(this).getDays() < 0) {
                    errorDialog(this, getString(R.string.access_dialog_title), getString(R.string.access_dialog_test));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up only finishes this activity, which returns to the screen below it in the task
                // rather than to a fixed parent.
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity can recover the id when its intent lacks one.
        outState.putLong(KEY_MEDIA_ID, mMediaId);
    }


}
