/*
 * Activity-hosted runner that answers granted access with a video dialog, shown under the
 * qualitySelect tag. The dialog is built from the item's name, its author and both its high and
 * low quality links; other outcomes come from ActivityAbstractRunner.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.dialogs.VideoPlayDialog;

public class ActivityVideoRunner extends ActivityAbstractRunner {

    protected ActivityVideoRunner(MediaItem item, FragmentActivity activity) {
        super(item, activity);
    }

    @Override
    public void processAcess() {
        DialogFragment dialog = VideoPlayDialog.newInstance(item.getName(), item.getAuthorName(), item.getVideoLinkHQ(), item.getVideoLinkLQ());
        dialog.show(activity.getSupportFragmentManager(), "qualitySelect");
    }
}
