package info.ralvarel.video;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers shared by services, activities and adapters.
 */
public class Utils {

    /**
     * True while the system reports a connected active network.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) DiamondMediaApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, and that counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hides the soft keyboard of the view that has the focus; without a focused view nothing
     * happens.
     */
    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard however it was opened. HIDE_IMPLICIT_ONLY would leave a
            // keyboard the user opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A byte count as megabytes with one decimal, e.g. 1572864 gives "1.5" (the separator follows
     * the default locale). Callers append the unit.
     */
    public static String byteToMb(long bytes) {
        // The float divisor makes the division fractional. With long division, 1572864 / 1048576
        // would drop to 1 before formatting.
        return String.format("%.1f", bytes / (1024f * 1024f));
    }
}
