/*
 * Side menu that highlights the chosen row and hands navigation to the host activity, which must
 * implement MainMenuHandler. onCreateView finds the rows, hides the links the build settings turn
 * off and sets the video list as the default selection. Each onResume calls onOpen, which relies
 * on those views. It shows the account name, picks one of three bottom panels (single user, demo
 * or subscriber), and shows the remaining day count. Logout removes the account through
 * AccountManager with this fragment as the callback, and run restarts the host activity once
 * removal finishes.
 */
package info.ralvarel.video.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.BuildVersion;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.ui.activities.MainMenuHandler;
import info.ralvarel.video.ui.activities.PurchActivity;

public class MainMenuFragment extends Fragment implements AccountManagerCallback {

    View audio;
    View audiodivider;
    private TextView mVideoListText;
    private TextView mPlayListText;
    private TextView mPopularText;
    private TextView mAuthorsText;
    private TextView mMyVideoText;
    private TextView mSettingsText;
    private TextView mAudioText;
    private TextView mRalvaRelText;
    private TextView mMPlanText;
    private TextView mAccName;
    private TextView mDaysNumView;
    private Button subsButton;
    private Button loginButton;
    private View bootomView;
    private View bootomViewDemo;
    private View bootomViewSU;

    /**
     * Refreshes the parts that can change between visits: account, bottom panel, audio link and
     * days.
     */
    public void onOpen() {
        Account acc = DiamondAuthUtils.getCurrentAccount(this.getActivity());
        // With no current account the name text keeps what it showed before.
        if (acc != null) {
            mAccName.setText(acc.name);
        }
        // Exactly one of the three bottom panels ends up visible: the single-user setting wins
        // over the demo check.
        if (getResources().getBoolean(R.bool.singleuser)) {
            bootomView.setVisibility(View.GONE);
            bootomViewDemo.setVisibility(View.GONE);
            bootomViewSU.setVisibility(View.VISIBLE);
        } else {
            if (DiamondAuthUtils.isDemo(this.getActivity())) {
                bootomView.setVisibility(View.GONE);
                bootomViewDemo.setVisibility(View.VISIBLE);
                bootomViewSU.setVisibility(View.GONE);
            } else {
                bootomViewDemo.setVisibility(View.GONE);
                bootomView.setVisibility(View.VISIBLE);
                bootomViewSU.setVisibility(View.GONE);
            }
        }
        // Rechecked on every resume, so the audio row and its divider follow the current setting,
        // not only the one seen at creation.
        if (BuildVersion.hideAudioLink(this.getActivity())) {
            audio.setVisibility(View.GONE);
            audiodivider.setVisibility(View.GONE);
        } else {
            audio.setVisibility(View.VISIBLE);
            audiodivider.setVisibility(View.VISIBLE);
            audio.setOnClickListener(mMenuItemClicklistener);
        }
        int days = SettingsWrapper.getInstance(getActivity()).getDays();
        setDaysNumView(days);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root gets no params from the container.
        View view = inflater.inflate(R.layout.screen_main_menu, null);
        bootomView = view.findViewById(R.id.sub_layout);
        bootomViewDemo = view.findViewById(R.id.sub_layout_demo);
        bootomViewSU = view.findViewById(R.id.sub_layout_su);
        mAccName = (TextView) view.findViewById(R.id.accNameText);
        mDaysNumView = (TextView) view.findViewById(R.id.daysNumView);

        // All menu rows share one listener, which tells them apart by view id.
        view.findViewById(R.id.item_video_list).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_playlist).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_popular).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_my_video).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_authors).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_settings).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.item_da_life).setOnClickListener(mMenuItemClicklistener);
        view.findViewById(R.id.mplan).setOnClickListener(mMenuItemClicklistener);
        audio = view.findViewById(R.id.item_audio);
        audiodivider = view.findViewById(R.id.audio_item_divider);
        // Same view as item_da_life above; kept here so it can be hidden with its divider.
        View ralvarel = view.findViewById(R.id.item_da_life);
        View dalifedivider = view.findViewById(R.id.ralvarel_item_divider);
        View settingsdivider = view.findViewById(R.id.settings_item_divider);
        View mplan = view.findViewById(R.id.mplan);

        // Opens the fixed studio address in a browser.
        view.findViewById(R.id.copyrightYena).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://studio.example/");
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);

            }
        });
        if (BuildVersion.hideAudioLink(this.getActivity())) {
            audio.setVisibility(View.GONE);
            audiodivider.setVisibility(View.GONE);
        } else {
            audio.setVisibility(View.VISIBLE);
            audiodivider.setVisibility(View.VISIBLE);
            audio.setOnClickListener(mMenuItemClicklistener);
        }
        // Hiding this row also removes the settings divider that sits next to it.
        if (BuildVersion.hideRalvaRelLink()) {
            ralvarel.setVisibility(View.GONE);
            settingsdivider.setVisibility(View.GONE);
        }
        // The mplan row is hidden together with the divider that goes with it.
        if(BuildVersion.hideMplanLink()){
            dalifedivider.setVisibility(View.GONE);
            mplan.setVisibility(View.GONE);
        }

        mVideoListText = (TextView) view.findViewById(R.id.videoListText);
        mPlayListText = (TextView) view.findViewById(R.id.playlistText);
        mPopularText = (TextView) view.findViewById(R.id.popularText);
        mMyVideoText = (TextView) view.findViewById(R.id.myvideoText);
        mAuthorsText = (TextView) view.findViewById(R.id.authorText);
        mSettingsText = (TextView) view.findViewById(R.id.settingsText);
        mAudioText = (TextView) view.findViewById(R.id.audioText);
        mRalvaRelText = (TextView) view.findViewById(R.id.dalifetext);
        mMPlanText = (TextView) view.findViewById(R.id.mplanText);
        subsButton = (Button) view.findViewById(R.id.button);
        loginButton = (Button) view.findViewById(R.id.login_button);
        // Must come after every menu text view is found, since it recolors all of them; the video
        // list is then marked red as the default selection.
        setStandartColors();
        mVideoListText.setTextColor(getResources().getColor(R.color.menu_red_color));
        subsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchActivity.start(getActivity());
            }
        });
        // Only the first account of this type is removed; with none, the button does nothing.
        // Completion is reported to run below.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManager am = AccountManager.get(getActivity());
                Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
                if (accs != null && accs.length > 0) {
                    Account acc = accs[0];
                    am.removeAccount(acc, MainMenuFragment.this, null);
                }
            }
        });
        // Single-user builds drop the authors row, its divider and both non-single-user panels;
        // onOpen then shows the single-user panel.
        if (getResources().getBoolean(R.bool.singleuser)) {
            (view.findViewById(R.id.item_authors)).setVisibility(View.GONE);
            (view.findViewById(R.id.sub_layout)).setVisibility(View.GONE);
            (view.findViewById(R.id.sub_layout_demo)).setVisibility(View.GONE);
            (view.findViewById(R.id.author_item_divider)).setVisibility(View.GONE);

        }
        return view;

    }

    /**
     * Resets every row to blue, then turns the clicked one red and calls the matching handler
     * method. An unknown id leaves all rows blue and calls nothing.
     */
    View.OnClickListener mMenuItemClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer itemId = v.getId();
            // The host activity must implement MainMenuHandler, or this cast throws.
            MainMenuHandler mainMenuHandler = (MainMenuHandler) getActivity();
            setStandartColors();
            if (itemId.intValue() == R.id.item_video_list) {
                mVideoListText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setVideoList();
            } else if (itemId.intValue() == R.id.item_playlist) {
                mPlayListText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setPlaylists();
            } else if (itemId.intValue() == R.id.item_popular) {
                mPopularText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setPopular();
            } else if (itemId.intValue() == R.id.item_my_video) {
                mMyVideoText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setMyVideo();
            } else if (itemId.intValue() == R.id.item_authors) {
                mAuthorsText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setAuthors();
            } else if (itemId.intValue() == R.id.item_settings) {
                mSettingsText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setSettings();
            } else if (itemId.intValue() == R.id.item_audio) {
                mAudioText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setAudio();
            } else if (itemId.intValue() == R.id.item_da_life) {
                mRalvaRelText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setRalvaRel();
            } else if (itemId.intValue() == R.id.mplan) {
                mMPlanText.setTextColor(getResources().getColor(R.color.menu_red_color));
                mainMenuHandler.setMPlan();
            }
        }
    };

    /**
     * Blue is the unselected color; the click listener and onCreateView apply red to one row after
     * calling this.
     */
    private void setStandartColors() {
        mVideoListText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mPlayListText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mPopularText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mMyVideoText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mAuthorsText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mSettingsText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mAudioText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mRalvaRelText.setTextColor(getResources().getColor(R.color.menu_blue_color));
        mMPlanText.setTextColor(getResources().getColor(R.color.menu_blue_color));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has set up the views onOpen uses.
        onOpen();
    }

    /**
     * Shows the day count as three zero-padded digits, with colored spans. Counts from 100 to 999
     * are all green. From 10 to 99 the padding zero is grey and the two digits are green above 60,
     * blue from 16 to 60, and red from 10 to 15. For 0 to 9 the two padding zeros are grey and the
     * digit is red. Examples: 45 becomes "045" with "45" blue, and 7 becomes "007" with "7" red.
     */
    private void setDaysNumView(int days) {
        Resources r = getResources();
        Spannable text;
        // Capped so the text never runs past three digits; 1500 shows as "999".
        if (days > 999) {
            days = 999;
        }
        if (days > 99) {
            text = new SpannableString(String.valueOf(days));
            text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_green)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (days > 9 && days < 100) {
            text = new SpannableString("0" + String.valueOf(days));
            text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_grey)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (days > 60) {
                text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_green)), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (days <= 60 && days > 15) {
                text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_blue)), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_red)), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text = new SpannableString("00" + String.valueOf(days));
            text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_grey)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(r.getColor(R.color.color_days_red)), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        mDaysNumView.setText(text);
    }

    /**
     * AccountManager calls this when the account removal started by the logout button finishes;
     * the future's result is not read.
     */
    @Override
    public void run(AccountManagerFuture future) {
        // A screen left or turned before the account is removed has no activity to restart.
        if (getActivity() == null) {
            return;
        }
        // The host activity is finished and started again with its own launching intent, so it
        // comes back without the removed account.
        Toast.makeText(MainMenuFragment.this.getActivity(), "Logout action", Toast.LENGTH_SHORT).show();
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }
}
