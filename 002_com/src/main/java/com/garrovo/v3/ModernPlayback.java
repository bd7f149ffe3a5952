/*
 * Plays one stream at a time inside a frame layout, for both on-demand and live content, with TV
 * remote handling, settings dialogs and Turkish subtitle lookup. Callers first set callbacks and
 * content details through the configure methods, then call start, which stores the URL and headers
 * and builds the media source in loadMedia. Listeners registered in createEngine feed player state
 * back into the on-screen details, the live quality limits, subtitle selection and the failure
 * callback. On a decoding error the engine is released and rebuilt with software-only video
 * decoders, and playback resumes at the same position. Two repeating main-thread tasks watch for
 * stalls and log state until release removes them.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is read and written on the main thread through the shared handler. Only the subtitle
 * search runs on a worker thread, and it posts its result back. The released flag turns later
 * callbacks, posted tasks and public actions into no-ops wherever it is checked. Listeners compare
 * the engine field against the instance they were registered on, so events from an engine that has
 * already been replaced are ignored.
 */
public final class ModernPlayback extends FrameLayout implements Playback {
    // Live sources (by title) that needed software AVC decoding; later sessions start in
    // compatibility mode right away.
    private static final Set<String> liveSoftwareSources =
            new HashSet<String>();

    /**
     * Inflated player view that also hosts the title, details, settings, subtitle and next buttons
     * looked up in the constructor and in configureNext.
     */
    private final PlayerView screen;
    private final TextView title;
    private final TextView details;
    /**
     * Receives at most one failure per start call, through fail.
     */
    private final Failure failure;
    /**
     * Replaced as a whole by createEngine during software fallback. Code that holds a reference
     * across a rebuild must re-read this field rather than keep the old instance.
     */
    private ExoPlayer engine;
    private String mediaUrl;
    /**
     * Copied in start so the caller's map can change later without affecting reloads done by
     * loadMedia.
     */
    private Map<String, String> mediaHeaders;
    /**
     * Empty means no source subtitle. When it is set, mediaItem uses it in preference to
     * externalSubtitle.
     */
    private String sourceSubtitle = "";
    /**
     * Language used by audioLanguage when the selected audio track gives none. It is replaced when
     * the user picks an audio track in the track dialog.
     */
    private String audioHint = "";
    private Runnable nextAction;
    /**
     * Set on the first rendered frame. It gates automatic quality drops, rebuffer reporting and
     * the watchdog's choice between a startup stall and a frozen stream.
     */
    private boolean firstFrameShown;
    private LiveInfoBar liveInfo;
    private int resize = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Collects repeated remote seek presses into one pending target, so a burst of presses
     * produces a single engine seek.
     */
    private final SeekPolicy.Session seekSession = new SeekPolicy.Session();
    private final Runnable commitSeek = new Runnable() {
        @Override public void run() {
            // Returns early when the task was posted before release, or when flushSeek already
            // consumed the target.
            if (released || !seekSession.hasPending()) return;
            long target = seekSession.take();
            // On non-seekable media the target is dropped, but take has already cleared the
            // pending state, so updateDetails goes back to the normal status line.
            if (engine.isCurrentMediaItemSeekable()) {
                engine.seekTo(target);
                Log.i("MaraPlayback", "remote seek committed target=" + target);
            }
            updateDetails();
        }
    };

    /**
     * Builds the view tree, wires the buttons, creates the first engine and starts the periodic
     * tasks. createEngine reads measuredBitrate and measuredLatencyMs, which are still zero at
     * this point, so the first engine always uses the API-level buffer and bandwidth defaults.
     * configureNetwork values only take effect when the engine is rebuilt.
     */
    public ModernPlayback(Context context, Failure failure) {
        super(context);
        this.failure = failure;
        setBackgroundColor(Color.BLACK);
        // Inflated without attaching to this layout, then added explicitly with MATCH_PARENT (-1)
        // in both directions.
        screen = (PlayerView) LayoutInflater.from(context)
                .inflate(R.layout.mara_player, this, false);
        addView(screen, new FrameLayout.LayoutParams(-1, -1));
        title = screen.findViewById(R.id.mara_video_title);
        details = screen.findViewById(R.id.mara_video_details);
        screen.findViewById(R.id.mara_settings).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { settings(); } });
        screen.findViewById(R.id.mara_subtitles).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                subtitleVersionDialog();
                showControls();
            }});
        if (screen.getSubtitleView() != null) {
            screen.getSubtitleView().setVisibility(VISIBLE);
            applySubtitleStyle();
        }

        createEngine();
        screen.setPlayer(engine);
        screen.setUseController(true);
        // The controller never appears on its own after player state changes; showControls decides
        // when it is shown.
        screen.setControllerAutoShow(false);
        screen.setControllerShowTimeoutMs(PlaybackUiPolicy.controllerTimeoutMs(false));
        screen.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override public void onVisibilityChange(int visibility) {
                // When the controller hides, button-navigation mode ends and focus returns to this
                // layout, so remote keys again reach the playback branches of dispatchKeyEvent
                // instead of the hidden buttons.
                if (visibility != View.VISIBLE) {
                    controlsNavigation = false;
                    requestFocus();
                }
                Log.i("MaraControls", "visible=" + (visibility == View.VISIBLE)
                        + " timeoutMs=" + PlaybackUiPolicy.controllerTimeoutMs(liveMode));
            }});
        screen.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        screen.setShowPreviousButton(false);
        screen.setShowNextButton(false);
        screen.setShowRewindButton(true);
        screen.setShowFastForwardButton(true);
        // The rewind and forward buttons go through queueSeek and the seek session, not through
        // the player's own 10-second increments.
        bindSeekButton(com.google.android.exoplayer2.ui.R.id.exo_rew, -1);
        bindSeekButton(com.google.android.exoplayer2.ui.R.id.exo_ffwd, 1);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // The state logger runs at once. The stall watch first runs after one second, and both
        // then reschedule themselves until release.
        handler.post(ticker);
        handler.postDelayed(watch, 1000L);
    }

    @Override public View view() { return this; }

    @Override
    public void configureLiveInfo(final JSONObject current, final String server,
            final String key) {
        // Ignored outside live mode, so setLive(true) must come before this call. Any previous bar
        // is closed and removed before the new one is added, so at most one bar is ever attached.
        if (!liveMode) return;
        if (liveInfo != null) {
            liveInfo.close();
            removeView(liveInfo);
        }
        liveInfo = new LiveInfoBar(getContext(), current, server, key,
                new Runnable() { @Override public void run() {
                    // Reads guideAction when the bar's action runs, so a later configureGuide call
                    // still takes effect.
                    if (guideAction != null) guideAction.run();
                }});
        // WRAP_CONTENT (-2) in height, anchored to the bottom over the video.
        addView(liveInfo, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        liveInfo.showInfo();
    }

    @Override
    public void setChannelDrawerVisible(boolean visible) {
        // While the drawer is visible, showControls does nothing, so neither the controller nor
        // the info bar can cover the drawer.
        channelDrawerVisible = visible;
        if (visible) {
            screen.hideController();
            if (liveInfo != null) liveInfo.hideInfo();
        }
    }

    /**
     * In on-demand mode it shows the player controller. In live mode the controller is disabled by
     * setLive, so the info bar is refreshed and shown instead.
     */
    private void showControls() {
        if (channelDrawerVisible) return;
        if (!liveMode) screen.showController();
        else if (liveInfo != null) {
            updateDetails();
            liveInfo.showInfo();
        }
    }

    private Events events;
    private Runnable reportAction;
    private Runnable guideAction;
    private Runnable sourceAction;
    private ChannelChange channelChange;
    /**
     * Read only by createEngine, for buffer sizes and the initial bandwidth estimate.
     */
    private long measuredBitrate;
    private int measuredLatencyMs;
    private boolean channelDrawerVisible;

    @Override
    public void configureEvents(Events value) { events = value; }

    @Override
    public void configureGuide(Runnable value) { guideAction = value; }

    @Override
    public void configureNetwork(long bitrateBps, int latencyMs) {
        measuredBitrate = bitrateBps;
        measuredLatencyMs = latencyMs;
    }

    /**
     * Cleared by start, so each new stream can report one failure.
     */
    private boolean failedOnce;

    @Override
    public void configureNext(Runnable action) {
        // The button is hidden when the action is null. The click listener reads the field at
        // click time, so replacing the action needs no new listener.
        nextAction = action;
        View next = screen.findViewById(R.id.mara_next);
        next.setVisibility(action == null ? GONE : VISIBLE);
        next.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (nextAction != null) nextAction.run();
            }});
    }

    /**
     * Passes through the player's value, which is C.TIME_UNSET until the duration is known.
     */
    @Override public long getDuration() { return engine.getDuration(); }

    private void fail(String reason) {
        // Swallows repeat failures within one start and any failure after release, so the failure
        // callback runs at most once per stream.
        if (released || failedOnce) return;
        failedOnce = true;
        failure.failed(reason);
    }

    /**
     * Maximum video height for automatic live selection. It starts at the policy ceiling for this
     * API level, is lowered by stepDownLiveQuality, and goes back to the policy value when the
     * user picks automatic quality.
     */
    private int liveQualityCeiling = LiveQualityPolicy.ceiling(Build.VERSION.SDK_INT);
    private boolean manualVideoQuality;
    private boolean initialLiveQuality;
    /**
     * Time buffering began, or zero while not buffering. Maintained by onPlaybackStateChanged.
     */
    private long bufferSince;
    private long lastQualityDrop;

    /**
     * Rebuilds the live video constraints from the current ceiling and clears any video track
     * override. The software and legacyAmlogic branches then narrow them further. For example,
     * with a ceiling of 720 on a legacyAmlogic device the limit becomes 1920x720. In software mode
     * the limit is always 854x480 at 1.6 Mbps, whatever the ceiling.
     */
    private void applyLiveQuality() {
        if (!liveMode) return;
        TrackSelectionParameters.Builder builder = engine.getTrackSelectionParameters()
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setForceHighestSupportedBitrate(false)
                .setMaxVideoSize(Integer.MAX_VALUE, liveQualityCeiling)
                .setMaxVideoBitrate(LiveQualityPolicy.bitrateCeiling(Build.VERSION.SDK_INT));
        if (software) {
            builder.setMaxVideoSize(854, 480).setMaxVideoBitrate(1_600_000);
        } else if (VideoCompatibility.legacyAmlogic(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.HARDWARE)) {
            builder.setMaxVideoSize(1920, Math.min(1080, liveQualityCeiling));
        }
        engine.setTrackSelectionParameters(builder.build());
    }

    /**
     * Polled once a second by watch. It steps quality down only after at least 4 seconds of
     * continuous buffering that began after the first frame, and never while the user has picked a
     * quality by hand.
     */
    private void lowerLiveQuality() {
        if (!liveMode || manualVideoQuality || !firstFrameShown
                || engine.getPlaybackState() != Player.STATE_BUFFERING || bufferSince == 0L
                || SystemClock.elapsedRealtime() - bufferSince < 4_000L) return;
        stepDownLiveQuality();
    }

    /**
     * Also called from the dropped-frames listener. Both paths share the rate limits below.
     */
    private void stepDownLiveQuality() {
        if (!liveMode || manualVideoQuality || !firstFrameShown) return;
        long now = SystemClock.elapsedRealtime();
        // Allows at most one drop every 12 seconds and none in the first 5 seconds after start.
        // lastQualityDrop starts at zero, so the 12-second rule does not block the first drop on a
        // device that has been running longer than that.
        if (now - lastQualityDrop < 12_000L
                || now - playbackStartedAt < 5_000L) return;
        Format current = engine.getVideoFormat();
        if (current == null || current.height <= 0) return;
        // Collects the heights of every supported video track, duplicates included, as the
        // candidate list for LiveQualityPolicy.lower.
        List<Integer> heights = new ArrayList<Integer>();
        for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int track = 0; track < group.length; track++) {
                if (group.isTrackSupported(track))
                    heights.add(group.getTrackFormat(track).height);
            }
        }
        int[] supported = new int[heights.size()];
        for (int i = 0; i < supported.length; i++) supported[i] = heights.get(i);
        int next = LiveQualityPolicy.lower(current.height, liveQualityCeiling, supported);
        // A result at or above the current height means there is nothing lower to switch to, so
        // the ceiling and timestamp stay unchanged.
        if (next >= current.height) return;
        liveQualityCeiling = next;
        initialLiveQuality = false;
        lastQualityDrop = now;
        applyLiveQuality();
        Log.i("MaraPlayback", "live automatic fallback maxHeight=" + next);
    }

    private boolean legacyAvcPreferenceApplied;

    /**
     * On Android 4.2 (VOD, hardware decoding), selects the lowest-bitrate supported 720p
     * AVC High Level 3.1 track once, unless a video override is already set.
     */
    private void preferLegacy720pAvc(Tracks tracks) {
        // Any existing video override ends the check, including one the user set in the track
        // dialog, so a manual choice is never replaced.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1 || liveMode || software
                || legacyAvcPreferenceApplied) return;
        TrackSelectionParameters current = engine.getTrackSelectionParameters();
        for (TrackSelectionOverride override : current.overrides.values()) {
            if (override.getType() == C.TRACK_TYPE_VIDEO) return;
        }
        Tracks.Group selectedGroup = null;
        int selectedTrack = -1;
        int selectedBitrate = Integer.MAX_VALUE;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int track = 0; track < group.length; track++) {
                Format format = group.getTrackFormat(track);
                boolean compatible720 = group.isTrackSupported(track)
                        && format.height == 720 && format.width <= 1280
                        && MimeTypes.VIDEO_H264.equals(format.sampleMimeType)
                        && format.codecs != null
                        && format.codecs.equalsIgnoreCase("avc1.64001f");
                if (!compatible720) continue;
                // A track with no declared bitrate counts as the largest value, so tracks that
                // declare a bitrate win. With equal bitrates the first one found is kept, because
                // the comparison is strict.
                int bitrate = format.bitrate > 0 ? format.bitrate : Integer.MAX_VALUE;
                if (selectedGroup == null || bitrate < selectedBitrate) {
                    selectedGroup = group;
                    selectedTrack = track;
                    selectedBitrate = bitrate;
                }
            }
        }
        if (selectedGroup == null) return;
        // The flag is set before the already-selected check. If the player chose the track by
        // itself, no override is added later either.
        legacyAvcPreferenceApplied = true;
        if (selectedGroup.isTrackSelected(selectedTrack)) return;
        engine.setTrackSelectionParameters(current.buildUpon()
                .setOverrideForType(new TrackSelectionOverride(
                        selectedGroup.getMediaTrackGroup(), selectedTrack))
                .build());
        Log.i("MaraPlayback", "Selected compatible 720p AVC High Level 3.1");
    }

    @Override
    public void configureChannels(ChannelChange value) { channelChange = value; }

    @Override
    public void configureSourceSubtitle(String url) { sourceSubtitle = url; }

    @Override
    public void configureAudio(String language, boolean declaresCaptions) {
        // Clearing audioDeclared makes audioLanguage inspect the selected tracks again.
        // declaresCaptions is later passed to SubtitlePolicy.decide and used for the status text.
        audioDeclared = false;
        audioHint = language;
        sourceCaptioned = declaresCaptions;
    }

    /**
     * Resolution order: the selected audio track's language unless it is null, empty or
     * undetermined; then the language derived from its label; then audioHint. Once the user has
     * picked an audio track (audioDeclared), track inspection is skipped and only the hint is
     * used.
     */
    private String audioLanguage() {
        if (!audioDeclared) for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                if (format.language != null && !format.language.equals(C.LANGUAGE_UNDETERMINED)
                        && !format.language.isEmpty()) return SubtitlePolicy.language(format.language);
                String labelLanguage = SubtitlePolicy.language(format.label);
                if (!labelLanguage.isEmpty()) return labelLanguage;
            }
        }
        return SubtitlePolicy.language(audioHint);
    }

    /**
     * When the audio resolves to "tr", any pending external selection is cancelled and text
     * rendering is turned off. Parameters are written only when text is not already disabled,
     * which avoids a redundant parameter change on every tracks update.
     */
    private void applyAudioSubtitlePolicy() {
        if (!audioLanguage().equals("tr")) return;
        selectExternalSubtitle = false;
        subtitleStatus = "Türkçe ses · otomatik altyazı kapalı";
        if (!engine.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
            engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
    }

    private boolean released;
    /**
     * True by default, so resume before any pause starts playback.
     */
    private boolean resumePlaying = true;
    private boolean startReported;
    private boolean liveMode;
    /**
     * True while remote focus is on the controller buttons; changes how select and direction keys
     * are handled.
     */
    private boolean controlsNavigation;
    /**
     * Only ever set to true, by start or by the decoding-error fallback, so every engine built
     * afterwards for this instance uses software video decoders.
     */
    private boolean software;
    /**
     * Raised while an engine is being released and rebuilt, so errors from the old engine do not
     * trigger a fallback or a failure.
     */
    private boolean replacingEngine;

    @Override
    public void configureReporting(Runnable report) { reportAction = report; }

    @Override
    public void configureSourceChange(Runnable action) { sourceAction = action; }

    @Override
    public void setLive(boolean value) {
        // Live quality limits are applied only when switching to live. Switching back does not
        // undo them on the current engine.
        liveMode = value;
        if (value) applyLiveQuality();
        screen.setUseController(!value);
        if (value) screen.hideController();
        screen.setControllerShowTimeoutMs(PlaybackUiPolicy.controllerTimeoutMs(value));
        updateSeekButtons();
        ((TextView) screen.findViewById(R.id.mara_controls_hint)).setText(value
                ? "↑ ↓: kanal değiştir  •  Menü: ayarlar\nGeri / EXIT: kanal listesi"
                : "OK: oynat / duraklat  •  ← →: sar\n↓: düğmeleri seç  •  Menü / ↑: ayarlar");
    }

    @Override
    public void configureSubtitles(String server, String token, String content, String season,
            String episode) {
        // Stored for the search request. Timing is saved per content, season and episode: content
        // "42", season "1", episode "3" gives the key "subtitle_timing_42_1_3" plus
        // "subtitle_timing_42_1_3_scale". With empty content nothing is loaded, and the current
        // timing stays in force.
        subtitleServer = server;
        subtitleKey = token;
        subtitleContent = content;
        subtitleSeason = season;
        subtitleEpisode = episode;
        timingKey = "subtitle_timing_" + content + "_" + season + "_" + episode;
        if (!subtitleContent.isEmpty()) {
            SharedPreferences preferences = getContext().getSharedPreferences("mara", Context.MODE_PRIVATE);
            subtitleTiming.delayMs = preferences.getLong(timingKey, 0L);
            subtitleTiming.scale = preferences.getFloat(timingKey + "_scale", 1f);
        }
    }

    /**
     * Enters button-navigation mode and focuses pause while playing or play while paused, the
     * button that is actually visible.
     */
    private void focusControls() {
        controlsNavigation = true;
        showControls();
        View playButton = screen.findViewById(engine.getPlayWhenReady()
                ? com.google.android.exoplayer2.ui.R.id.exo_pause
                : com.google.android.exoplayer2.ui.R.id.exo_play);
        if (playButton != null) playButton.requestFocus();
    }

    private void updateSeekButtons() {
        // Called on every playback state change, because seekability is only known once the media
        // has been prepared.
        boolean show = !liveMode && engine.isCurrentMediaItemSeekable();
        screen.setShowRewindButton(show);
        screen.setShowFastForwardButton(show);
    }

    @Override
    public void setTitle(String value) {
        title.setText(value);
        Log.i("MaraPlayback", "title=" + value + " live=" + liveMode);
    }

    private long playbackStartedAt;

    @Override
    public void start(String url, Map<String, String> headers, int resumeAt) {
        // Resets the stall watchdog, the one-failure guard and the startup clock, so the startup
        // time reported to events is measured from this call.
        watchdog.reset();
        failedOnce = false;
        playbackStartedAt = SystemClock.elapsedRealtime();
        mediaUrl = url;
        mediaHeaders = new HashMap<String, String>(headers);
        // A live title recorded earlier as needing software AVC gets a rebuilt software engine
        // before any media is loaded, so it does not fail on the hardware decoder first.
        if (liveMode && !software && liveSoftwareSources.contains(title.getText().toString())) {
            software = true;
            replacingEngine = true;
            screen.setPlayer(null);
            engine.release();
            createEngine();
            screen.setPlayer(engine);
            replacingEngine = false;
            Log.i("MaraPlayback", "reuse live AVC compatibility for this session");
        }
        loadMedia(resumeAt);
        requestFocus();
    }

    /**
     * Shared by start, the software fallback and the external subtitle reload. The media item is
     * rebuilt from the current subtitle fields each time, which is how a newly found subtitle gets
     * attached.
     */
    private void loadMedia(int resumeAt) {
        // Drops a pending remote seek from earlier media, so it is not applied to the newly loaded
        // item.
        handler.removeCallbacks(commitSeek);
        seekSession.clear();
        DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mara-v3/3.12.1")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(mediaHeaders)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000);
        MediaItem media = mediaItem();
        ExoPlayer matched = engine;
        // The inferred content type is only logged and does not change the source factory used.
        int inferredType = Util.inferContentType(Uri.parse(mediaUrl));
        Log.i("MaraPlayback", "stream=" + (inferredType == C.CONTENT_TYPE_HLS ? "HLS" : "other"));
        matched.setMediaSource(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(getContext(), source)).createMediaSource(media));
        // Live streams start at the default position chosen by the player. On-demand items start
        // at resumeAt, in milliseconds.
        if (liveMode) matched.seekToDefaultPosition();
        else matched.seekTo(resumeAt);
        matched.prepare();
        matched.play();
    }

    @Override public void pause() {
        // A pending remote seek is committed first, so the position after pausing reflects the
        // user's last presses.
        flushSeek();
        resumePlaying = engine.getPlayWhenReady();
        engine.pause();
    }

    @Override public void resume() {
        if (resumePlaying) engine.play();
    }

    @Override public void seekBy(long deltaMs) {
        // Seeks immediately, bypassing the seek session. For example, at 5,000 ms a delta of
        // -10,000 gives 0. Forward seeks stop at the duration only when the duration is known.
        if (released || liveMode) return;
        long duration = engine.getDuration();
        long target = Math.max(0L, engine.getCurrentPosition() + deltaMs);
        if (duration > 0L) target = Math.min(target, duration);
        engine.seekTo(target);
        showControls();
    }

    @Override
    public void toggleSubtitles() {
        // Text is only turned off when it is currently enabled and the last search produced
        // versions. Otherwise the call opens the version dialog, which may start a search.
        if (!engine.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                && subtitleChoices.length() != 0) {
            engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            subtitleManuallyOff = true;
            Toast.makeText(getContext(), "Altyazı kapatıldı", Toast.LENGTH_SHORT).show();
        } else showSubtitles();
    }

    @Override public void release() {
        // Idempotent. After it runs, every guarded callback and public action returns early.
        if (released) return;
        released = true;
        if (liveInfo != null) {
            liveInfo.close();
            liveInfo = null;
        }
        // Removes every posted task at once: ticker, watch, commitSeek, autoSubtitles and the
        // delayed READY search.
        handler.removeCallbacksAndMessages(null);
        // Interrupts an in-flight search. A result that still gets posted returns early because
        // released is set.
        subtitleWorker.shutdownNow();
        screen.setPlayer(null);
        engine.release();
    }

    @Override public int getCurrentPosition() {
        // Clamps to the int range. A negative player position becomes 0, and positions above about
        // 24.8 days become Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, engine.getCurrentPosition()));
    }

    /**
     * Builds a player from the current software flag, the measured network values and the shared
     * subtitle timing, then registers listeners that capture this instance as owner. Callers must
     * release the previous engine and attach the new one to the view themselves.
     */
    private void createEngine() {
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(getContext()) {
            @Override protected void buildTextRenderers(Context context, TextOutput output,
                    Looper eventLooper, int extensionRendererMode, ArrayList<Renderer> renderers) {
                // The default text renderers are built into a scratch list and each is wrapped in
                // TimedTextRenderer with the shared subtitleTiming, so edits in the timing dialog
                // reach them without rebuilding the engine.
                ArrayList<Renderer> selected = new ArrayList<Renderer>();
                super.buildTextRenderers(context, output, eventLooper, extensionRendererMode,
                        selected);
                for (Renderer renderer : selected) {
                    renderers.add(new TimedTextRenderer(renderer, subtitleTiming));
                }
            }
        }.setEnableDecoderFallback(true);
        if (software) renderers.setMediaCodecSelector(new MediaCodecSelector() {
            @Override public List<MediaCodecInfo> getDecoderInfos(String mimeType,
                    boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
                List<MediaCodecInfo> available = MediaCodecSelector.DEFAULT.getDecoderInfos(
                        mimeType, secure, tunneling);
                // Audio and other non-video types keep every decoder. Video keeps only decoders
                // whose names start with the platform software prefixes, and the list is empty if
                // none exist.
                if (!mimeType.startsWith("video/")) return available;
                List<MediaCodecInfo> softwareOnly = new ArrayList<MediaCodecInfo>();
                for (MediaCodecInfo info : available) {
                    if (info.name.startsWith("OMX.google.")
                            || info.name.startsWith("c2.android.")) softwareOnly.add(info);
                }
                return softwareOnly;
            }
        });
        // Buffer sizes: small before Android 7, larger on slow or high-latency networks.
        boolean legacyPlayback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
        // Either a latency above 800 ms or a known bitrate below 4 Mbps marks the network as
        // constrained. An unknown bitrate of zero does not count on its own.
        boolean constrainedNetwork = measuredLatencyMs > 800
                || (measuredBitrate > 0L && measuredBitrate < 4_000_000L);
        // The arguments are minimum buffer, maximum buffer, buffer needed to start, and buffer
        // needed after a rebuffer. On Android 7 or later with an unconstrained network this gives
        // 15 s, 45 s, 1 s and 2.5 s, with a 24 MiB byte target.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        legacyPlayback ? 10_000 : constrainedNetwork ? 20_000 : 15_000,
                        legacyPlayback ? 30_000 : constrainedNetwork ? 60_000 : 45_000,
                        1_000, constrainedNetwork ? 4_000 : 2_500)
                .setTargetBufferBytes(legacyPlayback ? 12 * 1024 * 1024
                        : constrainedNetwork ? 32 * 1024 * 1024 : 24 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(!legacyPlayback)
                .build();
        DefaultTrackSelector selector = new DefaultTrackSelector(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android 7, never select video beyond the declared constraints.
            selector.setParameters(selector.buildUponParameters()
                    .setExceedVideoConstraintsIfNecessary(false));
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Jelly Bean and older: only seamless video adaptation within one MIME type
            // and decoder support level.
            selector.setParameters(selector.buildUponParameters()
                    .setAllowVideoNonSeamlessAdaptiveness(false)
                    .setAllowVideoMixedMimeTypeAdaptiveness(false)
                    .setAllowVideoMixedDecoderSupportAdaptiveness(false));
        }
        // Seed the bandwidth estimate from the measured bitrate, or a default per API level.
        long initialBitrate;
        if (measuredBitrate > 0L) {
            // Clamped to between 1 and 30 Mbps. A measured 40 Mbps seeds 30 Mbps, and 500 kbps
            // seeds 1 Mbps.
            initialBitrate = Math.max(1_000_000L, Math.min(30_000_000L, measuredBitrate));
        } else initialBitrate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? 12_000_000L : 5_000_000L;
        engine = new ExoPlayer.Builder(getContext(), renderers)
                .setBandwidthMeter(new DefaultBandwidthMeter.Builder(getContext()).setInitialBitrateEstimate(initialBitrate).build())
                .setTrackSelector(selector)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build();
        // Captured so listeners can tell whether they still belong to the current engine after a
        // rebuild.
        final ExoPlayer owner = engine;
        owner.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onDroppedVideoFrames(EventTime eventTime, int dropped,
                    long windowMs) {
                Log.w("MaraPlayback", "droppedFrames=" + dropped
                        + " windowMs=" + windowMs
                        + " position=" + eventTime.currentPlaybackPositionMs);
                Format current = engine.getVideoFormat();
                // Assumes 25 frames per second when no video format is known. Excessive drops
                // reuse the same step-down path as long buffering, with the same rate limits.
                if (LiveQualityPolicy.excessiveFrameDrops(dropped, windowMs,
                        current == null ? 25f : current.frameRate)) stepDownLiveQuality();
            }

            @Override public void onVideoDecoderInitialized(EventTime eventTime,
                    String decoder, long initializedTimestampMs, long initializationDurationMs) {
                Log.i("MaraPlayback", "decoder=" + decoder
                        + " initMs=" + initializationDurationMs);
            }
        });
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("tr", "tur").build());
        // Software decoding and devices before Android 7: cap video size and bitrate,
        // and prefer AVC.
        if (software || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            engine.setTrackSelectionParameters(engine.getTrackSelectionParameters()
                    .buildUpon()
                    .setMaxVideoSize(
                            software ? 854 : 1280, software ? 480 : 720)
                    .setMaxVideoBitrate(software ? 1_600_000 : Build.VERSION.SDK_INT
                            == Build.VERSION_CODES.JELLY_BEAN_MR1 ? 3_000_000 : 2_500_000)
                    .setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264)
                    .build());
        owner.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // Skips errors after release, errors during an engine swap, and errors from an
                // engine that has already been replaced.
                if (released || replacingEngine || engine != owner) return;
                Log.e("MaraPlayback", e.getErrorCodeName(), e);
                // Decoding errors (4xxx): retry with software decoders.
                if (!software && mediaUrl != null
                        && e.errorCode >= 4000
                        && e.errorCode < 5000) {
                    // Position, speed and play state are read before the engine is released, so
                    // the rebuilt engine can restore them.
                    long position = engine.getCurrentPosition();
                    float selectedSpeed = engine.getPlaybackParameters().speed;
                    boolean shouldPlay = engine.getPlayWhenReady();
                    // Live titles are recorded for software AVC only on legacyAmlogic devices with
                    // an H.264 format. The failing renderer's format is used when the player
                    // reports no current video format.
                    if (liveMode && VideoCompatibility.legacyAmlogic(Build.VERSION.SDK_INT,
                            Build.MANUFACTURER, Build.HARDWARE)) {
                        Format currentVideo = engine.getVideoFormat();
                        if (currentVideo == null
                                && e instanceof ExoPlaybackException) currentVideo =
                                ((ExoPlaybackException) e).rendererFormat;
                        if (currentVideo != null && MimeTypes.VIDEO_H264.equals(
                                currentVideo.sampleMimeType)) {
                            if (liveSoftwareSources.size() >= 64) liveSoftwareSources.clear();
                            liveSoftwareSources.add(title.getText().toString());
                        }
                    }
                    // Set before the rebuild is posted, so createEngine installs the software-only
                    // codec selector.
                    software = true;
                    Log.i("MaraPlayback", "retry software AVC at 480p position=" + position);
                    // Posted so the engine is released after this listener call returns rather
                    // than inside it.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (released) return;
                            replacingEngine = true;
                            screen.setPlayer(null);
                            engine.release();
                            createEngine();
                            screen.setPlayer(engine);
                            replacingEngine = false;
                            loadMedia((int) Math.max(0L, position));
                            engine.setPlaybackSpeed(selectedSpeed);
                            engine.setPlayWhenReady(shouldPlay);
                            showControls();
                        }});
                    return;
                }
                // Errors outside the decoding range, or any error once already in software mode,
                // end the stream through fail.
                fail("Oynatma hatası: " + e.getErrorCodeName());
            }
            @Override public void onRenderedFirstFrame() {
                if (released || engine != owner) return;
                Log.i("MaraPlayback", "first video frame rendered software=" + software
                        + " startupMs=" + (SystemClock.elapsedRealtime() - playbackStartedAt));
                // Startup time is measured from start. Controls are shown once, on the first frame
                // only, and the started event is sent at most once per instance.
                updateDetails();
                if (!firstFrameShown) {
                    firstFrameShown = true;
                    showControls();
                }
                if (!startReported) {
                    startReported = true;
                    if (events != null) events.started(
                            SystemClock.elapsedRealtime() - playbackStartedAt);
                }
            }
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                Log.i("MaraPlayback", "video size=" + videoSize.width + "x"
                        + videoSize.height + " pixelRatio=" + videoSize.pixelWidthHeightRatio);
                // Tivibu live channels with a very wide, square-pixel frame are
                // stretched to fill the screen.
                if (liveMode && title.getText().toString().toLowerCase(Locale.US)
                        .contains("tivibu") && videoSize.height > 0
                        && videoSize.width / (float) videoSize.height > 2.4f
                        && videoSize.pixelWidthHeightRatio == 1.0f) {
                    screen.setResizeMode(
                            AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    Log.i("MaraPlayback", "Tivibu half-height aspect corrected");
                }
            }

            @Override public void onTracksChanged(Tracks tracks) {
                if (released || engine != owner) return;
                // Runs the one-time legacy track preference and the Turkish-audio rule before the
                // subtitle tracks are examined.
                preferLegacy720pAvc(tracks);
                updateDetails();
                applyAudioSubtitlePolicy();
                // Rescheduled on each call, so a burst of track updates leads to a single
                // automatic search 1.5 seconds after the last one. Live content never schedules
                // it.
                handler.removeCallbacks(autoSubtitles);
                if (!liveMode) handler.postDelayed(autoSubtitles, 1_500);
                // Log every subtitle track. The external subtitle is tagged id="mara-tr"
                // and is selected once it shows up as supported.
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                    for (int i = 0; i < group.length; i++) {
                        Format f = group.getTrackFormat(i);
                        Log.i("MaraPlayback", "subtitle track"
                                + " language=" + f.language
                                + " supported=" + group.isTrackSupported(i)
                                + " selected=" + group.isTrackSelected(i)
                                + " external=" + "mara-tr".equals(f.id));
                        // The external track is selected once per subtitle load, only when the
                        // audio is not Turkish and the player reports the track as supported.
                        // Clearing the flag prevents later track updates from overriding a user
                        // choice.
                        if (!audioLanguage().equals("tr") && selectExternalSubtitle && "mara-tr".equals(f.id)
                                && group.isTrackSupported(i)) {
                            selectExternalSubtitle = false;
                            engine.setTrackSelectionParameters(
                                    engine.getTrackSelectionParameters().buildUpon()
                                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                            .setOverrideForType(new TrackSelectionOverride(
                                                    group.getMediaTrackGroup(), i))
                                            .build());
                        }
                    }
                }
            }
            @Override public void onCues(CueGroup cueGroup) {
                // Kept only for the periodic state log.
                visibleCueCount = cueGroup.cues.size();
                Log.i("MaraPlayback", "subtitle cues=" + visibleCueCount
                        + " position=" + engine.getCurrentPosition());
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                updateDetails();
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (released || engine != owner) return;
                updateSeekButtons();
                updateDetails();
                if (playbackState == Player.STATE_BUFFERING) {
                    if (bufferSince == 0L) bufferSince = SystemClock.elapsedRealtime();
                } else {
                    // Reports a rebuffer only when it lasted at least 3 seconds after the first
                    // frame, so startup buffering never counts. Leaving buffering for any state
                    // also resets the watchdog.
                    if (bufferSince > 0L && firstFrameShown
                            && SystemClock.elapsedRealtime() - bufferSince >= 3_000L
                            && events != null) events.buffered();
                    bufferSince = 0L;
                    watchdog.reset();
                }
                if (playbackState == Player.STATE_ENDED && events != null) events.ended();
                // A second trigger for the automatic search, posted 1.5 seconds after READY, for
                // when no attempt has been made and no external subtitle is attached.
                if (playbackState == Player.STATE_READY && !subtitleAttempted
                        && externalSubtitle.length() == 0) handler.postDelayed(
                        new Runnable() { @Override public void run() {
                            if (!released && !subtitleAttempted) findSubtitle(false);
                        }}, 1_500);
            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                updateDetails();
            }
        });
    }

    private MediaItem mediaItem() {
        // Attaches at most one WebVTT subtitle marked Turkish and default. A source subtitle takes
        // precedence and gets a different id, so hasTurkishSubtitle counts it as native, while the
        // "mara-tr" external track is handled separately.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(mediaUrl));
        if (sourceSubtitle.length() > 0 || externalSubtitle.length() > 0)
            builder.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(
                            Uri.parse(sourceSubtitle.length() > 0 ? sourceSubtitle
                                    : externalSubtitle))
                            .setId(sourceSubtitle.length() > 0 ? "mara-source-tr" : "mara-tr")
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage("tr")
                            .setLabel("Türkçe · Mara")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()));
        return builder.build();
    }

    private void choose(String dialogTitle, String[] options, final ChoiceDialog.Selected selected) {
        showControls();
        // From API 21 the context is cast to Activity for ChoiceDialog. Older versions use a plain
        // list dialog with a close button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ChoiceDialog.show((Activity) getContext(), dialogTitle, "Oynatma ayarları", options, selected);
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle(dialogTitle).setItems(options,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        selected.choose(which);
                    }
                }).setNegativeButton("Kapat", null).show();
    }

    private void message(String dialogTitle, String text) {
        // Same platform split as choose, for a single message with an OK button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ChoiceDialog.message((Activity) getContext(), dialogTitle, text);
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle(dialogTitle).setMessage(text)
                .setPositiveButton("Tamam", null).show();
    }


    @Override
    public void showSettings() { settings(); }

    /**
     * Preference values map as follows: 0 is normal size on black with bold text; 1 is larger on
     * black; 2 is larger on half-transparent black; 3 is smaller, regular text with 0.80 bottom
     * padding, which raises captions toward the top. All styles use white text with a black
     * outline.
     */
    private void applySubtitleStyle() {
        if (screen.getSubtitleView() == null) return;
        int selected = getContext().getSharedPreferences("mara", Context.MODE_PRIVATE)
                .getInt("subtitle_style", 0);
        float size = selected == 1 || selected == 2 ? 0.070f
                : selected == 3 ? 0.045f : 0.055f;
        float padding = selected == 3 ? 0.80f : selected == 1 || selected == 2 ? 0.10f : 0.12f;
        CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE,
                selected == 2 ? 0x80000000 : Color.BLACK, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK,
                selected == 3 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        screen.getSubtitleView().setStyle(style);
        screen.getSubtitleView().setFractionalTextSize(size);
        screen.getSubtitleView().setBottomPaddingFraction(padding);
    }

    private void subtitleStyleDialog() {
        choose("Altyazı görünümü", new String[]{"Varsayılan", "Büyük · siyah zemin",
                "Büyük · yarı saydam", "Üstte · ince yazı"}, new ChoiceDialog.Selected() {
            @Override public void choose(int selected) {
                // The choice is saved before it is applied, so the style persists for later
                // sessions and is read again by applySubtitleStyle.
                getContext().getSharedPreferences("mara", Context.MODE_PRIVATE)
                        .edit().putInt("subtitle_style", selected).apply();
                applySubtitleStyle();
                showControls();
            }});
    }

    @Override
    public void showSubtitles() {
        subtitleVersionDialog();
        showControls();
    }

    /**
     * The first eight entries have fixed indices. After them come source change (on-demand only),
     * report, then guide or next, then the info bar duration (live only). On-demand gives 8
     * source, 9 report, 10 next; live gives 8 report, 9 guide, 10 info duration. An index that
     * matches no branch falls through to nextAction or to a message.
     */
    private void settings() {
        List<String> optionList = new ArrayList<String>(Arrays.asList("Görüntü kalitesi", "Ses dili / parçası",
                "Altyazı parçası", "Türkçe altyazı bul · " + (subtitleBusy ? "Aranıyor"
                        : externalSubtitle.length() > 0 ? "Eklendi" : "Otomatik"),
                "Oynatma hızı", "Ekran oranı", "Altyazı senkronu", "Altyazı görünümü"));
        // Set to -1 in live mode so it can never equal a selected index.
        final int sourceIndex = liveMode ? -1 : optionList.size();
        if (!liveMode) optionList.add("Kaynağı değiştir");
        final int reportIndex = optionList.size();
        optionList.add("Sorun bildir");
        final int guideOrNextIndex = optionList.size();
        optionList.add(liveMode ? "Yayın akışı" : "Sonraki bölüm");
        final int infoDurationIndex = liveMode ? optionList.size() : -1;
        if (liveMode) optionList.add("Bilgi çubuğu süresi · "
                + LiveInfoSettings.label(getContext()));
        String[] options = optionList.toArray(new String[optionList.size()]);
        choose("Oynatma ayarları", options, new ChoiceDialog.Selected() {
            @Override
            public void choose(int selected) {
                if (selected == 0) trackDialog(C.TRACK_TYPE_VIDEO, "Görüntü kalitesi");
                else if (selected == 1) trackDialog(C.TRACK_TYPE_AUDIO, "Ses parçası");
                else if (selected == 2) trackDialog(C.TRACK_TYPE_TEXT, "Altyazı");
                else if (selected == 3) subtitleVersionDialog();
                else if (selected == 4) speedDialog();
                else if (selected == 5) resizeDialog();
                else if (selected == 6) subtitleTimingDialog();
                else if (selected == 7) subtitleStyleDialog();
                else if (selected == sourceIndex) { if (sourceAction != null) sourceAction.run(); }
                else if (selected == reportIndex) {
                    if (reportAction != null) reportAction.run();
                } else if (selected == infoDurationIndex) {
                    LiveInfoSettings.show((Activity) getContext(), new Runnable() {
                        @Override public void run() { if (liveInfo != null) liveInfo.showInfo(); }});
                }
                else if (selected == guideOrNextIndex && liveMode && guideAction != null) guideAction.run();
                else if (nextAction != null) nextAction.run();
                else message("Sonraki bölüm", "Bu içerikte sonraki bölüm yok.");
            }
        });
    }

    private boolean subtitleManuallyOff;
    private boolean audioDeclared;
    private boolean sourceCaptioned;
    private boolean subtitleBusy;
    private boolean selectExternalSubtitle;
    /**
     * Versions offered by the last successful search. It stays empty until a response contains
     * choices.
     */
    private JSONArray subtitleChoices = new JSONArray();
    /**
     * Shared by reference with every TimedTextRenderer built by createEngine, so its fields act as
     * live settings.
     */
    private final SubtitlePolicy.Timing subtitleTiming = new SubtitlePolicy.Timing();
    private String timingKey = "";
    private int visibleCueCount;
    /**
     * A single thread, so searches never overlap; subtitleBusy also refuses a new search while one
     * is running.
     */
    private final ExecutorService subtitleWorker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs this view, which is where every posted
     * task runs.
     */
    private final Handler handler = new Handler();

    /**
     * Looks for any supported Turkish text track other than the external "mara-tr" one. A source
     * subtitle attached by mediaItem qualifies.
     */
    private boolean hasTurkishSubtitle() {
        for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (!"mara-tr".equals(format.id) && group.isTrackSupported(i)
                        && SubtitlePolicy.language(format.language).equals("tr"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Picks the first supported native Turkish track and updates the status. Parameters are
     * written only when that track is not yet selected or text is disabled.
     */
    private void selectNativeTurkish() {
        for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if ("mara-tr".equals(format.id) || !group.isTrackSupported(i)
                        || !SubtitlePolicy.language(format.language).equals("tr")) continue;
                subtitleStatus = "Kaynağın Türkçe altyazısı kullanılıyor";
                if (!group.isTrackSelected(i)
                        || engine.getTrackSelectionParameters().disabledTrackTypes.contains(
                        C.TRACK_TYPE_TEXT)) {
                    engine.setTrackSelectionParameters(engine.getTrackSelectionParameters()
                            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setOverrideForType(new TrackSelectionOverride(
                                    group.getMediaTrackGroup(), i)).build());
                }
                return;
            }
        }
    }

    private void subtitleVersionDialog() {
        // With Turkish audio no dialog opens. When no versions are known yet, a manual search runs
        // instead; it reports its own outcome.
        if (audioLanguage().equals("tr")) {
            message("Altyazı", "Türkçe ses seçili; dış altyazı eklenmiyor.");
            return;
        }
        if (subtitleChoices.length() == 0) {
            findSubtitle(true);
            return;
        }
        String[] titles = new String[subtitleChoices.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = subtitleChoices.optJSONObject(i).optString("label");
        }
        choose("Türkçe altyazı sürümü", titles, new ChoiceDialog.Selected() {
            @Override public void choose(int selected) { findSubtitle(true, selected); }});
    }

    /**
     * The title shows the current offset and scale, for example "+1.5 sn · 0.960×".
     */
    private void subtitleTimingDialog() {
        String[] options = {"0,5 saniye daha erken", "0,5 saniye daha geç",
                "5 saniye daha erken", "5 saniye daha geç",
                "Giderek geç kalıyor · %4 hızlandır",
                "Giderek erken geliyor · %4 yavaşlat", "Senkronu sıfırla"};
        choose("Altyazı senkronu · " + String.format(Locale.US, "%+.1f sn · %.3f×",
                subtitleTiming.delayMs / 1000.0, subtitleTiming.scale), options,
                new ChoiceDialog.Selected() { @Override public void choose(int selected) {
            // Offset changes are added, then clamped to ±600 seconds: 599,000 ms plus a 5-second
            // step gives 600,000.
            if (selected < 4) subtitleTiming.delayMs = Math.max(-600_000, Math.min(600_000,
                    subtitleTiming.delayMs + (selected == 0 ? -500 : selected == 1 ? 500
                            : selected == 2 ? -5_000 : 5_000)));
            else if (selected == 4) subtitleTiming.scale = 0.96;
            else if (selected == 5) subtitleTiming.scale = 1.0 / 0.96;
            else {
                subtitleTiming.delayMs = 0;
                subtitleTiming.scale = 1;
            }
            // Saved under the per-episode key only when content is known, matching what
            // configureSubtitles loads.
            if (!subtitleContent.isEmpty()) getContext().getSharedPreferences("mara", Context.MODE_PRIVATE)
                    .edit().putLong(timingKey, subtitleTiming.delayMs)
                    .putFloat(timingKey + "_scale", (float) subtitleTiming.scale).apply();
            // Seeks to the current position so text is rendered again from there with the new
            // timing.
            if (engine.isCurrentMediaItemSeekable()) engine.seekTo(engine.getCurrentPosition());
            Toast.makeText(getContext(), "Altyazı: " + String.format(Locale.US,
                    "%+.1f sn · %.3f×", subtitleTiming.delayMs / 1000.0, subtitleTiming.scale),
                    Toast.LENGTH_LONG).show();
            Log.i("MaraPlayback", "subtitle timing delayMs=" + subtitleTiming.delayMs
                    + " scale=" + subtitleTiming.scale);
        }});
    }

    private void findSubtitle(boolean manual) { findSubtitle(manual, 0); }

    private void findSubtitle(boolean manual, final int choice) {
        // Refused after release, while a search is running, and in live mode. The Turkish-audio
        // rule is applied first in every case.
        if (released || subtitleBusy || liveMode) return;
        applyAudioSubtitlePolicy();
        String language = audioLanguage();
        Log.i("MaraPlayback", "subtitle policy audio=" + language
                + " native=" + hasTurkishSubtitle() + " sourceCaptioned=" + sourceCaptioned + " manual=" + manual);
        if (language.equals("tr")) {
            if (manual) message("Türkçe altyazı", "Türkçe ses seçili; dış altyazı eklenmiyor.");
            return;
        }
        // A native Turkish track always wins over searching. A manual request then opens the text
        // track dialog.
        if (hasTurkishSubtitle()) {
            if (!subtitleManuallyOff) selectNativeTurkish();
            if (manual) trackDialog(C.TRACK_TYPE_TEXT, "Kaynağın Türkçe altyazısı");
            return;
        }
        // An automatic attempt stops when an external subtitle is already attached or when the
        // policy result is anything other than 2. A manual attempt skips this gate.
        if (!manual && (externalSubtitle.length() > 0
                || SubtitlePolicy.decide(language, false, sourceCaptioned, subtitleManuallyOff) != 2)) {
            subtitleStatus = sourceCaptioned
                    ? "Kaynak altyazılı · dış altyazı eklenmiyor"
                    : "Ses dili doğrulanamadı · otomatik arama yapılmadı";
            return;
        }
        // Marked before the configuration check, so missing server details still stop further
        // READY-triggered attempts.
        subtitleAttempted = true;
        if (subtitleServer.length() == 0 || subtitleContent.length() == 0) return;
        subtitleBusy = true;
        subtitleStatus = "Türkçe altyazı aranıyor…";
        // An unknown duration is C.TIME_UNSET, a large negative number, so it is sent as 0.
        final long durationSeconds = Math.max(0L, engine.getDuration() / 1_000L);
        if (manual) Toast.makeText(getContext(), subtitleStatus, Toast.LENGTH_SHORT).show();
        subtitleWorker.execute(new Runnable() { @Override public void run() {
            JSONObject response = null;
            String problem = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(subtitleServer + "/api/subtitles/search").openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(90_000);
                // Redirects are not followed. A redirect status is not 200, so it becomes an error
                // message.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + subtitleKey);
                connection.setRequestProperty("Content-Type", "application/json");
                // Below API 21 the connection uses TlsSocketFactory for its sockets.
                if (connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
                JSONObject request = new JSONObject();
                request.put("id", subtitleContent);
                request.put("season", subtitleSeason);
                request.put("episode", subtitleEpisode);
                request.put("duration", durationSeconds);
                request.put("choice", choice);
                request.put("audioLanguage", language);
                byte[] body = request.toString().getBytes("UTF-8");
                // The body length is known up front, so it is sent with a fixed length instead of
                // chunked.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.close();
                int httpStatus = connection.getResponseCode();
                if (httpStatus != HttpURLConnection.HTTP_OK)
                    throw new IOException("Altyazı servisi şu anda kullanılamıyor (" + httpStatus + ")");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[4_096];
                // Reading stops with an error once more than 64 KiB have arrived. A 70,000-byte
                // response fails after its eighteenth 4 KiB read.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                    if (bytes.size() > 64 * 1_024) throw new IOException("Altyazı yanıtı çok büyük");
                }
                input.close();
                response = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
            } catch (Exception e) { problem = e.getMessage() != null ? e.getMessage() : "Bağlantı hatası: " + e.getClass().getSimpleName(); }
            finally { if (connection != null) connection.disconnect(); }
            final JSONObject result = response;
            final String error = problem;
            handler.post(new Runnable() { @Override public void run() {
                if (released) return;
                subtitleBusy = false;
                // Conditions are checked again on the main thread, because the audio track, native
                // tracks or policy inputs may have changed while the request was running.
                if (audioLanguage().equals("tr")) return;
                if (hasTurkishSubtitle()) {
                    if (!subtitleManuallyOff) selectNativeTurkish();
                    return;
                }
                if (!manual && SubtitlePolicy.decide(audioLanguage(), false, sourceCaptioned, subtitleManuallyOff)
                        != 2) return;
                if (error != null) {
                    subtitleStatus = error;
                    if (manual) message("Türkçe altyazı", error);
                    return;
                }
                subtitleChoices = result.optJSONArray("choices");
                if (subtitleChoices == null) subtitleChoices = new JSONArray();
                String url = result.optString("url");
                // Only a ready status with a server-relative path under /subtitles/ is accepted;
                // the path is appended to the configured server.
                if (result.optString("status").equals("ready") && url.startsWith("/subtitles/")) {
                    externalSubtitle = subtitleServer + url;
                    subtitleManuallyOff = false;
                    selectExternalSubtitle = true;
                    // Position, play state and speed are kept across the reload that attaches the
                    // subtitle. Text preferences are reset to Turkish, and onTracksChanged selects
                    // the new track once it appears.
                    int position = getCurrentPosition();
                    boolean shouldPlay = engine.getPlayWhenReady();
                    float selectedSpeed = engine.getPlaybackParameters().speed;
                    engine.setTrackSelectionParameters(engine.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setPreferredTextLanguages("tr", "tur")
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
                    loadMedia(position);
                    engine.setPlaybackSpeed(selectedSpeed);
                    engine.setPlayWhenReady(shouldPlay);
                    subtitleStatus = "Türkçe altyazı eklendi";
                    Toast.makeText(getContext(), subtitleStatus, Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other response shows the server message, or a default message when none is
                // given.
                subtitleStatus = result.optString("message", "Türkçe altyazı bulunamadı");
                if (manual) message("Türkçe altyazı", subtitleStatus);
            }});
        }});
    }

    private final Runnable autoSubtitles = new Runnable() {
        @Override
        public void run() {
            // Posted from onTracksChanged. The live check also covers a switch to live that
            // happened after it was posted.
            if (!released && !liveMode) findSubtitle(false);
        }
    };

    private String subtitleServer = "";
    private String subtitleKey = "";
    private String subtitleContent = "";
    private String subtitleSeason = "";
    private String subtitleEpisode = "";
    private String externalSubtitle = "";
    /**
     * Shown in the text track dialog when no track can be chosen.
     */
    private String subtitleStatus = "Türkçe altyazı otomatik aranır";
    private boolean subtitleAttempted;

    /**
     * Turns track language codes into display names. Null, empty and "und" give an empty string,
     * and unknown codes are returned unchanged.
     */
    private String language(String value) {
        if (value == null || value.length() == 0 || value.equals("und")) return "";
        if (value.equals("tr") || value.equals("tur")) return "Türkçe";
        if (value.equals("en") || value.equals("eng")) return "İngilizce";
        return value;
    }

    /**
     * Row 0 is always a synthetic off or automatic entry, so a selection of n maps to groups and
     * indices at n - 1. Unsupported tracks are left out, and so are video tracks that are blocked
     * on this device or above the live ceiling.
     */
    private void trackDialog(final int type, String dialogTitle) {
        final ArrayList<Tracks.Group> groups = new ArrayList<Tracks.Group>();
        final ArrayList<Integer> indices = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(type == C.TRACK_TYPE_TEXT ? "Kapalı"
                : type == C.TRACK_TYPE_VIDEO ? "Otomatik · en iyi uygun kalite" : "Otomatik");
        for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                if (type == C.TRACK_TYPE_VIDEO && !VideoCompatibility.allow(Build.VERSION.SDK_INT,
                        Build.MANUFACTURER, Build.HARDWARE, format.sampleMimeType,
                        format.width, format.height)) continue;
                if (type == C.TRACK_TYPE_VIDEO && liveMode
                        && format.height > LiveQualityPolicy.ceiling(Build.VERSION.SDK_INT)) continue;
                String label;
                if (type == C.TRACK_TYPE_VIDEO) {
                    label = (format.height > 0 ? format.height + "p" : "Video")
                            + (format.bitrate > 0
                            ? "  •  " + String.format(Locale.US, "%.1f Mbps", format.bitrate / 1_000_000.0)
                            : "");
                } else {
                    label = language(format.language);
                    // Unnamed audio tracks with no label are numbered by their row, so the first
                    // listed one is "Ses parçası 1".
                    if (label.length() <= 0) label = type == C.TRACK_TYPE_AUDIO
                            ? (format.label != null && format.label.length() > 0 ? format.label : "Ses parçası " + labels.size())
                            : "Altyazı";
                    label += (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0
                            ? "  •  " + format.channelCount + " kanal" : "");
                }
                labels.add(label);
                groups.add(group);
                indices.add(i);
            }
        }
        if (groups.isEmpty()) {
            message(dialogTitle, "Bu kaynak seçilebilir " + (type == C.TRACK_TYPE_TEXT ? "altyazı" : "parça")
                    + " sunmuyor. " + (type == C.TRACK_TYPE_TEXT ? subtitleStatus : ""));
            return;
        }
        choose(dialogTitle + (type == C.TRACK_TYPE_VIDEO
                && VideoCompatibility.legacyAmlogic(Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.HARDWARE) ? " · AVC en fazla 1080p" : ""),
                labels.toArray(new String[labels.size()]),
                new ChoiceDialog.Selected() { @Override public void choose(int selected) {
            if (type == C.TRACK_TYPE_VIDEO) {
                // Any real video row counts as manual and stops automatic live downgrades.
                // Choosing automatic in live mode restores the policy ceiling and reapplies the
                // live limits instead of writing an override.
                manualVideoQuality = selected > 0;
                if (!manualVideoQuality && liveMode) {
                    initialLiveQuality = false;
                    liveQualityCeiling = LiveQualityPolicy.ceiling(Build.VERSION.SDK_INT);
                    applyLiveQuality();
                    showControls();
                    return;
                }
            }
            if (type == C.TRACK_TYPE_AUDIO) {
                // The language comes from the first format of the chosen group. An empty result
                // keeps the previous hint. The choice then re-runs the Turkish-audio rule and an
                // automatic search.
                String selectedLanguage = selected > 0
                        ? language(groups.get(selected - 1).getTrackFormat(0).language) : "";
                if (selectedLanguage.length() == 0) selectedLanguage = audioHint;
                audioHint = selectedLanguage;
                audioDeclared = selectedLanguage.length() > 0;
                subtitleManuallyOff = false;
                applyAudioSubtitlePolicy();
                findSubtitle(false);
            }
            // Row 0 disables text, and the automatic search then leaves it off. For audio and
            // video, row 0 just clears the override and leaves selection to the player.
            if (type == C.TRACK_TYPE_TEXT && selected == 0) subtitleManuallyOff = true;
            TrackSelectionParameters.Builder builder = engine.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && selected == 0);
            // A video choice lifts the height cap, except in live mode, where the policy ceiling
            // stays; the bitrate cap is left as it was.
            if (type == C.TRACK_TYPE_VIDEO) builder
                    .setForceHighestSupportedBitrate(false)
                    .setMaxVideoSize(Integer.MAX_VALUE, liveMode
                            ? LiveQualityPolicy.ceiling(Build.VERSION.SDK_INT)
                            : Integer.MAX_VALUE);
            if (selected > 0) {
                int selectedIndex = selected - 1;
                builder.setOverrideForType(new TrackSelectionOverride(
                        groups.get(selectedIndex).getMediaTrackGroup(), indices.get(selectedIndex)));
            }
            engine.setTrackSelectionParameters(builder.build());
            Log.i("MaraPlayback", "track selection type=" + type + " choice=" + selected);
            showControls();
        }});
    }

    private void speedDialog() {
        String[] labels = {"0,5×", "0,75×", "1×  Normal", "1,25×", "1,5×", "2×"};
        // Indexed in step with the labels, so row 2 is normal speed.
        final float[] speeds = {.5f, .75f, 1f, 1.25f, 1.5f, 2f};
        choose("Oynatma hızı", labels, new ChoiceDialog.Selected() { @Override public void choose(int selected) {
            engine.setPlaybackSpeed(speeds[selected]); showControls(); }});
    }

    private void resizeDialog() {
        final int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        choose("Ekran oranı", new String[]{"Ekrana sığdır", "Yakınlaştır / kırp", "Ekranı doldur"},
                new ChoiceDialog.Selected() { @Override public void choose(int selected) {
            // Stored in resize as well as applied to the view.
            resize = modes[selected]; screen.setResizeMode(resize); showControls(); }});
    }

    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            lowerLiveQuality();
            // READY without a rendered frame counts as stalled, so a stream that prepares but
            // never shows a picture still trips the watchdog.
            boolean buffering = engine.getPlaybackState() == Player.STATE_BUFFERING
                    || (!firstFrameShown && engine.getPlaybackState() == Player.STATE_READY);
            if (watchdog.tick(SystemClock.elapsedRealtime(), buffering,
                    engine.getPlayWhenReady(), firstFrameShown)) {
                fail("Yayın zaman aşımı: " + (firstFrameShown
                        ? "uzun süreli donma" : "görüntü başlamadı"));
            }
            // Reschedules itself every second until release sets the flag or removes the callback.
            handler.postDelayed(this, 1_000);
        }
    };

    private final PlaybackWatchdog watchdog = new PlaybackWatchdog();

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (released) return;
            updateDetails();
            Log.i("MaraPlayback", "state=" + engine.getPlaybackState()
                    + " position=" + engine.getCurrentPosition()
                    + " playing=" + engine.isPlaying()
                    + " seekable=" + engine.isCurrentMediaItemSeekable()
                    + " bufferedMs=" + engine.getTotalBufferedDuration()
                    + " subtitleCues=" + visibleCueCount);
            // Logs every 10 seconds and refreshes the details line, so the shown state never lags
            // far behind.
            handler.postDelayed(this, 10_000);
        }};

    private void updateDetails() {
        // While a remote seek is pending, the details line shows the target instead of the quality
        // and state.
        if (seekSession.hasPending()) {
            details.setText("Sarılıyor → " + clock(seekSession.position())
                    + "  •  Basılı tut: hızlandır");
            return;
        }
        Format video = engine.getVideoFormat();
        String quality = video != null && video.height > 0 ? video.height + "p" : "Otomatik kalite";
        // Also updates the live info bar, so both show the same quality and buffering state.
        if (liveInfo != null) liveInfo.update(quality, engine.getPlaybackState() == Player.STATE_BUFFERING,
                !engine.getPlayWhenReady());
        String state = engine.getPlaybackState() == Player.STATE_BUFFERING ? "Arabelleğe alınıyor"
                : engine.getPlayWhenReady() ? "Oynatılıyor" : "Duraklatıldı";
        // Speed shows as its shortest decimal: 0.75 as "0.75", 1.25 as "1.25" and 2 as "2.0".
        details.setText(quality
                + (software ? "  •  Uyumluluk" : "")
                + "  •  " + String.valueOf(engine.getPlaybackParameters().speed) + "×"
                + "  •  " + state);
    }

    private String clock(long millis) {
        long seconds = Math.max(0L, millis) / 1_000L;
        // At or above one hour the output includes hours: 3,725,000 ms gives "1:02:05", while
        // 65,000 ms gives "01:05". Negative input shows as zero.
        return seconds >= 3_600
                ? String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3_600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void queueSeek(int direction, long heldMs, boolean repeating, long eventTime) {
        if (!engine.isCurrentMediaItemSeekable()) return;
        // When the session accepts the press, the commit is pushed back to 220 ms after it. Held
        // or repeated presses therefore grow one target and produce a single seek when they stop.
        if (seekSession.add(Build.VERSION.SDK_INT, direction, heldMs, repeating,
                eventTime, engine.getCurrentPosition(), engine.getDuration())) {
            handler.removeCallbacks(commitSeek);
            handler.postDelayed(commitSeek, 220);
            updateDetails();
            showControls();
        }
    }

    private void flushSeek() {
        // Cancels the delayed commit and applies any pending target at once. Used before pause and
        // play toggles, so they act on the seeked position.
        handler.removeCallbacks(commitSeek);
        if (seekSession.hasPending()) commitSeek.run();
    }

    private void bindSeekButton(int id, final int direction) {
        View button = screen.findViewById(id);
        if (button == null) return;
        if (button instanceof TextView) {
            // The label shows 15 seconds on Android 7 or later and 10 before that.
            int step = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 15 : 10;
            ((TextView) button).setText((direction > 0 ? "+" : "−") + step + " sn");
            button.setContentDescription((direction > 0 ? "İleri" : "Geri")
                    + " sar; basılı tutarak hızlandır");
        }
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                queueSeek(direction, 0L, false, SystemClock.uptimeMillis());
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                // A long press is passed as if held for 1,700 ms, so the seek session can apply a
                // larger step than a plain click.
                queueSeek(direction, 1_700L, false, SystemClock.uptimeMillis());
                return true;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Branches run in a fixed order. The captions key comes first, then live-only keys, the
        // menu key, live channel keys, button navigation, seeking, and finally play controls.
        // Every handled key is consumed on both down and up events so the default focus handling
        // never sees it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAPTIONS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (liveMode) message("Altyazı", "Canlı yayında altyazı aranmaz.");
                else showSubtitles();
            }
            return true;
        }
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (liveMode && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_INFO)) {
            if (down && event.getRepeatCount() == 0 && liveInfo != null) {
                updateDetails();
                liveInfo.toggle();
            }
            return true;
        }
        if (liveMode && key == KeyEvent.KEYCODE_GUIDE) {
            if (down && event.getRepeatCount() == 0 && guideAction != null) guideAction.run();
            return true;
        }
        if (liveMode && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (down && event.getRepeatCount() == 0) showControls();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MENU) {
            if (down && event.getRepeatCount() == 0) settings();
            return true;
        }
        if (liveMode && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN)) {
            // Up, channel up and page up change the channel by +1; the matching down keys change
            // it by -1. Only the first down event of a press counts.
            if (down && event.getRepeatCount() == 0 && channelChange != null) {
                channelChange.change(key == KeyEvent.KEYCODE_DPAD_UP
                        || key == KeyEvent.KEYCODE_CHANNEL_UP
                        || key == KeyEvent.KEYCODE_PAGE_UP ? 1 : -1);
            }
            return true;
        }
        boolean selectKey = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        // While the controller buttons have focus, up leaves that mode, and select acts on the
        // focused button.
        if (controlsNavigation) {
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (down) {
                    controlsNavigation = false;
                    requestFocus();
                    showControls();
                }
                return true;
            }
            View focused = selectKey ? findFocus() : null;
            if (focused != null && focused != this) {
                int id = focused.getId();
                if (!down) return true;
                // Select on a focused rewind or forward button feeds the seek session with the
                // hold time, so holding select there speeds up the seek just like holding a
                // direction key.
                if ((id == com.google.android.exoplayer2.ui.R.id.exo_rew
                        || id == com.google.android.exoplayer2.ui.R.id.exo_ffwd)
                        && focused.isEnabled()) {
                    queueSeek(id == com.google.android.exoplayer2.ui.R.id.exo_ffwd ? 1 : -1,
                            Math.max(0L, event.getEventTime() - event.getDownTime()),
                            event.getRepeatCount() > 0, event.getEventTime());
                } else if (event.getRepeatCount() == 0) {
                    focused.performClick();
                    if (id == com.google.android.exoplayer2.ui.R.id.exo_play
                            || id == com.google.android.exoplayer2.ui.R.id.exo_pause) {
                        focusControls();
                    }
                }
                return true;
            }
            // Left, right and down move focus between buttons through the default handling, with
            // the controller kept visible.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT
                    || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                showControls();
                return super.dispatchKeyEvent(event);
            }
        }
        boolean forward = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        boolean backward = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND;
        // Seek keys are consumed in live mode too, but there they only trigger the short commit on
        // release.
        if (forward || backward) {
            if (down && !liveMode) {
                queueSeek(forward ? 1 : -1,
                        Math.max(0L, event.getEventTime() - event.getDownTime()),
                        event.getRepeatCount() > 0, event.getEventTime());
            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                // Releasing the key commits after 160 ms instead of 220, so the seek lands soon
                // after the user lets go.
                handler.removeCallbacks(commitSeek);
                handler.postDelayed(commitSeek, 160);
            }
            return true;
        }
        if (selectKey || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // A pending seek is applied before the toggle, so play resumes from the target rather
            // than from the old position.
            if (down && event.getRepeatCount() == 0) {
                flushSeek();
                if (engine.getPlayWhenReady()) engine.pause(); else engine.play();
                Log.i("MaraPlayback", "remote toggle playWhenReady=" + engine.getPlayWhenReady()
                        + " position=" + engine.getCurrentPosition());
                updateDetails();
                showControls();
            }
            return true;
        }
        // Down enters button navigation and up opens the settings, but only when not already in
        // button navigation.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (down && event.getRepeatCount() == 0) focusControls();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_UP) {
            if (down && event.getRepeatCount() == 0) settings();
            return true;
        }
        // Play always plays; pause and stop both pause, and stop never releases or resets the
        // player.
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (down && event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY) engine.play();
                else engine.pause();
                updateDetails();
                showControls();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
