package info.ralvarel.video.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import info.ralvarel.video.R;
import info.ralvarel.video.ui.view.MediaControllerCustom;

/**
 * Plays one video, a stream link or a downloaded file's path, and closes when it ends. The action
 * bar hides together with the playback controls.
 */
public class VideoPlayerActivity extends Activity {

    /**
     * Extra holding the link or path; start() sets it.
     */
    public static final String KEY_URI = "uri";

    private VideoView mVideoView;

    public static void start(Context from, String uri) {
        Intent intent = new Intent();
        intent.setClass(from, VideoPlayerActivity.class);
        intent.putExtra(KEY_URI, uri);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_video);

        mVideoView = (VideoView) findViewById(R.id.video_player_view);

        MediaControllerCustom controller = new MediaControllerCustom(this);
        // When the controls hide, the action bar hides with them.
        controller.setHideListener(new MediaControllerCustom.OnHideListener() {
            @Override
            public void onHide() {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    ab.hide();
                }
            }
        });
        mVideoView.setMediaController(controller);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The end of the video closes the player and returns to the previous screen.
                finish();
            }
        });

        // A path without a scheme is played as a local file.
        mVideoView.setVideoPath(getIntent().getStringExtra(KEY_URI));
        // Focus lets the view and its controller receive key events; start() before preparation
        // only records the wish to play, and playback begins once prepared.
        mVideoView.requestFocus();
        mVideoView.start();
    }
}
