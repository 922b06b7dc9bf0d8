package info.ralvarel.video.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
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
import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.access.FragmentAbstractRunner;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.list.PlaylistCursorAdapter;

/**
 * List of playlists with the number of their videos. A tap shows the playlist's videos in place
 * of this list; a long press offers to download the whole playlist.
 */
public class PlaylistsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Checked in onContextItemSelected; the menu holds only this item.
     */
    public static final int CONTEXT_MENU_ITEM_DOWNLOAD = 0;

    private ListView mListView;
    private PlaylistCursorAdapter mAdapter;
    /**
     * Set when the menu is built and read when its item is chosen, as the MenuItem carries no row.
     */
    private long mCurrentPlaylistId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_playlist, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle args = new Bundle();
                // The playlist id is read from the row's tag, which must hold a Long.
                args.putLong(PlaylistMediaFragment.KEY_PLAYLIST_ID, (Long) view.getTag(R.string.view_tag_pl_item));
                Fragment fragment = new PlaylistMediaFragment();
                fragment.setArguments(args);
                // The videos take this list's container; back returns to the list.
                getFragmentManager().beginTransaction()
                        .replace(getId(), fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Long presses open the menu only while this fragment is resumed; once the videos replace
        // it, its list no longer takes part.
        registerForContextMenu(mListView);
    }

    @Override
    public void onPause() {
        unregisterForContextMenu(mListView);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The provider builds the playlist query itself, with the video count.
        return new CursorLoader(getActivity(), MediaProviderMetaData.PLAYLISTS_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Built per cursor, as the adapter takes its column indexes from the constructor's cursor.
        mAdapter = new PlaylistCursorAdapter(getActivity(), cursor, false);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list is registered, so its menuInfo is an AdapterContextMenuInfo.
        if (v.getId() == R.id.listView) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mCurrentPlaylistId = (Long) info.targetView.getTag(R.string.view_tag_pl_item);
            menu.add(0, CONTEXT_MENU_ITEM_DOWNLOAD, 0, getString(R.string.context_menu_download));
            menu.setHeaderTitle(((TextView) info.targetView.findViewById(R.id.textViewName)).getText());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CONTEXT_MENU_ITEM_DOWNLOAD) {
            // Copied while the menu's row is still current; the access check may call back later.
            final long playlistId = mCurrentPlaylistId;
            // A playlist counts as paid content: the item stands for the whole list in the same
            // offline, demo and days-left checks a single download goes through.
            MediaItem listItem = new MediaItem();
            new AccessHandler(new FragmentAbstractRunner(listItem, this) {
                @Override
                public void processAcess() {
                    showQualityDialog(playlistId);
                }
            }, getActivity()).handleAccess(listItem);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Same choice as VideoDownloadDialog: item 0 is high quality, item 1 low quality.
     */
    private void showQualityDialog(final long playlistId) {
        final CharSequence items[] = {
                getString(R.string.high_quality),
                getString(R.string.low_quality),};
        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // true asks for high quality, matching item 0.
                        DownloadHelper.getInstance(getActivity()).downloadListRequest(playlistId, which == 0);
                    }
                })
                .create()
                .show();
    }

    /**
     * Media list limited to one playlist, whose id comes from the arguments under
     * KEY_PLAYLIST_ID.
     */
    public static class PlaylistMediaFragment extends MediaListFragment {

        public static final String KEY_PLAYLIST_ID = "playlistid";

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // The id goes in as a bound argument, not pasted into the selection; without it in the
            // arguments getLong gives 0.
            String[] args = {String.valueOf(getArguments().getLong(KEY_PLAYLIST_ID))};
            mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.MEDIA_URI,
                    ProjectionConstants.MEDIA_LIST_PROJECTION, "playlistid = ?", args, getMediaOrder());
            return mMediaCursorLoader;
        }
    }
}
