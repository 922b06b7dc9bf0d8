/*
 * Hosts a ViewPager with three popular-media pages: week, month and all time. Each page is a
 * MediaPopularListFragment that gets its period through arguments. The pages are managed by this
 * fragment's child FragmentManager, so their lifecycle follows this container.
 */
package info.ralvarel.video.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.ralvarel.video.R;

public class PopularContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_media_list_container, null);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        MediaListPagerAdapter pagerAdapter = new MediaListPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        return v;
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists for a position yet; existing
     * pages are reused with the arguments they already hold.
     */
    public class MediaListPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 3;

        public MediaListPagerAdapter () {
            // The child manager nests the pages inside this fragment, not inside the activity.
            super (PopularContainerFragment.this.getChildFragmentManager());
        }
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            MediaListFragment fragment;

            Bundle args = new Bundle();

            // Position 0 is the week, 1 the month, and any other position all time, matching the
            // titles in getPageTitle.
            if (position == 0) {
                args.putInt(MediaPopularListFragment.KEY_PERIOD_TYPE, MediaPopularListFragment.PERIOD_WEEK);
                fragment = new MediaPopularListFragment();

            } else if (position == 1) {
                args.putInt(MediaPopularListFragment.KEY_PERIOD_TYPE, MediaPopularListFragment.PERIOD_MONTH);
                fragment =  new MediaPopularListFragment();
            } else {
                args.putInt(MediaPopularListFragment.KEY_PERIOD_TYPE, MediaPopularListFragment.PERIOD_EVER);
                fragment =  new MediaPopularListFragment();
            }
            // Arguments are set before the fragment is attached, so its onCreate can read the
            // period from them.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.viewpager_polular_week) :
                   (position  == 1 ? getString(R.string.viewpager_polular_month) :
                   getString(R.string.viewpager_polular_ever));
        }
    }
}
