/*
 * Hosts a two-tab ViewPager with downloaded media at position 0 and favourites at position 1. It
 * uses the child fragment manager, so both tab fragments are nested in this fragment.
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

/**
 * Основной контейнер с tab'ами к папкам с загруженными файлами и избранным
 *
 */
public class FavouritesContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_media_list_container, null);
        ViewPager viewPager = (ViewPager)v.findViewById(R.id.pager);
        viewPager.setAdapter(new FavouritesPagerAdapter());
        // ViewPager treats limits below 1 as 1, so the neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        return v;
    }

    public class FavouritesPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed page count; getItem and getPageTitle handle only positions 0 and 1.
         */
        final int PAGE_COUNT = 2;

        public FavouritesPagerAdapter() {
            super(FavouritesContainerFragment.this.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            // Position 1 gives favourites, and any other position, which with two pages means 0,
            // gives downloads; getPageTitle uses the same split.
            if (position == 1) {
                fragment = new MediaFavouritesFragment();
            } else {
                fragment = new MediaDownloadsFragment();
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 1 ? getString(R.string.viewpager_my_fav) : getString(R.string.viewpager_my_download);
        }
    }

}
