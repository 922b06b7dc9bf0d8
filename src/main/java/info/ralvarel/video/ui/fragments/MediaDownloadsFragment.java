/*
 * Shows the media rows that are downloaded or still downloading, and keeps their progress current
 * while the screen is resumed. A CursorLoader fills the list from the media provider. A context
 * menu offers three actions on the pressed row: mark it as favourite, play it, or delete or cancel
 * its download. From onResume to onPause a background task polls the system DownloadManager once a
 * second and writes each active download's progress into DownloadHelper's shared map. It then
 * re-binds the visible rows on the UI thread. onAttach must supply the DownloadManager before that
 * task first runs.
 */
package info.ralvarel.video.ui.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import info.ralvarel.video.R;
import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.list.MediaDownloadAdapter;

public class MediaDownloadsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "===MediaListFragment";
    protected ListView mListView;

    protected MediaDownloadAdapter adapter;
    protected CursorLoader mMediaCursorLoader;

    protected MediaItem mCurrentItem;

    /**
     * Menu item ids passed to menu.add and matched in onContextItemSelected; the values equal the
     * ones MediaListFragment uses for the same actions.
     */
    public static final int CONTEXT_MENU_ITEM_FAVOURITES = 0;
    public static final int CONTEXT_MENU_ITEM_DELETE = 3;
    public static final int CONTEXT_MENU_ITEM_LISTEN = 2;

    /**
     * Runs provider updates off the UI thread and reports back through onUpdateComplete on the
     * thread that created it, here the UI thread.
     */
    AsyncQueryHandler mQueryHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_medialist, null);
        mListView = (ListView) view.findViewById(R.id.listView);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens the detail screen for the clicked row, using the id the adapter gives for
                // that row.
                MediaInfoActivity.start(getActivity(), id);
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.emptyView);
        tv.setText(getString(R.string.download_nodata));

        // The list shows this view, with the no-downloads text set above, whenever the adapter has
        // no rows.
        mListView.setEmptyView(view.findViewById(R.id.emptyView));
        // Starts or reconnects loader -1; onCreateLoader builds its query and onLoadFinished hands
        // the cursor to the list.
        this.getLoaderManager().initLoader(-1, null, this);

        mQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                // Notifies the changed item's URI so observers of that row, such as the loader's
                // cursor, reload; it reads mCurrentItem when the update ends, not when it started.
                getActivity().getContentResolver().notifyChange(ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mCurrentItem.getId()), null);
            }
        };

        registerForContextMenu(mListView);
        // Replaces the listener set by registerForContextMenu with this fragment, so
        // onCreateContextMenu below builds the menu.
        mListView.setOnCreateContextMenuListener(this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    	// A row is listed if either flag is positive, so active downloads appear before they
    	// finish.
    	String where = "downloaded > 0 or downloading > 0";
        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, where, null, null);
        return mMediaCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A fresh adapter is built for each delivered cursor; onLoaderReset keeps no reference to
        // clear.
        adapter = new MediaDownloadAdapter(getActivity(), cursor, true);

        mListView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment until one returns true, so only the page
        // the user can see acts on the stored mCurrentItem; the others pass the selection on.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case CONTEXT_MENU_ITEM_FAVOURITES:
                    ContentValues cv = new ContentValues();
                    cv.put("favourite", 1);
                    Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mCurrentItem.getId());
                    // Token -1 and a null cookie are unused; completion is handled by the handler
                    // built in onCreateView.
                    mQueryHandler.startUpdate(-1, null, uri, cv, null, null);

                    break;
                case CONTEXT_MENU_ITEM_LISTEN:
                    PlayerService.startPlayTask(mCurrentItem, getActivity());
                    break;
                case CONTEXT_MENU_ITEM_DELETE:
                    // A finished file is deleted by item id and video path; otherwise the pending
                    // download is cancelled by its DownloadManager id.
                    if (mCurrentItem.isDownloaded()) {
                        DownloadHelper.getInstance(getActivity()).deleteDownloaded(mCurrentItem.getId(), mCurrentItem.getVideoPath());
                    }else{
                        DownloadHelper.getInstance(getActivity()).cancelDownload(mCurrentItem.getDownloadingId());
                    }
                    break;
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The adapter stores each row's MediaItem as a view tag; it is kept in mCurrentItem
            // because onContextItemSelected has no other way to learn which row was pressed.
            MediaItem item = (MediaItem) info.targetView.getTag(R.string.view_tag_media_item);
            this.mCurrentItem = item;

            // The favourite action is offered only for items that are not favourites yet.
            if (!item.isFavourite())
                menu.add(0, CONTEXT_MENU_ITEM_FAVOURITES, 0, getString(R.string.context_menu_favourite));

            menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, getString(R.string.context_menu_delete));
            menu.add(0, CONTEXT_MENU_ITEM_LISTEN, 0, getString(R.string.context_menu_listen));

            menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewName)).getText());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sets the updater's flag to false; its loop ends after the current one-second sleep at
        // most.
        if(mUpdater != null ) {
            mUpdater.stop();
        }
    }

    private DownloadManager mDownloadManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept here because updateCurrentAdapterContent queries it from the updater started in
        // onResume, which runs after attach.
        mDownloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    UpdaterAsyncTask mUpdater;
    /**
     * Written by the scroll listener and read on the UI thread in onProgressUpdate to skip
     * refreshes during scrolling.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;


    @Override
    public void onResume() {
        super.onResume();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });


        // A new task is needed on each resume because an AsyncTask runs only once; the thread pool
        // keeps this endless loop off the serial executor other tasks share.
        mUpdater =  new UpdaterAsyncTask();
        mUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }


    /**
     * Polls download progress in the background and re-binds visible rows on the UI thread through
     * publishProgress.
     */
    private class UpdaterAsyncTask extends AsyncTask<Void,Void,Void> {
        boolean isRunning = true;

        public void stop() {
            this.isRunning = false;

        }
        @Override
        protected Void doInBackground(Void... params) {


            // Loops until stop() clears isRunning, about one poll and redraw per second.
            while (isRunning) {


                updateCurrentAdapterContent();

                 publishProgress();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate();

            // Only redraw the visible rows while the list is not scrolling
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                int start = mListView.getFirstVisiblePosition();
                int end   = mListView.getLastVisiblePosition();

                // Adapter positions map to child indexes by subtracting the first visible
                // position; with rows 10 to 14 visible, children 0 to 4 are re-bound.
                for (int i = start; i<= end; i++ ) {
                    View view = mListView.getChildAt(i - start);

                    // The returned view is discarded, so the row changes on screen only when the
                    // adapter re-binds the view passed in.
                    mListView.getAdapter().getView(i, view, mListView);
                }
            }
        }
    }

        /**
         * Copies each pending or running download's byte counts into DownloadHelper's map, keyed
         * by DownloadManager id, for the rows to read.
         */
        private  void updateCurrentAdapterContent() {

        DownloadManager.Query query = new DownloadManager.Query();
        // The statuses are bit flags, so OR-ing them matches downloads in either state.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        try {
            Cursor cursor = mDownloadManager.query(query);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));


           int downloaded =  cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Fraction from 0 to 1; 512 of 2048 bytes gives 0.25.
            float progress = (float)downloaded/total;

                DownloadHelper.DownloadItem item = new DownloadHelper.DownloadItem();
                item.progress = progress;
                item.downloaded = downloaded;
                item.total = total;
                DownloadHelper.getInstance(getActivity()).map.put(id, item);
            }

            cursor.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
