/*
 * Tests of the sync job and of the provider queries behind the lists, run against an API server on
 * port 8085. Tests can extend the server's catalogue with putAuthor and putVideo before syncing.
 * Most tests sync through TestHost and then read the provider back with rows, which joins chosen
 * columns of each row, or with similar and counts built on top of it. After a sync, the base
 * catalogue gives 3 authors, 2 playlists and 6 videos, and the failure tests check that these
 * numbers stay unchanged. Tests that stop the server start a new one on the same port so that
 * stopServer finds one running.
 */
package info.ralvarel.video;

import static info.ralvarel.video.data.MediaProviderMetaData.AUTHORS_URI;
import static info.ralvarel.video.data.MediaProviderMetaData.MEDIA_URI;
import static info.ralvarel.video.data.MediaProviderMetaData.PLAYLISTS_URI;
import static info.ralvarel.video.data.MediaProviderMetaData.SIMILARMEDIA_URI;
import static info.ralvarel.video.data.MediaProviderMetaData.TOTAL_SIZE_URI;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.NotificationService;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;
import info.ralvarel.video.service.syncronization.synchelper.MediaSyncHelper;
import info.ralvarel.video.service.syncronization.synchelper.SyncApiHelper;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sync job as the sync manager runs it against the server stand-in, and the provider queries
 * that the lists read from what it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ApiStubServer mServer;
    private Context mApp;

    @Before
    public void startServer() throws Exception {
        mServer = ApiStubServer.start(8085);
        mApp = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void firstSyncLoadsTheCatalogueAndALaterOneBringsNewVideosNamingHowMany() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        // Days are set to 30 before the sync, and the sync replaces them with the server's answer,
        // 0 here.
        SettingsWrapper.getInstance(mApp).setDays(30);
        assertFalse(TestHost.sync(account).hasError());

        assertEquals(new HashSet<String>(asList("en", "ru")), SettingsWrapper.getInstance(mApp).getSupportedLocales());
        assertEquals(0, SettingsWrapper.getInstance(mApp).getDays());
        // Authors come back sorted by name, and videos in the provider's order with the newest
        // first.
        assertEquals(asList("Anna Fields", "Dr. Lena Brooks", "Mark Olsen"), rows(AUTHORS_URI, "name"));
        assertEquals(new HashSet<String>(asList("Exercise", "Nutrition")), new HashSet<String>(rows(PLAYLISTS_URI, "name")));
        assertEquals(asList("Meal Planning for the Week", "Evening Relaxation", "Vitamins Explained",
                "Core Strength Routine", "Healthy Breakfast Basics", "Morning Stretch"), rows(MEDIA_URI, "name"));
        assertEquals(asList("Core Strength Routine", "Evening Relaxation", "Healthy Breakfast Basics"), similar(101));
        // A first load tells of no new videos.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Two new videos: 107 with two tags and 108 with none.
        mServer.putVideo("en", video(107, "Knee Care", 1, 1, "knees", "stretch"));
        mServer.putVideo("en", video(108, "Desk Breaks", 3, 2));
        assertFalse(TestHost.sync(account).hasError());

        // The two new videos land at positions 2 and 3 of the ordered list.
        assertEquals(asList("Desk Breaks", "Knee Care"), rows(MEDIA_URI, "name").subList(2, 4));
        assertEquals(asList("Core Strength Routine", "Evening Relaxation", "Morning Stretch"), similar(107));
        // The system runs the service the adapter started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification, whose title counts the two videos the second sync brought.
        assertEquals(1, shown.size());
        assertEquals("2 new videos", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void authorsAndVideosComeInBlocksOfAHundred() throws Exception {
        // 150 authors and 150 videos with ids 1000 to 1149 are added, more than one block of 100,
        // so the sync has to request a second block.
        for (int i = 1000; i < 1150; i++) {
            mServer.putAuthor("en", author(i, "Author " + i));
            mServer.putVideo("en", video(i, "Video " + i, i, 1));
        }
        assertFalse(TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD)).hasError());
        // 3 + 150 authors, 2 playlists and 6 + 150 videos, so every block was read.
        assertEquals(asList(153, 2, 156), counts());
    }

    @Test
    public void errorObjectRepliesChangeNoRows() throws Exception {
        assertFalse(TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD)).hasError());
        // A password the server refuses: every reply is {"code": 2}.
        SyncApiHelper api = new SyncApiHelper(mApp, TestHost.USER, "wrong-password");
        MediaSyncHelper media = new MediaSyncHelper(mApp, TestHost.USER, "wrong-password");
        // A refused count reads as 0, and each later request gets an error object; none of these
        // may insert or delete rows.
        assertEquals(0, api.requestAuthorsCount());
        api.requestAuthors(0, 100);
        api.requestPlaylists();
        media.requestMediaInitial(0, 100);
        media.requestMediaUpdate(0, 100);
        // A video the server does not have: detail answers {"code": 1}.
        new MediaSyncHelper(mApp, TestHost.USER, TestHost.PASSWORD).updateMediaItem(999, true);

        // Still the base 3 authors, 2 playlists and 6 videos from the first sync.
        assertEquals(asList(3, 2, 6), counts());
    }

    @Test
    public void aServerThatIsDownLosesNoRowsAndTheSyncReportsAnIoError() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        assertFalse(TestHost.sync(account).hasError());
        mServer.stop();
        // Records the sync flag of each SyncProcessReceiver broadcast, in the order they arrive.
        final List<Boolean> told = new ArrayList<Boolean>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getBooleanExtra("sync", false));
            }
        }, new IntentFilter("SyncProcessReceiver"));

        SyncResult result = TestHost.sync(account);
        // The failure is counted as an I/O error, not as an authentication error.
        assertTrue(result.stats.numIoExceptions > 0);
        assertEquals(0, result.stats.numAuthExceptions);
        assertEquals(asList(3, 2, 6), counts());
        // The screens that wait on a sync are told that it ended.
        assertEquals(asList(true, false), told);
        mServer = ApiStubServer.start(8085); // for stopServer
    }

    @Test
    public void aSuccessObjectInsteadOfAListIsAParseError() throws Exception {
        mServer.stop();
        // A plain HTTP server on the same port answers every path with a success object, so each
        // list request receives an object where it expects an array.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8085), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\": 0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SyncApiHelper api = new SyncApiHelper(mApp, TestHost.USER, TestHost.PASSWORD);
            MediaSyncHelper media = new MediaSyncHelper(mApp, TestHost.USER, TestHost.PASSWORD);
            List<Callable<Void>> requests = asList(
                    () -> { api.requestAuthors(0, 100); return null; },
                    () -> { api.requestPlaylists(); return null; },
                    () -> { media.requestMediaInitial(0, 100); return null; },
                    () -> { media.requestMediaUpdate(0, 100); return null; });
            // Each request must throw ApiParseException; a request that returns normally fails the
            // test.
            for (Callable<Void> request : requests) {
                try {
                    request.call();
                    fail("no parse error");
                } catch (ApiParseException e) {
                    // the sync adapter counts it and the sync ends
                }
            }
        } finally {
            // Stopped with no delay so that the port is free for the server restarted on it.
            server.stop(0);
            mServer = ApiStubServer.start(8085); // for stopServer
        }
    }

    @Test
    public void tagsOfListAndDetailRepliesJoinSimilarVideos() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        TestHost.sync(account);
        // List form, one tag shared twice: 101 counts once; an untagged video has none alike.
        assertEquals(asList("Core Strength Routine", "Morning Stretch"), similar(105));
        assertEquals(new ArrayList<String>(), similar(106));

        // Detail form: a changed video's tag replaces its old ones, and a new video shares both
        // of 101's tags.
        JSONObject changed = video(102, "Healthy Breakfast Basics", 2, 2, "relax");
        // Removing videoLink gives 102 a detail reply without a link.
        changed.remove("videoLink");
        mServer.putVideo("en", changed);
        mServer.putVideo("en", video(107, "Knee Care", 1, 1, "stretch", "morning"));
        // After this sync, 105's list gains 102 and 107. 101's list gains 107 and loses 102, whose
        // old tags were replaced by the single new one.
        TestHost.sync(account);
        assertEquals(asList("Core Strength Routine", "Healthy Breakfast Basics", "Knee Care", "Morning Stretch"),
                similar(105));
        assertEquals(asList("Core Strength Routine", "Evening Relaxation", "Knee Care"), similar(101));
        // Its detail reply has no video link: the rest of the reply is stored and the link stays.
        assertEquals(asList("Healthy Breakfast Basics breakfast-basics"),
                rows(ContentUris.withAppendedId(MEDIA_URI, 102), "fulldescription", "videolink"));
    }

    @Test
    public void listQueriesCountAuthorsAndPlaylistVideosAndSumSizes() throws Exception {
        mServer.putAuthor("en", author(4, "Zoe Quiet"));
        mServer.putVideo("en", video(107, "Knee Care", 1, 1));
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));

        // mediacount counts each author's videos, so the added author with none shows 0.
        assertEquals(asList("Anna Fields 3", "Dr. Lena Brooks 2", "Mark Olsen 2", "Zoe Quiet 0"),
                rows(AUTHORS_URI, "name", "mediacount"));
        // videocount includes video 107 in its playlist's total, raising one playlist from 3 to 4.
        assertEquals(new HashSet<String>(asList("Exercise 4", "Nutrition 3")),
                new HashSet<String>(rows(PLAYLISTS_URI, "name", "videocount")));

        // sizesum is 0 before any size is set; after two rows are updated it is 3000000 + 1500000
        // = 4500000.
        assertEquals(asList("0"), rows(TOTAL_SIZE_URI, "sizesum"));
        // The same ContentValues is reused, so the second put replaces datasize before the second
        // update.
        ContentValues size = new ContentValues();
        size.put("datasize", 3000000);
        mApp.getContentResolver().update(ContentUris.withAppendedId(MEDIA_URI, 101), size, null, null);
        size.put("datasize", 1500000);
        mApp.getContentResolver().update(ContentUris.withAppendedId(MEDIA_URI, 104), size, null, null);
        assertEquals(asList("4500000"), rows(TOTAL_SIZE_URI, "sizesum"));
    }

    @Test
    public void aSyncFillsTheAppsListsAndTheOpenOnesShowItsRows() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        // The activity is opened before the sync, so the open lists must refresh when the
        // provider's rows change.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_authors).performClick();
        waitForText(main, R.id.content_frame, null); // the empty list, loaded before the sync
        TestHost.sync(account);
        waitForText(main, R.id.content_frame, "Anna Fields");

        main.findViewById(R.id.item_video_list).performClick();
        waitForText(main, R.id.content_frame, "Meal Planning for the Week");
        // The popular videos of the last week and of the last 20 days.
        main.findViewById(R.id.item_popular).performClick();
        waitForPage(main, 0, "Meal Planning for the Week");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        waitForPage(main, 1, "Evening Relaxation");

        main.findViewById(R.id.item_playlist).performClick();
        // Each playlist row shows its video count, matched exactly with the double space; adding
        // 107 and syncing moves the open list from 3 to 4.
        waitForText(main, R.id.content_frame, "3  videos");
        mServer.putVideo("en", video(107, "Knee Care", 1, 1));
        TestHost.sync(account);
        waitForText(main, R.id.content_frame, "4  videos");
    }

    /** Waits for the text on the popular screen's page at this position. */
    private static void waitForPage(final MainActivity main, final int position, final String text) throws Exception {
        // The page is found by the tag that FragmentPagerAdapter gives its fragments,
        // android:switcher, pager id, position, and the check stays false until that fragment has
        // a view.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                        .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
                return page != null && page.getView() != null && TestHost.texts(page.getView()).contains(text);
            }
        });
    }

    /** Waits for the text under that view; for a null text, for its list to have an adapter. */
    private static void waitForText(final MainActivity main, final int viewId, final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = main.findViewById(viewId);
                return text == null ? ((ListView) view.findViewById(R.id.listView)).getAdapter() != null
                        : TestHost.texts(view).contains(text);
            }
        });
    }

    /**
     * An author with the fields the server's author replies carry, with every text and image field
     * left empty.
     */
    private static JSONObject author(long id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("shortText", "").put("text", "")
                .put("imageT", "").put("imageL", "");
    }

    /** A video in the data file's form, its author and playlist by id. */
    private static JSONObject video(long id, String name, long authorId, long playlistId, String... tags)
            throws Exception {
        // text repeats the name, which is what fulldescription shows after a detail sync. date is
        // a fixed base plus the id, so a higher id gives a later date.
        return new JSONObject().put("id", id).put("name", name).put("shortText", name).put("text", name)
                .put("imageLink", "v" + id + ".png").put("videoLink", "video-" + id).put("visitsCount", 1)
                .put("downloadCount", 0).put("authorId", authorId).put("duration", "12:00")
                .put("date", 1711000000 + id).put("typeId", playlistId).put("rating", 0).put("siteRating", 4.0)
                .put("audioLink", "").put("premium", 0).put("tags", new JSONArray(asList(tags)));
    }

    /** Sorted names of the videos sharing a tag with this one, as MediaInfoActivity asks for them. */
    private List<String> similar(long id) {
        // Sorted, so the assertions do not depend on the provider's order for similar videos.
        List<String> names = rows(ContentUris.withAppendedId(SIMILARMEDIA_URI, id), "name");
        Collections.sort(names);
        return names;
    }

    /** The numbers of authors, playlists and videos the lists read. */
    private List<Integer> counts() {
        // Each count is the number of rows the list query returns, not a count the provider
        // computes.
        return asList(rows(AUTHORS_URI, "name").size(), rows(PLAYLISTS_URI, "name").size(), rows(MEDIA_URI, "name").size());
    }

    /** Each row's values of these columns, joined by spaces, in the provider's order. */
    private List<String> rows(Uri uri, String... columns) {
        // The similar-media query gets the list projection, as MediaInfoActivity passes it; every
        // other URI gets a null projection, which returns all columns.
        String[] projection = uri.getPath().startsWith("/similarmedia") ? ProjectionConstants.MEDIA_LIST_PROJECTION : null;
        Cursor cursor = mApp.getContentResolver().query(uri, projection, null, null, null);
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // Values are read as strings, so numbers come back as text, such as 4500000 for a
                // size sum.
                row.append(row.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
