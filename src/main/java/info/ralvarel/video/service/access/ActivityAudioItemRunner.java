/*
 * Runner for an AudioItem inside a FragmentActivity. It plays the item through PlayerService on
 * access, and otherwise shows the same toast, demo dialog and subscription error as
 * ActivityAbstractRunner. It implements ActionRunner directly because that base class holds a
 * MediaItem, not an AudioItem.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.ui.activities.InteractActivity;
import info.ralvarel.video.ui.dialogs.DemoRegDialog;

public class ActivityAudioItemRunner implements ActionRunner {

    protected AudioItem item;
    protected FragmentActivity activity;

    /**
     * The constructor is protected, so instances are built from this package, as
     * AccessActionFactory does for the AUDIO action.
     */
    protected ActivityAudioItemRunner(AudioItem item, FragmentActivity activity) {
        this.item = item;
        this.activity = activity;
    }
    @Override
    public void processAcess() {
        PlayerService.startPlayTask(item, activity);
    }
    @Override
    public void processNoInternet() {
        Toast.makeText(activity, activity.getString(R.string.inet_disabled), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void processDemo() {
        DialogFragment dg = new DemoRegDialog();
        dg.show(activity.getSupportFragmentManager(), "demoDialog");
    }
    @Override
    public void processSubscribe() {
        InteractActivity.errorDialog(activity, activity.getString(R.string.access_dialog_title), activity.getString(R.string.access_dialog_test));
    }
}
