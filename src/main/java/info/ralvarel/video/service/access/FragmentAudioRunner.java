/*
 * Fragment-hosted runner that plays the media item through PlayerService on granted access,
 * passing the fragment's activity as the context; other outcomes come from the base class.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.Fragment;

import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.pojo.MediaItem;

public class FragmentAudioRunner extends FragmentAbstractRunner {

    protected FragmentAudioRunner(MediaItem item, Fragment fragment) {
        super(item, fragment);
    }

    @Override
    public void processAcess() {
        PlayerService.startPlayTask(item, fragment.getActivity());
    }

}
