/*
 * Plays an HLS stream's separate audio track in its own MediaPlayer next to a VideoView, and mutes
 * the video's own player while that external audio is live. The audio URL either comes ready from
 * the caller or comes from a background parse of the playlist at the given URL. Every result is
 * handed back through the Handler, so opening, preparing and the sync loop all run on the
 * constructing thread. The sync runnable re-aligns the audio to the video every half second, and
 * beginSeek/endSeek suspend and restore it. close tears everything down and gives the video its
 * volume back.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class LegacyHlsAudio implements NativePlaybackControls {
    private final VideoView video;
    private final MediaPlayer native_;
    private final Activity activity;
    /**
     * Bound to the Looper of the thread that constructs this object, so that thread must have one;
     * the parse thread's result is posted back here.
     */
    private final Handler handler = new Handler();
    private MediaPlayer audio;
    private boolean ready;
    private boolean seeking;
    private boolean externalAudio;
    private boolean closed;
    /**
     * Stays empty until a track is chosen; showAudio treats empty as a single-track source.
     */
    private String audioUrl = "";

    LegacyHlsAudio(VideoView video, MediaPlayer native_, final String url, String extra, final String readyAudio) {
        this.video = video;
        this.native_ = native_;
        activity = (Activity) video.getContext();
        // An already resolved audio track is opened directly; otherwise the playlist is parsed in the background.
        if (readyAudio != null && readyAudio.length() > 0) {
            audioUrl = readyAudio;
            // Posted rather than called so that open runs after construction and is skipped if
            // close came first.
            handler.post(new Runnable() { @Override public void run() { if (!closed) open(readyAudio, ""); } });
            return;
        }
        // Network reading is kept off the handler's thread; the parse result returns through
        // handler.post.
        new Thread(new Runnable() { @Override public void run() { parse(url); } }, "Mara-legacy-audio").start();
    }

    /**
     * Scans the playlist's EXT-X-MEDIA audio entries and keeps three candidates: the first seen,
     * the last marked DEFAULT, and the first Turkish one, which ends the scan at once. An
     * exception keeps whatever was found before it, and if nothing was found no audio player is
     * ever opened.
     */
    private void parse(String url) {
        String selected = "";
        String fallback = "";
        String fallbackLanguage = "";
        String preferred = "";
        String preferredLanguage = "";
        String selectedLanguage = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            int lines = 0;
            // The line is read before the counter is tested, so at most 300 lines are examined.
            while ((line = reader.readLine()) != null && lines++ < 300) {
                if (!line.startsWith("#EXT-X-MEDIA:") || !line.contains("TYPE=AUDIO")) continue;
                String uri = attribute(line, "URI");
                if (uri.isEmpty()) continue;
                // A relative URI is resolved against the playlist URL, replacing its last path
                // segment.
                String candidate = new URL(new URL(url), uri).toString();
                String language = attribute(line, "LANGUAGE");
                if (fallback.isEmpty()) { fallback = candidate; fallbackLanguage = language; }
                if ("YES".equalsIgnoreCase(attribute(line, "DEFAULT"))) {
                    preferred = candidate;
                    preferredLanguage = language;
                }
                if ("tr".equalsIgnoreCase(language) || "tur".equalsIgnoreCase(language)) {
                    selected = candidate;
                    selectedLanguage = language;
                    break;
                }
            }
            reader.close();
        } catch (Exception error) {
            Log.e("MaraLegacyAudio", "ses listesi okunamadı", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Turkish track first, then the playlist default, then the first audio track.
        if (selected.isEmpty()) {
            if (!preferred.isEmpty()) {
                selected = preferred;
                selectedLanguage = preferredLanguage;
            } else {
                selected = fallback;
                selectedLanguage = fallbackLanguage;
            }
        }
        final String chosen = selected;
        final String chosenLanguage = selectedLanguage;
        // An empty choice posts nothing useful, so the video keeps its own audio.
        handler.post(new Runnable() { @Override public void run() { if (!closed && !chosen.isEmpty()) open(chosen, chosenLanguage); } });
    }

    /**
     * Looks only after the first colon for name="value" at the start or after a comma, so for
     * TYPE=AUDIO,LANGUAGE="tr",URI="a.m3u8" the name URI gives a.m3u8. Only double-quoted values
     * match, and an unquoted or missing attribute gives an empty string.
     */
    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("(?:^|,)" + name + "=\"([^\"]*)\"").matcher(line.substring(line.indexOf(':') + 1));
        return matcher.find() ? matcher.group(1) : "";
    }

    private void open(String url, String language) {
        // Set before preparing, so showAudio reports the track even if preparation fails.
        audioUrl = url;
        try {
            audio = new MediaPlayer();
            audio.setDataSource(url);
            audio.setVolume(0.9f, 0.9f);
            audio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer prepared) {
                    // If close ran during preparation, the player is released and the video is not
                    // muted.
                    if (closed) { try { prepared.release(); } catch(Exception ignored) {} return; }
                    ready = true;
                    externalAudio = true;
                    // The video's track is silenced only once the external audio is ready, so
                    // sound never drops out while preparing.
                    try { native_.setVolume(0f, 0f); } catch(IllegalStateException ignored) {}
                    if (video.isPlaying()) {
                        try { prepared.seekTo(video.getCurrentPosition()); prepared.start(); }
                        catch(IllegalStateException ignored) {}
                    }
                    handler.post(sync);
                }
            });
            audio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.e("MaraLegacyAudio", "ses oynatıcı hatası " + what + "/" + extra);
                    // The error hands sound back to the video and stops sync through ready=false;
                    // returning true marks the error handled, so MediaPlayer does not go on to
                    // completion.
                    externalAudio = false;
                    ready = false;
                    try { native_.setVolume(1f, 1f); } catch(IllegalStateException ignored) {}
                    return true;
                }
            });
            audio.prepareAsync();
        } catch (Exception error) {
            Log.e("MaraLegacyAudio", "ses açılamadı", error);
        }
    }

    /**
     * Every 500 ms, starts or pauses the audio to match the video and re-seeks on drift above 2500
     * ms, e.g. video at 60000 and audio at 57000 differ by 3000 and trigger a seek.
     */
    private final Runnable sync = new Runnable() {
        @Override public void run() {
            if (closed || !ready || audio == null) return;
            try {
                boolean shouldPlay = video.isPlaying() && !seeking;
                if (shouldPlay && !audio.isPlaying()) { audio.seekTo(video.getCurrentPosition()); audio.start(); }
                else if (!shouldPlay && audio.isPlaying()) audio.pause();
                if (shouldPlay && audio.isPlaying() && Math.abs(audio.getCurrentPosition() - video.getCurrentPosition()) > 2500) {
                    audio.seekTo(video.getCurrentPosition());
                }
            } catch (IllegalStateException ignored) { close(); return; }
            handler.postDelayed(this, 500);
        }
    };

    @Override public void run() { close(); }
    private void close() {
        // Set first so that pending posts and a late onPrepared see it and back off.
        closed = true;
        handler.removeCallbacks(sync);
        if (audio != null) {
            try { if (audio.isPlaying()) audio.stop(); audio.release(); } catch(Exception ignored) {}
            audio = null;
        }
        try { native_.setVolume(1f, 1f); } catch(IllegalStateException ignored) {}
    }
    /**
     * seeking keeps sync from restarting the audio during the seek.
     */
    @Override public void beginSeek() { if (closed) return; seeking = true; if (audio != null && audio.isPlaying()) audio.pause(); }
    /**
     * The audio jumps to the video's new position and resumes only if the video plays; nothing
     * happens before the track is prepared.
     */
    @Override public void endSeek() { if (closed) return; seeking = false; if (ready && audio != null) { try { audio.seekTo(video.getCurrentPosition()); if (video.isPlaying()) audio.start(); } catch(IllegalStateException ignored) {} } }
    @Override public void showAudio() {
        if (audioUrl.isEmpty()) { ChoiceDialog.message(activity, "Ses dili", "Bu kaynak tek ses parçası sunuyor."); return; }
        // Shows the last 32 characters; the clamp at 0 shows a shorter URL whole.
        String shown = audioUrl.substring(Math.max(0, audioUrl.length() - 32));
        ChoiceDialog.message(activity, "Ses dili", "Ses parçası otomatik seçildi: " + shown);
    }
    @Override public void showSubtitles() { ChoiceDialog.message(activity, "Altyazı", "Android 4.0.3 sürümünde altyazı cihazın yerleşik oynatıcısına bağlıdır."); }
}
