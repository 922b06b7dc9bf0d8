/*
 * Lists the media rows marked as favourite, using MediaListFragment's list, loader and update
 * handling with its own filter, empty text and menu. Its context menu can start a download, play
 * audio, or remove the favourite mark. A finished update notifies the whole media URI so the
 * loader re-queries and a removed favourite drops out of the list.
 */
package info.ralvarel.video.ui.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.service.access.AccessActionFactory;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.pojo.MediaItem;

public class MediaFavouritesFragment extends MediaListFragment {

    @Override
    protected void updateComplete() {
        // Notifying the collection URI rather than one row makes the favourite filter run again,
        // which removes rows just unmarked.
        getActivity().getContentResolver().notifyChange(MediaProviderMetaData.MEDIA_URI, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        TextView tv = (TextView) v.findViewById(R.id.emptyView);
        // The base view is reused and only the empty-list text is replaced.
        tv.setText(getString(R.string.fav_nodata));

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Favourites use the base sort order from getMediaOrder.
        String where = "favourite > 0 ";
        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, where, null, getMediaOrder());
        return mMediaCursorLoader;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unlike the base class, this returns true once it handles a visible selection, which
        // stops dispatch to other fragments.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case CONTEXT_MENU_ITEM_DOWNLOAD:

                    // AccessHandler runs the download action for the stored item through the
                    // runner the factory builds for this fragment.
                    new AccessHandler(AccessActionFactory.getActionRunner(AccessActionFactory.Actions.DOWNLOAD, this, this.mCurrentItem), getActivity()).handleAccess(this.mCurrentItem);

                    break;
                case CONTEXT_MENU_ITEM_LISTEN:

                    new AccessHandler(AccessActionFactory.getActionRunner(AccessActionFactory.Actions.AUDIO, this, this.mCurrentItem), getActivity()).handleAccess(this.mCurrentItem);

                    break;
                // Here the delete id means removing the favourite mark: the row is kept and only
                // its flag is set to 0.
                case CONTEXT_MENU_ITEM_DELETE:
                    ContentValues cv = new ContentValues();
                    cv.put("favourite", 0);
                    Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mCurrentItem.getId());
                    mQueryHandler.startUpdate(-1, null,  uri, cv, null, null);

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
            MediaItem item = (MediaItem) info.targetView.getTag(R.string.view_tag_media_item);
            // Stored for onContextItemSelected, which acts on the row pressed here.
            this.mCurrentItem = item;

            // Download is offered only when no download id is set and the file is not yet
            // downloaded.
            if (item.getDownloadingId() <= 0 && !item.isDownloaded())
                menu.add(0, CONTEXT_MENU_ITEM_DOWNLOAD, 0, getString(R.string.context_menu_download));

            menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, getString(R.string.remove_from_fav));

            if (item.isAudio())
                menu.add(0, CONTEXT_MENU_ITEM_LISTEN, 0, getString(R.string.context_menu_listen));

            menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewName)).getText());
        }
    }
}
