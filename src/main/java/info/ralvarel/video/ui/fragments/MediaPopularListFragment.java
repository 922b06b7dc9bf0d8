/*
 * Lists media rated by the site within a time window, highest siterating first. The window type
 * comes from the fragment arguments or, when those are absent, from the saved state. getPeriodArgs
 * turns it into a start and end time in milliseconds for the date filter. The times are computed
 * when the loader is created and stay fixed until it is created again.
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

import java.util.Date;

public class MediaPopularListFragment extends MediaListFragment {
    public static final String KEY_PERIOD_TYPE = "periodtype";

    public static final int PERIOD_WEEK  = 0;
    public static final int PERIOD_MONTH = 1;
    public static final int PERIOD_EVER = 2;


    /**
     * -1 means no period chosen yet; getPeriodArgs throws for it, so arguments or saved state must
     * supply one before the loader is created.
     */
    private int mPeriodType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            mPeriodType  = bundle.getInt(KEY_PERIOD_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mPeriodType < 0) {
            // Runs only when no arguments set a type; onSaveInstanceState writes this key.
            mPeriodType = savedInstanceState.getInt(KEY_PERIOD_TYPE);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Rating comes first and the base order breaks ties, as in "siterating DESC, _id DESC";
        // with no base order only the rating sorts.
        String orderBy =  "siterating DESC"
                        + (getMediaOrder() == null? "" : ", " + getMediaOrder());
        String where = "date between ? and ?";

        mMediaCursorLoader = new CursorLoader(getActivity(), MediaProviderMetaData.MEDIA_URI, ProjectionConstants.MEDIA_LIST_PROJECTION,where , getPeriodArgs(), orderBy);
        return mMediaCursorLoader;
    }

    /**
     * Returns the bounds for the two placeholders in "date between ? and ?"; for a week with now
     * at 1000000000000 they are 999395200000 and 1000000000000.
     */
    public String[] getPeriodArgs() {

        String[] result = new String[2];

        switch (mPeriodType) {

            case PERIOD_WEEK:

                result[0] = String.valueOf(getCurrentWeekStart());
                result[1] = String.valueOf(getCurrentWeekEnd());
                break;

            case PERIOD_MONTH:
                result[0] = String.valueOf(getCurrentMonthStart());
                result[1] = String.valueOf(getCurrentMonthEnd());
                break;
            case PERIOD_EVER:
                // Starting at 0 takes every date up to now.
                result[0] = String.valueOf(0);
                result[1] = String.valueOf(getTime());
                break;

            default:
                // Any other value, including the unset -1, stops the query.
                throw new IllegalStateException("Wrong type");
        }
        return result;
    }

    private static long getCurrentMonthStart() {
        long month = 1000 * 60 * 60 * 24 * 20; // 20 days in milliseconds
        return getTime() - month;
    }

    private static long getCurrentMonthEnd() {
        return getTime();
    }

    private static long getCurrentWeekStart() {
        return getTime() - 1000 * 60 * 60 * 24 * 7; // 7 days in milliseconds
    }

    private static long getCurrentWeekEnd() {
        return getTime();
    }


    private static long getTime() {
        Date date = new Date();
        return date.getTime();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PERIOD_TYPE, mPeriodType);

    }
}
