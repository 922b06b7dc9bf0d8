/*
 * Hosts the two media list tabs in a ViewPager with a tab strip. The adapter builds its pages on
 * demand. Position 0 is the newest list with its header card, and the other position is the
 * all-time popular list, chosen by a period argument. Tab titles come from string resources by
 * position.
 */
package info.ralvarel.video.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.ralvarel.video.R;

public class MediaContainerFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the container adds no layout params.
        View rootView = inflater.inflate(R.layout.screen_media_list_container, null);

        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new MediaListPagerAdapter());

        // Draws a full underline under the tabs and colors the selected tab's indicator.
        PagerTabStrip pagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_header);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_header_color));

        return rootView;

    }


    /**
     * Two pages: newest media with a header card, and popular media of all time. A nested
     * fragment manager is used so the pages belong to this fragment.
     */
    public class MediaListPagerAdapter extends FragmentPagerAdapter {

        /**
         * getItem and getPageTitle treat every position other than 0 as the popular page, so
         * raising this count would repeat that page.
         */
        final int PAGE_COUNT = 2;

        public MediaListPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                fragment = new HeadMediaListFragment();
            } else {
                Bundle args = new Bundle();
                // PERIOD_EVER selects popular media of all time in MediaPopularListFragment.
                args.putInt(MediaPopularListFragment.KEY_PERIOD_TYPE, MediaPopularListFragment.PERIOD_EVER);
                fragment = new MediaPopularListFragment();
                fragment.setArguments(args);

            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Position 0 gets the "new" title and any other position gets the popular title.
            return i == 0 ? getString(R.string.viewpager_new) :
                    getString(R.string.viewpager_polular);
        }
    }
}
