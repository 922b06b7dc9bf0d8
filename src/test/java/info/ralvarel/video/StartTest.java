/*
 * Launch tests for MainActivity. Without an account it finishes at once and starts
 * ManualLoginActivity. With a synced account it shows the menu drawer, the video list and the
 * account name. Each test begins from TestHost.newProcess with an API server on port 8085, and the
 * server is stopped afterwards.
 */
package info.ralvarel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.MainActivity;
import info.ralvarel.video.ui.activities.ManualLoginActivity;
import info.ralvarel.video.ui.fragments.MainMenuFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ApiStubServer mServer;

    @Before
    public void startServer() throws Exception {
        TestHost.newProcess();
        mServer = ApiStubServer.start(8085);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void withoutAccountTheLauncherOpensTheLoginScreen() {
        // Only create runs here, which is enough for the activity to finish itself and record the
        // login intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ManualLoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the recorded intent and must show both input fields and
        // the log in label.
        Activity login = Robolectric.buildActivity(ManualLoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.emailEdit).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.passEdit).getVisibility());
        assertTrue(TestHost.texts(login.getWindow().getDecorView()).contains("Log in"));
    }

    @Test
    public void withAccountTheLauncherShowsTheMenuAndTheVideoList() throws Exception {
        TestHost.sync(TestHost.addAccount(TestHost.USER, TestHost.PASSWORD));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The left drawer holds the menu fragment once the activity is set up.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof MainMenuFragment);
        // The newest video heads the list.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.texts(main.findViewById(R.id.content_frame)).contains("Meal Planning for the Week");
            }
        });
        // The drawer header shows the account name that was added before the sync.
        assertEquals(TestHost.USER, ((TextView) main.findViewById(R.id.accNameText)).getText().toString());
    }
}
