/*
 * Tests for audio playback through PlayerService and for the video player screen. HostServices
 * routes each start or stop of PlayerService into a ServiceController on the main looper. This
 * lets the real service run commands, stop itself and be started again. The media player's shadow
 * reports a 200-second stream, and sMedia keeps the shadow of the most recently created player.
 * Tests tap the screens, move the main looper clock forward to pass playback time, and poll the
 * service state or the panel text with TestHost.waitFor. setUp has to reset the static fields,
 * because they outlive each test.
 */
package info.ralvarel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.activities.VideoPlayerActivity;
import info.ralvarel.video.ui.view.MediaControllerCustom;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.HostServices.class)
public class PlayerTest {
    /**
     * The stream PlayerService plays, served on the same port as the API server. setUp gives it a
     * duration of 200 seconds.
     */
    private static final String AUDIO = "http://127.0.0.1:8085/audio/90101.mp3";
    private ApiStubServer mServer;
    /**
     * Static, because it is assigned from the create listener. Each new MediaPlayer replaces it,
     * so after a stop it is the newest player.
     */
    private static ShadowMediaPlayer sMedia;

    /**
     * The system's part for PlayerService, which Robolectric only records: each start reaches the
     * running service (or a new one) on the main thread with the intent as it was sent; stopService
     * and stopSelf end it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostServices extends ShadowContextImpl {
        /**
         * Controller of the running service, or null when there is none or after stopService
         * destroys it.
         */
        static ServiceController<PlayerService> sPlayer;
        /**
         * Each start intent delivered to the service, in order. Its size after an add is the
         * startId passed to that start.
         */
        static List<Intent> sCommands = new ArrayList<Intent>();
        /**
         * Steps waiting to run. sDelivering is true while a step runs, so steps added by it queue
         * behind it and do not nest.
         */
        static Queue<Runnable> sPending = new ArrayDeque<Runnable>();
        static boolean sDelivering;

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // The intent is copied when startService is called, and the copy is what gets
            // delivered.
            final Intent sent = new Intent(intent);
            if (isPlayer(intent)) {
                later(new Runnable() {
                    @Override
                    public void run() {
                        // A new service is built when none runs or the last one stopped itself,
                        // the same way a fresh start would reach a new instance.
                        if (sPlayer == null || shadowOf(sPlayer.get()).isStoppedBySelf()) {
                            sPlayer = Robolectric.buildService(PlayerService.class, sent).create();
                        }
                        sCommands.add(sent);
                        // The startId counts every delivered start across instances: the third
                        // start gets 3.
                        sPlayer.withIntent(sent).startCommand(0, sCommands.size());
                    }
                });
            }
            // The parent still records the intent, so tests can read it back as the next started
            // service.
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            if (isPlayer(intent)) {
                later(new Runnable() {
                    @Override
                    public void run() {
                        if (sPlayer != null) {
                            // Destroy first, then clear, so the next start builds a new service.
                            sPlayer.destroy();
                            sPlayer = null;
                        }
                    }
                });
            }
            return super.stopService(intent);
        }

        private static boolean isPlayer(Intent intent) {
            return PlayerService.class.getName().equals(intent.getComponent().getClassName());
        }

        /** After the caller, in call order (the service controllers run the looper as they go). */
        private static void later(final Runnable step) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sPending.add(step);
                    if (!sDelivering) {
                        sDelivering = true;
                        for (Runnable next = sPending.poll(); next != null; next = sPending.poll()) {
                            next.run();
                        }
                        sDelivering = false;
                    }
                }
            });
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = ApiStubServer.start(8085);
        TestHost.newProcess();
        // The static state of the previous test is cleared, so the first start builds a new
        // service with startId 1.
        HostServices.sPlayer = null;
        HostServices.sCommands.clear();
        HostServices.sPending.clear();
        HostServices.sDelivering = false;
        // The stream plays 3:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                sMedia = shadow;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Ends the controller thread of a player left playing.
        if (HostServices.sPlayer != null) {
            command(PlayerService.COMMAND_STOP);
        }
        mServer.stop();
    }

    @Test
    public void listenPlaysAndTheMediaInfoScreenFollowsWithoutSeekingUntilTheEnd() throws Exception {
        // A paid login. listen waits until the service plays and the screen shows the 3:20
        // duration.
        login(true);
        final MediaInfoActivity info = listen(101);
        assertEquals(DataSource.toDataSource(AUDIO), sMedia.getDataSource());
        assertEquals("Morning Stretch - Anna Fields", text(info, R.id.textViewMediaName));
        assertEquals("03:20", text(info, R.id.durationView));

        advance(info, 50, "00:50");
        // 50 s of 200 s puts the seek bar at 25. Another 50 s gives 100 of 200, which is 50.
        assertEquals(25, ((SeekBar) info.findViewById(R.id.seekBar)).getProgress());
        advance(info, 50, "01:40");
        assertEquals(50, ((SeekBar) info.findViewById(R.id.seekBar)).getProgress());
        // The progress updates do not feed back into the service as seek commands.
        for (Intent sent : HostServices.sCommands) {
            assertFalse(sent.getIntExtra(PlayerService.KEY_COMMAND, -1) == PlayerService.COMMAND_SEEK);
        }

        // The track plays to its end: the panel goes without the screen being resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.findViewById(R.id.player_view).getVisibility() == View.GONE;
            }
        });
        assertEquals(PlayerService.PlayState.STOP, PlayerService.getState());
    }

    @Test
    public void whileUnpaidListeningShowsTheAccessDialog() throws Exception {
        login(false);
        // The player's own days check holds for free videos too.
        for (long mediaId : new long[] {103, 101}) {
            openInfo(mediaId).findViewById(R.id.listenButton).performClick();
            TestHost.idle();
            assertEquals("No access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Clearing the dialogs makes the next pass read its own dialog.
            ShadowAlertDialog.reset();
        }
        // No start of PlayerService reached the service.
        assertTrue(HostServices.sCommands.isEmpty());
    }

    @Test
    public void thePanelShowsThePlayerAndItsButtonsActOnIt() throws Exception {
        login(true);
        listen(101);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new main screen picks up the running track and shows the panel.
        waitForText(main, R.id.textViewMediaName, "Morning Stretch - Anna Fields");
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_view).getVisibility());
        assertEquals("03:20", text(main, R.id.durationView));

        main.findViewById(R.id.pauseButton).performClick();
        waitForState(PlayerService.PlayState.PAUSE);
        assertFalse(sMedia.isReallyPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playButton).getVisibility());
        main.findViewById(R.id.playButton).performClick();
        waitForState(PlayerService.PlayState.PLAY);
        assertTrue(sMedia.isReallyPlaying());

        // The user taps the bar at a quarter: the player goes to a quarter of 3:20.
        SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
        // x is a quarter of the track inside the padding. For example, with width 400 and padding
        // 20 on each side, x is 20 + 360 / 4 = 110.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Zero seconds pass. The position shown is a quarter of 3:20, which is 00:50.
        advance(main, 0, "00:50");

        main.findViewById(R.id.closeButton).performClick();
        waitForState(PlayerService.PlayState.STOP);
        assertEquals(View.GONE, main.findViewById(R.id.player_view).getVisibility());
        assertFalse(sMedia.isReallyPlaying());
        // The stopped player is released; the next item gets a new one.
        final ShadowMediaPlayer closed = sMedia;
        // The closed player's shadow must reach END, meaning it was released.
        TestHost.waitFor(() -> closed.getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void aStreamThatCannotBeReachedReleasesItsPlayerAndStopsTheService() throws Exception {
        login(true);
        // setDataSource on this stream throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO), new IOException("unreachable"));
        sMedia = null;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a device, a call in a state that does not allow it throws.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            sMedia = shadow;
        });
        openInfo(101).findViewById(R.id.listenButton).performClick();
        // Waits until the player that failed is released.
        TestHost.waitFor(() -> sMedia != null && sMedia.getState() == ShadowMediaPlayer.State.END);
        TestHost.idle();
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(HostServices.sPlayer.get()).isStoppedBySelf());
        assertEquals(PlayerService.PlayState.STOP, PlayerService.getState());
    }

    @Test
    public void theSeekIsAPercentOfTheDurationAndZeroIsIgnored() throws Exception {
        login(true);
        listen(101);
        // Pausing first keeps the position from moving between the two seeks.
        command(PlayerService.COMMAND_PAUSE);
        // 25% of 200000 ms is 50000.
        seek(25);
        assertEquals(50000, sMedia.getCurrentPositionRaw());
        seek(0);
        // A seek to 0 is ignored, so the position stays at 50000.
        assertEquals(50000, sMedia.getCurrentPositionRaw());
    }

    @Test
    public void theNotificationShowsWhileTheAppIsHiddenAndAudioPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        login(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing plays: hiding the app shows nothing.
        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        TestHost.idle();
        assertEquals(0, shadowOf(notifications).size());

        main.start().resume();
        listen(101);
        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        TestHost.idle();
        // While audio plays, hiding the app posts notification 2 with the track title.
        assertEquals("Morning Stretch", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());

        main.restart().start().resume();
        TestHost.idle();
        // Showing the screen again removes notification 2, and playback keeps going.
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(PlayerService.PlayState.PLAY, PlayerService.getState());
    }

    @Test
    public void theVideoPlayerPlaysTheChosenLinkWithItsControllerAndClosesAtTheEnd() throws Exception {
        login(true);
        // Video 106. The second quality item leads to its mobile link.
        MediaInfoActivity info = openInfo(106);
        info.findViewById(R.id.imageView).performClick();
        TestHost.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestHost.idle();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_player_view);
        assertEquals("http://player.vimeo.com/external/90106.mobile.mp4?s=k106m", shadowOf(video).getVideoPath());
        // The VideoView is playing the chosen link.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // When the controls fade out, the action bar goes with them.
        assertTrue(player.getActionBar().isShowing());
        ((MediaControllerCustom) ReflectionHelpers.getField(video, "mMediaController")).hide();
        // Hiding the view's controller through its mMediaController field also hides the action
        // bar.
        assertFalse(player.getActionBar().isShowing());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion closes the player screen.
        assertTrue(player.isFinishing());
    }

    private void login(boolean paid) throws Exception {
        if (paid) {
            // Paid access runs for 30 days: the current epoch seconds plus 2592000.
            mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(30));
        }
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));
    }

    private static MediaInfoActivity openInfo(long mediaId) throws Exception {
        final MediaInfoActivity info = Robolectric.buildActivity(MediaInfoActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), MediaInfoActivity.class).putExtra(MediaInfoActivity.KEY_MEDIA_ID, mediaId))
                .setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-empty title means the screen has loaded its video.
                return info.getTitle().length() > 0;
            }
        });
        return info;
    }

    /** The user taps listen on the video's screen; waits until its audio plays. */
    private static MediaInfoActivity listen(long mediaId) throws Exception {
        MediaInfoActivity info = openInfo(mediaId);
        info.findViewById(R.id.listenButton).performClick();
        waitForState(PlayerService.PlayState.PLAY);
        waitForText(info, R.id.durationView, "03:20");
        return info;
    }

    /** Playback time passes; waits until the panel shows the position. */
    private static void advance(Activity activity, int seconds, String position) throws Exception {
        // Moves the main looper clock. With 0 seconds, only the updates already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitForText(activity, R.id.positionView, position);
    }

    private static void command(int command) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sent with startService, so HostServices delivers it to the running controller or builds
        // a new one.
        app.startService(new Intent(app, PlayerService.class).putExtra(PlayerService.KEY_COMMAND, command));
        // Idle runs the step that HostServices posted.
        TestHost.idle();
    }

    private static void seek(int percent) {
        // The static seekTo takes a percent, which the test above shows is applied to the
        // 200-second duration.
        PlayerService.seekTo(percent, RuntimeEnvironment.getApplication());
        TestHost.idle();
    }

    private static void waitForState(final PlayerService.PlayState state) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the service's static state with the expected one on each poll.
                return PlayerService.getState() == state;
            }
        });
    }

    private static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the TextView until it shows the expected text, because the panel updates
                // asynchronously.
                return text.equals(text(activity, id));
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
