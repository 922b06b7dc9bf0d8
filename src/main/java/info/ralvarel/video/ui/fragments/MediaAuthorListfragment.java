/*
 * Media list narrowed to a single author. The author id is read from the fragment arguments in
 * onCreate and kept in saved state. It is then placed in the loader's where clause, so only that
 * author's rows are queried, in the inherited media order.
 */
package info.ralvarel.video.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;

public class MediaAuthorListfragment extends MediaListFragment {

    public static final String KEY_AUTHOR_ID = "authorid";

    /**
     * Stays 0 when no arguments were given, because it is only set from the bundle.
     */
    private long mAuthorId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            mAuthorId = bundle.getLong(KEY_AUTHOR_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state is read only when the id is negative; a missing saved value gives -1.
        if(mAuthorId < 0) {
            mAuthorId = savedInstanceState.getLong(KEY_AUTHOR_ID, -1);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The id is joined straight into the selection; an id of 42 gives the author-id column
        // "=42".
        String where = MediaProviderMetaData.TABLE_MEDIA_AUTHOR_ID + "=" + mAuthorId;
        mMediaCursorLoader = new CursorLoader(getActivity(),
                MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION, where, null, getMediaOrder());
        return mMediaCursorLoader;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key the arguments use, so onCreateView can read it back.
        outState.putLong(KEY_AUTHOR_ID, mAuthorId);
    }
}
