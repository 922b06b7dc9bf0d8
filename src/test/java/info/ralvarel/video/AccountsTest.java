/*
 * Robolectric tests of account handling against a local stub API server: manual, demo and
 * automatic login, registration, password restore, the system authenticator, logout, and the
 * access checks on media. Before each test TestHost.newProcess runs and a stub server starts on
 * port 8085; the server is stopped after the test. One test stops the server itself and clears
 * mServer, so the teardown skips it. Screens are driven by clicking views, and asynchronous work
 * is awaited with TestHost.waitFor on a condition such as an activity finishing or a toast's text.
 * Helpers at the end open activities, fill login fields and forms, follow started intents and
 * count provider rows.
 */
package info.ralvarel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.access.ActionRunner;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.service.authorization.DiamondAuthenticatorService;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.AutoLoginActivity;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.ManualLoginActivity;
import info.ralvarel.video.ui.activities.MediaInfoActivity;
import info.ralvarel.video.ui.dialogs.DemoRegDialog;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * One value serves as the account type, the auth token type and the sync authority, as the
     * assertions below use it for each.
     */
    private static final String TYPE = MediaProviderMetaData.AUTHORITY;
    private static final String USER = TestHost.USER;
    private static final String PWD = TestHost.PASSWORD;
    private static final String DEMO = DiamondAuthUtils.DEMO_ACCOUNT;
    private ApiStubServer mServer;
    private Application mApp;
    private AccountManager mAm;

    @Before
    public void startServer() throws Exception {
        TestHost.newProcess();
        // Stopping this server, as one test does, is how a missing server is simulated.
        mServer = ApiStubServer.start(8085);
        mApp = RuntimeEnvironment.getApplication();
        mAm = AccountManager.get(mApp);
    }

    @After
    public void stopServer() {
        // Null when a test has already stopped the server itself.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void loginCreatesTheAccountAndTheMenuShowsIt() throws Exception {
        ManualLoginActivity login = openLogin(new Intent());
        EditText pass = (EditText) login.findViewById(R.id.passEdit);
        // The switch shows the password, then hides it again.
        login.findViewById(R.id.switch1).performClick();
        // While the password is shown, the password variation bit is cleared from the input type;
        // after the second click it is set again.
        assertEquals(0, pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login.findViewById(R.id.switch1).performClick();
        assertTrue((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        logIn(login, USER, PWD);
        Account account = DiamondAuthUtils.getCurrentAccount(mApp);
        // Login stores the password both as the account password and as its auth token, and turns
        // on automatic sync for the provider.
        assertEquals(USER, account.name);
        assertEquals(PWD, mAm.getPassword(account));
        assertEquals(PWD, mAm.peekAuthToken(account, TYPE));
        assertTrue(ContentResolver.getSyncAutomatically(account, TYPE));
        // next(login) is the intent the login screen started as it finished; opening it shows the
        // account name in the menu.
        MainActivity main = open(MainActivity.class, next(login));
        assertEquals(USER, ((TextView) main.findViewById(R.id.accNameText)).getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordAndNoServer() throws Exception {
        ManualLoginActivity login = openLogin(new Intent());
        // Empty fields are told at once, before any request.
        tryLogin(login, "", PWD);
        assertEquals(mApp.getString(R.string.login_message_enter_email), ShadowToast.getTextOfLatestToast());
        tryLogin(login, USER, "");
        assertEquals(mApp.getString(R.string.login_message_enter_password), ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server and gives login_message_error; with the server
        // stopped, valid credentials give inet_disabled.
        tryLogin(login, USER, "wrongpass");
        waitForToast(R.string.login_message_error);
        mServer.stop();
        // Set to null so stopServer does not stop it a second time.
        mServer = null;
        tryLogin(login, USER, PWD);
        waitForToast(R.string.inet_disabled);
        // After all four attempts no account exists and the login screen is still open.
        assertNull(DiamondAuthUtils.getCurrentAccount(mApp));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aLoginWithAnotherAccountClearsThePreviousAccountsData() throws Exception {
        Account user = TestHost.addAccount(USER, PWD);
        TestHost.sync(user);
        SettingsWrapper settings = SettingsWrapper.getInstance(mApp);
        settings.setDays(30);
        // The same account added again keeps its data.
        mAm.removeAccountExplicitly(user);
        TestHost.addAccount(USER, PWD);
        assertTrue(count(MediaProviderMetaData.MEDIA_URI) > 0);
        assertEquals(30, settings.getDays());

        // Removing USER and logging in with a different e-mail switches the current account,
        // resets days to 0 and empties each of the four tables.
        mAm.removeAccountExplicitly(user);
        logIn(openLogin(new Intent()), "auto@videoapp.example", "autopass1");
        assertEquals("auto@videoapp.example", settings.getCurrentAcc());
        assertEquals(0, settings.getDays());
        // The uri is the assertion message, so a failure names the table that still has rows.
        for (Uri uri : new Uri[] {MediaProviderMetaData.MEDIA_URI, MediaProviderMetaData.AUTHORS_URI,
                MediaProviderMetaData.PLAYLISTS_URI, MediaProviderMetaData.AUDIO_URI}) {
            assertEquals(uri.toString(), 0, count(uri));
        }
    }

    @Test
    public void demoLoginShowsTheDemoFooterAndSettingsLoginButton() throws Exception {
        ManualLoginActivity login = openLogin(new Intent());
        // The demo button logs in without typed credentials and finishes the screen.
        login.findViewById(R.id.demo_button).performClick();
        waitFinished(login);
        assertEquals(DEMO, DiamondAuthUtils.getCurrentAccount(mApp).name);

        MainActivity main = open(MainActivity.class, next(login));
        // For the demo account the demo footer replaces the normal one, and Settings shows a login
        // button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sub_layout_demo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sub_layout).getVisibility());
        assertEquals(View.VISIBLE, openSettings(main).findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void aPaidVideoAsksTheDemoUserToRegisterAndYesOpensTheForm() throws Exception {
        TestHost.sync(TestHost.addAccount(DEMO, DiamondAuthUtils.DEMO_PWD));
        final MediaInfoActivity info = open(MediaInfoActivity.class,
                new Intent().putExtra(MediaInfoActivity.KEY_MEDIA_ID, 103L));
        // The listen button becomes visible only after the media info has loaded asynchronously,
        // so the clicks wait for it.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.findViewById(R.id.listenButton).getVisibility() == View.VISIBLE;
            }
        });
        // Play, download and listen each ask; "no" closes the question.
        AlertDialog dialog = null;
        for (int id : new int[] {R.id.imageView, R.id.downloadButton, R.id.listenButton}) {
            if (dialog != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                TestHost.idle();
            }
            info.findViewById(id).performClick();
            TestHost.idle();
            // The dialog is found by its fragment tag, so DemoRegDialog must be shown under
            // demoDialog through the support fragment manager.
            DialogFragment shown = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("demoDialog");
            assertTrue(shown instanceof DemoRegDialog);
            dialog = (AlertDialog) shown.getDialog();
            assertTrue(dialog.isShowing());
        }

        // Yes on the last dialog removes the demo account. MainActivity then starts the login
        // screen, which opens the registration form at once, and by then the need-register flag is
        // cleared.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertNull(DiamondAuthUtils.getCurrentAccount(mApp));
        Activity main = Robolectric.buildActivity(MainActivity.class, next(info)).create().get();
        openLogin(next(main));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertNotNull(form.findViewById(R.id.firstNameEdit));
        assertFalse(SettingsWrapper.getInstance(mApp).isNeedRegister());
    }

    @Test
    public void autoLoginLogsInWithTheBuiltInAccountOnStart() throws Exception {
        // Logs in with the account named by the auto_login string, then starts MainActivity.
        AutoLoginActivity auto = open(AutoLoginActivity.class, new Intent());
        waitFinished(auto);
        assertEquals(mApp.getString(R.string.auto_login), DiamondAuthUtils.getCurrentAccount(mApp).name);
        assertEquals(MainActivity.class.getName(), next(auto).getComponent().getClassName());
    }

    @Test
    public void registrationAddsTheUserOnTheServer() throws Exception {
        // Success is checked both by the toast and by a direct login with the new credentials
        // against the stub server.
        fill(openForm(openLogin(new Intent()), R.id.register), "New", "Person", "new@videoapp.example", "newpass1");
        waitForToast(R.string.register_message_success);
        assertEquals(DiamondAuthUtils.LoginResult.OK, DiamondAuthUtils.userLogin("new@videoapp.example", "newpass1"));
    }

    @Test
    public void registrationRefusesEmptyFieldsAndAnExistingEmail() throws Exception {
        ManualLoginActivity login = openLogin(new Intent());
        AlertDialog form = openForm(login, R.id.register);
        // Case i leaves field i invalid (empty, or an e-mail without a domain); the error must
        // appear on that field with messages[i], and the form must stay open.
        String[][] cases = {{"", "Person", "new@videoapp.example", "newpass1"},
                {"New", "", "new@videoapp.example", "newpass1"},
                {"New", "Person", "new@", "newpass1"},
                {"New", "Person", "new@videoapp.example", ""}};
        int[] fields = {R.id.firstNameEdit, R.id.lastNameEdit, R.id.emailEdit, R.id.passEdit};
        int[] messages = {R.string.validate_name, R.string.validate_lname, R.string.validate_email, R.string.validate_pass};
        for (int i = 0; i < cases.length; i++) {
            fill(form, cases[i]);
            assertEquals(mApp.getString(messages[i]), ((EditText) form.findViewById(fields[i])).getError().toString());
            assertTrue(form.isShowing());
        }
        // No toast at all: none of the invalid cases produced a server answer.
        assertNull(ShadowToast.getTextOfLatestToast());

        // USER already exists, so registering it again fails and its password stays PWD, which
        // makes a login with the new password FAIL.
        fill(openForm(login, R.id.register), "Sample", "User", USER, "another1");
        waitForToast(R.string.register_message_fail);
        assertEquals(DiamondAuthUtils.LoginResult.FAIL, DiamondAuthUtils.userLogin(USER, "another1"));
    }

    @Test
    public void passwordRestoreAnswersForKnownAndUnknownEmails() throws Exception {
        ManualLoginActivity login = openLogin(new Intent());
        // The restore form has only the e-mail field; known and unknown addresses give different
        // toasts.
        fill(openForm(login, R.id.forgotpass), USER);
        waitForToast(R.string.restore_message_ok);
        fill(openForm(login, R.id.forgotpass), "nobody@videoapp.example");
        waitForToast(R.string.restore_message_fail);
    }

    @Test
    public void addingAnAccountFromTheSystemOpensTheLoginScreen() throws Exception {
        // Calls the authenticator's addAccount directly, as the framework would; the answer is an
        // intent that opens the login screen.
        Response response = new Response();
        authenticator().addAccount(response, TYPE, null, null, new Bundle());
        // Drops the system calling identity set by authenticator() before the app's own code runs
        // again.
        ShadowBinder.reset();
        Intent intent = response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ManualLoginActivity.class.getName(), intent.getComponent().getClassName());

        // The login made there goes back to the framework.
        logIn(openLogin(intent), USER, PWD);
        // Finishing that login delivers the account name and type to the same Response.
        assertEquals(USER, response.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, response.mResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void theAuthenticatorRenewsATokenWithTheStoredPasswordElseAsksTheLoginScreen() throws Exception {
        Account account = TestHost.addAccount(USER, PWD);
        // Invalidating PWD removes the token, because login stored the password as the token.
        mAm.invalidateAuthToken(TYPE, PWD);
        assertNull(mAm.peekAuthToken(account, TYPE));
        Response renewed = new Response();
        // While the stored password is still valid, the authenticator logs in with it and returns
        // it as the new token.
        authenticator().getAuthToken(renewed, account, TYPE, new Bundle());
        assertEquals(PWD, renewed.mResult.getString(AccountManager.KEY_AUTHTOKEN));

        // The stored password is no longer the server's.
        mAm.setPassword(account, "oldpass1");
        Response asked = new Response();
        authenticator().getAuthToken(asked, account, TYPE, new Bundle());
        ShadowBinder.reset();
        Intent intent = asked.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ManualLoginActivity.class.getName(), intent.getComponent().getClassName());

        // There the e-mail is filled in; the right password replaces the stored one.
        ManualLoginActivity login = openLogin(intent);
        assertEquals(USER, ((EditText) login.findViewById(R.id.emailEdit)).getText().toString());
        logIn(login, USER, PWD);
        assertEquals(PWD, mAm.getPassword(account));
        // The existing account is updated rather than duplicated, and the pending getAuthToken
        // request receives the token.
        assertEquals(1, mAm.getAccountsByType(TYPE).length);
        assertEquals(PWD, asked.mResult.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void logoutFromTheMenuFooterSettingsButtonAndSettingsMenu() throws Exception {
        // The footer's and Settings' buttons are the demo user's way out; others use the menu.
        TestHost.addAccount(DEMO, DiamondAuthUtils.DEMO_PWD);
        MainActivity main = open(MainActivity.class, new Intent());
        // The login button inside the drawer is the footer's button, used here by the demo
        // account.
        main.findViewById(R.id.left_drawer).findViewById(R.id.login_button).performClick();
        assertBackAtLogin(main);

        TestHost.addAccount(DEMO, DiamondAuthUtils.DEMO_PWD);
        main = open(MainActivity.class, new Intent());
        openSettings(main).findViewById(R.id.login_button).performClick();
        assertBackAtLogin(main);

        TestHost.addAccount(USER, PWD);
        main = open(MainActivity.class, new Intent());
        openSettings(main);
        // For a regular account, logout is an options menu item that is visible while Settings is
        // open.
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.logout).isVisible());
        menu.performIdentifierAction(R.id.logout, 0);
        assertBackAtLogin(main);
    }

    @Test
    public void accessHandlerPicksOfflineDemoPaidAndFree() throws Exception {
        // Order checked: with no network, offline wins even for a free item; the demo account gets
        // demo for paid items; a regular account with 0 days gets subscribe; free items, and paid
        // items with days left, get access.
        MediaItem free = new MediaItem();
        free.setFree(true);
        MediaItem paid = new MediaItem();
        paid.setFree(false);
        TestHost.addAccount(USER, PWD);
        SettingsWrapper.getInstance(mApp).setDays(0);
        assertEquals("subscribe", access(paid));
        assertEquals("access", access(free));
        SettingsWrapper.getInstance(mApp).setDays(5);
        assertEquals("access", access(paid));

        mAm.removeAccountExplicitly(DiamondAuthUtils.getCurrentAccount(mApp));
        TestHost.addAccount(DEMO, DiamondAuthUtils.DEMO_PWD);
        assertEquals("demo", access(paid));
        assertEquals("access", access(free));

        // A null active network is how being offline is simulated.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("offline", access(free));
    }

    /** Which of the runner's callbacks AccessHandler picks for the item. */
    private String access(MediaItem item) {
        // A one-element array, because the anonymous runner cannot assign a local; it stays null
        // if no callback runs.
        final String[] called = new String[1];
        new AccessHandler(new ActionRunner() {
            public void processAcess() { called[0] = "access"; }
            public void processNoInternet() { called[0] = "offline"; }
            public void processDemo() { called[0] = "demo"; }
            public void processSubscribe() { called[0] = "subscribe"; }
        }, mApp).handleAccess(item);
        return called[0];
    }

    /** Binds the authenticator as the account framework does: it calls as the system, which holds ACCOUNT_MANAGER. */
    private IAccountAuthenticator authenticator() {
        // ACCOUNT_MANAGER is granted to the system uid and the calling uid is set to it, so the
        // authenticator accepts the caller.
        shadowOf(mApp).grantPermissions(Process.myPid(), Process.SYSTEM_UID, "android.permission.ACCOUNT_MANAGER");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(DiamondAuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /** The framework's side of an authenticator call. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        Bundle mResult;

        /**
         * Keeps the last result for the test to read.
         */
        public void onResult(Bundle result) { mResult = result; }
        public void onRequestContinued() { }
        /**
         * Any error reported by the authenticator fails the test at once.
         */
        public void onError(int code, String message) { throw new AssertionError(message); }
    }

    private void assertBackAtLogin(MainActivity main) {
        // Idles first so the posted logout work runs before the checks.
        TestHost.idle();
        assertNull(DiamondAuthUtils.getCurrentAccount(mApp));
        assertTrue(main.isFinishing());
        // A MainActivity recreated from the intent the old one started must send the user to the
        // login screen, since no account is left.
        Activity again = Robolectric.buildActivity(MainActivity.class, next(main)).create().get();
        assertEquals(ManualLoginActivity.class.getName(), next(again).getComponent().getClassName());
    }

    private View openSettings(MainActivity main) {
        // Settings opens inside content_frame, which is returned for looking up its views.
        main.findViewById(R.id.item_settings).performClick();
        TestHost.idle();
        return main.findViewById(R.id.content_frame);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ManualLoginActivity openLogin(Intent intent) {
        return open(ManualLoginActivity.class, intent);
    }

    private static Intent next(Activity activity) {
        // Each call takes the intent off the shadow's queue, so it is read once per expected
        // start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types both fields and taps OK. */
    private static void tryLogin(ManualLoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) login.findViewById(R.id.passEdit)).setText(password);
        // Only triggers the login; logIn adds the wait for the screen to finish.
        login.findViewById(R.id.ok_button).performClick();
    }

    private static void logIn(ManualLoginActivity login, String email, String password) throws Exception {
        tryLogin(login, email, password);
        waitFinished(login);
    }

    /** Picks the item in the login screen's menu; answers the form it opens. */
    private static AlertDialog openForm(Activity login, int item) {
        // Fails if no menu item handled the id; the form it opens is the newest AlertDialog.
        assertTrue(login.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the form's fields in layout order (the restore form has only the e-mail) and taps its OK. */
    private static void fill(AlertDialog form, String... texts) {
        // A single text means the restore form; otherwise four texts fill the registration fields
        // in order.
        int[] ids = texts.length == 1 ? new int[] {R.id.emailEdit}
                : new int[] {R.id.firstNameEdit, R.id.lastNameEdit, R.id.emailEdit, R.id.passEdit};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(texts[i]);
        }
        form.findViewById(R.id.ok_button).performClick();
    }

    private static void waitFinished(final Activity activity) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing is the login screens' signal that their asynchronous work succeeded.
                return activity.isFinishing();
            }
        });
    }

    private void waitForToast(final int message) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the text of the newest toast; with no toast yet, it returns
                // false.
                return mApp.getString(message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private int count(Uri uri) {
        // Null projection and selection: every row of the table is counted.
        Cursor cursor = mApp.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
