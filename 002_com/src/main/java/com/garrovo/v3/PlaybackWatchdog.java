package com.garrovo.v3;

/**
 * Fires once per reset when playback stays active but stalled for 25 s once a picture has shown,
 * or 40 s before that.
 */
public final class PlaybackWatchdog {
    private long since=-1; private boolean expired;
    public void reset(){since=-1; expired=false;}
    /** Returns true once when both conditions have held longer than the limit (shorter once started). */
    public boolean tick(long nowMs,boolean stalled,boolean active,boolean started){
        // Any tick that is not both active and stalled restarts the timing window.
        if(expired) return false; if(!active||!stalled){since=-1; return false;}
        if(since<0)since=nowMs; if(nowMs-since<(started?25000:40000)) return false;
        expired=true; return true;
    }
}
