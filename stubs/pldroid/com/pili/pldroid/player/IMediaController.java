/*
 * Stand-in for the PLDroidPlayer library (not served by any registry here): the playback
 * controller a PLVideoTextureView drives. setMediaController(controller) calls
 * setMediaPlayer(view); a tap on the video view shows the controller.
 */
package com.pili.pldroid.player;

public interface IMediaController {
    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void show(int timeout);

    void hide();

    boolean isShowing();

    interface MediaPlayerControl {
        void start();

        void pause();

        boolean isPlaying();
    }
}
