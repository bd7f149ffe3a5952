/*
 * Treats a candidate as the next episode when it is the next number in the same season or episode
 * 1 of the following season. For example, (2,5) is followed by (2,6) or (3,1) but not by (3,2).
 */
package com.garrovo.v3;

/** Bir dizide aynı sezonda +1 veya sonraki sezonun birinci bölümünü sonraki bölüm olarak değerlendirir. */
public final class EpisodeSequence {
    public static boolean follows(int season, int episode, int candidateSeason, int candidateEpisode) {
        return (candidateSeason == season && candidateEpisode == episode + 1) ||
                (candidateSeason == season + 1 && candidateEpisode == 1);
    }
}
