/*
 * Same list as AudioListFragment, but the loader query keeps only rows whose ispaid column equals
 * 1; view setup and clicks are inherited.
 */
package info.ralvarel.video.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;

/**
 * Фрагмент списка оплаченных аудио записей
 *
 */
public class AudioPurchasedFragment extends AudioListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // The filter is a literal selection with no selection arguments.
        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.AUDIO_URI, ProjectionConstants.AUDIO_LIST_PROJECTION, "ispaid = 1", null, null);
        return mMediaCursorLoader;
    }
}
