/*
 * Fragment-hosted runner that opens a download dialog for the item's id on granted access,
 * attaching it through the fragment's manager; other outcomes come from FragmentAbstractRunner.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.Fragment;

import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.dialogs.VideoDownloadDialog;

public class FragmentDownloadRunner extends FragmentAbstractRunner {

    protected FragmentDownloadRunner(MediaItem item, Fragment fragment) {
        super(item, fragment);
    }

    @Override
    public void processAcess() {
        VideoDownloadDialog newFragment = VideoDownloadDialog.newInstance(item.getId());
        newFragment.show(fragment.getFragmentManager(), "downloadDialog");
    }

}
