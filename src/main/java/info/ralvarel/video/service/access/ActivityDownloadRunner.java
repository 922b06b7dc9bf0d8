/*
 * Activity-hosted runner that answers granted access by opening a download dialog for the item,
 * identified only by its id; offline, demo and subscription cases come from the base class.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.FragmentActivity;

import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.dialogs.VideoDownloadDialog;

public class ActivityDownloadRunner extends ActivityAbstractRunner {

    protected ActivityDownloadRunner(MediaItem item, FragmentActivity activity) {
        super(item, activity);
    }

    @Override
    public void processAcess() {
        VideoDownloadDialog newFragment = VideoDownloadDialog.newInstance(item.getId());
        newFragment.show(activity.getSupportFragmentManager(), "downloadDialog");
    }
}
