/*
 * Robolectric tests of the settings screen, the purchase screen, the audio catalogue, and the
 * rules for access days and content locale, each run against an API server on port 8085. Most
 * tests add an account and sync it through TestHost. They then drive activities that Robolectric
 * builds, and poll views, toasts or provider rows with TestHost.waitFor until the loaders have
 * delivered. Between steps, the server object sets the paid time and whether payment is allowed,
 * and IabHelper's static purchase result decides whether billing succeeds. The private helpers
 * complete a download by hand, read provider columns and spinner rows, and wrap the common waits.
 */
package info.ralvarel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import info.ralvarel.video.data.DownloadHelper;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.LocaleReloadService;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.purchase.IabHelper;
import info.ralvarel.video.service.syncronization.ApiConstants;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;
import info.ralvarel.video.service.syncronization.synchelper.MediaSyncHelper;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.AudioActivity;
import info.ralvarel.video.ui.activities.LegalInfoActivity;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.activities.PurchActivity;
import info.ralvarel.video.ui.activities.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tests that stop this server start a new one on the same port before they return, so
     * stopServer has a running one to stop.
     */
    private ApiStubServer mServer;
    private Application mApp;

    @Before
    public void startServer() throws Exception {
        // TestHost.newProcess runs both before and after each test, so each test starts from the
        // same state whatever the previous one left.
        TestHost.newProcess();
        mServer = ApiStubServer.start(8085);
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // The purchase result is static, so it is set back to false here; otherwise a test that
        // turned it on would make purchases in later tests succeed.
        IabHelper.setTestPurchaseResult(false);
        mServer.stop();
        TestHost.newProcess();
    }

    @Test
    public void settingsShowAccountDaysDownloadsAndLanguages() throws Exception {
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));
        // 3 * 1024 * 1024 * 1024 bytes is what the screen must show as 3072.0 MB, that is, the
        // bytes divided by 1024 twice.
        download(101, 3L * 1024 * 1024 * 1024);
        // Paid after the sync: only the settings' own DaysLeftLoader can bring these days.
        mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + 30 * 86400 + 3600);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen replaces the content of content_frame, and waitForText polls that
        // frame until the day count has been loaded.
        main.setSettings();
        View content = main.findViewById(R.id.content_frame);
        waitForText(content, "30");
        List<String> texts = TestHost.texts(content);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(TestHost.USER, "Days left:", "1", "3072.0 MB")));
        Spinner spinner = (Spinner) main.findViewById(R.id.localeChangeSpinner);
        assertEquals(View.VISIBLE, main.findViewById(R.id.languageBlock).getVisibility());
        // The two language names are compared as a set, so the assertion does not depend on the
        // order of the spinner's rows.
        assertEquals(new HashSet<>(Arrays.asList("English", "Русский")),
                new HashSet<>(Arrays.asList(languageName(spinner, 0), languageName(spinner, 1))));
        // The text shown in the spinner itself is the selected entry, English, before any change.
        assertEquals("English", TestHost.texts(spinner).get(0));
    }

    @Test
    public void anotherLanguageKeepsDownloadsAndReloadsTheCatalogueInIt() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        TestHost.sync(account);
        download(101, 1024);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSettings();
        TestHost.idle();

        Spinner spinner = (Spinner) main.findViewById(R.id.localeChangeSpinner);
        // The position holding Russian is looked up because the order of the rows was not asserted
        // above.
        spinner.setSelection(languageName(spinner, 0).equals("Русский") ? 0 : 1);
        TestHost.idle();
        // Choosing a language stores ru as the current locale and starts LocaleReloadService.
        // Robolectric only records that start, so the test takes the recorded intent and runs the
        // service itself.
        assertEquals("ru", SettingsWrapper.getInstance(mApp).getCurrentLocale());
        Intent reload = shadowOf(mApp).getNextStartedService();
        assertEquals(LocaleReloadService.class.getName(), reload.getComponent().getClassName());
        // The system runs the service.
        Robolectric.buildService(LocaleReloadService.class, reload).create().startCommand(0, 1);
        // After the reload, the media table keeps only the video downloaded earlier, authors and
        // playlists are empty, and exactly one sync request has been made on the provider's
        // authority.
        assertEquals(Arrays.asList("Morning Stretch"), names(MediaProviderMetaData.MEDIA_URI));
        assertTrue(names(MediaProviderMetaData.AUTHORS_URI).isEmpty() && names(MediaProviderMetaData.PLAYLISTS_URI).isEmpty());
        assertEquals(1, ShadowContentResolver.getStatus(null, MediaProviderMetaData.AUTHORITY).syncRequests);

        // The spinner waits while the sync the service asked for runs, as the sync manager runs it.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("SyncProcessReceiver").putExtra("sync", true));
        TestHost.idle();
        // While the sync-started broadcast is in effect the spinner is disabled; running the sync
        // through TestHost enables it again, which shows that the end-of-sync notice reaches the
        // settings screen.
        assertFalse(spinner.isEnabled());
        TestHost.sync(account);
        assertTrue(spinner.isEnabled());

        // The lists now show Russian titles, and the media table holds the kept English video
        // beside its Russian copy.
        main.setVideoList();
        waitForText(main.findViewById(R.id.content_frame), "Меню на неделю");
        main.setAuthors();
        waitForText(main.findViewById(R.id.content_frame), "Елена Брукс");
        assertTrue(names(MediaProviderMetaData.MEDIA_URI).containsAll(Arrays.asList("Morning Stretch", "Утренняя растяжка")));
    }

    @Test
    public void subscriptionIsBoughtOnlyWhereBillingAndTheServerTakePayment() throws Exception {
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.setSettings();
        TestHost.idle();
        // The buy button starts PurchActivity. Robolectric records that start, so the activity is
        // built from the recorded intent by hand.
        main.findViewById(R.id.buyButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchActivity.class.getName(), next.getComponent().getClassName());
        PurchActivity purch = Robolectric.buildActivity(PurchActivity.class, next).setup().get();

        // With billing not set to succeed, each buy button shows the purchase error toast, two
        // toasts in all.
        purch.findViewById(R.id.buy3).performClick();
        purch.findViewById(R.id.buy6).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(purch.getString(R.string.purchases_error), ShadowToast.getTextOfLatestToast());
        // An empty code field gets its own toast.
        purch.findViewById(R.id.code_ok_button).performClick();
        assertEquals(purch.getString(R.string.purch_code_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) purch.findViewById(R.id.codeEdit)).setText("FREE-2024");
        // A code the server does not accept yields the wrong-code toast and leaves the days at 0.
        purch.findViewById(R.id.code_ok_button).performClick();
        waitForToast(purch.getString(R.string.purchases_wrong_code));
        assertEquals(0, SettingsWrapper.getInstance(mApp).getDays());

        // Only the test's own calls make billing and the server take a payment.
        IabHelper.setTestPurchaseResult(true);
        purch.findViewById(R.id.buy3).performClick();
        waitForToast(purch.getString(R.string.purchases_unsync));
        assertEquals(0, SettingsWrapper.getInstance(mApp).getDays());
        mServer.setPaymentAllowed(true);
        purch.findViewById(R.id.buy3).performClick();
        waitForToast(purch.getString(R.string.purchases_ok));
        // Pausing and resuming the activity makes the main screen show the new day count.
        controller.pause().resume();
        int shown = Integer.parseInt(((TextView) main.findViewById(R.id.dayslefyView)).getText().toString());
        // 90 days from now, counted a moment later in whole days.
        assertTrue(String.valueOf(shown), shown == 90 || shown == 89);
    }

    @Test
    public void paidVideosPlayOnceTheServerGivesDays() throws Exception {
        Account account = TestHost.addAccount(TestHost.USER, TestHost.PASSWORD);
        TestHost.sync(account);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The counter is zero-padded to three digits: 0 shows as 000 and 10 as 010.
        TextView counter = (TextView) controller.get().findViewById(R.id.daysNumView);
        assertEquals("000", counter.getText().toString());
        MediaInfoActivity info = openVideo(103, "Core Strength Routine");
        // Without days, tapping the image of this paid video opens the access dialog instead of
        // the player.
        info.findViewById(R.id.imageView).performClick();
        assertEquals(info.getString(R.string.access_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Ten days plus an hour, so the whole-day count reads 10 once the sync has fetched it.
        mServer.setPaidUntil(TestHost.USER, System.currentTimeMillis() / 1000 + 10 * 86400 + 3600);
        TestHost.sync(account);
        controller.pause().resume();
        assertEquals("010", counter.getText().toString());
        info = openVideo(103, "Core Strength Routine");
        info.findViewById(R.id.imageView).performClick();
        TestHost.idle();
        // Once days exist, the first item of the dialog starts VideoPlayerActivity, and its extras
        // are checked as text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent play = shadowOf(info).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getExtras().toString(), play.getExtras().toString().contains("90103"));
    }

    @Test
    public void audioCatalogueListsVotesBuysAndPlays() throws Exception {
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));
        // What the sync adapter of the audio build requests.
        MediaSyncHelper helper = new MediaSyncHelper(mApp, TestHost.USER, TestHost.PASSWORD);
        // The count the server reports is passed as the block size from offset 0, so a single
        // request loads every audio item.
        helper.requestAudioInitial(0, helper.requestAudioCount());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The audio menu entry is hidden, so the audio screen is opened by calling setAudio
        // directly.
        assertEquals(View.GONE, main.findViewById(R.id.item_audio).getVisibility());
        main.setAudio();
        TestHost.idle();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 0 lists all three audio items, and page 1, Purchased, starts with one.
        waitForRows(pager, 0, 3);
        assertEquals("Purchased", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        waitForRows(pager, 1, 1);
        ListView all = list(pager, 0);
        // The row whose id is 302 is clicked wherever the adapter placed it, and its id is passed
        // along as performItemClick expects.
        for (int i = 0; i < all.getCount(); i++) {
            if (all.getItemIdAtPosition(i) == 302) {
                all.performItemClick(null, i, 302);
            }
        }
        // AudioActivity is built from the intent that the row click recorded.
        final AudioActivity audio = Robolectric.buildActivity(AudioActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final TextView rating = (TextView) audio.findViewById(R.id.ratingView);
        // The rating starts at 14, and the plus button raises it to 15 once the vote reply
        // arrives.
        waitForText(rating, "14");
        assertEquals("Eating Habits Talk", audio.getTitle().toString());
        audio.findViewById(R.id.plusButton).performClick();
        waitForText(rating, "15");

        // The first buy fails with billing off. Once billing and the server both accept, the
        // Purchased page grows from one row to two and the buy button becomes invisible.
        audio.findViewById(R.id.buy_button).performClick();
        assertEquals(audio.getString(R.string.purchases_error_pl), ShadowToast.getTextOfLatestToast());
        IabHelper.setTestPurchaseResult(true);
        mServer.setPaymentAllowed(true);
        audio.findViewById(R.id.buy_button).performClick();
        waitForRows(pager, 1, 2);
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.buy_button).getVisibility());
        audio.findViewById(R.id.imageView).performClick();
        // Several service starts may have been recorded, so the loop drains them and keeps only
        // the last, the one from the play tap.
        Intent last = null;
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
                started = shadowOf(mApp).getNextStartedService()) {
            last = started;
        }
        assertEquals(PlayerService.COMMAND_PLAY, last.getIntExtra(PlayerService.KEY_COMMAND, -1));
        assertEquals("http://127.0.0.1:8085/audio/a302.mp3", last.getStringExtra(PlayerService.KEY_URI));
    }

    @Test
    public void legalInfoShowsItsText() {
        LegalInfoActivity legal = Robolectric.buildActivity(LegalInfoActivity.class).setup().get();
        assertTrue(TestHost.texts(legal.getWindow().getDecorView()).contains(legal.getString(R.string.legal_info)));
    }

    @Test
    public void contentLocaleIsTheDeviceLanguageWhenTheServerHasItElseTheBuildDefault() {
        // The JVM default locale is global, so it is restored in finally and later tests do not
        // run under Russian or German.
        Locale device = Locale.getDefault();
        try {
            SettingsWrapper settings = SettingsWrapper.getInstance(mApp);
            Locale.setDefault(new Locale("ru"));
            // No language list yet: the default, not kept.
            assertEquals("en", settings.getCurrentLocale());
            assertNull(settings.getLoadedLocale());
            settings.setSupportedLocales(new HashSet<>(Arrays.asList("en", "ru")));
            // Once the supported list holds the device language, that language becomes the current
            // one.
            assertEquals("ru", settings.getCurrentLocale());
            // Once chosen it stays.
            Locale.setDefault(Locale.GERMAN);
            assertEquals("ru", settings.getCurrentLocale());
            // Clearing the kept locale makes the code choose again. German is not in the list, so
            // it falls back to en and stores that as the loaded locale.
            settings.setLoadedLocale(null);
            assertEquals("en", settings.getCurrentLocale());
            assertEquals("en", settings.getLoadedLocale());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void accessAnswersAreWholeDaysToThePaidTimeOrTheServersCodeAndMinusOneWithoutAnAnswer() throws Exception {
        AccessSyncHelper helper = new AccessSyncHelper(mApp, TestHost.USER, TestHost.PASSWORD);
        AccessSyncHelper refused = new AccessSyncHelper(mApp, TestHost.USER, "wrong");
        // Seconds, the unit that setPaidUntil takes.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, helper.getDaysLeft());
        // Days are counted in whole days up to the paid time, rounded down: 2 * 86400 + 3600
        // seconds gives 2, and 80000 seconds, under one day, gives 0.
        mServer.setPaidUntil(TestHost.USER, now + 2 * 86400 + 3600);
        assertEquals(2, helper.getDaysLeft());
        mServer.setPaidUntil(TestHost.USER, now + 80000);
        assertEquals(0, helper.getDaysLeft());
        mServer.setPaidUntil(TestHost.USER, now - 3 * 86400);
        // A paid time three days in the past gives 0, not a negative count.
        assertEquals(0, helper.getDaysLeft());
        // A login the server refuses gives -1, the same value as no answer at all.
        assertEquals(-1, refused.getDaysLeft());

        // The extend calls return the server's error codes: a wrong code, an unknown user for the
        // refused login, and a refused payment. None of them adds days.
        assertEquals(ApiConstants.ERROR_CODE_WRONG_STR, helper.extendAccessCode("FREE-2024"));
        assertEquals(ApiConstants.ERROR_CODE_USER_NOT_EXIST, refused.extendAccessCode("FREE-2024"));
        assertEquals(ApiConstants.ERROR_CODE_WRONG_STR, helper.extendAccess(90));
        assertEquals(0, helper.getDaysLeft());
        // With the server stopped, both kinds of call give -1, and a new server is then started on
        // the same port for stopServer.
        mServer.stop();
        assertEquals(-1, helper.getDaysLeft());
        assertEquals(-1, helper.extendAccessCode("FREE-2024"));
        mServer = ApiStubServer.start(8085);
    }

    /** A download of the video that the download manager completes with that size. */
    private void download(long mediaId, long bytes) throws Exception {
        ShadowDownloadManager dm = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadHelper.getInstance(mApp).downloadRequest(mediaId, true);
        final Uri row = Uri.withAppendedPath(MediaProviderMetaData.MEDIA_URI, String.valueOf(mediaId));
        // Waits until the row's downloading column turns positive; that value is then used as the
        // download manager's request id.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return column(row, "downloading") > 0;
            }
        });
        long id = column(row, "downloading");
        // Marks the request successful with the given size and sends the completion broadcast that
        // the app handles; afterwards the row must be flagged as downloaded.
        shadowOf(dm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(dm.getRequest(id)).setTotalSize(bytes);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestHost.idle();
        assertEquals(1, column(row, "downloaded"));
    }

    /**
     * Reads one column of the first row at this URI as a long, or returns -1 when the query finds
     * no row; the cursor is closed even if reading throws.
     */
    private long column(Uri row, String name) {
        Cursor c = mApp.getContentResolver().query(row, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(c.getColumnIndex(name)) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Collects the name column of every row in the provider's order; an empty table gives an empty
     * list.
     */
    private List<String> names(Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    /**
     * Builds the adapter's row view for this position, as the dropdown would, and returns its
     * first text, which is the shown language name.
     */
    private static String languageName(Spinner spinner, int position) {
        View row = spinner.getAdapter().getView(position, null, spinner);
        return TestHost.texts(row).get(0);
    }

    /**
     * Opens MediaInfoActivity for the id and waits until its title equals the given name, which
     * shows that the detail has loaded.
     */
    private MediaInfoActivity openVideo(long id, final String name) throws Exception {
        final MediaInfoActivity info = Robolectric.buildActivity(MediaInfoActivity.class,
                new Intent(mApp, MediaInfoActivity.class).putExtra(MediaInfoActivity.KEY_MEDIA_ID, id)).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(String.valueOf(info.getTitle()));
            }
        });
        return info;
    }

    /**
     * Returns null until the pager has created the requested page, so callers can poll on it.
     */
    private static ListView list(ViewPager pager, int page) {
        // The pager's first child is its tab strip; the pages follow in order.
        return pager.getChildCount() > page + 1 ? (ListView) pager.getChildAt(page + 1).findViewById(R.id.listView) : null;
    }

    /**
     * Polls until the page's list has an adapter holding exactly that many rows; any other count
     * keeps the wait going.
     */
    private static void waitForRows(final ViewPager pager, final int page, final int rows) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = list(pager, page);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    /**
     * Only the latest toast is compared, so the wait ends when the newest toast has this text.
     */
    private static void waitForToast(final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Polls until some text under the view equals the given string exactly.
     */
    private static void waitForText(final View root, final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.texts(root).contains(text);
            }
        });
    }
}
