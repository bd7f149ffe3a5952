/*
 * Plays one audio rendition of an HLS master playlist, plus an optional WebVTT subtitle file, in
 * an ExoPlayer next to a VideoView that shows the picture, and keeps the two in step. The
 * constructor lays a SubtitleView over the video, builds an audio-only player that prefers
 * Turkish, and calls loadManifest. That method reads the playlist on a worker thread and posts the
 * parsed renditions back to the handler's thread. After ExoPlayer reports READY, the native player
 * is muted when an external rendition is used, and the 500 ms sync loop runs until runClose.
 * beginSeek and endSeek must bracket user seeks.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioTrackBufferSizeProvider;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * All fields are read and written on the thread that built the object. new Handler() binds to that
 * thread's Looper, so construction needs a Looper thread.
 */
public final class HlsAudioEngine implements NativePlaybackControls {
    private static final String TAG = "MaraNativeAudio";

    private final VideoView video;
    /**
     * Muted while an external rendition plays, and set back to full volume when there is none or
     * ExoPlayer fails. It also lists the embedded tracks.
     */
    private final MediaPlayer nativePlayer;
    private final SubtitleView subtitles;
    private final ExoPlayer audio;
    /**
     * When non-empty, every MediaItem built by loadSource gets this address as a WebVTT side
     * track.
     */
    private String subtitleAddress;
    private final Handler handler = new Handler();
    private boolean closed;
    /**
     * Set by the first STATE_READY after each loadSource, and cleared by loadSource and by player
     * errors. It gates the sync loop and endSeek.
     */
    private boolean ready;
    /**
     * audioNames, audioSources and audioLanguages are parallel lists, so one index names one
     * rendition. They are filled once, on the handler thread.
     */
    private final ArrayList<String> audioNames = new ArrayList<>();
    private final ArrayList<String> audioSources = new ArrayList<>();
    private final ArrayList<String> audioLanguages = new ArrayList<>();
    /**
     * Decides whether reaching READY mutes the native player.
     */
    private boolean externalAudio;
    private int selectedAudio;
    /**
     * LANGUAGE attribute of the chosen rendition. onTracksChanged reads it to decide whether
     * subtitles are needed.
     */
    private String selectedLanguage = "";
    /**
     * Once the user picks from the subtitle menu, the automatic Turkish rule stops changing text
     * tracks.
     */
    private boolean manualSubtitles;

    // Keeps the separate audio player in step with the video: follows play/pause and re-seeks on drift.
    private final Runnable sync = new Runnable() {
        // The video counts as playing only when it plays and no seek is in progress. Example: with
        // the video at 60,000 ms and the audio at 57,000 ms, the gap of 3,000 exceeds 2,500, so
        // the audio jumps to 60,000. A gap of 2,000 ms is left alone.
        @Override public void run() {
            if (closed || !ready) return;
            try {
                boolean playing = video.isPlaying() && !seeking;
                // Seeking before play() makes the audio start from the video's position, not from
                // where it was paused.
                if (playing && !audio.getPlayWhenReady()) { audio.seekTo(video.getCurrentPosition()); audio.play(); }
                else if (!playing && audio.getPlayWhenReady()) audio.pause();
                if (playing && audio.isPlaying() && Math.abs(audio.getCurrentPosition() - video.getCurrentPosition()) > 2500) {
                    audio.setPlaybackParameters(PlaybackParameters.DEFAULT);
                    audio.seekTo(video.getCurrentPosition());
                }
            } catch (IllegalStateException e) { runClose(); return; }
            // The loop re-arms itself. Only removeCallbacks or runClose stop it.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The video's parent must be a FrameLayout, or the cast throws. The overlay is added after the
     * video, so it draws above it.
     */
    public HlsAudioEngine(VideoView video, MediaPlayer nativePlayer, String audioSource, String subtitleSource) {
        this.video = video; subtitleAddress = subtitleSource; this.nativePlayer = nativePlayer;
        // Text height is 5% of the overlay's height, and cues sit 16% of the height above the
        // bottom.
        subtitles = new SubtitleView(video.getContext()); subtitles.setFractionalTextSize(0.05f); subtitles.setBottomPaddingFraction(0.16f);
        FrameLayout parent = (FrameLayout) video.getParent();
        // -1 is MATCH_PARENT for both width and height, so the overlay covers the parent.
        parent.addView(subtitles, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(video.getContext()) {
            // The sink's PCM AudioTrack buffer is kept between 500,000 and 1,000,000 microseconds,
            // that is 0.5 to 1 s.
            @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                return new DefaultAudioSink.Builder()
                        .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                        .setAudioTrackBufferSizeProvider(new DefaultAudioTrackBufferSizeProvider.Builder()
                                .setMinPcmBufferDurationUs(500000)
                                .setMaxPcmBufferDurationUs(1000000)
                                .build())
                        .build();
            }
        };
        audio = new ExoPlayer.Builder(video.getContext(), renderers).build(); audio.setVolume(0.9f);
        // Video decoding is disabled, so this player only renders audio and text. Both two- and
        // three-letter Turkish codes are listed because playlists use either form.
        audio.setTrackSelectionParameters(audio.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).setPreferredAudioLanguages("tr","tur")
                .setPreferredTextLanguages("tr","tur").build());
        audio.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Only the first READY after a load counts. loadSource clears ready, so each new
                // source re-arms this.
                if (closed || state != Player.STATE_READY || ready) return;
                ready = true;
                if (externalAudio) {
                    // On the embedded-audio path externalAudio is false, and the native sound
                    // stays on.
                    nativePlayer.setVolume(0f, 0f);
                }
                Log.i(TAG, "audio and subtitle engine ready");
                handler.post(sync);
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // Subtitles are wanted only when neither the chosen rendition nor any selected
                // audio track is Turkish.
                if (closed || manualSubtitles) return;
                // Subtitles are turned off when the audio is already Turkish.
                boolean turkish = "tr".equals(selectedLanguage) || "tur".equals(selectedLanguage);
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                    for (int i = 0; i < group.length; i++) {
                        String lang = group.getTrackFormat(i).language;
                        // This covers streams whose rendition had no LANGUAGE but whose loaded
                        // track is tagged Turkish.
                        if (group.isTrackSelected(i) && ("tr".equals(lang) || "tur".equals(lang))) turkish = true;
                    }
                }
                // The parameters are rebuilt only when the disabled state has to change. A
                // matching state leaves track selection untouched.
                if (audio.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) != turkish) {
                    audio.setTrackSelectionParameters(audio.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, turkish).build());
                }
            }
            @Override public void onCues(CueGroup cueGroup) { if (!closed) subtitles.setCues(cueGroup.cues); }
            // The fallback stops the sync loop, pauses and disables ExoPlayer audio, and gives
            // sound back to the native player. The error is logged even after close.
            @Override public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "audio compatibility failed", error);
                if (closed) return;
                handler.removeCallbacks(sync);
                ready = false;
                audio.pause();
                audio.setTrackSelectionParameters(audio.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
                // The native player may already be in a state that rejects setVolume. That case is
                // ignored.
                try { nativePlayer.setVolume(1.0f, 1.0f); }
                catch (IllegalStateException ignored) {}
            }
        });
        // The load starts only after the listener is attached, so no READY or track event is
        // missed.
        loadManifest(audioSource);
    }

    /**
     * Reads the master playlist on a named worker thread. For each AUDIO group it keeps the
     * highest BANDWIDTH from #EXT-X-STREAM-INF. Example: variants with AUDIO="aac" at 800000 and
     * 2400000 leave aac mapped to 2400000. Every #EXT-X-MEDIA TYPE=AUDIO line with a URI becomes
     * one rendition. If an exception occurs, whatever was parsed before it is still posted.
     */
    private void loadManifest(final String address) {
        new Thread(new Runnable() {
            @Override public void run() {
                final ArrayList<String> names = new ArrayList<>();
                final ArrayList<String> sources = new ArrayList<>();
                final ArrayList<String> languages = new ArrayList<>();
                final ArrayList<String> groupIds = new ArrayList<>();
                final HashMap<String, Long> groupBitrates = new HashMap<>();
                HttpURLConnection http = null;
                try {
                    http = (HttpURLConnection) new URL(address).openConnection();
                    http.setConnectTimeout(10000); http.setReadTimeout(15000);
                    // HTTPS connections get their sockets from TlsSocketFactory.
                    if (http instanceof HttpsURLConnection) ((HttpsURLConnection) http).setSSLSocketFactory(new TlsSocketFactory());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                    String line; int scanned = 0;
                    // The counter is checked after readLine, so at most 300 lines are examined. A
                    // 301st line is read and dropped.
                    while ((line = reader.readLine()) != null && scanned++ < 300) {
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            String group = attribute(line, "AUDIO");
                            Matcher bitrate = Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
                            if (!group.isEmpty() && bitrate.find()) {
                                long value = Long.parseLong(bitrate.group(1));
                                Long previous = groupBitrates.get(group);
                                if (previous == null || value > previous) groupBitrates.put(group, value);
                            }
                            continue;
                        }
                        if (!line.startsWith("#EXT-X-MEDIA:") || !line.contains("TYPE=AUDIO")) continue;
                        String uri = attribute(line, "URI");
                        // Renditions without a URI are skipped, because their audio has no
                        // separate stream to load.
                        if (uri.isEmpty()) continue;
                        // A relative URI resolves against the playlist address. For example,
                        // en/a.m3u8 becomes a sibling path of the master file.
                        sources.add(new URL(new URL(address), uri).toString());
                        names.add(attribute(line, "NAME"));
                        languages.add(attribute(line, "LANGUAGE"));
                        groupIds.add(attribute(line, "GROUP-ID"));
                    }
                    reader.close();
                } catch (Exception e) { Log.e(TAG, "audio list unavailable", e); }
                finally { if (http != null) http.disconnect(); }
                // Results are handed to the handler thread, so the lists and the player are
                // changed on one thread only. A close during the download drops them.
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (closed) return;
                        audioNames.addAll(names); audioSources.addAll(sources); audioLanguages.addAll(languages);
                        // Prefer the Turkish track with the highest bandwidth, otherwise the highest-bandwidth track.
                        int selected = -1;
                        for (int i = 0; i < languages.size(); i++) {
                            String language = languages.get(i);
                            if (("tr".equals(language) || "tur".equals(language))
                                    && (selected < 0 || bitrate(groupBitrates, groupIds.get(i)) > bitrate(groupBitrates, groupIds.get(selected)))) {
                                selected = i;
                            }
                        }
                        if (selected < 0) {
                            for (int i = 0; i < groupIds.size(); i++) {
                                if (selected < 0 || bitrate(groupBitrates, groupIds.get(i)) > bitrate(groupBitrates, groupIds.get(selected))) {
                                    selected = i;
                                }
                            }
                        }
                        // With no renditions the index falls back to 0. The else branch below then
                        // ignores it.
                        if (selected < 0) selected = 0;
                        Log.i(TAG, selected >= 0 && selected < groupIds.size()
                                ? "ses parçasi " + selected + " / " + groupIds.size() + " grup=" + groupIds.get(selected) + " bitHizi=" + bitrate(groupBitrates, groupIds.get(selected))
                                : "ses parçasi yok / " + groupIds.size() + " grup");
                        if (!sources.isEmpty()) {
                            selectAudio(selected < sources.size() ? selected : 0);
                        } else {
                            // Embedded-audio path. ExoPlayer audio is disabled and the native
                            // player plays at full volume. If subtitles were given, the master
                            // playlist itself is loaded only so that ExoPlayer renders the WebVTT
                            // cues in step with the video.
                            externalAudio = false;
                            audio.setTrackSelectionParameters(audio.getTrackSelectionParameters().buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
                            nativePlayer.setVolume(1f, 1f);
                            Log.i(TAG, "embedded audio: native output only");
                            if (subtitleAddress != null && !subtitleAddress.isEmpty()) loadSource(address);
                        }
                    }
                });
            }
        }, "Mara-audio-list").start();
    }

    /**
     * Returns 0 for a group that no variant named.
     */
    private static long bitrate(HashMap<String,Long> values, String group) {
        Long value = values.get(group);
        return value == null ? 0 : value;
    }

    // Reads a quoted attribute value from an HLS tag line.
    private static String attribute(String line, String wanted) {
        Matcher matcher = Pattern.compile("(?:^|,)" + wanted + "=\"([^\"]*)\"").matcher(line.substring(line.indexOf(':') + 1));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The index must be inside the parallel lists. Clearing audio overrides and re-enabling the
     * audio type also undoes the disable left by onPlayerError.
     */
    private void selectAudio(int index) {
        externalAudio = true;
        selectedAudio = index;
        selectedLanguage = audioLanguages.get(index);
        audio.setTrackSelectionParameters(audio.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build());
        loadSource(audioSources.get(index));
    }

    /**
     * Stops the sync loop and clears ready, so the next READY mutes again and restarts the loop.
     * The media starts at the video's current position, so it begins aligned.
     */
    private void loadSource(String source) {
        handler.removeCallbacks(sync);
        ready = false;
        audio.pause();
        MediaItem.Builder item = new MediaItem.Builder().setUri(source);
        if (subtitleAddress != null && !subtitleAddress.isEmpty()) {
            item.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleAddress))
                    .setMimeType(MimeTypes.TEXT_VTT).setLanguage("tr").setLabel("Türkçe · Kaynak").build()));
        }
        audio.setMediaItem(item.build(), video.getCurrentPosition());
        audio.prepare();
    }

    /**
     * The sync loop reads this to keep the audio paused while a seek is in progress.
     */
    private boolean seeking;

    /**
     * Pauses at once, so no audio plays from the old position during the seek.
     */
    @Override public void beginSeek() {
        if (closed) return;
        seeking = true;
        audio.pause();
        audio.setPlaybackParameters(PlaybackParameters.DEFAULT);
    }

    /**
     * While a source is still loading, only the flag is cleared. Otherwise the audio jumps to the
     * video's new position, and the sync loop resumes it if the video plays.
     */
    @Override public void endSeek() {
        if (closed) return;
        seeking = false;
        if (!ready) return;
        audio.setPlaybackParameters(PlaybackParameters.DEFAULT);
        audio.seekTo(video.getCurrentPosition());
    }

    /**
     * With no external renditions, the menu lists the native player's embedded tracks instead.
     * Picking an entry reloads the stream at the video's current position.
     */
    @Override public void showAudio() {
        if (closed) return;
        if (audioSources.isEmpty()) { showNativeAudio(); return; }
        String[] labels = new String[audioNames.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = (i == selectedAudio ? "✓ " : "") + audioNames.get(i);
        ChoiceDialog.show((Activity) video.getContext(), "Ses dili", "Kaynaktaki ses parçaları", labels,
                new ChoiceDialog.Selected() { @Override public void choose(int index) { if (!closed) selectAudio(index); } });
    }

    /**
     * indices maps each dialog position to a MediaPlayer track index. Tracks with another language
     * are numbered by how many audio tracks came before them. If getTrackInfo fails, the list is
     * empty and only a message is shown.
     */
    private void showNativeAudio() {
        final ArrayList<Integer> indices = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        try {
            MediaPlayer.TrackInfo[] tracks = nativePlayer.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                indices.add(i);
                String language = tracks[i].getLanguage();
                labels.add("tr".equals(language) || "tur".equals(language) ? "Türkçe" : "en".equals(language) || "eng".equals(language) ? "İngilizce" : "Ses parçası " + indices.size());
            }
        } catch (RuntimeException e) { Log.w(TAG, "native track list unavailable", e); }
        if (indices.isEmpty()) {
            ChoiceDialog.message((Activity) video.getContext(), "Ses dili", "Bu kaynak yerleşik ses çıkışını kullanıyor. Seçilebilir ek ses parçası bildirilmedi.");
            return;
        }
        ChoiceDialog.show((Activity) video.getContext(), "Ses dili", "Yerleşik ses parçaları", labels.toArray(new String[0]),
                new ChoiceDialog.Selected() { @Override public void choose(int selected) {
                    if (closed) return;
                    try { nativePlayer.selectTrack(indices.get(selected)); }
                    catch (RuntimeException e) { Log.e(TAG, "native track selection failed", e); }
                } });
    }

    @Override public void showSubtitles() { showTracks(C.TRACK_TYPE_TEXT); }

    /**
     * Position 0 of the dialog is a fixed entry, so choice k (k > 0) maps to groups and indices at
     * k - 1. Unsupported tracks are skipped. A label falls back from the format label to its
     * language, then to a number.
     */
    private void showTracks(final int target) {
        if (closed) return;
        final ArrayList<Tracks.Group> groups = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        labels.add(target == C.TRACK_TYPE_TEXT ? "Kapalı" : "Otomatik · Türkçe öncelikli");
        for (Tracks.Group group : audio.getCurrentTracks().getGroups()) {
            if (group.getType() != target) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                String label = format.label;
                if (label == null || label.isEmpty()) label = format.language;
                if (label == null || label.isEmpty()) label = "Parça " + (groups.size() + 1);
                if ("tr".equals(label) || "tur".equals(label)) label = "Türkçe";
                if ("en".equals(label) || "eng".equals(label)) label = "İngilizce";
                labels.add((group.isTrackSelected(i) ? "✓ " : "") + label);
                groups.add(group); indices.add(i);
            }
        }
        if (groups.isEmpty()) {
            ChoiceDialog.message((Activity) video.getContext(), target != C.TRACK_TYPE_AUDIO ? "Altyazı" : "Ses dili", "Bu kaynakta kullanılabilir parça bulunamadı.");
            return;
        }
        ChoiceDialog.show((Activity) video.getContext(), target != C.TRACK_TYPE_AUDIO ? "Altyazı" : "Ses dili", "Kaynaktaki kullanılabilir parçalar", labels.toArray(new String[0]),
                new ChoiceDialog.Selected() { public void choose(int selected) {
                    if (closed) return;
                    // After any manual subtitle choice, onTracksChanged stops changing the text
                    // setting.
                    if (target == C.TRACK_TYPE_TEXT) manualSubtitles = true;
                    // Entry 0 is "off" for subtitles or "automatic" for other types.
                    TrackSelectionParameters.Builder builder = audio.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(target)
                            .setTrackTypeDisabled(target, target == C.TRACK_TYPE_TEXT && selected == 0);
                    // The override pins the chosen track within its group. Choice 0 leaves only
                    // the cleared overrides, so automatic selection applies.
                    if (selected > 0) builder.setOverrideForType(new TrackSelectionOverride(groups.get(selected - 1).getMediaTrackGroup(), indices.get(selected - 1)));
                    audio.setTrackSelectionParameters(builder.build());
                    // Disabling the text type does not remove cues already on the overlay, so they
                    // are cleared here.
                    if (target == C.TRACK_TYPE_TEXT && selected == 0) subtitles.setCues(Collections.<Cue>emptyList());
                } });
    }

    /**
     * Runs at most once. It drops every pending handler task, including the sync loop and posted
     * playlist results, then releases ExoPlayer and removes the overlay. The native player's
     * volume is not touched.
     */
    private void runClose() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        audio.release();
        if (subtitles.getParent() instanceof FrameLayout) ((FrameLayout) subtitles.getParent()).removeView(subtitles);
    }

    /**
     * Same effect as runClose.
     */
    @Override public void run() { runClose(); }
}
