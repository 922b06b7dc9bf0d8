/*
 * Shared base for runners hosted by a FragmentActivity. It keeps the item and activity and
 * supplies the offline, demo and subscription responses, leaving only processAcess to subclasses.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.InteractActivity;
import info.ralvarel.video.ui.dialogs.DemoRegDialog;

public abstract class ActivityAbstractRunner implements ActionRunner {

    protected MediaItem item;
    protected FragmentActivity activity;

    protected ActivityAbstractRunner(MediaItem item, FragmentActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void processNoInternet() {
        // Needs a live activity, which serves as both the toast context and the source of the
        // string.
        Toast.makeText(activity, activity.getString(R.string.inet_disabled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void processDemo() {
        DialogFragment dg = new DemoRegDialog();
        dg.show(activity.getSupportFragmentManager(), "demoDialog");
    }

    @Override
    public void processSubscribe() {
        // The subscription prompt reuses the shared error dialog with the access title and text
        // resources.
        InteractActivity.errorDialog(activity, activity.getString(R.string.access_dialog_title), activity.getString(R.string.access_dialog_test));
    }

}
