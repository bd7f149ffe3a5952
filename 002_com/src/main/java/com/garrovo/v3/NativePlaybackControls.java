/*
 * Seek, audio and subtitle hooks of an engine; NativeHlsAudio.close calls run().
 */
package com.garrovo.v3;

public interface NativePlaybackControls extends Runnable {
    void beginSeek();
    void endSeek();
    void showAudio();
    void showSubtitles();
}
