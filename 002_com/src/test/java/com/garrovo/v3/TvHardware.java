package com.garrovo.v3;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What a TV's hardware and window system give a player: VP8 and H.264 video decoders, a surface
 * for a shown SurfaceView and sound output that plays at the pace of the device clock. The
 * shadows are registered in robolectric.properties; Host registers the decoders.
 */
final class TvHardware {
    private TvHardware() { }

    /** The TV's video decoders; they pass samples through, the picture itself is not looked at. */
    static void decoders() {
        decoder("c2.tv.vp8.decoder", MediaFormat.MIMETYPE_VIDEO_VP8, CodecProfileLevel.VP8ProfileMain, CodecProfileLevel.VP8Level_Version0);
        decoder("c2.tv.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41);
    }

    private static void decoder(String name, String mime, int profile, int level) {
        CodecProfileLevel supported = new CodecProfileLevel();
        supported.profile = profile;
        supported.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {supported})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** A shown SurfaceView gets a surface: its holder returns it and its callbacks hear of it. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

        @Implementation @Override protected void onAttachedToWindow() {
            if (holder.surface == null) holder.surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
            }
        }
    }

    static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        Surface surface;

        @Override public Surface getSurface() { return surface; }
    }

    /** Written sound is played at the sample rate while the track plays, not all at once. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long played, last;

        @Implementation @Override protected void play() {
            super.play();
            last = SystemClock.uptimeMillis();
        }

        @Implementation @Override protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.getSampleRate() / 1000;
            last = now;
            played = Math.min(played, super.getPlaybackHeadPosition());
            return (int) played;
        }

        @Implementation @Override protected void flush() {
            super.flush();
            played = 0;
        }
    }
}
