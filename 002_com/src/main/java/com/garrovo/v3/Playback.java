/*
 * The contract for a player view. start() opens a URL with headers at startMs. The configure and
 * set methods supply metadata and callbacks, and the nested interfaces are those callbacks. Times
 * in names ending Ms are milliseconds.
 */
package com.garrovo.v3;

import android.view.View;

import java.util.Map;

import org.json.JSONObject;

public interface Playback {
    View view();
    void start(String url, Map<String,String> headers, int startMs);
    void pause();
    void resume();
    void release();
    int getCurrentPosition();
    long getDuration();
    void setTitle(String title);
    void configureLiveInfo(JSONObject channel,String server,String key);
    void configureNext(Runnable onNext);
    void setLive(boolean live);
    void configureChannels(ChannelChange listener);
    void configureSubtitles(String server,String token,String content,String season,String episode);
    void configureSourceSubtitle(String sidecarUrl);
    void configureSourceChange(Runnable listener);
    void configureAudio(String language,boolean declaresCaptions);
    void configureGuide(Runnable onGuide);
    void configureReporting(Runnable onReport);
    void configureEvents(Events listener);
    void showSettings();
    void setChannelDrawerVisible(boolean visible);
    /**
     * A relative seek: a negative delta moves backwards.
     */
    void seekBy(long deltaMs);
    void configureNetwork(long bitrateBps,int latencyMs);
    void toggleSubtitles();
    void showSubtitles();

    /**
     * started reports the duration in milliseconds.
     */
    interface Events { void started(long durationMs); void buffered(); void ended(); }
    interface ChannelChange { void change(int delta); }
    interface Failure { void failed(String message); }
}
