/*
 * Collects seek key presses into one pending target, so that a held key moves a preview position
 * and a single seek is done with take. target clamps positions, and stepMillis picks each step
 * size.
 */
package com.garrovo.v3;

public final class SeekPolicy {
    private SeekPolicy() {}

    public static final class Session {
        private long pending=-1L,lastRepeat=-1L;
        public boolean add(int sdk,int direction,long repeatElapsedMs,boolean repeated,
                long eventTime,long currentPosition,long duration) {
            // A repeat within 180 ms of the last accepted event is dropped and returns false; the
            // first event always passes because lastRepeat starts at -1.
            if(repeated&&lastRepeat>=0&&eventTime-lastRepeat<180L)return false;
            // Steps chain from the pending target: two 10 s forward steps from 5 s give 25 s.
            lastRepeat=eventTime; long base=pending>=0?pending:currentPosition;
            pending=target(base,(direction<0?-1:1)*stepMillis(sdk,repeatElapsedMs),duration); return true;
        }
        public boolean hasPending(){return pending>=0;}
        public long position(){return pending;}
        public long take(){long seek=pending;pending=-1;lastRepeat=-1;return seek;}
        public void clear(){pending=-1;lastRepeat=-1;}
    }

    public static long target(long current,long delta,long duration) {
        long from=Math.max(0,current);
        long value=delta>0 && from>Long.MAX_VALUE-delta?Long.MAX_VALUE:from+delta;
        value=Math.max(0,value);
        // Negatives become 0 and overflow saturates; a known duration caps the result at duration
        // minus 1000, so 55000 plus 10000 with duration 60000 gives 59000.
        return duration>0?Math.min(value,Math.max(0,duration-1000L)):value;
    }

    // Step grows with how long the key has been held.
    public static long stepMillis(int sdk,long repeatElapsedMs) {
        // From SDK 24 (Android 7) a larger table applies: a key held 2000 ms gives 60000.
        if(sdk>=24){
            if(repeatElapsedMs>=3500L)return 120_000L;
            if(repeatElapsedMs>=1700L)return 60_000L;
            if(repeatElapsedMs>=650L)return 30_000L;
            return 15_000L;
        }
        if(repeatElapsedMs>=2200L)return 30_000L;
        if(repeatElapsedMs>=800L)return 20_000L;
        return 10_000L;
    }
}
