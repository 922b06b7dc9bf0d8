package info.ralvarel.video;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import info.ralvarel.video.service.PlayerService;

/**
 * Registered by DiamondMediaApp. When the app's UI goes to the background while audio plays, the
 * player's notification is shown so playback can still be reached.
 */
public class MemoryBoss implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN comes once all of the app's UI has left the screen. Other trim
        // levels, and a stopped player, leave the notification alone.
        if (level == TRIM_MEMORY_UI_HIDDEN && PlayerService.nowPlaying) {
            PlayerService.showNotification(DiamondMediaApp.getInstance());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
