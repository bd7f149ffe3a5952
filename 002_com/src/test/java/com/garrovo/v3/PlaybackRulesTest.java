/*
 * Checks that SubtitlePolicy.language folds spelling variants to language codes and that decide
 * stops searching once the user has switched subtitles off.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the player's Turkish subtitles rest on. */
public class PlaybackRulesTest {
    @Test public void subtitleLanguagesFoldTurkishSpellingsAndAUserOffWins() {
        assertEquals("tr", SubtitlePolicy.language("Türkçe"));
        assertEquals("tr", SubtitlePolicy.language("TR-tr"));
        assertEquals("en", SubtitlePolicy.language("İngilizce"));
        // A name outside the known spellings yields the empty string.
        assertEquals("", SubtitlePolicy.language("deutsch"));
        assertEquals("another language is searched", 2, SubtitlePolicy.decide("en", false, false, false));
        assertEquals("not once the user turned it off", 0, SubtitlePolicy.decide("en", false, false, true));
    }
}
