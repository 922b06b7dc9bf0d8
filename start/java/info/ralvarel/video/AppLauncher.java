package info.ralvarel.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.ralvarel.video.stub.ApiStubServer;
import info.ralvarel.video.ui.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does a phone launcher's part under Robolectric. With the server stand-in
 * running, it starts the app and its launcher activity, follows the activity that one starts (the
 * login screen while there is no account), lets the main looper run, and writes a PNG of the
 * window shown under target/, printing its path and the texts on screen.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Port 8085 is the one the app's api_uri names.
        ApiStubServer server = ApiStubServer.start(8085);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = open(MainActivity.class, launch);
            // Taking the next started intent also removes it from the shadow's queue, so each
            // round sees only newer ones.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An activity that finishes in onCreate hands on to the one it started, as on a phone.
            while (activity.isFinishing() && next != null) {
                // The next intent must name its component; one without a component throws here.
                activity = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Runs what the activities posted, so the window is laid out before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // createBitmap throws for a zero width or height, so the window must have been made
            // visible and laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + png);
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate goes no further, because the activity it started
        // is followed instead.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
