/*
 * Robolectric tests that drive downloads end to end. Each test logs in against a local API server,
 * queues downloads from the video screen, a playlist's context menu or the app's download helper,
 * and then plays the system's part by editing the recorded DownloadManager requests and sending
 * the completion broadcast. The outcome is read from three places: the downloads tab, the media
 * provider row through state(), and the intents or players the app starts. setUp must run first,
 * because every helper relies on mServer and mApp. The HostDownloadManager shadow is in force for
 * every test through @Config.
 */
package info.ralvarel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.activities.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.HostDownloadManager.class)
public class DownloadsTest {
    /**
     * These are item positions in the quality dialog, passed to clickOnItem: 0 is the first item
     * and 1 the second. The asserted links show that HQ picks the hd file and LQ the mobile one.
     * Two finished files of SIZE bytes come to 2 × 786432 = 1572864 bytes, which the settings
     * screen shows as "1.5 MB".
     */
    private static final int HQ = 0, LQ = 1;
    /** A downloaded file's bytes: three quarters of a megabyte. */
    private static final int SIZE = 786432;
    /**
     * The local API server on port 8085. It is started fresh for each test and stopped after it.
     * The audio link asserted in the listen step points at the same port.
     */
    private ApiStubServer mServer;
    private Application mApp;

    /**
     * Robolectric's DownloadManager, answering as the device's does where the recorder does not:
     * the local file name of a download and its byte counts read as ints.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Wraps the recorded cursor, so every column except the two below reads exactly as
         * Robolectric stores it.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the status column is read as a native int. Any other int read goes
                    // through getLong and is narrowed, so size columns such as a total of 2097152
                    // reach the app as ints.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS)
                            ? super.getInt(column) : (int) getLong(column);
                }

                @Override
                public String getString(int column) {
                    // Only the local file name column is replaced. Other string columns pass
                    // through unchanged.
                    if (column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return super.getString(column);
                    }
                    // Looks up the request for this row's COLUMN_ID and answers its destination
                    // path. This is the same path complete() writes the file to, so the app finds
                    // the file the test created.
                    return request(getLong(getColumnIndex(DownloadManager.COLUMN_ID))).getDestination().getPath();
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is running before the new process is set up. mApp is read afterwards, and the
        // helpers use it for strings, broadcasts and the content resolver.
        mServer = ApiStubServer.start(8085);
        TestHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Releases port 8085 so the next test's setUp can start a server on it again.
        mServer.stop();
    }

    @Test
    public void oneVideoIsRequestedShownWithItsProgressMarkedDownloadedAndPlaysFromItsFile() throws Exception {
        // An unpaid login is enough here. The LQ choice gives the mobile link asserted next.
        login(false);
        long id = requestFromInfoScreen(101, LQ);
        assertEquals("http://player.vimeo.com/external/90101.mobile.mp4?s=k101m", link(101));
        assertEquals("Morning Stretch", request(id).getTitle());

        // The device reports a quarter done.
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        // The download is 2 MiB in total with 512 KiB received: 524288 / 2097152 = 25%. The
        // caption shows 0.5 of 2.0 MB.
        request(id).setTotalSize(2 * 1024 * 1024);
        request(id).setBytesSoFar(512 * 1024);
        ListView list = openDownloadsTab();
        View row = rowOf(list, "Morning Stretch");
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloadBlock).getVisibility());
        // The percent is polled, not read once, because the row may fill in after the list is
        // first drawn.
        waitForText(row, R.id.downloadPercent, "25%");
        assertEquals("0.5/2.0MB", text(row, R.id.downloadCaption));

        File file = complete(id, DownloadManager.STATUS_SUCCESSFUL);
        // After success the row reads: downloaded 1, downloading id cleared to 0, the file's path,
        // and SIZE bytes.
        assertEquals("1 0 " + file.getPath() + " " + SIZE, state(101));

        // Now the video plays from its file.
        MediaInfoActivity info = openInfo(101);
        info.findViewById(R.id.imageView).performClick();
        Intent player = shadowOf(info).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        VideoView video = (VideoView) Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get()
                .findViewById(R.id.video_player_view);
        assertEquals(file.getPath(), shadowOf(video).getVideoPath());
    }

    @Test
    public void aPlaylistQueuesEachVideoNotYetDownloadedOnce() throws Exception {
        // A paid login. The assertions show that the "Exercise" playlist holds videos 101, 103 and
        // 105.
        login(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_playlist).performClick();
        TestHost.idle();
        ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listView);
        downloadPlaylist(rowOf(list, "Exercise"), HQ);
        // One request per video: three, all with hd links because HQ was chosen.
        assertEquals(3, downloads().getRequestCount());
        assertEquals("http://player.vimeo.com/external/90101.hd.mp4?s=k101hd", link(101));
        assertEquals("http://player.vimeo.com/external/90103.hd.mp4?s=k103hd", link(103));
        assertEquals("http://player.vimeo.com/external/90105.hd.mp4?s=k105hd", link(105));

        // Asked again, it queues nothing twice; a failed download goes back to not downloaded
        // and is queued again, alone.
        downloadPlaylist(rowOf(list, "Exercise"), LQ);
        // Asking again with LQ adds nothing, because all three rows already have a download under
        // way.
        assertEquals(3, downloads().getRequestCount());
        complete(downloadId(101), DownloadManager.STATUS_SUCCESSFUL);
        complete(downloadId(103), DownloadManager.STATUS_FAILED);
        // A failure resets the row to not downloaded, with no id, a null path and size 0.
        assertEquals("0 0 null 0", state(103));
        downloadPlaylist(rowOf(list, "Exercise"), LQ);
        // Only 103 is queued again. 101 finished and 105 is still queued, so the count goes from 3
        // to 4.
        assertEquals(4, downloads().getRequestCount());
        assertEquals("http://storage.media-host.example/video/360p/90103.mp4", link(103));
    }

    @Test
    public void theDownloadsTabCancelsOnConfirmationListensAndDeletes() throws Exception {
        // Video 101 is finished and 105 is running, so the tab starts with two rows.
        login(true);
        File file = complete(queue(101), DownloadManager.STATUS_SUCCESSFUL);
        long running = queue(105);
        request(running).setStatus(DownloadManager.STATUS_RUNNING);
        final ListView list = openDownloadsTab();

        // Cancel asks first: "No" keeps the download, "Yes" ends it.
        rowOf(list, "Evening Relaxation").findViewById(R.id.overlay_icon).performClick();
        // The cancel icon opens a confirmation dialog before anything is removed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel this download?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Tasks are drained after each answer, so the request check sees the outcome of any
        // background work.
        drainTasks();
        assertNotNull(downloads().getRequest(running));
        rowOf(list, "Evening Relaxation").findViewById(R.id.overlay_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drainTasks();
        // Confirming removes the recorded request and resets the row, the same way a failure does.
        assertNull(downloads().getRequest(running));
        assertEquals("0 0 null 0", state(105));
        // Only the finished download stays listed.
        waitForRows(list, 1);

        chooseFromContextMenu(rowOf(list, "Morning Stretch"), mApp.getString(R.string.context_menu_listen));
        Intent play = shadowOf(mApp).getNextStartedService();
        // "Listen" on a downloaded video starts PlayerService with the play command and the
        // server's audio stream, not the local file.
        assertEquals(PlayerService.COMMAND_PLAY, play.getIntExtra(PlayerService.KEY_COMMAND, -1));
        assertEquals("http://127.0.0.1:8085/audio/90101.mp3", play.getStringExtra(PlayerService.KEY_URI));

        chooseFromContextMenu(rowOf(list, "Morning Stretch"), mApp.getString(R.string.context_menu_delete));
        drainTasks();
        assertFalse(file.exists());
        // Delete differs from a failed download: downloading becomes -1 and the path is empty,
        // which is why there are two spaces in the string.
        assertEquals("0 -1  0", state(101));
        waitForRows(list, 0);
    }

    @Test
    public void settingsClearDeletesEveryDownloadedFileOnAFreshInstall() throws Exception {
        // Both files are finished before the screen opens, so the settings counts include them.
        login(false);
        File first = complete(queue(101), DownloadManager.STATUS_SUCCESSFUL);
        File second = complete(queue(105), DownloadManager.STATUS_SUCCESSFUL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_settings).performClick();
        View settings = main.findViewById(R.id.content_frame);
        waitForText(settings, R.id.videoCountView, "2");
        // Two files of 786432 bytes each make 1572864 bytes, which is 1.5 × 1048576, shown as "1.5
        // MB".
        waitForText(settings, R.id.memoryUsedView, "1.5 MB");

        Menu menu = shadowOf(main).getOptionsMenu();
        // The clear item must be visible before it is triggered through its id.
        assertTrue(menu.findItem(R.id.clear).isVisible());
        menu.performIdentifierAction(R.id.clear, 0);
        waitForText(settings, R.id.videoCountView, "0");
        waitForText(settings, R.id.memoryUsedView, "0.0 MB");
        assertFalse(first.exists());
        assertFalse(second.exists());
        // After the clear, a row reads the same as after a single delete.
        assertEquals("0 -1  0", state(101));
    }

    @Test
    public void cancelActsOnlyOnARunningDownloadAndDeleteKeepsTheRowWhenTheFileIsMissing() throws Exception {
        login(false);
        long pending = queue(105);
        // The request is left pending, not running.
        request(pending).setStatus(DownloadManager.STATUS_PENDING);
        // cancelDownload on a pending download leaves both the request and the row's id in place.
        DownloadHelper.getInstance(mApp).cancelDownload(pending);
        drainTasks();
        assertNotNull(downloads().getRequest(pending));
        assertEquals("0 " + pending + " null 0", state(105));

        // The file is removed before deleteBlocking runs, so the call finds no file.
        File file = complete(queue(101), DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(file.delete());
        DownloadHelper.getInstance(mApp).deleteBlocking(101, file.getPath());
        // With the file missing, the row keeps reading as downloaded with its old path and size.
        assertEquals("1 0 " + file.getPath() + " " + SIZE, state(101));
    }

    /** Long press on the playlist, "Download", then the quality; waits until the request has run. */
    private void downloadPlaylist(View row, int quality) throws Exception {
        // The playlist's context menu leads to the quality dialog. The quality value is the item
        // position clicked there.
        chooseFromContextMenu(row, mApp.getString(R.string.context_menu_download));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quality);
        drainTasks();
    }

    /** Waits for the app's AsyncTasks: on the serial executor, a task queued after them ends after them. */
    private static void drainTasks() throws Exception {
        // The main looper is idled first, so tasks posted from the UI are handed to the executor
        // before the empty task.
        TestHost.idle();
        // AsyncTask.execute runs on the serial executor. Waiting on this no-op task therefore
        // waits for every task queued before it, and get throws a TimeoutException after 10
        // seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        // A second idle runs the onPostExecute callbacks that the finished tasks posted back to
        // the main thread.
        TestHost.idle();
    }

    /** A download queued as the download dialog queues it; answers its id. */
    private long queue(long mediaId) throws Exception {
        // Calls the helper directly, without any screen. drainTasks then lets the request reach
        // DownloadManager before the id is read from the row.
        DownloadHelper.getInstance(mApp).downloadRequest(mediaId, true);
        drainTasks();
        return downloadId(mediaId);
    }

    /**
     * Polls the adapter count, because the list reloads after the provider changes.
     */
    private static void waitForRows(final ListView list, final int count) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    /**
     * Polls a TextView under root until it shows text, for values that are filled in
     * asynchronously.
     */
    private static void waitForText(final View root, final int id, final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(root, id));
            }
        });
    }

    private static void chooseFromContextMenu(View row, String label) {
        // The long press must be handled, or the test fails here. The context menu appears as the
        // latest AlertDialog.
        assertTrue(row.performLongClick());
        TestHost.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their toString against the resource label. The first match is
            // clicked and the method returns.
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                TestHost.idle();
                return;
            }
        }
        // Reached only when no item has the label.
        throw new AssertionError("no " + label + " in the menu");
    }

    private void login(boolean paid) throws Exception {
        if (paid) {
            // Sets paid access to run 30 days from now, in epoch seconds: the current seconds plus
            // 2592000.
            mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(30));
        }
        // Adds the account and waits for the sync that follows, so the media rows exist before the
        // test goes on.
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));
    }

    private MediaInfoActivity openInfo(long mediaId) throws Exception {
        final MediaInfoActivity info = Robolectric.buildActivity(MediaInfoActivity.class,
                new Intent(mApp, MediaInfoActivity.class).putExtra(MediaInfoActivity.KEY_MEDIA_ID, mediaId)).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-empty title means the screen has loaded its video.
                return info.getTitle().length() > 0;
            }
        });
        return info;
    }

    /** The user taps download on the video's screen and picks a quality; answers the download id. */
    private long requestFromInfoScreen(long mediaId, int quality) throws Exception {
        openInfo(mediaId).findViewById(R.id.downloadButton).performClick();
        // Idle so the quality dialog is shown before clickOnItem reads the latest dialog.
        TestHost.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quality);
        drainTasks();
        return downloadId(mediaId);
    }

    /** The device ends the download: on success its file is there; then the broadcast. */
    private File complete(long id, int status) throws Exception {
        // The path comes from the request's destination, the same path HostDownloadManager reports
        // as the local file name.
        File file = new File(request(id).getDestination().getPath());
        // Only a success writes SIZE zero bytes and records the total. On failure the returned
        // File does not exist.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[SIZE]);
            out.close();
            request(id).setTotalSize(SIZE);
        }
        // The status is set after the file exists, so the broadcast's receiver sees both together.
        request(id).setStatus(status);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idle so the registered receiver handles the broadcast before the caller asserts.
        TestHost.idle();
        return file;
    }

    private ListView openDownloadsTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_my_video).performClick();
        TestHost.idle();
        Fragment container = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives page 0, the
        // downloads list.
        Fragment downloads = container.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        return (ListView) downloads.getView().findViewById(R.id.listView);
    }

    private static View rowOf(final ListView list, final String name) throws Exception {
        // A one-slot array lets the anonymous Callable hand the row back.
        final View[] row = new View[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only rows that are currently laid out as children are scanned. If names repeat,
                // the last matching child wins.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (name.equals(text(list.getChildAt(i), R.id.textViewName))) {
                        row[0] = list.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ShadowDownloadManager downloads() {
        // Shadow of the application's DownloadManager. Because of @Config, its queries go through
        // HostDownloadManager.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private String link(long mediaId) {
        // The link that the app gave DownloadManager for this video's current download.
        return request(downloadId(mediaId)).getUri().toString();
    }

    private static ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    /** The video's downloaded, downloading, videopath and datasize columns. */
    private String state(long mediaId) {
        // Reads one provider row, by id, in a fixed column order.
        Cursor c = mApp.getContentResolver().query(ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, mediaId),
                new String[] {"downloaded", "downloading", "videopath", "datasize"}, null, null, null);
        c.moveToFirst();
        // String concatenation turns a SQL null path into "null". For example, a failed download
        // reads "0 0 null 0".
        String state = c.getInt(0) + " " + c.getLong(1) + " " + c.getString(2) + " " + c.getLong(3);
        c.close();
        return state;
    }

    private long downloadId(long mediaId) {
        // The second field is the downloading column: "0 7 null 0" gives 7. An empty path only
        // adds an empty field later in the string.
        return Long.parseLong(state(mediaId).split(" ")[1]);
    }
}
