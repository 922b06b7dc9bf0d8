/*
 * Hosts a two-tab ViewPager: the first tab lists all audio records via AudioListFragment, the
 * second only paid ones via AudioPurchasedFragment. The adapter uses the child fragment manager,
 * so the tab fragments are nested in this fragment.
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
 * Основной контейнер с tab для разных вариантов списков аудио записей
 *
 */
public class AudioContainerFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.screen_media_list_container, null);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(new MediaListPagerAdapter());

        return v;
    }

    public class MediaListPagerAdapter extends FragmentPagerAdapter {

        final int PAGE_COUNT = 2;

        public MediaListPagerAdapter() {
            super(AudioContainerFragment.this.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 0 gives the purchased list; getCount limits positions to 0
            // and 1.
            Fragment fragment = null;
            if (position == 0) {
                fragment = new AudioListFragment();
            } else {
                fragment = new AudioPurchasedFragment();
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as getItem: 0 for all, otherwise purchased.
            return position == 0 ? getString(R.string.audio_tab_all) : getString(R.string.audio_tab_purchased);
        }
    }
}
