/*
 * Wraps a text renderer and renders it at the position that SubtitlePolicy.Timing maps the player's
 * position to, so the subtitle delay and speed settings move the cues while playing. The origin is
 * the stream offset, so the scale applies to media time.
 */
package com.garrovo.v3;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;

/**
 * Every Renderer call goes straight to the wrapped text renderer, except three. render passes a
 * position remapped by timing, and enable and replaceStream first record the stream offset that
 * this mapping is measured from.
 */
final class TimedTextRenderer implements Renderer {
    private final Renderer text;
    private final SubtitlePolicy.Timing timing;
    /**
     * The offset passed with the latest enable or replaceStream. It is zero before the first of
     * them, so a render call before enable maps against an origin of 0.
     */
    private long offsetUs;

    TimedTextRenderer(Renderer text, SubtitlePolicy.Timing timing) {
        this.text = text;
        this.timing = timing;
    }

    /**
     * timing is asked again on every render call, not once at enable. A change in its delay or
     * speed therefore moves the cues on the next frame without re-enabling the renderer. Only the
     * playback position is remapped; elapsedRealtimeUs passes through as given.
     */
    @Override public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        text.render(timing.position(positionUs, offsetUs), elapsedRealtimeUs);
    }

    @Override public void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
            long positionUs, boolean joining, boolean mayRenderStartOfStream, long startPositionUs,
            long offsetUs) throws ExoPlaybackException {
        // The offset is stored before delegating, so the first render after enable already maps
        // against the new stream's origin.
        this.offsetUs = offsetUs;
        text.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs);
    }

    @Override public void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs)
            throws ExoPlaybackException {
        // A replaced stream brings its own offset. If it were not stored here, render would keep
        // mapping against the previous stream's origin.
        this.offsetUs = offsetUs;
        text.replaceStream(formats, stream, startPositionUs, offsetUs);
    }

    /**
     * From here on every call is forwarded unchanged, so the wrapper reports the wrapped
     * renderer's name, track type, capabilities, clock and state as its own.
     */
    @Override public String getName() { return text.getName(); }
    @Override public int getTrackType() { return text.getTrackType(); }
    @Override public RendererCapabilities getCapabilities() { return text.getCapabilities(); }
    @Override public void init(int index, PlayerId playerId) { text.init(index, playerId); }
    @Override public MediaClock getMediaClock() { return text.getMediaClock(); }
    @Override public int getState() { return text.getState(); }
    @Override public void start() throws ExoPlaybackException { text.start(); }
    @Override public SampleStream getStream() { return text.getStream(); }
    @Override public boolean hasReadStreamToEnd() { return text.hasReadStreamToEnd(); }
    @Override public long getReadingPositionUs() { return text.getReadingPositionUs(); }
    @Override public void setCurrentStreamFinal() { text.setCurrentStreamFinal(); }
    @Override public boolean isCurrentStreamFinal() { return text.isCurrentStreamFinal(); }
    @Override public void maybeThrowStreamError() throws IOException { text.maybeThrowStreamError(); }
    /**
     * A seek reaches the wrapped renderer as the plain player position, not a mapped one. Only
     * render is remapped.
     */
    @Override public void resetPosition(long positionUs) throws ExoPlaybackException { text.resetPosition(positionUs); }
    /**
     * The player's speed is passed on unchanged. The subtitle speed setting acts only through
     * timing in render.
     */
    @Override public void setPlaybackSpeed(float current, float target) throws ExoPlaybackException { text.setPlaybackSpeed(current, target); }
    @Override public boolean isReady() { return text.isReady(); }
    @Override public boolean isEnded() { return text.isEnded(); }
    @Override public void stop() { text.stop(); }
    @Override public void disable() { text.disable(); }
    @Override public void reset() { text.reset(); }
    @Override public void release() { text.release(); }
    @Override public void handleMessage(int type, Object message) throws ExoPlaybackException { text.handleMessage(type, message); }
}
