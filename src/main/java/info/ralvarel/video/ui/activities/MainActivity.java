/*
 * onCreate either sends the user to a login screen and stops, or builds the main screen: the
 * player panel from InteractActivity, a drawer whose toggle drives the action bar home button, the
 * side menu fragment and a first screen. The menu calls the MainMenuHandler methods, and each of
 * them goes through showScreen, which replaces the fragment in content_frame and closes the
 * drawer. The info entries reuse one InfoFragment that inflates whatever layout id it is given.
 */
package info.ralvarel.video.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import info.ralvarel.video.R;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.ui.fragments.AudioContainerFragment;
import info.ralvarel.video.ui.fragments.AuthorsListFragment;
import info.ralvarel.video.ui.fragments.FavouritesContainerFragment;
import info.ralvarel.video.ui.fragments.MainMenuFragment;
import info.ralvarel.video.ui.fragments.MediaContainerFragment;
import info.ralvarel.video.ui.fragments.PlaylistsFragment;
import info.ralvarel.video.ui.fragments.PopularContainerFragment;
import info.ralvarel.video.ui.fragments.SettingsFragment;

/**
 * Launcher. Without an account it hands over to the login screen; otherwise it shows the side
 * menu in a drawer and puts the chosen screen into content_frame, starting with the video list.
 */
public class MainActivity extends InteractActivity implements MainMenuHandler {

    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singleuser resource picks the automatic or the manual login screen, and the return
        // skips all layout work, leaving the drawer fields null.
        if (DiamondAuthUtils.getCurrentAccount(this) == null) {
            Intent intent = new Intent(this, getResources().getBoolean(R.bool.singleuser)
                    ? AutoLoginActivity.class : ManualLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Portrait is forced only when the lockvertical resource is set for this build.
        if (getResources().getBoolean(R.bool.lockvertical)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.screen_main);
        // Must follow setContentView, since it looks up the player panel's views in screen_main.
        initPlayerLayouts();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close);
        // The toggle listens to the drawer so the home icon follows it as it opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ActionBar ab = getActionBar();
        // Both calls make the home icon clickable, and onOptionsItemSelected routes that click to
        // the toggle.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // The menu may come from the layout's own fragment tag; otherwise it is added to the
        // left_drawer container once (after a restart the manager brings it back).
        if (getSupportFragmentManager().findFragmentById(R.id.left_drawer) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.left_drawer, new MainMenuFragment()).commit();
        }
        mDrawerView = findViewById(R.id.left_drawer);

        // After a restore the fragment manager brings back the last screen, so the video list is
        // put in only on a first start.
        if (savedInstanceState == null) {
            setVideoList();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle is null when onCreate returned early to start a login screen.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle refreshes its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen into content_frame and closes the drawer.
     */
    private void showScreen(Fragment fragment) {
        // replace drops the current screen and adds no back stack entry, so Back does not return
        // to the previous menu choice.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    private void showInfo(int layoutId) {
        Bundle args = new Bundle();
        // The layout id goes in the arguments, which the fragment manager keeps when it recreates
        // the fragment.
        args.putInt(InfoFragment.KEY_LAYOUT, layoutId);
        Fragment fragment = new InfoFragment();
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void setVideoList() {
        showScreen(new MediaContainerFragment());
    }

    @Override
    public void setPlaylists() {
        showScreen(new PlaylistsFragment());
    }

    @Override
    public void setPopular() {
        showScreen(new PopularContainerFragment());
    }

    @Override
    public void setMyVideo() {
        showScreen(new FavouritesContainerFragment());
    }

    @Override
    public void setAuthors() {
        showScreen(new AuthorsListFragment());
    }

    @Override
    public void setSettings() {
        showScreen(new SettingsFragment());
    }

    @Override
    public void setAudio() {
        showScreen(new AudioContainerFragment());
    }

    @Override
    public void setRalvaRel() {
        showInfo(R.layout.screen_ralvarel);
    }

    @Override
    public void setMPlan() {
        showInfo(R.layout.screen_mplan);
    }

    /**
     * Shows a plain layout whose id comes in the arguments (the info screens).
     */
    public static class InfoFragment extends Fragment {
        /**
         * Static and public with the default constructor, so the system can recreate it from its
         * arguments alone.
         */
        static final String KEY_LAYOUT = "layout";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(getArguments().getInt(KEY_LAYOUT), container, false);
        }
    }
}
