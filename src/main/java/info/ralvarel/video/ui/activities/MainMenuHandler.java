package info.ralvarel.video.ui.activities;

/**
 * Implemented by the activity hosting MainMenuFragment: each call shows the screen of one menu
 * entry.
 */
public interface MainMenuHandler {

    /**
     * Every menu entry needs a method here, so each host has to implement all of them.
     */
    void setVideoList();

    void setPlaylists();

    void setPopular();

    void setMyVideo();

    void setAuthors();

    void setSettings();

    void setAudio();

    void setRalvaRel();

    void setMPlan();
}
