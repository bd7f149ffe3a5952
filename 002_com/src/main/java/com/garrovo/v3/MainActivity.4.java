/*
 * Drives the path from catalog to playback. Once the catalog loads, it shows the library and daily
 * notices. Picking an item either opens a series screen that loads the episode list or asks the
 * server for sources, and switches to automatic resolution when only a source list comes back.
 * Every server reply arrives through Result and is dropped if selectedContentId, or for series the
 * current seriesScreen, has changed since, so a late answer cannot start playback for another
 * item. The sleep timer, speed test and dialogs run on the ui Handler and a single-thread probe
 * worker.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * Callers here treat a non-null error as failure and otherwise read data; handleResolved
     * receives both unchanged.
     */
    private interface Result { void done(JSONObject data, String error); }
    private static final boolean LITE;

    private SharedPreferences prefs;
    private String base, key;
    private VideoView video;
    private TextView status;
    private LibraryScreen library;
    private SeriesScreen seriesScreen;
    private Playback modern;
    private NativePlayerBar nativeBar;
    private NativeSeekController nativeSeek;
    private NativeHlsAudio nativeHlsAudio;
    private AppUpdater updater;
    private boolean updateChecked = false;
    /**
     * Holds the episodes of the series whose id is in episodeIndexId; detail resets both, and
     * loadSeries fills them from the series reply.
     */
    private JSONArray episodeIndex = new JSONArray();
    private String episodeIndexId = "";
    private JSONObject playing;
    /**
     * Sent as the exclude list in automatic resolution, and cleared whenever a new item or episode
     * is opened so old failures do not carry over.
     */
    private final ArrayList<String> failedSources = new ArrayList<>();
    /**
     * When above zero, getSources asks with refresh=1 and passes the count as attempt.
     */
    private int recoveryAttempts = 0;
    /**
     * A single thread keeps speed tests off the main thread and runs them one after another;
     * results return through ui.post.
     */
    private final ExecutorService probeWorker = Executors.newSingleThreadExecutor();
    /**
     * Created during construction with no looper argument, so it posts to the thread that builds
     * the activity.
     */
    private final Handler ui = new Handler();
    private String selectedContentId = "", selectedSeason = "", selectedEpisode = "";
    private JSONArray catalog = new JSONArray();
    private boolean catalogShown = false;
    private JSONObject seriesContent;
    /**
     * Read per item from the "part_<id>" preference and sent as the part parameter.
     */
    private int videoPart = 0;
    private JSONObject notices = new JSONObject();
    private boolean sleepOnEnd = false;
    private Runnable sleepRunnable;
    private String activeSourceName = "";
    /**
     * In LITE mode a non-empty nextPlaybackUrl makes showSleepTimer refuse to start a timer.
     */
    private String nextDirectUrl = "", nextPlaybackUrl = "";
    private String pendingLiveId = "";
    private String playingKey = "";

    /**
     * Shows at most once per day, keyed by yyyyMMdd in "notices_day". The day is recorded only
     * when at least one item is shown, so an empty notice set does not use it up; any exception
     * skips the dialog silently.
     */
    private void showNoticesIfNeeded() {
        try {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            if (today.equals(prefs.getString("notices_day", "")) || notices.length() == 0) return;
            ArrayList<String> items = new ArrayList<>();
            long exp = notices.optLong("expires", 0);
            if (exp > 0) {
                // Integer division truncates: expiry 36 hours away gives 1 day, 8.5 days gives 8
                // (not shown), and a past expiry gives a negative value that the message clamps to
                // 0.
                long days = (exp - System.currentTimeMillis()) / 86400000L;
                if (days <= 7) items.add("Cihaz kaydınız " + Math.max(0, days) + " gün içinde sona eriyor.");
            }
            if (notices.optBoolean("updateAvailable")) items.add("Mara " + notices.optString("updateVersion") + " hazır.");
            int created = notices.optInt("newEpisodes", 0);
            if (created > 0) items.add(created + " yeni bölüm eklendi.");
            if (items.isEmpty()) return;
            prefs.edit().putString("notices_day", today).apply();
            // The "update now" button exists only when this is true, so choice 0 means update only
            // in that case.
            final boolean update = notices.optBoolean("updateAvailable");
            StringBuilder text = new StringBuilder();
            for (String item : items) text.append("• ").append(item).append("\n");
            ChoiceDialog.show(this, "Mara bildirimleri", text.toString().trim(),
                    update ? new String[] { "Şimdi güncelle", "Tamam" } : new String[] { "Tamam" },
                    choice -> { if (choice == 0 && update) updater.check(base, key, true); });
        } catch (Exception ignored) {}
    }

    private void showSleepTimer() {
        if (modern == null && video == null) { Toast.makeText(this, "Önce bir yayın açın", Toast.LENGTH_SHORT).show(); return; }
        if (LITE && nextPlaybackUrl.length() > 0) {
            Toast.makeText(this, "Dış oynatıcıda uyku zamanlayıcısı kullanılamaz", Toast.LENGTH_LONG).show();
            return;
        }
        ChoiceDialog.show(this, "Uyku zamanlayıcısı", "Oynatma ne zaman durdurulsun?",
                new String[] { "Kapat", "15 dakika", "30 dakika", "45 dakika", "60 dakika", "Bölüm bitince" },
                this::setSleepTimer);
    }

    /**
     * Choice indexes follow the label order in showSleepTimer: 0 off, 1 to 4 timed, 5 at episode
     * end. Any pending timer is removed first, so at most one is active. For example, choice 3
     * gives 45 minutes, posted as 2,700,000 ms.
     */
    private void setSleepTimer(int choice) {
        if (sleepRunnable != null) { ui.removeCallbacks(sleepRunnable); sleepRunnable = null; }
        sleepOnEnd = choice == 5;
        if (choice == 0) { Toast.makeText(this, "Uyku zamanlayıcısı kapatıldı", Toast.LENGTH_SHORT).show(); return; }
        if (choice == 5) { Toast.makeText(this, "Bölüm bitince kapanacak", Toast.LENGTH_SHORT).show(); return; }
        int minutes = choice == 1 ? 15 : choice == 2 ? 30 : choice == 3 ? 45 : 60;
        // Clears the field before pausing so a later setSleepTimer does not try to remove a
        // callback that has already run.
        sleepRunnable = new Runnable() { public void run() { sleepRunnable = null; pauseForSleep(); } };
        ui.postDelayed(sleepRunnable, minutes * 60_000L);
        Toast.makeText(this, minutes + " dakika sonra durdurulacak", Toast.LENGTH_SHORT).show();
    }

    /**
     * Pauses whichever player exists; "continue watching" resumes the same one, and the other
     * choice exits.
     */
    private void pauseForSleep() {
        if (modern != null) modern.pause();
        if (video != null) video.pause();
        ChoiceDialog.show(this, "Uyku zamanlayıcısı", "Oynatma duraklatıldı.",
                new String[] { "Uygulamayı kapat", "İzlemeye devam" },
                choice -> { if (choice == 0) exitToLauncher(); else { if (modern != null) modern.resume(); if (video != null) video.start(); } });
    }

    /**
     * The auto-open flag is cleared only when the saved id is found in the current catalog;
     * otherwise it stays set, and finishCatalogLoad tries again after the next load.
     */
    private void openLastLive() {
        String id = prefs.getString("last_live_id", "");
        if (id.length() == 0) return;
        for (int i=0;i<catalog.length();i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) {
                prefs.edit().putBoolean("auto_open_last_live", false).apply();
                detail(item);
                return;
            }
        }
    }

    private void showSpeedTest() {
        status.setText("Bağlantı ölçülüyor…");
        // The request and measurement run on probeWorker, and the dialog is posted back to the
        // main thread. For example, bitrate 12,500,000 shows 12.5 Mbps, and 262,144 bytes shows
        // 256 KB.
        probeWorker.execute(() -> {
            HashMap<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + key);
            ConnectionProbe.Result result = ConnectionProbe.measure(base + "/api/speedtest?bytes=262144", headers);
            ui.post(() -> ChoiceDialog.message(this, "Bağlantı testi", result.ok
                    ? String.format(Locale.US, "Gecikme: %d ms\nHız: %.1f Mbps\nÖrnek: %d KB", result.latencyMs, result.bitrate / 1_000_000.0, result.bytes / 1024)
                    : "Bağlantı ölçülemedi; sunucuya ulaşılamıyor."));
        });
    }

    /**
     * Uses its own day key, fresh_notice_day, so it and showNoticesIfNeeded can each appear once
     * on the same day.
     */
    private void notifyNewEpisodes() {
        if (library == null) return;
        int count = library.freshFollowCount();
        if (count <= 0) return;
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("fresh_notice_day", ""))) return;
        prefs.edit().putString("fresh_notice_day", today).apply();
        ChoiceDialog.show(this, "Yeni bölümler", count + " takip ettiğin dizide yeni bölüm var.",
                new String[] { "Takip listesine git", "Kapat" },
                choice -> { if (choice == 0 && library != null) library.openList(); });
    }

    private boolean catalogLoading = false;
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private long lastCatalogAt = 0;
    /**
     * Incremented whenever series navigation starts or ends, together with cancelRequests.
     */
    private int revision = 0;

    /**
     * The update tick is scheduled only once, 60 seconds after the first completed load.
     */
    private void finishCatalogLoad() {
        catalogLoading = false;
        if (library != null) library.setLoading(false);
        flushOutbox();
        if (!updateChecked) { updateChecked = true; ui.postDelayed(updateTick, 60_000); }
        lastCatalogAt = SystemClock.elapsedRealtime();
        status.setText("");
        // Later loads stage the new catalog instead of rendering it again. catalogShown becomes
        // true only for a non-empty catalog, so an empty first result makes the next load do a
        // full render.
        if (catalogShown && library != null) library.stage(catalog, prefs.getString("favorites", ""), prefs.getString("watchlist", ""));
        else { render(); catalogShown = catalog.length() > 0; }
        if (library != null) library.prewarmFilms();
        notifyNewEpisodes(); if (prefs.getBoolean("auto_open_last_live", false)) openLastLive();
        showNoticesIfNeeded();
    }

    private void render() {
        if (library != null) library.show(catalog, prefs.getString("favorites",""), prefs.getString("watchlist",""));
    }

    /**
     * Cancels requests and bumps revision before replacing the screen, and closes any old series
     * screen. Episode opens from the new screen reset recovery state for each episode.
     */
    private void openSeries(JSONObject item) {
        revision++; cancelRequests(); selectedContentId = item.optString("id"); seriesContent = item;
        if (library != null) library.suspend();
        if (seriesScreen != null) seriesScreen.close();
        seriesScreen = new SeriesScreen(this, item, base, key, new SeriesScreen.Actions() {
            public void back(){ closeSeries(); }
            public void open(JSONObject content){
                selectedContentId=content.optString("id"); recoveryAttempts=0; failedSources.clear(); activeSourceName="";
                getSources(content, content.optString("season"), content.optString("episode"));
            }
            public void retry(){ loadSeries(); }
        });
        setContentView(seriesScreen.view());
        loadSeries();
    }

    private void loadSeries() {
        SeriesScreen screen = seriesScreen; if (screen==null || seriesContent==null) return;
        screen.loading();
        request("/api/series/" + seriesContent.optString("id"), null, new Result(){
            public void done(JSONObject response, String error){
                // Comparing screen identity drops replies for a series screen that has since
                // closed or been replaced.
                if (seriesScreen != screen) return;
                if (error != null) screen.error(error);
                else {
                    episodeIndex = response.optJSONArray("episodes");
                    // optJSONArray gives null when "episodes" is missing, so an empty array stands
                    // in to keep later loops safe.
                    if (episodeIndex == null) episodeIndex = new JSONArray();
                    episodeIndexId = seriesContent.optString("id");
                    screen.data(response);
                }
            }
        });
    }

    private void returnSeries() {
        // Falls back to the playing item when no series is recorded; anything outside the "Dizi"
        // category goes home.
        JSONObject item = seriesContent != null ? seriesContent : playing;
        if (item == null || !item.optString("category").equals("Dizi")) { home(); return; }
        boolean restoreSeries = seriesScreen != null;
        revision++;
        cancelRequests();
        // The position is stored before the players are released, while it can still be read.
        storePosition();
        if (modern != null) { modern.release(); modern=null; }
        if (video != null) {
            // The legacy overlays are closed before stopPlayback so none of them is left attached
            // to a stopped video.
            closeLegacyInfo(); if (nativeBar != null) { nativeBar.close(); nativeBar=null; }
            if (nativeSeek != null) { nativeSeek.close(); nativeSeek=null; }
            if (nativeHlsAudio != null) { nativeHlsAudio.close(); nativeHlsAudio=null; }
            video.stopPlayback(); video=null;
        }
        closeBrowser(); playing=null;
        // Without an existing series screen there is nothing to restore, so the series path is
        // closed instead.
        if (!restoreSeries) { closeSeries(); return; }
        selectedContentId=item.optString("id");
        setContentView(seriesScreen.view()); seriesScreen.restore();
    }

    private void detail(JSONObject item) {
        // Resets all per-item state so sources, episodes and failures from the previous item
        // cannot leak into this one.
        recoveryAttempts=0; failedSources.clear(); nextPlaybackUrl=""; nextDirectUrl=""; episodeIndex=new JSONArray(); episodeIndexId=""; selectedSeason=""; selectedEpisode=""; activeSourceName=""; selectedContentId=item.optString("id");
        // Series open the series screen, except for broadcaster and youtube-channel providers,
        // which go straight to source lookup.
        if (item.optString("category").equals("Dizi") && !item.optString("provider").equals("broadcaster") && !item.optString("provider").equals("youtube-channel")) {
            openSeries(item); return;
        }
        status.setText("Kaynaklar alınıyor…");
        getSources(item, item.optString("season"), item.optString("episode"));
    }

    private void showEpisodes(JSONObject item, JSONArray episodes, String season) {
        ArrayList<JSONObject> list=new ArrayList<>(); int maxEpisode=0;
        for (int i=0;i<episodes.length();i++) if (episodes.optJSONObject(i).optString("season").equals(season)) list.add(episodes.optJSONObject(i));
        HashSet<Integer> available=new HashSet<>();
        for (JSONObject entry : list) { int number=entry.optInt("episode"); available.add(number); maxEpisode=Math.max(maxEpisode,number); }
        // Eksik bölüm numaraları "unavailable" işaretli yer tutucular olarak eklenir (en fazla 30).
        int missing=0;
        // Because of the strict bound, numbers run from 1 to maxEpisode-1, and maxEpisode itself
        // is always present. For example, episodes 1, 2 and 5 add placeholders 3 and 4, and
        // sorting gives 1 to 5.
        for (int number=1; number<Math.min(maxEpisode, 10000) && missing<30; number++) {
            if (!available.contains(number)) { try { list.add(new JSONObject().put("season", season).put("episode", String.valueOf(number)).put("unavailable", true)); missing++; } catch (Exception ignored) {} }
        }
        Collections.sort(list,(a,b)->Integer.compare(a.optInt("episode"),b.optInt("episode")));
        String[] labels = new String[list.size()+1];
        for (int i=0;i<list.size();i++) labels[i] = list.get(i).optString("episode") + ". Bölüm"
                + (list.get(i).optBoolean("unavailable") ? " · Kaynakta yok" : "");
        // The extra last label means choice == list.size() selects the report entry, not an
        // episode.
        labels[list.size()] = "Eksik / yanlış bölüm bildir";
        ChoiceDialog.show(this, item.optString("title"), season + ". Sezon · Bölüm seç", labels, choice -> {
            if (choice == list.size()) {
                selectedSeason=season; selectedEpisode="";
                sendPlaybackReport(item, "Bölüm listesi eksik veya yanlış", true, "EPISODE_LIST");
                return;
            }
            if (list.get(choice).optBoolean("unavailable")) {
                selectedSeason=season; selectedEpisode=list.get(choice).optString("episode");
                // Offers a report, or reopens the same season list on "back".
                ChoiceDialog.show(this, item.optString("title"), "Bu bölümün doğrulanmış kaynağı bulunamadı. Eksik bölüm yönetime otomatik bildirildi.", new String[] { "Sorun bildir", "Geri" }, retry -> { if (retry == 0) reportDialog(item); else showEpisodes(item, episodes, season); });
                return;
            }
            getSources(item, season, list.get(choice).optString("episode"));
        });
    }

    private void getSources(JSONObject item, final String season, final String episode) {
        selectedSeason=season; selectedEpisode=episode;
        videoPart = prefs.getInt("part_" + item.optString("id"), 0);
        // Devices below API 24 ask for maxHeight 720, others send 0. For example, with no retries,
        // part 0 and SDK 23 the query is
        // refresh=0&attempt=0&supportsParts=1&maxHeight=720&part=0&sdk=23.
        String url = "/api/play/"+item.optString("id")+"?refresh="+(recoveryAttempts>0?"1":"0")+"&attempt="+recoveryAttempts+"&supportsParts=1&maxHeight="+(Build.VERSION.SDK_INT<24?"720":"0")+"&part="+videoPart+"&sdk="+Build.VERSION.SDK_INT;
        // Season and episode are sent only when a season is set.
        if (season.length()>0) url += "&season="+season+"&episode="+episode;
        request(url, null, new Result(){
            public void done(JSONObject response, String error){
                if (!item.optString("id").equals(selectedContentId)) return;
                if (error != null) {
                    pendingLiveId = "";
                    Toast.makeText(MainActivity.this,error,Toast.LENGTH_LONG).show();
                    status.setText(friendly(error));
                    playbackError(item, error, false);
                    return;
                }
                // A direct url or pageUrl plays at once, keyed by the bare id; a source list
                // triggers automatic resolution; anything else means no source.
                if (response.has("url") || response.has("pageUrl")) { playingKey=item.optString("id"); handleResolved(item, response, null); return; }
                JSONArray sources=response.optJSONArray("sources");
                if (sources != null && sources.length()>0) { resolveAuto(item,season,episode); return; }
                status.setText("Bu içerik için kaynak bulunamadı");
            }
        });
    }

    private void resolveAuto(final JSONObject item, final String season, final String episode) {
        status.setText("Uygun kaynaklar deneniyor…");
        // The key includes season and episode: id "abc", season 2, episode 7 gives "abc_s2e7".
        playingKey = item.optString("id") + (season.length()>0 ? "_s"+season+"e"+episode : "");
        try {
            JSONObject body=new JSONObject(); body.put("id", item.optString("id")); body.put("auto", true);
            // The exclude list lets each retry skip sources that already failed for this item.
            body.put("exclude", new JSONArray(failedSources)); body.put("season", season); body.put("episode", episode);
            request("/api/resolve", body, new Result(){
                public void done(JSONObject response, String error){ if (item.optString("id").equals(selectedContentId)) handleResolved(item, response, error); }
            });
        } catch (Exception error) { status.setText("Kaynak hazırlanamadı"); }
    }

    private void resolve(final JSONObject item, String url, final String season, final String episode) {
        status.setText("Yayın adresi çözümleniyor…");
        try {
            JSONObject body=new JSONObject(); body.put("id",item.optString("id")); body.put("url",url);
            body.put("season",season); body.put("episode",episode);
            // playingKey is set before the request so it is in place when handleResolved runs.
            playingKey=item.optString("id") + (season.length()>0 ? "_s"+season+"e"+episode : "");
            request("/api/resolve", body, new Result(){
                public void done(JSONObject response, String error){ if (!item.optString("id").equals(selectedContentId)) return; handleResolved(item,response,error); }
            });
        } catch (Exception error) { status.setText("Kaynak hazırlanamadı"); }
    }

}
