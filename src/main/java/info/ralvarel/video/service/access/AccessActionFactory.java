/*
 * Builds the ActionRunner that carries out a chosen action for an item. The overload is picked by
 * host type (FragmentActivity or Fragment) and item type (MediaItem or AudioItem). AccessHandler
 * takes such a runner and decides which of its process methods to call. An action that an overload
 * has no case for leaves the runner null, so callers must check the result.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.service.pojo.MediaItem;

public class AccessActionFactory {

    public static enum Actions {
        DOWNLOAD, VIDEO, AUDIO
    };

    public static ActionRunner getActionRunner(Actions act, FragmentActivity activity, MediaItem item) {
        ActivityAbstractRunner runner = null;
        switch (act) {
        case DOWNLOAD:
            runner = new ActivityDownloadRunner(item, activity);
            break;
        case VIDEO:
            runner = new ActivityVideoRunner(item, activity);
            break;
        case AUDIO:
            runner = new ActivityAudioRunner(item, activity);
            break;
        default:
            break;
        }
        return runner;
    }

    /**
     * Fragment hosts have no VIDEO case, so asking for VIDEO here returns null.
     */
    public static ActionRunner getActionRunner(Actions act, Fragment fragment, MediaItem item) {
        FragmentAbstractRunner runner = null;
        switch (act) {
        case DOWNLOAD:
            runner = new FragmentDownloadRunner(item, fragment);
            break;
        case AUDIO:
            runner = new FragmentAudioRunner(item, fragment);
            break;
        default:
            break;
        }
        return runner;
    }

    /**
     * Only AUDIO is handled for an AudioItem; DOWNLOAD or VIDEO returns null.
     */
    public static ActionRunner getActionRunner(Actions act, FragmentActivity activity, AudioItem item) {
        ActivityAudioItemRunner runner = null;
        switch (act) {
        case AUDIO:
            runner = new ActivityAudioItemRunner(item, activity);
            break;
        default:
            break;
        }
        return runner;
    }
}
