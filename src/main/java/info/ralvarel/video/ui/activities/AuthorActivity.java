/*
 * Shows one author in a two-page pager, with the author id taken from the launching intent. Both
 * pages are fragments that get the id as an argument; the up button closes the screen.
 */
package info.ralvarel.video.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import info.ralvarel.video.R;
import info.ralvarel.video.ui.fragments.AuthorInfoFragment;
import info.ralvarel.video.ui.fragments.MediaAuthorListfragment;

public class AuthorActivity extends InteractActivity{

	/**
	 * Intent extra key for the author id; start writes it and onCreate reads it.
	 */
	public final static String KEY_AUTHOR_ID = "auythorid";
	
	private long mAuthorId = -1;

	public static void start(Activity from, long authorId) {

		Intent intent = new Intent();
		intent.setClass(from, AuthorActivity.class);
		intent.putExtra(KEY_AUTHOR_ID, authorId);
		from.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getResources().getBoolean(R.bool.lockvertical)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.screen_media_list_container_slide);

		initPlayerLayouts();
		
		mAuthorId = getIntent().getLongExtra(KEY_AUTHOR_ID, -1);
		
		// A missing extra gives -1, which closes the screen.
		if (mAuthorId <0) {
			finish();
		} 

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new AuthorPagerAdapter());

		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);			
		}
		return result;
	}

    /**
     * Two pages backed by the support fragment manager; position 0 is the author info and any
     * other position is the media list. Both get the id under "authorid".
     */
    public class AuthorPagerAdapter extends FragmentPagerAdapter {

        final int PAGE_COUNT = 2;

        public AuthorPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

        	Fragment fragment = null;
            Bundle args = new Bundle();
        	
        	if (position == 0) {
        		 args.putLong("authorid", mAuthorId);
        		 fragment = new AuthorInfoFragment();
        	} else {
        		args.putLong("authorid", mAuthorId);
       		 	fragment = new MediaAuthorListfragment();         		
        	}
            fragment.setArguments(args);
            return fragment;

        }

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same order: info for page 0, video list for the other page.
			return position == 0 ? getString(R.string.viewpager_author_info) : getString(R.string.viewpager_video_list);
		}

		
    }

}
