/*
 * Shows the legal text on its own screen; the up arrow in the action bar finishes the activity
 * rather than opening a parent screen.
 */
package info.ralvarel.video.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import info.ralvarel.video.R;

/**
 * Shows the legal information text (screen_legal holds it).
 */
public class LegalInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar gives null when the theme has no action bar, so the up arrow is enabled
        // only when one exists.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.screen_legal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
