/*
 * Base list of media rows, loaded from the media provider by a CursorLoader and shown through a
 * MediaCursorAdapter. Subclasses change the query by overriding onCreateLoader, the sort through
 * getMediaOrder, and the reaction to finished updates through updateComplete. The long-press menu
 * is registered only while the fragment is resumed. Pressing a row stores its MediaItem. The
 * chosen menu action then favourites, downloads or plays that item.
 */
package info.ralvarel.video.ui.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.service.BuildVersion;
import info.ralvarel.video.service.access.AccessActionFactory;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.list.MediaCursorAdapter;

public abstract class MediaListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "===MediaListFragment";
    protected ListView mListView;

    protected MediaCursorAdapter adapter;
    protected CursorLoader mMediaCursorLoader;

    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so a menu must be built before
     * an action can use it.
     */
    protected MediaItem mCurrentItem;

    /**
     * Menu item ids shared with subclasses; each action has its own value so a switch can tell
     * them apart.
     */
    public static final int CONTEXT_MENU_ITEM_FAVOURITES = 0;
    public static final int CONTEXT_MENU_ITEM_DOWNLOAD = 1;
    public static final int CONTEXT_MENU_ITEM_LISTEN = 2;
    public static final int CONTEXT_MENU_ITEM_DELETE = 3;

    AsyncQueryHandler mQueryHandler;

    /**
     * Gives the ORDER BY clause: descending id when BuildVersion asks for it, else ascending, else
     * null, which leaves the order to the provider.
     */
    protected String getMediaOrder() {

        return BuildVersion.isSortDesc() ? "_id DESC" :
                (BuildVersion.isSortAsc() ? "_id ASC" : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_medialist, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setEmptyView(view.findViewById(R.id.emptyView));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MediaInfoActivity.start(getActivity(), id);
            }
        });
        this.getLoaderManager().initLoader(-1, null, this);


        // onUpdateComplete runs on the UI thread that built the handler and passes control to
        // updateComplete, which subclasses override.
        mQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                updateComplete();
            }
        };

        return view;
    }

    /**
     * Does nothing by default; subclasses that need the list reloaded after an update override it.
     */
    protected void updateComplete() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed keeps paused pages from building context menus; onPause
        // undoes it.
        registerForContextMenu(mListView);
    }

    @Override
    public void onPause() {
        unregisterForContextMenu(mListView);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // No selection is given, so the base list shows every media row.
        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, null, null, getMediaOrder());
        return mMediaCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        adapter = new MediaCursorAdapter(getActivity(), cursor, true);

        mListView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the visible page acts, because context selections are offered to each fragment in
        // turn.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case CONTEXT_MENU_ITEM_FAVOURITES:
                    ContentValues cv = new ContentValues();
                    cv.put("favourite", 1);
                    Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mCurrentItem.getId());
                    mQueryHandler.startUpdate(-1, null,  uri, cv, null, null);

                        break;
                case CONTEXT_MENU_ITEM_DOWNLOAD:

                    new AccessHandler(AccessActionFactory.getActionRunner(AccessActionFactory.Actions.DOWNLOAD, this, this.mCurrentItem), getActivity()).handleAccess(this.mCurrentItem);

                        break;
                case CONTEXT_MENU_ITEM_LISTEN:

                    new AccessHandler(AccessActionFactory.getActionRunner(AccessActionFactory.Actions.AUDIO, this, this.mCurrentItem), getActivity()).handleAccess(this.mCurrentItem);

                        break;
            }

        }
        // Returns the superclass result even after handling an action, so the selection goes on to
        // other fragments.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listView) {
            // The superclass runs first, then the items below are added.
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            MediaItem item = (MediaItem) info.targetView.getTag(R.string.view_tag_media_item);
            this.mCurrentItem = item;

            // Favourite is offered for items not yet marked; download only when no download is set
            // and the file is absent; listen only for audio.
            if (!item.isFavourite())
                menu.add(0, CONTEXT_MENU_ITEM_FAVOURITES, 0, getString(R.string.context_menu_favourite));

            if (item.getDownloadingId() <= 0 && !item.isDownloaded())
                menu.add(0, CONTEXT_MENU_ITEM_DOWNLOAD, 0, getString(R.string.context_menu_download));

            if (item.isAudio())
                menu.add(0, CONTEXT_MENU_ITEM_LISTEN, 0, getString(R.string.context_menu_listen));

            menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewName)).getText());
        }
    }
}
