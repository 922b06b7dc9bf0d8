/*
 * Activity-hosted runner that starts playback of the media item through PlayerService once access
 * is granted; other outcomes use the base class handling.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.FragmentActivity;

import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.service.pojo.MediaItem;

public class ActivityAudioRunner extends ActivityAbstractRunner {

    protected ActivityAudioRunner(MediaItem item, FragmentActivity activity) {
        super(item, activity);
    }

    @Override
    public void processAcess() {
        PlayerService.startPlayTask(item, activity);
    }

}
