/*
 * Manages playback inside the activity: it picks a stream, saves the watch position and moves on
 * to the next episode or channel. openLegacyVideo feeds the VideoView. On API 17 it first parses
 * HLS master playlists on the single worker thread, then posts the result back through the ui
 * Handler. Positions, parts and favourites go to SharedPreferences under keys built from
 * playingStorageKey and content ids. Several methods share the cached episode list for
 * nextEpisode, which fetches it on demand. Server calls go through request(), and their Result
 * callbacks re-enter these methods.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One thread with an unbounded queue, so playlist fetches run one at a time in the order they
     * were submitted.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Shared episode cache: filled by loadEpisodeIndex and nextEpisode, with episodeIndexId naming
     * the content it belongs to.
     */
    private JSONArray episodeIndex = new JSONArray();
    private String episodeIndexId = "";
    /**
     * Reset together with recoveryAttempts each time nextEpisode or startChannel begins a new
     * title.
     */
    private final ArrayList<String> failedSources = new ArrayList<String>();
    private int recoveryAttempts = 0;
    private boolean playbackCompleted = false;
    private boolean playbackHasStarted = false;
    private Playback modern;
    private JSONObject playing;
    private VideoView video;
    private final Handler ui = new Handler();

    private TextView status;
    private SharedPreferences prefs;

    private WatchHistory history;

    private LibraryScreen library;
    private String selectedContentId = "";
    private String selectedSeason = "";
    private String selectedEpisode = "";
    private boolean alive = true;
    /**
     * Index of the current part of the multipart title multipartId; completed() advances it while
     * videoPart + 1 < videoPartCount.
     */
    private int videoPart = 0;
    private int videoPartCount = 1;
    private String multipartId = "";
    private boolean sleepOnEnd = false;
    private String nextDirectUrl = "";
    private String nextPlaybackUrl = "";
    private String pendingLiveId = "";
    private boolean countdownCancelled = false;
    private String playingKey = "";
    private String playingSeason = "";
    private String playingEpisode = "";
    /**
     * Snapshot of playingKey taken when playback starts, so saved positions keep their key even if
     * the selection changes later.
     */
    private String playingStorageKey = "";
    private int revision = 0;

    private interface Result { void done(JSONObject response, String error); }

    private void openLegacyVideo(final String source, final HashMap<String, String> headers) {
        final VideoView target = video;
        // Takes the playlist path only on API 17 with a live view and a URL whose part before any
        // query ends in .m3u8; everything else is set directly.
        if (Build.VERSION.SDK_INT != 17 || target == null || source == null || !source.split("\\?")[0].endsWith(".m3u8")) {
            setLegacyVideoUri(source, headers);
            return;
        }

        // On API 17, a master playlist with separate audio is replaced by its best variant up to 720p.
        worker.execute(new Runnable() { public void run() {
            String selected = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(6000);
                connection.setInstanceFollowRedirects(false);
                if (connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
                connection.setRequestProperty("Accept", "application/vnd.apple.mpegurl,*/*");

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String best = null;
                String pending = null;
                int pendingHeight = 0;
                int selectedHeight = 0;
                boolean hasExternalAudio = false;
                // Reads at most about 400 lines, which caps the work on a large or endless
                // response.
                for (int lineCount = 0; (line = reader.readLine()) != null && lineCount++ < 400; ) {
                    if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                        hasExternalAudio = true;
                    } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        // Marks that the next non-comment line is the URI of this variant; a
                        // variant with no RESOLUTION gets height 0 and can never be chosen.
                        pending = "";
                        Matcher size = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(line);
                        pendingHeight = size.find() ? Integer.parseInt(size.group(2)) : 0;
                    } else if (pending != null && line.trim().length() > 0 && !line.startsWith("#")) {
                        // Keeps the tallest variant no higher than 720. For heights 480, 1080 and
                        // 720 in that order, 480 is taken first, 1080 is skipped and 720 replaces
                        // 480.
                        if (pendingHeight > 0 && pendingHeight <= 720 && pendingHeight > selectedHeight) {
                            best = line.trim();
                            selectedHeight = pendingHeight;
                        }
                        pending = null;
                    }
                }
                reader.close();
                // A variant is used only when the master declares a separate audio rendition;
                // otherwise the original playlist is kept.
                if (!hasExternalAudio || selectedHeight == 0) best = null;
                // Resolves the variant line against the master URL, so a relative entry becomes a
                // full URL in the master's directory.
                selected = best != null ? new URL(new URL(source), best).toString() : null;
            } catch (Exception error) {
                // On any failure selected stays null, and the original source is played below.
                Log.w("MaraNative", "HLS listesi okunamadı", error);
            } finally { if (connection != null) connection.disconnect(); }

            final String chosen = selected;
            ui.post(new Runnable() { public void run() {
                // Drops the result if the activity has ended or the VideoView was replaced while
                // the playlist loaded.
                if (alive && video == target) {
                    if (chosen != null) Log.i("MaraNative", "ayrı ses: görüntü sürümü kullanılıyor " + chosen);
                    setLegacyVideoUri(chosen == null ? source : chosen, headers);
                }
            }});
        }});
    }

    private void setLegacyVideoUri(String source, HashMap<String, String> headers) {
        if (video == null || source == null) return;
        // The headers can only be passed on API 21 and later, where the two-argument setVideoURI
        // exists; older devices play without them.
        if (Build.VERSION.SDK_INT >= 21) video.setVideoURI(Uri.parse(source), headers);
        else video.setVideoURI(Uri.parse(source));
    }

    private void storePosition() {
        // Live TV keeps no position.
        if (playing == null || playing.optString("category").equals("Canlı TV")) return;
        // The modern player takes priority over the VideoView when both exist.
        int position = modern != null ? modern.getCurrentPosition() : video != null ? video.getCurrentPosition() : 0;
        long duration = modern != null ? modern.getDuration() : video != null ? video.getDuration() : 0;
        if (modern == null && video == null) return;
        // After a completed playback both the position and the part index are stored as 0, so the
        // next start begins at the beginning.
        prefs.edit()
            .putInt("position_" + playingStorageKey, playbackCompleted ? 0 : position)
            .putInt("part_" + playing.optString("id"), playbackCompleted ? 0 : videoPart)
            .apply();
        history.save(playing, playingSeason, playingEpisode, position, duration, playbackCompleted);
    }

    private void completed(final JSONObject content) {
        // For a multipart title with parts left, the next part index is saved with position 0 and
        // sources are fetched again. With videoPart 0 and videoPartCount 3, part_ becomes 1.
        if (content.optString("id").equals(multipartId) && videoPart + 1 < videoPartCount) {
            prefs.edit().putInt("position_" + playingStorageKey, 0).putInt("part_" + content.optString("id"), videoPart + 1).apply();
            getSources(content, selectedSeason, selectedEpisode);
            return;
        }
        prefs.edit().putInt("part_" + content.optString("id"), 0).apply();
        // Sleep-on-end exits before the completed flag and history are written.
        if (sleepOnEnd) { sleepOnEnd = false; exitToLauncher(); return; }
        // Must be set before storePosition so the zeroed position and the completed state reach
        // prefs and history.
        playbackCompleted = true;
        storePosition();
        if (content.optString("category").equals("Dizi")) {
            countdownCancelled = false;
            // Choosing an option sets countdownCancelled, so the timer below will not also start
            // the next episode.
            final Dialog nextDialog = ChoiceDialog.show(this, content.optString("title"),
                    "Bölüm tamamlandı · sonraki bölüm 10 saniye içinde açılacak",
                    new String[]{"Sonraki bölümü aç", "Kütüphaneye dön"}, new ChoiceDialog.Selected() {
                public void choose(int value) {
                    countdownCancelled = true;
                    if (value == 0) nextEpisode(content);
                    else home();
                }
            });
            // After 10 seconds with no choice and the dialog still visible, it closes the dialog
            // and opens the next episode itself.
            ui.postDelayed(new Runnable() { public void run() {
                if (!countdownCancelled && nextDialog.isShowing()) { nextDialog.dismiss(); nextEpisode(content); }
            }}, 10000);
        }
    }

    private void loadEpisodeIndex(final JSONObject content) {
        // Only series from the seyirturk provider are prefetched; errors are ignored, and
        // nextEpisode will fetch again.
        if (!content.optString("category").equals("Dizi") || !content.optString("provider").equals("seyirturk")) return;
        request("/api/episodes/" + content.optString("id"), null, new Result() { public void done(JSONObject response, String error) {
            if (error != null) return;
            episodeIndex = response.optJSONArray("episodes");
            if (episodeIndex == null) episodeIndex = new JSONArray();
            episodeIndexId = content.optString("id");
        }});
    }

    private void nextEpisode(final JSONObject content) {
        // Broadcaster series look up the exact next number (season from content, default 1,
        // episode + 1) and play that item itself as the content.
        if (content.optString("provider").equals("broadcaster")) {
            if (episodeIndex.length() == 0) {
                request("/api/series/" + content.optString("id"), null, new Result() { public void done(JSONObject response, String error) {
                    if (error != null) { Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show(); return; }
                    episodeIndex = response.optJSONArray("episodes");
                    if (episodeIndex == null) episodeIndex = new JSONArray();
                    // Calls itself again only when the list is non-empty, which keeps an empty
                    // reply from looping.
                    if (episodeIndex.length() > 0) nextEpisode(content);
                }});
                return;
            }
            int currentEpisode = content.optInt("episode");
            int nextSeason = content.optInt("season", 1);
            int nextEpisodeNumber = currentEpisode + 1;
            JSONObject next = null;
            for (int index = 0; index < episodeIndex.length(); index++) {
                JSONObject item = episodeIndex.optJSONObject(index);
                if (item.optInt("season") == nextSeason && item.optInt("episode") == nextEpisodeNumber) next = item;
            }
            if (next != null) {
                storePosition();
                selectedContentId = next.optString("id");
                recoveryAttempts = 0; failedSources.clear();
                getSources(next, next.optString("season"), next.optString("episode"));
            } else Toast.makeText(this, "Sıradaki bölüm henüz kaynakta yok", Toast.LENGTH_LONG).show();
            return;
        }
        // The cache is refetched when it belongs to other content; the recursive call then finds
        // the ids equal and continues.
        if (!episodeIndexId.equals(content.optString("id"))) {
            request("/api/episodes/" + content.optString("id"), null, new Result() { public void done(JSONObject response, String error) {
                if (error != null) { Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show(); return; }
                episodeIndex = response.optJSONArray("episodes");
                if (episodeIndex == null) episodeIndex = new JSONArray();
                episodeIndexId = content.optString("id");
                nextEpisode(content);
            }});
            return;
        }
        int season = 0;
        int number = 0;
        // If the selected season or episode is not numeric, both stay 0 (a partial parse keeps the
        // season) and the search starts from the beginning.
        try { season = Integer.parseInt(selectedSeason); number = Integer.parseInt(selectedEpisode); } catch (Exception ignored) {}
        JSONObject next = null;
        for (int index = 0; index < episodeIndex.length(); index++) {
            JSONObject item = episodeIndex.optJSONObject(index);
            int itemSeason = item.optInt("season");
            int itemNumber = item.optInt("episode");
            // Picks the smallest (season, episode) strictly after the current one. From S1E5 with
            // S1E7, S2E1 and S1E6 in the list, S1E6 wins.
            boolean after = itemSeason > season || itemSeason == season && itemNumber > number;
            boolean earlier = next == null || itemSeason < next.optInt("season") ||
                    itemSeason == next.optInt("season") && itemNumber < next.optInt("episode");
            if (after && earlier) next = item;
        }
        if (next == null) {
            Toast.makeText(this, "Sonraki bölüm henüz kaynakta yok", Toast.LENGTH_LONG).show();
            return;
        }
        // Playback goes on only if EpisodeSequence.follows accepts the pair; otherwise a gap is
        // reported and nothing later is played.
        if (!EpisodeSequence.follows(season, number, next.optInt("season"), next.optInt("episode"))) {
            Toast.makeText(this, "Sıradaki bölüm eksik; sonraki bölümler atlanmadı", Toast.LENGTH_LONG).show();
            return;
        }
        storePosition();
        selectedContentId = content.optString("id");
        recoveryAttempts = 0; failedSources.clear();
        // Unlike the broadcaster path, the parent content is kept and only the season and episode
        // strings change.
        getSources(content, next.optString("season"), next.optString("episode"));
    }
    private void showGuide(JSONObject channel) {
        final ArrayList<JSONObject> channels = playbackChannels();
        if (channels.isEmpty()) {
            ChoiceDialog.message(this, "Yayın akışı", "Kanal listesi henüz hazır değil.");
            return;
        }
        // The highlighted id comes from the given channel, then the playing item, then empty.
        String selected = channel != null ? channel.optString("id") : playing != null ? playing.optString("id") : "";
        GuideDialog.show(this, channels, selected, new GuideDialog.Loader() {
            public void load(String id, final GuideDialog.ProgramCallback callback) {
                request("/api/epg/" + id, null, new Result() { public void done(JSONObject response, String error) {
                    // The guide always gets an array: an empty one on error or when programs is
                    // missing.
                    if (error != null || response == null) { callback.ready(new JSONArray()); return; }
                    JSONArray programs = response.optJSONArray("programs");
                    callback.ready(programs == null ? new JSONArray() : programs);
                }});
            }
        }, new GuideDialog.Schedule() {
            public void show(JSONObject selected) { showChannelSchedule(selected); }
        });
    }

    private void startChannel(JSONObject channel) {
        if (channel == null) return;
        // While live TV is playing, switches are debounced. Each call bumps revision, cancels
        // requests and reposts switchChannel 200 ms out, so quick presses end on the last channel.
        if (playing != null && playing.optString("category").equals("Canlı TV")) {
            pendingLiveId = channel.optString("id");
            revision++;
            cancelRequests();
            selectedContentId = pendingLiveId;
            ui.removeCallbacks(switchChannel);
            ui.postDelayed(switchChannel, 200);
            return;
        }
        selectedContentId = channel.optString("id");
        recoveryAttempts = 0; failedSources.clear();
        getSources(channel, "", "");
    }

    private void showChannelSchedule(final JSONObject channel) {
        if (channel == null) return;
        request("/api/epg/" + channel.optString("id"), null, new Result() { public void done(JSONObject response, String error) {
            if (error != null) { Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show(); return; }
            final JSONArray programs = response.optJSONArray("programs");
            if (programs == null || programs.length() == 0) {
                ChoiceDialog.message(MainActivity.this, channel.optString("title"), "Bu kanal için güncel yayın akışı bulunamadı.");
                return;
            }
            // Program start and stop are taken as epoch milliseconds and shown in Istanbul time
            // whatever the device zone.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
            // Slot 0 is the watch entry, so program i is shown at i + 1 and chosen back with value
            // - 1.
            String[] labels = new String[programs.length() + 1];
            labels[0] = "▶  Kanalı izle";
            for (int index = 0; index < programs.length(); index++) {
                JSONObject item = programs.optJSONObject(index);
                labels[index + 1] = format.format(new Date(item.optLong("start"))) + " · " + item.optString("title");
            }
            ChoiceDialog.show(MainActivity.this, channel.optString("title"), "Yayın akışı · Türkiye saati", labels, new ChoiceDialog.Selected() {
                public void choose(int value) {
                    if (value == 0) { startChannel(channel); return; }
                    JSONObject item = programs.optJSONObject(value - 1);
                    SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.US);
                    hour.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                    ChoiceDialog.message(MainActivity.this, item.optString("title"),
                            hour.format(new Date(item.optLong("start"))) + " – " + hour.format(new Date(item.optLong("stop"))));
                }
            });
        }});
    }

    private void externalPlayback(JSONObject content, String url) {
        // Copies the current selection into the playing fields, as on-screen playback does, so
        // storePosition saves under this title.
        playing = content;
        playingSeason = selectedSeason;
        playingEpisode = selectedEpisode;
        playingStorageKey = playingKey;
        playbackCompleted = false;
        playbackHasStarted = false;
        pendingLiveId = "";
        status.setText("Oynatıcı seçiliyor…");
        Log.i("MaraDevicePlayer", "dış oynatıcıya geçiliyor " + url);
        if (library != null) library.suspend();
        showDevicePlayerChooser(content, url);
    }

    private void toggleLiveFavorite() {
        if (playing == null) return;
        String id = playing.optString("id");
        if (id.length() == 0) return;
        // An empty preference splits to a single empty string; the loop below drops blanks before
        // the set is saved again as a comma-separated string.
        HashSet<String> favorites = new HashSet<String>(Arrays.asList(prefs.getString("live_favorites", "").split(",")));
        // add returns false when the id is already present, which turns this into a toggle.
        boolean added = favorites.add(id);
        if (!added) favorites.remove(id);
        StringBuilder encoded = new StringBuilder();
        for (String favorite : favorites) if (favorite.length() > 0) encoded.append(favorite).append(',');
        prefs.edit().putString("live_favorites", encoded.toString()).apply();
        Toast.makeText(this, added ? "Kanal favorilere eklendi" : "Kanal favorilerden çıkarıldı", Toast.LENGTH_SHORT).show();
    }

    private void toggleFavoritesOnly() {
        boolean enabled = prefs.getBoolean("live_favorites_only", false);
        prefs.edit().putBoolean("live_favorites_only", !enabled).apply();
        // The message describes the new state: enabled holds the value from before the flip.
        Toast.makeText(this, enabled ? "Tüm kanallar" : "Yalnızca favori kanallar", Toast.LENGTH_SHORT).show();
    }

    private void openInDevicePlayer() {
        // The playback URL is preferred, and the direct URL is the fallback when it is empty.
        showDevicePlayerChooser(playing, nextPlaybackUrl.length() > 0 ? nextPlaybackUrl : nextDirectUrl);
    }
}
