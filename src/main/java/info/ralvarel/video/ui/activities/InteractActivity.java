package info.ralvarel.video.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import info.ralvarel.video.R;
import info.ralvarel.video.service.PlayerService;

import java.util.concurrent.TimeUnit;

/**
 * Base of the screens that carry the audio player panel (layout panel_player). It joins the
 * panel's controls to PlayerService and fills the panel from the service's "PlayerReceiver"
 * broadcasts while the screen is resumed.
 */
public class InteractActivity extends FragmentActivity {

    private View mPlayerView;
    private TextView mMediaNameView;
    private View mPlayButton;
    private View mPauseButton;
    private SeekBar mSeekBar;
    private TextView mPositionView;
    private TextView mDurationView;

    /**
     * Shows a message with a title and an OK button that closes it.
     */
    public static void errorDialog(Context context, String title, String message) {
        // The context must be able to show a window, such as an activity. This is a static method,
        // so any caller can use it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Must run after setContentView with a layout that includes panel_player.
     */
    protected void initPlayerLayouts() {
        mPlayerView = findViewById(R.id.player_view);
        mMediaNameView = (TextView) findViewById(R.id.textViewMediaName);
        mPlayButton = findViewById(R.id.playButton);
        mPauseButton = findViewById(R.id.pauseButton);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mPositionView = (TextView) findViewById(R.id.positionView);
        mDurationView = (TextView) findViewById(R.id.durationView);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(PlayerService.COMMAND_PLAY);
            }
        });
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(PlayerService.COMMAND_PAUSE);
            }
        });
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(PlayerService.COMMAND_STOP);
                // The service changes its state only when it handles the command, so the panel
                // is hidden here.
                mPlayerView.setVisibility(View.GONE);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's moves seek; the service takes a percentage.
                if (fromUser) {
                    // For example, progress 50 with a max of 200 gives (50 * 100) / 200 = 25
                    // percent. Integer division drops any remainder.
                    PlayerService.seekTo((progress * 100) / seekBar.getMax(), InteractActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This sets the panel from the current state before any broadcast arrives.
        updatePlayerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so the views are never
        // updated while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerReceiver,
                new IntentFilter("PlayerReceiver"));
        // Back in the app the notification goes, and the panel asks for fresh progress.
        if (PlayerService.getState() != PlayerService.PlayState.STOP) {
            PlayerService.hideNotification(this);
            sendCommand(PlayerService.COMMAND_REFRESH);
        }
        // The state may have changed while the screen was paused, for instance from the
        // notification.
        updatePlayerState();
    }

    @Override
    protected void onPause() {
        // This is the same receiver instance registered in onResume. An unregistered receiver
        // would keep the activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerReceiver);
        super.onPause();
    }

    private void sendCommand(int command) {
        // Every command goes through startService, so the intent reaches the service whether or
        // not it is already running.
        startService(new Intent(this, PlayerService.class).putExtra(PlayerService.KEY_COMMAND, command));
    }

    /**
     * The panel shows only while something is loaded; play shows while paused, pause while
     * playing.
     */
    private void updatePlayerState() {
        PlayerService.PlayState state = PlayerService.getState();
        mPlayerView.setVisibility(state == PlayerService.PlayState.STOP ? View.GONE : View.VISIBLE);
        mPlayButton.setVisibility(state == PlayerService.PlayState.PLAY ? View.GONE : View.VISIBLE);
        mPauseButton.setVisibility(state == PlayerService.PlayState.PLAY ? View.VISIBLE : View.GONE);
    }

    private static String formatTime(int millis) {
        // Minutes are not capped at 60, so 3725000 ms shows as 62:05.
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, so the time shows 00:00 and the duration check below skips
            // the bar.
            int duration = intent.getIntExtra("Duration", 0);
            int position = intent.getIntExtra("Position", 0);
            String name = intent.getStringExtra("MediaName");
            String author = intent.getStringExtra("Author");

            mMediaNameView.setText(TextUtils.isEmpty(author) ? name : name + " - " + author);
            mPositionView.setText(formatTime(position));
            mDurationView.setText(formatTime(duration));
            // A duration of 0 would divide by zero, so the bar keeps its last position. For
            // example, position 30000 of duration 120000 with a max of 1000 gives progress 250.
            if (duration > 0) {
                // long arithmetic: position times max can pass the int range.
                mSeekBar.setProgress((int) ((long) position * mSeekBar.getMax() / duration));
            }
            updatePlayerState();
        }
    };
}
