/*
 * Robolectric tests that drive the app's catalogue screens against a local stub API server: the
 * main menu, the newest and popular video lists, the media info screen with voting, playback and
 * downloads, and the authors, playlists and favourites screens. Before every test JUnit runs the
 * setup, which starts a fresh TestHost process, a server on port 8085, a signed-in account and one
 * sync, so activities open onto a filled catalogue. Tests that change server data sync again
 * before looking. Loaders fill lists in the background, so each check clicks through helpers that
 * call TestHost.idle, or polls with TestHost.waitFor until a list holds the expected number of
 * items or a view shows a text. The private helpers at the end find the content fragment, pager
 * pages by tag, lists, cursor names and dialog entries.
 */
package info.ralvarel.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.AuthorActivity;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.activities.PurchActivity;
import info.ralvarel.video.ui.activities.VideoPlayerActivity;
import info.ralvarel.video.ui.fragments.AuthorsListFragment;
import info.ralvarel.video.ui.fragments.FavouritesContainerFragment;
import info.ralvarel.video.ui.fragments.MediaContainerFragment;
import info.ralvarel.video.ui.fragments.MediaPopularListFragment;
import info.ralvarel.video.ui.fragments.PlaylistsFragment;
import info.ralvarel.video.ui.fragments.PopularContainerFragment;
import info.ralvarel.video.ui.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The catalogue screens, each from a signed-in account with a synced catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CatalogueTest {
    /**
     * Titles of the six seeded videos, each named after its id: openInfo(101) shows V101, and a
     * click on V106's header card opens id 106.
     */
    static final String V106 = "Meal Planning for the Week", V105 = "Evening Relaxation", V104 = "Vitamins Explained",
            V103 = "Core Strength Routine", V102 = "Healthy Breakfast Basics", V101 = "Morning Stretch";
    /**
     * Started fresh in the setup and stopped after the test; tests also use it to change or read
     * server-side data.
     */
    private ApiStubServer mServer;
    /**
     * Kept for the later syncs and for the refused-vote case, which swaps this account's auth
     * token.
     */
    private Account mAccount;

    @Before
    public void signInAndSync() throws Exception {
        TestHost.newProcess();
        // The port must match the one in the audio URI that the paid-user test expects.
        mServer = ApiStubServer.start(8085);
        mAccount = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        // Without this first sync the lists would stay empty, and every list(..., count) wait
        // would time out.
        TestHost.sync(mAccount);
    }

    @After
    public void stopServer() {
        // Stopping here lets the next test start its own server on the same port.
        mServer.stop();
    }

    @Test
    public void menuEntriesOpenTheirScreensMarkedAndTheInfoTexts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three arrays below run in parallel: index i of each names a menu entry, its menu
        // text and the screen it must open.
        int[] entries = {R.id.item_playlist, R.id.item_popular, R.id.item_my_video, R.id.item_authors,
                R.id.item_settings, R.id.item_video_list};
        int[] texts = {R.id.playlistText, R.id.popularText, R.id.myvideoText, R.id.authorText,
                R.id.settingsText, R.id.videoListText};
        Class<?>[] screens = {PlaylistsFragment.class, PopularContainerFragment.class,
                FavouritesContainerFragment.class, AuthorsListFragment.class, SettingsFragment.class,
                MediaContainerFragment.class};
        // A marked menu text is recognised by this colour alone.
        int red = main.getResources().getColor(R.color.menu_red_color);
        for (int i = 0; i < entries.length; i++) {
            click(main.findViewById(entries[i]));
            assertTrue(screens[i].isInstance(content(main)));
            for (int j = 0; j < texts.length; j++) {
                // Only the text of the entry just clicked may be red; for example, at i = 2 only
                // myvideoText is red and the other five are not.
                assertEquals(i == j, ((TextView) main.findViewById(texts[j])).getCurrentTextColor() == red);
            }
        }
        click(main.findViewById(R.id.item_da_life));
        assertTrue(TestHost.texts(content(main).getView()).contains(main.getString(R.string.ralvarel_about_text)));
        click(main.findViewById(R.id.mplan));
        assertTrue(TestHost.texts(content(main).getView()).contains(main.getString(R.string.mplan_about_text)));
        // The audio entry stays hidden, and R.id.button starts the purchase screen instead of
        // replacing the content.
        assertEquals(View.GONE, main.findViewById(R.id.item_audio).getVisibility());
        click(main.findViewById(R.id.button));
        assertEquals(PurchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void daysCounterShowsTheStoredDaysInTheirColours() throws Exception {
        // Paid until 45 days and one hour from now; the extra hour keeps the whole-day count at 45
        // while seconds pass before the screen reads it.
        mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + 45 * 86400 + 3600);
        // The new paid date reaches the app only through a sync.
        TestHost.sync(mAccount);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView days = (TextView) main.get().findViewById(R.id.daysNumView);
        // Colour resource ids, not colour values; assertDays resolves them against the view's
        // resources.
        int grey = R.color.color_days_grey, red = R.color.color_days_red, blue = R.color.color_days_blue,
                green = R.color.color_days_green;
        // Three digits, each with its own colour: 45 gives grey, blue, blue.
        assertDays(days, "045", grey, blue, blue);
        // The stored days are set directly, and pause/resume makes the screen read them again.
        SettingsWrapper.getInstance(main.get()).setDays(7);
        main.pause().resume();
        // Seven days shows as 007 with a red last digit.
        assertDays(days, "007", grey, grey, red);
        SettingsWrapper.getInstance(main.get()).setDays(75);
        main.pause().resume();
        assertDays(days, "075", grey, green, green);
        SettingsWrapper.getInstance(main.get()).setDays(1200);
        main.pause().resume();
        // 1200 days is shown as 999, all green.
        assertDays(days, "999", green, green, green);
    }

    @Test
    public void videoListShowsNewestFirstUnderTheHeaderCardAndThePopularTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 0 of the content pager, which holds six catalogue videos once its loader has run.
        ListView news = list(page(content(main), 0), 6);
        assertEquals(asList(V106, V105, V104, V103, V102, V101), names(news));
        // Child 0 is the header card, so the newest video shows there as well as in the first row.
        assertTrue(TestHost.texts(news.getChildAt(0)).contains(V106));
        click(news.getChildAt(0));
        // The click opens the info screen with the header's id, 106.
        assertEquals(106, shadowOf(main).getNextStartedActivity().getLongExtra(MediaInfoActivity.KEY_MEDIA_ID, 0));
        // A newer video takes the header, and its preview is taken from its own video.
        putVideo(109, "Today's Talk", System.currentTimeMillis() / 1000, 1.0);
        TestHost.sync(mAccount);
        // The header card shows the new video after a sync, without the list being reopened.
        TestHost.waitFor(() -> TestHost.texts(news.getChildAt(0)).contains("Today's Talk"));
        // Loader 0 of page 0 must come to hold a URI built from id 109, so the header preview
        // follows the header video.
        TestHost.waitFor(() -> "http://storage.media-host.example/video/1080p/v109.mp4".equals(
                ReflectionHelpers.getField(page(content(main), 0).getLoaderManager().getLoader(0), "mUri")));
        // The popular tab ranks the whole catalogue by the site's rating.
        assertTrue(TestHost.texts(content(main).getView()).contains(main.getString(R.string.viewpager_polular)));
        // Seven items ordered by site rating; the new video, rated 1.0, comes last.
        assertEquals(asList(V103, V105, V101, V104, V102, V106, "Today's Talk"), names(list(swipe(content(main), 1), 7)));
    }

    @Test
    public void popularScreenRanksTheWeekTheMonthAndAllTime() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Three days old, so it falls inside both the week and the twenty-day span.
        putVideo(107, "This Week's Walk", now - 3 * 86400, 4.0);
        // Twelve days old: outside the week, inside the twenty-day span, and rated highest.
        putVideo(108, "This Month's Run", now - 12 * 86400, 4.9);
        TestHost.sync(mAccount);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.item_popular));
        // The catalogue's own 106 is two days old and 105 ten.
        assertEquals(asList("This Week's Walk", V106), names(list(swipe(content(main), 0), 2)));
        // Twenty-day tab: 105 at ten days old now joins, ranked by site rating.
        assertEquals(asList("This Month's Run", V105, "This Week's Walk", V106), names(list(swipe(content(main), 1), 4)));
        // All-time tab holds all eight videos; only the first three are checked.
        assertEquals(asList("This Month's Run", V103, V105), names(list(swipe(content(main), 2), 8)).subList(0, 3));
    }

    @Test
    public void popularPeriodsEndNowAndStartAWeekTwentyDaysOrEverBefore() {
        // Spans in milliseconds for periods 0 and 1; period 2 has no span.
        long[] spans = {7L * 86400000, 20L * 86400000};
        for (int period = 0; period < 3; period++) {
            MediaPopularListFragment fragment = new MediaPopularListFragment();
            Bundle args = new Bundle();
            args.putInt(MediaPopularListFragment.KEY_PERIOD_TYPE, period);
            fragment.setArguments(args);
            // Calling onCreate directly with no activity is enough to read the period argument.
            fragment.onCreate(null);
            // The end bound is checked to fall between this moment and the moment after the call.
            long before = System.currentTimeMillis();
            String[] bounds = fragment.getPeriodArgs();
            long to = Long.parseLong(bounds[1]);
            assertTrue(to >= before && to <= System.currentTimeMillis());
            // The start bound is the end minus the span: for period 1 with end T it is T -
            // 1728000000; for period 2 it is 0.
            assertEquals(period == 2 ? 0 : to - spans[period], Long.parseLong(bounds[0]));
        }
    }

    @Test
    public void mediaInfoShowsDetailsExpandsItsDescriptionListsSimilarVideosAndLinksTheAuthor() throws Exception {
        MediaInfoActivity info = openInfo(101);
        View header = header(info);
        // The description and the rating (42) come in asynchronously, so both are awaited before
        // the header is read.
        await(header, "A gentle ten-minute stretch for the whole body, done standing, to start the day.");
        await(header, "42");
        assertEquals(V101, info.getTitle().toString());
        assertTrue(TestHost.texts(header).containsAll(asList("Anna Fields", "10:00", "01.01.2024", "1520")));
        TextView description = (TextView) header.findViewById(R.id.textViewDescription);
        // The description starts collapsed to four lines; each click toggles between four and
        // unlimited.
        assertEquals(4, description.getMaxLines());
        click(description);
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        click(description);
        assertEquals(4, description.getMaxLines());
        // Similar: the videos sharing a tag ("stretch", "morning") with this one.
        ListView similar = list(info.getWindow().getDecorView(), 3);
        // Compared as sets, so only membership is checked, not order.
        assertEquals(new HashSet<String>(asList(V102, V103, V105)), new HashSet<String>(names(similar)));
        click(header.findViewById(R.id.textViewAuthor));
        Intent author = shadowOf(info).getNextStartedActivity();
        assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
        // The author link carries the video's author id, 1.
        assertEquals(1, author.getLongExtra(AuthorActivity.KEY_AUTHOR_ID, 0));
    }

    @Test
    public void aVoteChangesTheRatingOnTheServerAndHidesTheButtonsARefusedOneOffersThemAgain() throws Exception {
        // The main list is opened first, so after voting it can be checked for the new rating.
        ListView videos = list(page(content(Robolectric.buildActivity(MainActivity.class).setup().get()), 0), 6);
        int[] button = {R.id.plusButton, R.id.minusButton};
        // i = 0 votes plus on 101 (42 to 43); i = 1 votes minus on 102 (17 to 16).
        String[] before = {"42", "17"}, after = {"43", "16"};
        for (int i = 0; i < 2; i++) {
            View header = header(openInfo(101 + i));
            await(header, before[i]);
            header.findViewById(button[i]).performClick();
            // The buttons hide at the click, before the server answers, and stay hidden once it
            // has.
            assertVoteButtons(header, View.GONE);
            await(header, after[i]);
            // The rating also changes on the stub server itself.
            assertEquals(after[i], String.valueOf(mServer.getVideoRating(101 + i)));
            assertVoteButtons(header, View.GONE);
        }
        // A reopened screen for 101 still hides the buttons, so the vote is remembered across
        // screens.
        View again = header(openInfo(101));
        await(again, "43");
        assertVoteButtons(again, View.GONE);
        // The video list shows the new ratings too.
        await(videos, "43");

        // Refused: the server no longer takes the stored password.
        final View header = header(openInfo(103));
        await(header, "25");
        // Replaces the cached token, so the next vote request is refused.
        AccountManager.get(header.getContext()).setAuthToken(mAccount, MediaProviderMetaData.AUTHORITY, "stale");
        header.findViewById(R.id.plusButton).performClick();
        // The buttons hide at first, as for any vote, and come back once the refusal arrives.
        assertVoteButtons(header, View.GONE);
        TestHost.waitFor(() -> header.findViewById(R.id.plusButton).getVisibility() == View.VISIBLE);
        assertVoteButtons(header, View.VISIBLE);
        // The refused vote leaves the rating at 25 both on the server and on screen.
        assertEquals(25, mServer.getVideoRating(103));
        assertTrue(TestHost.texts(header).contains("25"));
    }

    @Test
    public void unpaidTheFreeVideoPlaysThePaidOneShowsTheAccessDialogOfflineBothSayNoInternet() throws Exception {
        MediaInfoActivity info = openInfo(101);
        await(header(info), "42");
        // Tapping the image of free video 101 offers a quality choice; the chosen one picks the
        // stream the player is given.
        click(header(info).findViewById(R.id.imageView));
        choose(info.getString(R.string.high_quality));
        Intent play = shadowOf(info).getNextStartedActivity();
        // The player is built from the intent the info screen started, so the path checked is the
        // one that screen chose.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals("http://player.vimeo.com/external/90101.hd.mp4?s=k101hd",
                shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getVideoPath());

        MediaInfoActivity paid = openInfo(103);
        await(header(paid), "25");
        click(header(paid).findViewById(R.id.imageView));
        // Paid video 103 for an unpaid user opens the access dialog instead of the player.
        assertEquals(paid.getString(R.string.access_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(paid).getNextStartedActivity());

        // A disconnected Wi-Fi network is reported as the active network from here on.
        shadowOf(info.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (int id : new int[] {R.id.imageView, R.id.plusButton}) {
            // Cleared each round so the check sees only the toast from this click.
            ShadowToast.reset();
            click(header(info).findViewById(id));
            assertEquals(info.getString(R.string.inet_disabled), ShadowToast.getTextOfLatestToast());
        }
        // An offline vote leaves both buttons visible, and nothing is started.
        assertVoteButtons(header(info), View.VISIBLE);
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void aPaidUserListensToAVideoWithAudioAndDownloadsIt() throws Exception {
        // The paid date is changed on the server only; no sync follows.
        mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + 40 * 86400);
        MediaInfoActivity info = openInfo(102);
        await(header(info), "17");
        // Video 102 offers no listen button even for this user.
        assertEquals(View.GONE, header(info).findViewById(R.id.listenButton).getVisibility());
        info = openInfo(101);
        final View header = header(info);
        await(header, "42");
        // Listening waits until the stored day count has turned positive.
        TestHost.waitFor(() -> SettingsWrapper.getInstance(header.getContext()).getDays() > 0);
        click(header.findViewById(R.id.listenButton));
        // The first started service is skipped; the second one carries the play command.
        shadowOf(info.getApplication()).getNextStartedService();
        Intent listen = shadowOf(info.getApplication()).getNextStartedService();
        assertEquals(PlayerService.COMMAND_PLAY, listen.getIntExtra(PlayerService.KEY_COMMAND, -1));
        // The audio URI points at the stub server on the port set in the setup.
        assertEquals("http://127.0.0.1:8085/audio/90101.mp3", listen.getStringExtra(PlayerService.KEY_URI));

        click(header.findViewById(R.id.downloadButton));
        choose(info.getString(R.string.low_quality));
        // The download button hides once the download is queued.
        TestHost.waitFor(() -> header.findViewById(R.id.downloadButton).getVisibility() == View.GONE);
        // Request 1 is the first one this test queued with the download manager.
        assertEquals("http://player.vimeo.com/external/90101.mobile.mp4?s=k101m",
                shadowOf(shadowOf(dm()).getRequest(1)).getUri().toString());
    }

    @Test
    public void longPressOffersFavouriteAndDownloadByTheItemsState() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView news = list(page(content(main), 0), 6);
        String fav = main.getString(R.string.context_menu_favourite);
        String download = main.getString(R.string.context_menu_download);
        String listen = main.getString(R.string.context_menu_listen);
        // V105 has no listen entry, while V104's menu adds one.
        assertEquals(asList(fav, download), longPress(news, V105));
        assertEquals(asList(fav, download, listen), longPress(news, V104));
        // Applies to the latest dialog, which is V104's, so V104 becomes a favourite and later
        // lacks that entry.
        choose(fav);
        longPress(news, V105);
        choose(download);
        choose(main.getString(R.string.low_quality));
        // While V105 downloads, its menu drops the download entry but keeps the favourite one.
        TestHost.waitFor(() -> longPress(news, V105).equals(asList(fav)));
        assertEquals("http://player.vimeo.com/external/90105.mobile.mp4?s=k105m",
                shadowOf(shadowOf(dm()).getRequest(1)).getUri().toString());
        // The device finishes the download.
        shadowOf(shadowOf(dm()).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast names request 1, matching the request marked successful above.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Reopening the video list rebuilds its rows from the new state.
        click(main.findViewById(R.id.item_video_list));
        ListView fresh = list(page(content(main), 0), 6);
        // After completion V105 still offers only the favourite entry; V104, a favourite now,
        // offers download and listen.
        assertEquals(asList(fav), longPress(fresh, V105));
        assertEquals(asList(download, listen), longPress(fresh, V104));
    }

    @Test
    public void authorsListWithCountsOpensTheAuthorsInfoAndVideos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.item_authors));
        ListView authors = list(content(main), 3);
        // Each author row shows a name and a video count, read as flat texts.
        assertEquals(asList("Anna Fields", "2 videos", "Dr. Lena Brooks", "2 videos", "Mark Olsen", "2 videos"),
                TestHost.texts(authors));
        // Tapping row 0 opens Anna Fields; the test builds the author screen from the intent the
        // tap started.
        tap(authors, 0);
        AuthorActivity author = Robolectric.buildActivity(AuthorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(author.findViewById(R.id.pager), "Anna Fields has coached for fifteen years. "
                + "Her short routines fit into a busy morning and need no equipment.");
        ((ViewPager) author.findViewById(R.id.pager)).setCurrentItem(1);
        // The second pager page starts only after the pager moves to it, so the test idles before
        // reading its list.
        TestHost.idle();
        assertEquals(asList(V103, V101), names(list(page(author, 1), 2)));

        // The user leaves an author's screen before its request runs: the text still comes.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor, so work that the next author screen queues there
        // cannot run until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Author 2's screen goes through its whole life while its request is still held back.
        Robolectric.buildActivity(AuthorActivity.class, new Intent(main, AuthorActivity.class)
                .putExtra(AuthorActivity.KEY_AUTHOR_ID, 2L)).setup().pause().stop().destroy();
        // Opens the latch; the queued request then runs after the screen is gone.
        busy.countDown();
        TestHost.waitFor(() -> {
            // The result is read from the content provider row of author 2, not from a view.
            Cursor row = main.getContentResolver().query(ContentUris.withAppendedId(MediaProviderMetaData.AUTHORS_URI, 2),
                    null, null, null, null);
            row.moveToFirst();
            String text = row.getString(row.getColumnIndex("description"));
            row.close();
            // Only the start of Mark Olsen's description is matched.
            return text.startsWith("Mark Olsen is a nutritionist");
        });
    }

    @Test
    public void playlistsWithCountsShowTheirVideos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.item_playlist));
        ListView playlists = list(content(main), 2);
        // The count text has two spaces, as the playlist rows show it.
        assertEquals(asList("Exercise", "3  videos", "Nutrition", "3  videos"), TestHost.texts(playlists));
        tap(playlists, 1);
        // Tapping Nutrition replaces the content with its three videos, newest first.
        assertEquals(asList(V106, V104, V102), names(list(content(main), 3)));
    }

    @Test
    public void favouritesAddedFromAListOrTheMediaInfoAreListedAndRemoved() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // V105 becomes a favourite from the main list's long-press menu.
        longPress(list(page(content(main.get()), 0), 6), V105);
        choose(main.get().getString(R.string.context_menu_favourite));
        // The main screen is stopped while another screen changes favourites, then restarted below
        // to pick the change up.
        main.pause().stop();
        final View button = openInfo(102).findViewById(R.id.favouriteButton);
        // The favourite button shows only after the info screen has loaded video 102.
        TestHost.waitFor(() -> button.getVisibility() == View.VISIBLE);
        click(button);
        // After the click the button hides, marking 102 as a favourite.
        TestHost.waitFor(() -> button.getVisibility() == View.GONE);
        main.restart().resume();

        click(main.get().findViewById(R.id.item_my_video));
        Fragment favourites = content(main.get());
        // The favourites page in position 1 lists both, 105 first.
        ListView list = list(swipe(favourites, 1), 2);
        assertEquals(asList(V105, V102), names(list));
        longPress(list, V105);
        choose(main.get().getString(R.string.remove_from_fav));
        // Removing 105 leaves one item on the same page.
        assertEquals(asList(V102), names(list(page(favourites, 1), 1)));
    }

    /** A sync started as the last one ends is refused as in progress; the sync manager tries again. */
    private void putVideo(long id, String name, long date, double siteRating) throws Exception {
        // Adds one video under "en" with no tags, no audio, premium 0 and author 1; date is in
        // seconds, and siteRating drives the popular order. Callers must sync afterwards to see
        // it.
        mServer.putVideo("en", new JSONObject().put("id", id).put("name", name).put("shortText", name)
                .put("imageLink", "v.png").put("videoLink", "v" + id).put("visitsCount", 1).put("authorId", 1)
                .put("duration", "05:00").put("date", date).put("typeId", 1).put("rating", 1)
                .put("siteRating", siteRating).put("audioLink", "").put("premium", 0).put("tags", new JSONArray()));
    }

    private static DownloadManager dm() {
        // The shadowed download manager, where queued requests can be read and their status set.
        return RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
    }

    private static MediaInfoActivity openInfo(long id) {
        // Built through setup, so the screen is created, started and resumed before the test uses
        // it.
        return Robolectric.buildActivity(MediaInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MediaInfoActivity.class).putExtra(MediaInfoActivity.KEY_MEDIA_ID, id)).setup().get();
    }

    /** The details above the similar videos. */
    private static View header(MediaInfoActivity info) {
        // getChildAt counts only laid-out rows, and the details card is row 0 of the list.
        return ((ListView) info.findViewById(R.id.listView)).getChildAt(0);
    }

    private static void assertVoteButtons(View header, int visibility) {
        assertEquals(visibility, header.findViewById(R.id.plusButton).getVisibility());
        assertEquals(visibility, header.findViewById(R.id.minusButton).getVisibility());
    }

    /**
     * Checks the text, then the colour of each of the three digit positions.
     */
    private static void assertDays(TextView view, String text, int... colours) {
        Spanned shown = (Spanned) view.getText();
        assertEquals(text, shown.toString());
        for (int i = 0; i < 3; i++) {
            // Spans covering the character [i, i + 1).
            ForegroundColorSpan[] spans = shown.getSpans(i, i + 1, ForegroundColorSpan.class);
            // The last span returned is taken as the colour shown.
            assertEquals(view.getResources().getColor(colours[i]), spans[spans.length - 1].getForegroundColor());
        }
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs the posted work the click started, such as fragment transactions.
        TestHost.idle();
    }

    private static Fragment content(FragmentActivity activity) {
        // The fragment the menu places in the content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A pager's page, as FragmentPagerAdapter tags it. */
    private static Fragment page(Object host, int position) {
        // For position 1 the tag is "android:switcher:" plus the pager id plus ":1".
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        // A fragment host finds its pages through its child fragment manager, an activity through
        // its own.
        return host instanceof Fragment ? ((Fragment) host).getChildFragmentManager().findFragmentByTag(tag)
                : ((FragmentActivity) host).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Swipes to the page (a page off screen starts only then). */
    private static Fragment swipe(Fragment container, int position) {
        ((ViewPager) container.getView().findViewById(R.id.pager)).setCurrentItem(position);
        // Lets the newly current page start before it is looked up.
        TestHost.idle();
        return page(container, position);
    }

    private static ListView list(Fragment fragment, int count) throws Exception {
        return list(fragment.getView(), count);
    }

    /** The list under root, once it holds that many items besides its headers. */
    private static ListView list(View root, int count) throws Exception {
        ListView list = (ListView) root.findViewById(R.id.listView);
        // Items are counted without headers; the wait ends once loaders have delivered exactly
        // that many rows.
        TestHost.waitFor(() -> list.getCount() - list.getHeaderViewsCount() == count);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // Starts after the headers, whose items are not cursor rows.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            // Reads the name column from the cursor row behind each item.
            names.add(row.getString(row.getColumnIndex("name")));
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        // Clicks the item at that position with its view and id, as a user tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestHost.idle();
    }

    /** Long-presses the row showing that name and answers the entries of the menu it opens. */
    private static List<String> longPress(ListView list, String name) {
        // Only visible rows are searched, so a row scrolled out of view is reported as not shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.textViewName);
            // Header rows are skipped even if their name text matches.
            if (i >= list.getHeaderViewsCount() && name.equals(text.getText().toString())) {
                list.getChildAt(i).performLongClick();
                TestHost.idle();
                return entries(ShadowAlertDialog.getLatestAlertDialog());
            }
        }
        // Fails the test when no row shows that name.
        throw new AssertionError(name + " is not shown");
    }

    private static List<String> entries(AlertDialog dialog) {
        List<String> entries = new ArrayList<String>();
        // Each entry's text is taken from the dialog's list adapter.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            entries.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return entries;
    }

    private static void choose(String entry) {
        // Idles first so any dialog still being opened is the latest one.
        TestHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing entry fails here instead of clicking index -1.
        assertTrue(entries(dialog).contains(entry));
        shadowOf(dialog).clickOnItem(entries(dialog).indexOf(entry));
        TestHost.idle();
    }

    private static void await(View root, String text) throws Exception {
        // Polls until any text under root equals the given one.
        TestHost.waitFor(() -> TestHost.texts(root).contains(text));
    }
}
