/*
 * Plays one audio stream at a time through a MediaPlayer, driven by command intents sent to
 * onStartCommand; the static helpers build those intents. A play command stores the track's name
 * and author, then a worker thread either prepares a new player from the URI or resumes a paused
 * one, and runs startController. startController broadcasts duration, position, name and author
 * every 500 ms while the track plays. Pause, stop, seek and refresh act on that same player from
 * the main thread. The static state and nowPlaying are read by other code, and a foreground
 * notification is shown or removed on request.
 */
package info.ralvarel.video.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.InteractActivity;
import info.ralvarel.video.ui.activities.MainActivity;

import java.io.IOException;

public class PlayerService extends Service {
    final String LOG_TAG = "Player";
    /**
     * Created on the worker thread, but read and changed both there and by commands on the main
     * thread.
     */
    MediaPlayer mediaPlayer;
    NotificationCompat.Builder mBuilder;
    PendingIntent stopIntentPending, playIntentPending, pauseIntentPending;
    /**
     * These defaults stay until a play command brings a non-empty name or author. A later play
     * without them keeps the previous track's values.
     */
    String mName = "Media", mAuthor = "";
    /**
     * Static, so callers can read it through getState without binding, and it outlives one service
     * instance.
     */
    private static PlayState state = PlayState.STOP;

    /**
     * Set true when playback starts and false on stop or at the end of a track; pausing leaves it
     * true.
     */
    public static boolean nowPlaying = false;

    /**
     * Resumes the paused player; the uri is passed along but is only used when a new player is
     * built.
     */
    private void play(String item) {
        startControllerThread(false, item);
    }

    public final static String KEY_COMMAND = "Command";
    public final static String KEY_URI = "Uri";
    public final static String KEY_NAME = "Name";
    public final static String KEY_AUTHOR = "Author";
    public final static String KEY_SEEK = "Seek";

    public static final int COMMAND_PLAY = 0;
    public static final int COMMAND_PAUSE = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_SEEK = 3;
    public static final int COMMAND_SHOW_N = 4;
    public static final int COMMAND_HIDE_N = 5;
    public static final int COMMAND_REFRESH = 6;

    public enum PlayState {PLAY, PAUSE, STOP}

    public static PlayState getState() {
        return state;
    }

    public static void showNotification(Context context) {       //показать уведомление плеера
        context.startService(new Intent(context, PlayerService.class).putExtra(KEY_COMMAND, COMMAND_SHOW_N));
    }

    public static void hideNotification(Context context) {       //скрыть уведомление плеера
        context.startService(new Intent(context, PlayerService.class).putExtra(KEY_COMMAND, COMMAND_HIDE_N));
    }

    /**
     * A null uri does nothing, so a play intent without KEY_URI neither starts nor resumes
     * playback.
     */
    private void playNew(String item) {
        if (item != null) {
            startControllerThread(true, item);
        }
    }

    /**
     * prepare() blocks on network, so it runs off the main thread. If it fails, the player is
     * released and the service stops, as nothing can be played.
     */
    private void startControllerThread(final boolean isnew, final String uri) {
        // The thread also runs for a resume, because startController blocks in its polling loop
        // until playback stops.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isnew) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(uri);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "cant prepare");
                        e.printStackTrace();
                        mediaPlayer.release();
                        stopSelf();
                        return;
                    }
                }
                startController();
            }
        }).start();
    }

    /**
     * The notification takes the current mName and mAuthor, is ongoing so it cannot be swiped
     * away, and opens MainActivity when tapped.
     */
    private void startFgNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        pauseIntentPending = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder =                                     //Создание уведомления
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notifications_icon)
                        .setContentTitle(mName)
                        .setContentText(mAuthor)
                        .setShowWhen(false)
                        .setOngoing(true);
        mBuilder.setContentIntent(pauseIntentPending);
        // Id 2 keeps this service in the foreground; COMMAND_HIDE_N removes both the foreground
        // state and the notification.
        startForeground(2, mBuilder.build());
    }

    private void hideFgNotification() {
        stopForeground(true);
    }

    /**
     * Runs on the worker thread and returns only when isPlaying turns false: after a pause, after
     * a STOP reset, or when the track ends.
     */
    private void startController() {
        mediaPlayer.start();
        nowPlaying = true;
        state = PlayState.PLAY;
        while (mediaPlayer.isPlaying()) {
            sendRefreshToActivity();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After a pause the loop exits with state PAUSE, so the service stays alive; a STOP
        // command has already stopped it, so only a natural end of the track reaches this, and
        // it leaves the state STOP as the STOP command does and tells the screens, which hide
        // the panel.
        if (state == PlayState.PLAY) {   // Это условие нужно, чтобы повторно не запускать блок,
            stopForeground(true);        // который отработал для остановки
            nowPlaying = false;
            state = PlayState.STOP;
            sendRefreshToActivity();
            stopSelf();
        }
        // Stopped by a STOP command or at the end: this thread is the player's last user, and
        // the next item gets a new player.
        if (state == PlayState.STOP) {
            mediaPlayer.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without KEY_COMMAND is handled as STOP.
        int command = intent.getIntExtra(KEY_COMMAND, COMMAND_STOP);
        switch (command) {
            case COMMAND_PLAY:
                String uri = intent.getStringExtra(KEY_URI);
                if (!TextUtils.isEmpty(intent.getStringExtra(KEY_NAME))) {
                    mName = intent.getStringExtra(KEY_NAME);
                }
                if (!TextUtils.isEmpty(intent.getStringExtra(KEY_AUTHOR))) {
                    mAuthor = intent.getStringExtra(KEY_AUTHOR);
                }
                // Resume happens only when a player exists and the state is PAUSE. After a stop or
                // a finished track the state is STOP, so the uri is played on a new player.
                if (mediaPlayer == null || state != PlayState.PAUSE) {
                    playNew(uri);
                } else {
                    play(uri);
                }
                break;
            case COMMAND_STOP:
                if (mediaPlayer != null) {
                    // reset ends playback, so the worker loop sees isPlaying false; with state
                    // STOP that thread then releases the player.
                    mediaPlayer.reset();
                    stopForeground(true);
                    nowPlaying = false;
                    state = PlayState.STOP;
                    stopSelf();
                }
                break;
            case COMMAND_PAUSE:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The state is set before pausing so that the worker loop, once it exits, sees
                    // PAUSE and keeps the player for a resume.
                    state = PlayState.PAUSE;
                    mediaPlayer.pause();
                    sendRefreshToActivity();
                }
                break;
            case COMMAND_SEEK:
                // The seek value is a percentage of the duration. The default -1 and 0 are both
                // ignored. For example, 25 on a 200000 ms track seeks to 200000 * 25 / 100 = 50000
                // ms.
                int seek = intent.getIntExtra(KEY_SEEK, -1);
                if (seek > 0) {
                    int seekvalue = (mediaPlayer.getDuration() * seek) / 100;
                    mediaPlayer.seekTo(seekvalue);
                }
                break;
            case COMMAND_SHOW_N:
                startFgNotification();
                break;
            case COMMAND_HIDE_N:
                hideFgNotification();
                break;
            case COMMAND_REFRESH:
                sendRefreshToActivity();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Sent through LocalBroadcastManager under the action "PlayerReceiver", so only receivers
     * registered for it in this app get duration and position, both in milliseconds.
     */
    private void sendRefreshToActivity() {
        Intent intentRefresh = new Intent("PlayerReceiver");
        intentRefresh.putExtra("Duration", mediaPlayer.getDuration());
        intentRefresh.putExtra("Position", mediaPlayer.getCurrentPosition());
        intentRefresh.putExtra("MediaName", mName);
        intentRefresh.putExtra("Author", mAuthor);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRefresh);
    }

    /**
     * The seek value is a percentage of the track length, as handled by COMMAND_SEEK.
     */
    public static void seekTo(int seek, Context context) {
        Intent playIntent = new Intent(context, PlayerService.class);
        playIntent.putExtra(PlayerService.KEY_SEEK, seek);
        playIntent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_SEEK);
        context.startService(playIntent);
    }

    /**
     * Plays only when the device is online and settings report more than zero days; otherwise it
     * shows an access error dialog or a toast. One intent is reused: it is first sent with STOP to
     * end the current track, then the service is stopped, then the intent is sent again with the
     * command overwritten to PLAY.
     */
    public static void startPlayTask(MediaItem media, Context context) {
        if (Utils.isOnline()) {
            if (SettingsWrapper.getInstance(context).getDays() > 0) {
                Intent playIntent = new Intent(context, PlayerService.class);
                playIntent.putExtra(PlayerService.KEY_NAME, media.getName());
                playIntent.putExtra(PlayerService.KEY_AUTHOR, media.getAuthorName());
                playIntent.putExtra(PlayerService.KEY_URI, media.getAudioPath());
                context.startService(playIntent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_STOP));
                context.stopService(playIntent);
                context.startService(playIntent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_PLAY));
            } else {
                InteractActivity.errorDialog(context, context.getString(R.string.access_dialog_title),
                        context.getString(R.string.access_dialog_test));
            }
        } else {
            Toast.makeText(context, context.getString(R.string.inet_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same stop, stop-service, play sequence for an audio item, but without the online and days
     * checks.
     */
    public static void startPlayTask(AudioItem item, Context context) {
        Intent playIntent = new Intent(context, PlayerService.class);
        playIntent.putExtra(PlayerService.KEY_NAME, item.getName());
        playIntent.putExtra(PlayerService.KEY_AUTHOR, item.getAuthorName());
        playIntent.putExtra(PlayerService.KEY_URI, item.getAudioPath());
        context.startService(playIntent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_STOP));
        context.stopService(playIntent);
        context.startService(playIntent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_PLAY));
    }
}
