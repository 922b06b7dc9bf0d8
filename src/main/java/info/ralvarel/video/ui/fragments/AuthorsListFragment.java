package info.ralvarel.video.ui.fragments;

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
import info.ralvarel.video.ui.activities.AuthorActivity;
import info.ralvarel.video.ui.list.AuthorCursorAdapter;

/**
 * List of authors with the number of their media; a tap opens the author's screen.
 */
public class AuthorsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mListView;
    private AuthorCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_authorslist, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The id is the row's _id column, as CursorAdapter reports it, and is taken as the
                // author's id.
                AuthorActivity.start(getActivity(), id);
            }
        });
        // The only loader here; initLoader reuses an existing loader with id 0, so a recreated
        // view gets the last cursor again without a new query.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The provider builds the author query itself (with the media count and its own order),
        // so no projection or order is passed.
        return new CursorLoader(getActivity(), MediaProviderMetaData.AUTHORS_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter reads its column indexes from the cursor it is built with, so it is made
        // here, once a cursor exists; the loader owns the cursor, hence no auto-requery.
        mAdapter = new AuthorCursorAdapter(getActivity(), cursor, false);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (mAdapter != null) {
            // swapCursor does not close the old cursor; the loader closes it after this call.
            mAdapter.swapCursor(null);
        }
    }
}
