/*
 * Lists audio records from the content provider in a ListView through a CursorLoader and opens
 * AudioActivity for a tapped row. onCreateView sets up the list and starts the loader.
 * onCreateLoader builds the query, which a subclass overrides to filter rows, and onLoadFinished
 * binds the cursor. The list is registered for a context menu only while the fragment is resumed.
 */
package info.ralvarel.video.ui.fragments;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.AudioActivity;
import info.ralvarel.video.ui.list.AudioCursorAdapter;

/**
 * Фрагмент списка аудиозаписей
 *
 */
public class AudioListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "===AudioListFragment";
    protected AsyncQueryHandler mQueryHandler;
    protected ListView mListView;
    protected CursorLoader mMediaCursorLoader;
    protected AudioCursorAdapter adapter;
    protected MediaItem mCurrentItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_medialist, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        // The ListView shows this view whenever its adapter is null or empty, including before the
        // first load finishes.
        mListView.setEmptyView(view.findViewById(R.id.emptyView));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id from the cursor's _id column is the audio id passed on.
                AudioActivity.start(getActivity(), id);
            }
        });

        // Loader id -1 is this fragment's only loader; initLoader reuses an existing loader with
        // that id, for example after a configuration change.
        getLoaderManager().initLoader(-1, null, AudioListFragment.this);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // No selection, arguments or sort order: every audio row in the provider, in its default
        // order.
        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.AUDIO_URI, ProjectionConstants.AUDIO_LIST_PROJECTION, null, null, null);
        return mMediaCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A new adapter is built for each cursor delivered, so every reload replaces the list's
        // adapter.
        adapter = new AudioCursorAdapter(getActivity(), cursor, true);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        registerForContextMenu(mListView);
    }

    @Override
    public void onPause() {
        unregisterForContextMenu(mListView);
        super.onPause();
    }
}
