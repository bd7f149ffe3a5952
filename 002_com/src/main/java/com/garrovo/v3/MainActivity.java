/*
 * Runs the app's main screen: a short splash, then the home screen, with a random device key
 * generated once and kept in preferences. Live TV zapping by number entry, up/down steps or the
 * channel drawer all set pendingLiveId, bump revision, cancel queued network work and schedule the
 * shared switchChannel runnable, which loads sources for the chosen catalog item. Access is
 * checked against the server on its own thread, and the verdict is applied through the ui Handler.
 * Depending on that verdict, playback either continues or the app locks and clears the catalog.
 *
 * A TV-style streaming client activity: it shows a library screen over a cached catalog, stores
 * favorites and watchlist entries as comma-joined id lists in SharedPreferences, and tears down
 * any running player when returning home. Playback failures go through recoverPlayback, which
 * reports the failure, logs an event, marks the active source as failed and retries up to three
 * times before showing an error dialog. Reports and events are queued in the outbox and then
 * flushed. The last failure is kept in preferences for the diagnostic summary, and switching
 * profile rebuilds the watch history and refreshes the library.
 *
 * Drives the device's path from enrollment to a shown catalog, plus the settings, support and
 * registration screens. connect enrolls the device's MAC; an approved device reads the cached
 * catalog on a background thread, then asks for a manifest and either reuses the cache or
 * downloads the segments one by one, falling back to the single-request catalog when needed.
 * Network replies come back through the Result callback. Each reply checks that its screen is
 * still the current one before touching it. Finished catalogs are written to disk on a separate
 * single-thread executor so saves never block the UI.
 *
 * Drives the path from catalog to playback. Once the catalog loads, it shows the library and daily
 * notices. Picking an item either opens a series screen that loads the episode list or asks the
 * server for sources, and switches to automatic resolution when only a source list comes back.
 * Every server reply arrives through Result and is dropped if selectedContentId, or for series the
 * current seriesScreen, has changed since, so a late answer cannot start playback for another
 * item. The sleep timer, speed test and dialogs run on the ui Handler and a single-thread probe
 * worker.
 *
 * Runs the screen that turns a picked catalogue item into playback. choosePlaybackSource and
 * handleResolved take server answers and route them to an embedded web page, an external player or
 * play(). play() measures the connection on a single background worker, then startPlayback() tears
 * down whatever was showing and builds either a VideoView player for API level 17 HLS or a
 * reflectively loaded Playback. Callbacks that arrive late are dropped by comparing the content id
 * they were started for with selectedContentId and by checking alive.
 *
 * Manages playback inside the activity: it picks a stream, saves the watch position and moves on
 * to the next episode or channel. openLegacyVideo feeds the VideoView. On API 17 it first parses
 * HLS master playlists on the single worker thread, then posts the result back through the ui
 * Handler. Positions, parts and favourites go to SharedPreferences under keys built from
 * playingStorageKey and content ids. Several methods share the cached episode list for
 * nextEpisode, which fetches it on demand. Server calls go through request(), and their Result
 * callbacks re-enter these methods.
 *
 * Hosts a TV-remote-driven media app, routing each key event to whichever screen or player is
 * active, confirming exit, launching an external device player and closing the series screen back
 * to the library. Which screen is active is read from which of the fields modern, video,
 * seriesScreen, sourceBrowser, registrationScreen, supportScreen and library are non-null, and
 * live TV is recognised by the playing item's category being "Canlı TV". Back-key handling is a
 * small state machine over backArmed, exitArmed and several elapsedRealtime timestamps.
 * dispatchKeyEvent checks its cases in a fixed order, so an earlier branch wins over a later one
 * for the same key.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"deprecation","unused"})
public class MainActivity extends Activity {
/**
 * One worker thread with an unbounded queue, so cache reads run one at a time in the order they
 * were queued.
 */
    /**
     * One thread with an unbounded queue, so playlist fetches run one at a time in the order they
     * were submitted.
     */
    /**
     * One thread with an unbounded queue, so tasks run one at a time in submission order;
     * cancelRequests clears this queue to drop pending work.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Read by cancelRequests on the calling thread; volatile so a connection stored by another
     * thread is visible there.
     */
    private volatile HttpURLConnection activeRequest;
  /**
   * When false, playerVersion returns an empty string without querying the installed packages.
   */
    /**
     * When true, handleResolved sends any non-live item that has a URL to externalPlayback instead
     * of the in-app player.
     */
  /**
   * When true, and a playback or direct URL is queued, the native settings menu gains an "open in
   * device player" entry.
   */
    private static final boolean LITE = false;
    private VideoView video;
    private Playback modern;
    private LiveInfoBar legacyInfo;
    private LibraryScreen library;
    private RegistrationScreen registrationScreen;
    private SeriesScreen seriesScreen;
    private SupportScreen supportScreen;
    private AppUpdater updater;
    private Dialog exitDialog;
    private MediaController nativeController;
    private TextView nativeSeekPreview;
    private WebView sourceBrowser;

    /**
     * The flushing flag allows only one flush in the queue at a time; finally resets it even if
     * flush throws, otherwise no later flush would ever be scheduled.
     */
    private void flushOutbox() {
        if (outbox == null || flushing || key == null) return;
        flushing = true;
        reportWorker.execute(new Runnable() { public void run() {
            try { outbox.flush(base, key); } finally { flushing = false; }
        }});
    }

    /**
     * Nulling after close makes repeated calls harmless and lets later null checks see that no bar
     * is open.
     */
    private void closeLegacyInfo() {
        if (legacyInfo != null) {
            legacyInfo.close();
            legacyInfo = null;
        }
    }

    /**
     * Rebuilt on every call from the catalog: keeps only live TV items and sorts them by
     * channelNumber, with a missing number counting as 9999. Example: numbers 5, none, 2 sort as
     * 2, 5, none.
     */
    private ArrayList<JSONObject> playbackChannels() {
        ArrayList<JSONObject> channels = new ArrayList<JSONObject>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optString("category").equals("Canlı TV")) channels.add(item);
        }
        Collections.sort(channels, new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
            return a.optInt("channelNumber", 9999) - b.optInt("channelNumber", 9999);
        }});
        return channels;
    }

    /**
     * Acts only while a live item is playing and for numbers of 1 or more; an unknown number
     * changes nothing. removeCallbacks before posting keeps just the latest request, which fires
     * after 80 ms.
     */
    private void tuneChannel(final int number) {
        if (playing == null || !playing.optString("category").equals("Canlı TV") || number < 1) return;
        for (JSONObject item : playbackChannels()) {
            if (item.optInt("channelNumber") == number) {
                pendingLiveId = item.optString("id");
                revision++;
                cancelRequests();
                selectedContentId = pendingLiveId;
                ui.removeCallbacks(switchChannel);
                ui.postDelayed(switchChannel, 80);
                return;
            }
        }
    }

    /**
     * Favourites are stored as comma-separated ids. In favourites-only mode, if none of them
     * matches a channel, the full list is shown instead of an empty drawer.
     */
    private void showChannelDrawer() {
        if (playing == null || playbackChannels().isEmpty()) return;
        if (modern != null) modern.setChannelDrawerVisible(true);
        if (legacyInfo != null) legacyInfo.hideInfo();
        ArrayList<JSONObject> channels = playbackChannels();
        String ids = prefs.getString("live_favorites", "");
        final HashSet<String> favoriteSet = new HashSet<String>(Arrays.asList(ids.split(",")));
        if (prefs.getBoolean("live_favorites_only", false) && ids.length() > 0) {
            ArrayList<JSONObject> onlyFavorites = new ArrayList<JSONObject>();
            for (JSONObject channel : channels) if (favoriteSet.contains(channel.optString("id"))) onlyFavorites.add(channel);
            if (!onlyFavorites.isEmpty()) channels = onlyFavorites;
        }
        // A drawer selection posts the switch with no delay; the second callback runs when the
        // drawer closes and clears the drawer flag on the modern player.
        LiveChannelDrawer.show(this, channels, playing.optString("id"), new LiveChannelDrawer.Selected() { public void select(JSONObject channel) {
            pendingLiveId = channel.optString("id");
            revision++;
            cancelRequests();
            selectedContentId = pendingLiveId;
            ui.removeCallbacks(switchChannel);
            ui.post(switchChannel);
        }}, new Runnable() { public void run() {
            if (modern != null) modern.setChannelDrawerVisible(false);
        }}, favoriteSet);
    }

    /**
     * Steps from the pending channel if a switch is already scheduled, so repeated presses add up
     * before anything loads.
     */
    private void changeChannel(int direction) {
        if (playing == null || !playing.optString("category").equals("Canlı TV")) return;
        ArrayList<JSONObject> channels = playbackChannels();
        String current = pendingLiveId.length() > 0 ? pendingLiveId : playing.optString("id");
        int index = -1;
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).optString("id").equals(current)) index = i;
        if (channels.isEmpty()) return;
        // The index wraps around the list. With 4 channels, index 3 plus 1 gives (3+1+4)%4 = 0,
        // and index 0 minus 1 gives 3. An id not found in the list (index -1) is treated as 0. The
        // sum stays non-negative only while direction is at least minus the channel count.
        pendingLiveId = channels.get((Math.max(0, index) + direction + channels.size()) % channels.size()).optString("id");
        revision++;
        cancelRequests();
        selectedContentId = pendingLiveId;
        ui.removeCallbacks(switchChannel);
        // The 300 ms delay, restarted on each press, folds a burst of presses into one source
        // load.
        ui.postDelayed(switchChannel, 300);
    }

    /**
     * Runs on the ui thread after the delay and gives up if the activity is gone or hidden, has no
     * player, or is no longer playing live TV. If the pending id has left the catalog, nothing
     * happens.
     */
    private final Runnable switchChannel = new Runnable() { public void run() {
        if (!alive || !foreground || (modern == null && video == null) || playing == null || !playing.optString("category").equals("Canlı TV")) return;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optString("id").equals(pendingLiveId)) {
                revision++;
                cancelRequests();
                selectedContentId = pendingLiveId;
                // A new channel starts with fresh retry state, so failures on the previous channel
                // do not count against it.
                recoveryAttempts = 0;
                failedSources.clear();
                getSources(item, "", "");
                return;
            }
        }
    }};

    /**
     * Skipped while the registration screen is open or any credential is missing. The resume
     * request is recorded before the busy check, so a check already in flight will honour it when
     * its result arrives.
     */
    private void checkAccess(final boolean resume) {
        if (!alive || base == null || key == null || mac == null || registrationScreen != null) return;
        if (resume) accessResumeRequested = true;
        if (accessBusy) return;
        accessBusy = true;
        // Snapshots of server, key and mac; the result is later compared against the current
        // values and dropped if either server or key has changed meanwhile.
        final String server = base;
        final String deviceKey = key;
        final String deviceMac = mac;
        accessWorker.execute(new Runnable() { public void run() {
            boolean allowed = false;
            boolean denied = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(server + "/api/access").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                // With redirects not followed, a redirect status counts as neither allowed nor
                // denied.
                connection.setInstanceFollowRedirects(false);
                // Older Android versions get the custom TLS socket factory on each HTTPS
                // connection.
                if (connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT < 21) ((HttpsURLConnection)connection).setSSLSocketFactory(new TlsSocketFactory());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + deviceKey);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = new JSONObject().put("mac", deviceMac).toString().getBytes("UTF-8");
                // Fixed-length mode sends the JSON body with a known length instead of buffering
                // it first.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body); out.close();
                int code = connection.getResponseCode();
                // Only 200 grants access and only 401 or 403 revoke it. Any other status, or an
                // exception, leaves both flags false, which is treated as a temporary failure.
                allowed = code == 200;
                denied = code == 401 || code == 403;
            } catch (Exception e) {
                Log.e("MaraAccess", server + " " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            Log.i("MaraAccess", "allowed=" + allowed + " denied=" + denied);
            final boolean revoked = denied;
            final boolean valid = allowed;
            // accessBusy is cleared before the staleness check, so the next tick can start a check
            // even when this result is discarded.
            ui.post(new Runnable() { public void run() {
                accessBusy = false;
                if (!alive || !base.equals(server) || !key.equals(deviceKey)) return;
                if (revoked) {
                    accessResumeRequested = false;
                    lockAccess();
                    return;
                }
                if (!valid) {
                    Log.w("MaraAccess", "Doğrulama geçici olarak başarısız; mevcut ekran ve katalog korunuyor");
                    accessResumeRequested = false;
                    return;
                }
                // Leaving the locked state goes back home if the activity is visible, rebuilding
                // the screen that lockAccess emptied.
                if (accessLocked) {
                    accessLocked = false;
                    if (foreground) home();
                }
                // The modern player resumes only if a resume was requested and the activity is
                // still visible.
                if (accessResumeRequested && foreground && modern != null) modern.resume();
                accessResumeRequested = false;
            }});
        }});
    }

    /**
     * Repeat calls are ignored once locked. The position is stored before the players are released
     * so the resume point survives. The catalog is emptied, so nothing stays playable until a
     * later check succeeds.
     */
    private void lockAccess() {
        if (accessLocked) return;
        accessLocked = true;
        selectedContentId = "";
        revision++;
        storePosition();
        if (modern != null) { modern.release(); modern = null; }
        if (video != null) {
            closeLegacyInfo();
            if (nativeBar != null) { nativeBar.close(); nativeBar = null; }
            if (nativeSeek != null) { nativeSeek.close(); nativeSeek = null; }
            if (nativeHlsAudio != null) { nativeHlsAudio.close(); nativeHlsAudio = null; }
            video.stopPlayback(); video = null;
        }
        playing = null;
        closeBrowser();
        catalog = new JSONArray();
        if (library != null) library.setLoading(false);
        home();
        status.setText("Erişim doğrulanamadı. MAC onayı, kayıt veya sunucu bağlantısını kontrol edin.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplaySettings.applyFont(this);
        // On older Android the default TLS factory is replaced; a failure is only logged and
        // startup continues.
        if (Build.VERSION.SDK_INT < 21) {
            try { HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory()); }
            catch (Exception e) { Log.e("MaraTLS", "Legacy TLS setup failed", e); }
        }
        prefs = getSharedPreferences("mara", MODE_PRIVATE);
        base = System.getProperty("mara.server", "https://service.example");
        outbox = new ReportOutbox(this);
        profiles = new ProfileStore(this);
        history = new WatchHistory(this);
        updater = new AppUpdater(this);
        catalogStore = new CatalogStore(this);
        // Started once here; positionTick reschedules itself for as long as the activity is alive.
        ui.postDelayed(positionTick, 15000);
        // The server comes from base here, so any stored "server" value is removed.
        prefs.edit().remove("server").apply();
        key = prefs.getString("key", "");
        // Cihaz anahtarı ilk açılışta rastgele üretilip saklanır.
        if (key.length() == 0) {
            // 32 random bytes become 64 lowercase hex characters. The & 0xff turns a negative byte
            // into 0–255 first, so -1 becomes "ff".
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            key = hex.toString();
            prefs.edit().putString("key", key).apply();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mac = readMac();
        showSplash();
    }

    private TextView status;
    private JSONObject seriesContent;

    private ProfileStore profiles;
    private CatalogStore catalogStore;
    private WatchHistory history;
    private ReportOutbox outbox;
    private volatile boolean flushing = false;
    private boolean updateChecked = false;
    /**
     * Holds the episodes of the series whose id is in episodeIndexId; detail resets both, and
     * loadSeries fills them from the series reply.
     */
    /**
     * Shared episode cache: filled by loadEpisodeIndex and nextEpisode, with episodeIndexId naming
     * the content it belongs to.
     */
    private JSONArray episodeIndex = new JSONArray();
    private String episodeIndexId = "";

  /**
   * Names of sources that failed during recovery; a name is added only once, and the list is
   * cleared when a resumed item is opened.
   */
    /**
     * Sent as the exclude list in automatic resolution, and cleared whenever a new item or episode
     * is opened so old failures do not carry over.
     */
    /**
     * Reset together with recoveryAttempts each time nextEpisode or startChannel begins a new
     * title.
     */
    private final ArrayList<String> failedSources = new ArrayList<String>();
  /**
   * Counts retries for the current item; recoverPlayback retries while this is below three, so the
   * fourth failure reaches the error dialog.
   */
    /**
     * When above zero, getSources asks with refresh=1 and passes the count as attempt.
     */
    /**
     * Raised when a broadcaster item has no switchable sources, and raised to the server's
     * sourceIndex when a broadcaster URL is resolved, so it never goes down there.
     */
    private int recoveryAttempts = 0;
    private boolean playbackCompleted = false;
    private boolean playbackHasStarted = false;
  /**
   * Manual mute state used only below API 23; musicVolumeBeforeMute holds the volume to restore,
   * with -1 meaning nothing saved.
   */
    private boolean musicMuted = false;
    private int musicVolumeBeforeMute = -1;

    /**
     * Reschedules only while alive and visible; once it stops, it must be posted again to restart.
     */
    private final Runnable outboxTick = new Runnable() { public void run() { if (alive && foreground) { flushOutbox(); ui.postDelayed(this, 60000); } } };
    private final Runnable positionTick = new Runnable() { public void run() {
        if (!alive) return;
        // Keeps ticking in the background but saves the position only while the activity is in the
        // foreground.
        if (foreground) storePosition();
        ui.postDelayed(this, 15000);
    }};

/**
 * Saves run on their own single thread, so two saves finish in the order they were queued and
 * never overlap a cache read on worker.
 */
    private final ExecutorService reportWorker = Executors.newSingleThreadExecutor();
    /**
     * A single thread keeps speed tests off the main thread and runs them one after another;
     * results return through ui.post.
     */
    /**
     * One thread, so connection probes run one after another off the UI thread; their results come
     * back through ui.
     */
    private final ExecutorService probeWorker = Executors.newSingleThreadExecutor();
    private long measuredBitrate = 0;
    private int measuredLatencyMs = 0;

    private final ExecutorService cancellations = Executors.newSingleThreadExecutor();

    /**
     * Clears queued worker tasks and disconnects the in-flight request on a separate executor, so
     * the caller does not wait for the disconnect.
     */
    private void cancelRequests(){
        worker.getQueue().clear();
        final HttpURLConnection connection = activeRequest;
        if (connection != null) cancellations.execute(new Runnable() { public void run() { try { connection.disconnect(); } catch (Exception ignored) {} } });
    }
  /**
   * Pending switchChannel callbacks are posted on this handler, which is why home removes them
   * first.
   */
/**
 * Created with the activity, so posted runnables run on the thread that built it; background
 * results return to the UI here.
 */
    /**
     * Created during construction with no looper argument, so it posts to the thread that builds
     * the activity.
     */
    /**
     * Created during field initialisation, so it posts to the thread that constructs the activity.
     */
    private final Handler ui = new Handler();
/**
 * The user's current pick. startPlayback copies these into the playing* fields, and async results
 * whose id no longer matches selectedContentId are ignored.
 */
    private String selectedContentId = "";
    private String selectedSeason = "";
    private String selectedEpisode = "";

    private SharedPreferences prefs;
    private String base, key, mac;
    private JSONArray catalog = new JSONArray();
    private String catalogRevision = "";
    private boolean catalogShown = false;
    private boolean legacyFallbackTried = false;
/**
 * Checked by runnables posted from other threads before they touch the views.
 */
    private boolean alive = true;
    private JSONObject playing;

  /**
   * resumePosition reads only the per-key saved position for parts after the first of a multi-part
   * video.
   */
    /**
     * Read per item from the "part_<id>" preference and sent as the part parameter.
     */
/**
 * Set from partCount and partIndex of a resolved answer; with more than one part the player title
 * shows part videoPart+1 of videoPartCount.
 */
    /**
     * Index of the current part of the multipart title multipartId; completed() advances it while
     * videoPart + 1 < videoPartCount.
     */
    private int videoPart = 0, videoPartCount = 1;
    private String multipartId = "";

/**
 * notices is replaced from every manifest or single-request reply and is set to an empty object
 * when the reply has none, so it is never null.
 */
    private JSONObject notices = new JSONObject();
    private boolean sleepOnEnd = false;
    private Runnable sleepRunnable;


    private String activeSourceName = "";

    /**
     * In LITE mode a non-empty nextPlaybackUrl makes showSleepTimer refuse to start a timer.
     */
/**
 * The next* fields are staged by handleResolved and read by startPlayback and its prepared
 * listener, so they must be set before play() runs.
 */
    private String nextSourceSubtitle="", nextAudioUrl="", nextDirectUrl="", nextPlaybackUrl="", nextExternalAudioUrl="", nextAudioHint=""; private boolean nextSourceCaptioned=false;
    // Hedef canlı kanal; geçiş kısa bir gecikmeyle uygulanır.
    private String pendingLiveId = "";
  /**
   * Live-channel digits typed so far, at most three; numberEntryAt is the time of the last digit,
   * used to start a fresh entry after 1800 ms of silence.
   */
    private String numberEntry = ""; private long numberEntryAt = 0;
    /**
     * Parses the digits typed so far and tunes to that channel. Non-numeric or overflowing input
     * is ignored, and the entry is cleared either way.
     */
    private final Runnable tuneNumber = new Runnable() { public void run() { if (numberEntry.length()==0) return; try { tuneChannel(Integer.parseInt(numberEntry)); } catch (Exception e) {} numberEntry=""; } };

    private boolean countdownCancelled = false;
    private String playingKey = "";
    private String playingSeason = "";
    private String playingEpisode = "";
    /**
     * Snapshot of playingKey taken when playback starts, so saved positions keep their key even if
     * the selection changes later.
     */
    private String playingStorageKey = "";
/**
 * Lets only the first media request of a page start playback; browser() resets it for each new
 * page.
 */
    private boolean mediaCaptured = false;
    private boolean foreground = false;
    private boolean accessBusy = false;
    private boolean accessLocked = false;
    private boolean accessResumeRequested = false;
    private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
    /**
     * Rechecks access every 15 seconds while visible; it stops rescheduling once the activity is
     * hidden or gone.
     */
    private final Runnable accessTick = new Runnable() { public void run() { if (alive && foreground) { checkAccess(false); ui.postDelayed(this, 15000); } } };
    private boolean catalogLoading = false;
/**
 * Counts segment-download restarts in a row and is cleared only when a download completes.
 */
    private int catalogRestartCount = 0;
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private long lastCatalogAt = 0;
  /**
   * lastBackAt debounces short Back presses to one per 400 ms; lastExitNavigationAt suppresses new
   * Back presses for 1800 ms after a library or exit navigation.
   */
    private long lastBackAt = 0;
    private long backDownAt = 0;
    private long lastExitNavigationAt = 0;
    private boolean backArmed = false;
    private boolean exitArmed = false;
  /**
   * revision is bumped together with cancelRequests so that responses from older loads can be told
   * apart; lastCatalogAt is an elapsedRealtime stamp for the five-minute cache check.
   */
/**
 * Bumped whenever the library is left for the support or registration screen.
 */
    /**
     * Incremented whenever series navigation starts or ends, together with cancelRequests.
     */
  /**
   * Incremented by closeSeries before it cancels pending requests.
   */
    private int revision = 0;

    private NativePlayerBar nativeBar; private NativeSeekController nativeSeek; private NativeHlsAudio nativeHlsAudio; private final int BG = Color.rgb(12, 16, 27);

    private final int ACCENT = Color.rgb(70, 222, 197);

    /**
     * Checks for updates every 300000 ms (five minutes), skipping a round when no server is set,
     * the updater is busy or a choice dialog is open, but always rescheduling while alive.
     */
    private final Runnable updateTick = new Runnable() { public void run() {
        if (!alive) return;
        if (base.length() > 0 && key != null && !updater.busy() && !ChoiceDialog.anyShowing()) updater.check(base, key, false);
        ui.postDelayed(this, 300000);
    }};
/**
 * Saves the position every 15 seconds and reposts itself; startPlayback removes any pending copy
 * first so only one chain runs.
 */
    private final Runnable positionSaver = new Runnable() { public void run() {
        storePosition();
        ui.postDelayed(this, 15000);
    }};

    private void showSplash() {
        final FrameLayout splash = new FrameLayout(this); splash.setBackgroundColor(BG);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.icon); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo starts invisible at 76% scale and grows to full size while fading in over 520
        // ms; the wordmark fades in after 260 ms.
        logo.setAlpha(0f); logo.setScaleX(.76f); logo.setScaleY(.76f);
        splash.addView(logo, new FrameLayout.LayoutParams(dp(300), dp(300), Gravity.CENTER));

        TextView wordmark = text("Mara v3", 22); wordmark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        wordmark.setGravity(Gravity.CENTER); wordmark.setAlpha(0f);
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        wp.setMargins(0, 0, 0, dp(68)); splash.addView(wordmark, wp);

        setContentView(splash);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(520).start();
        wordmark.animate().alpha(1f).setStartDelay(260).setDuration(400).start();
        // Home opens after 1050 ms unless the activity has been destroyed meanwhile.
        ui.postDelayed(new Runnable() { public void run() { if (alive) home(); } }, 1050);
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.625 gives 31.5 + 0.5 = 32.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Text size is in scale-independent units, with 12 dp side and 8 dp top and bottom padding.
     */
    private TextView text(String s, int size){ TextView t=new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setPadding(dp(12),dp(8),dp(12),dp(8)); return t; }

  /**
   * The order matters here: the pending channel switch is cancelled, screens are dropped, revision
   * is bumped and requests are cancelled before any player is released.
   */
  private void home(){
    ui.removeCallbacks(switchChannel);
    pendingLiveId="";
    Log.i("MaraNavigation","library restored cached="+(catalog.length()>0));
    registrationScreen=null;

    if(seriesScreen!=null) seriesScreen.close();
    seriesScreen=null; seriesContent=null; revision++; cancelRequests(); catalogLoading=false;
    supportScreen=null;

    selectedContentId=""; closeBrowser();
    // storePosition runs before release or stopPlayback, while the player can still report where
    // it is.
    if(modern!=null){storePosition();modern.release();modern=null;}
    if(video!=null){storePosition();closeLegacyInfo();
      if(nativeBar!=null){nativeBar.close();nativeBar=null;}
      if(nativeSeek!=null){nativeSeek.close();nativeSeek=null;}
      if(nativeHlsAudio!=null){nativeHlsAudio.close();nativeHlsAudio=null;}
      video.stopPlayback();video=null;
    }
    // The library is built only once and reused; its Actions callbacks send every library event
    // back into this activity.
    if(library==null)library=new LibraryScreen(this,new LibraryScreen.Actions(){
      public void open(JSONObject c){
        selectedContentId=c.optString("id");
        JSONObject resume=c.optJSONObject("_resume");
        // Items without a _resume object open the detail screen; otherwise playback resumes
        // directly at the saved season and episode with a fresh retry count and source list.
        if(resume==null){detail(c);return;}
        recoveryAttempts=0; failedSources.clear();
        selectedSeason=resume.optString("season");
        selectedEpisode=resume.optString("episode");
        loadEpisodeIndex(c); getSources(c,selectedSeason,selectedEpisode);
      }
      public void navigate(){
        // Leaving a selected item bumps revision so its pending loads are discarded.
        if(selectedContentId.length()>0){revision++;cancelRequests();}
        selectedContentId="";
        if(status!=null&&catalog.length()>0)status.setText("");
      }
      public void episodes(JSONObject c){openSeries(c);}
      public void guide(JSONObject c){showGuide(c);}
      public void refresh(){connect();}
      public void settings(){MainActivity.this.settings();}
      public void profiles(){showProfileDialog();}
      public void favorite(JSONObject c){toggleFavorite(c);}
      public void watchlist(JSONObject c){toggleWatchlist(c);}
    },base,key);
    // configure runs on every visit, so a reused library also picks up the current base and key.
    library.configure(base,key);
    status=library.status(); library.refreshHistory(); library.resume();
    setContentView(library.view()); library.restore();
    // A cached catalog younger than five minutes is reused without reconnecting.
    if(catalog.length()==0||SystemClock.elapsedRealtime()-lastCatalogAt>300000L)connect();
    else status.setText("");
  }
  /**
   * The focus listener swaps to a teal fill with the accent stroke while focused, which makes the
   * current button visible during D-pad navigation.
   */
  private Button button(final String t,final Runnable a){
    Button b=new Button(this);b.setText(t);b.setTextColor(Color.WHITE);b.setTextSize(17);b.setAllCaps(false);b.setPadding(dp(18),dp(10),dp(18),dp(10));b.setFocusable(true);b.setBackgroundDrawable(background(Color.rgb(27,38,60),Color.rgb(52,65,91)));
    b.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean f){b.setBackgroundDrawable(background(f?Color.rgb(35,120,102):Color.rgb(27,38,60),f?ACCENT:Color.rgb(52,65,91)));}});
    b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){a.run();}});return b;}
  private GradientDrawable background(int fill,int stroke){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(8));g.setStroke(dp(2),stroke);return g;}
  /**
   * -2 is WRAP_CONTENT for both width and height.
   */
  private void addButton(LinearLayout p,Button b){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.setMargins(dp(4),dp(4),dp(4),dp(4));p.addView(b,lp);}

  /**
   * For example, the stored value "a,b," splits into {"a","b"}; toggling "b" removes it and writes
   * "a,". An empty preference splits to {""}, and that empty entry is filtered out on rebuild. The
   * HashSet does not keep the original order.
   */
  private void toggleWatchlist(JSONObject content){
    Set<String> w=new HashSet<String>(Arrays.asList(prefs.getString("watchlist","").split(",")));
    String id=content.optString("id");
    boolean removed=w.remove(id);
    if(!removed)w.add(id);
    StringBuilder b=new StringBuilder();
    for(String item:w)if(item.length()>0)b.append(item).append(',');
    prefs.edit().putString("watchlist",b.toString()).apply();
    Toast.makeText(this,removed?"Sonra izle listesinden çıkarıldı":"Sonra izle listesine eklendi",Toast.LENGTH_SHORT).show();
    render();
    library.restore();
  }
  /**
   * Returns without writing when the id is not listed, and it updates the library's list directly
   * instead of re-rendering.
   */
  private void removeFromWatchlist(String id){
    if(id==null||id.length()==0)return;
    Set<String> w=new HashSet<String>(Arrays.asList(prefs.getString("watchlist","").split(",")));
    if(!w.remove(id))return;
    StringBuilder b=new StringBuilder();
    for(String item:w)if(item.length()>0)b.append(item).append(',');
    prefs.edit().putString("watchlist",b.toString()).apply();
    if(library!=null)library.setWatchlist(b.toString());
  }
  /**
   * Same comma-joined format and toggle rule as the watchlist, stored under "favorites".
   */
  private void toggleFavorite(JSONObject content){
    Set<String> f=new HashSet<String>(Arrays.asList(prefs.getString("favorites","").split(",")));
    String id=content.optString("id");boolean removed=f.remove(id);
    if(!removed)f.add(id);
    Toast.makeText(this,removed?"Favorilerden çıkarıldı":"Favorilere eklendi",Toast.LENGTH_SHORT).show();
    StringBuilder b=new StringBuilder();for(String item:f)if(item.length()>0)b.append(item).append(',');
    prefs.edit().putString("favorites",b.toString()).apply();
    render(); library.restore();
  }
  /**
   * The diagnostic is recorded before the guard, so it is kept even when there is no content or no
   * server. The payload is queued, then a flush is tried. For manual reports the toast depends on
   * whether outbox.add returned a non-empty delivery id.
   */
  private void sendPlaybackReport(JSONObject content,String reason,boolean manual,String errorType){
    recordDiagnostic(content,reason,errorType,manual);
    if(content==null||base.length()==0||key==null)return;
    try{
      JSONObject payload=new JSONObject()
        .put("contentId",content.optString("id")).put("message",reason)
        .put("sourceName",activeSourceName).put("code",errorType)
        .put("kind",manual?"manual":"auto").put("season",selectedSeason).put("episode",selectedEpisode);
      String delivery=outbox.add("/api/report",payload);
      if(manual)Toast.makeText(this,delivery.length()>0?"Bildirim kaydedildi; bağlantı kurulduğunda yönetime iletilecek":"Bildirim cihazda kaydedilemedi",Toast.LENGTH_LONG).show();
      flushOutbox();
    }catch(Exception ignored){}
  }
  /**
   * beforeStart is true when playbackHasStarted was never set for this playback; any failure
   * building or queuing the event is swallowed.
   */
  private void playbackEvent(JSONObject content,String type,long positionMs){
    try{
      JSONObject payload=new JSONObject()
        .put("contentId",content.optString("id")).put("event",type)
        .put("beforeStart",!playbackHasStarted).put("elapsedMs",positionMs)
        .put("sourceName",activeSourceName).put("appVersion",appVersion())
        .put("playerVersion",playerVersion());
      outbox.add("/api/playback-event",payload);flushOutbox();
    }catch(Exception ignored){}
  }
  private void recoverPlayback(JSONObject content,String error){
    // The code is chosen by substring: the Turkish timeout phrase gives PLAYBACK_TIMEOUT, "DECOD"
    // gives DECODER_ERROR, and anything else gives PLAYER_ERROR.
    sendPlaybackReport(content,error,false,error.contains("zaman aşımı")?"PLAYBACK_TIMEOUT":error.contains("DECOD")?"DECODER_ERROR":"PLAYER_ERROR");
    playbackEvent(content,"failed",0); storePosition();
    if(recoveryAttempts<3){
      recoveryAttempts++; if(activeSourceName.length()>0&&!failedSources.contains(activeSourceName))failedSources.add(activeSourceName);
      if(modern!=null)modern.pause(); if(video!=null)video.pause();
      Toast.makeText(this,"Yayın açılamadı; başka kaynak deneniyor",Toast.LENGTH_LONG).show();
      // Content from the seyirturk provider is retried through resolveAuto; all other content
      // re-fetches its source list for the same season and episode.
      boolean fromSeyirturk=content.optString("provider").equals("seyirturk");
      if(fromSeyirturk)resolveAuto(content,selectedSeason,selectedEpisode);else getSources(content,selectedSeason,selectedEpisode);
      return;
    }
    playbackError(content,error,false);
  }
  private void reportDialog(final JSONObject content){
    // The chosen index selects the reason text sent as the message, always with code USER_REPORT.
    final String[] reasons={"Yayın açılmıyor","Yayın donuyor / geç açılıyor","Ses veya görüntü sorunu","Eksik / yanlış bölüm","Altyazı sorunu"};
    ChoiceDialog.show(this,content.optString("title"),"Sorun bildir",reasons,new ChoiceDialog.Selected(){public void choose(int i){sendPlaybackReport(content,reasons[i],true,"USER_REPORT");}});
  }
  private String playerVersion(){if(!LITE)return "";try{return getPackageManager().getPackageInfo("org.videolan.vlc",0).versionName;}catch(Exception e){return "";}}
  private void seekBy(long delta){if(playing==null)return;
    if("Canlı TV".equals(playing.optString("category"))){Toast.makeText(this,"Canlı yayında sarma yapılamaz",Toast.LENGTH_SHORT).show();return;}
    if(modern!=null){modern.seekBy(delta);return;}
    if(video==null){Toast.makeText(this,"Bu oynatıcıda sarma yapılamaz",Toast.LENGTH_SHORT).show();return;}
    // The target is clamped to the range zero to duration; with a duration of 60000 and a position
    // of 55000, +10000 gives 60000, and a position of 3000 with -10000 gives 0.
    int duration=video.getDuration();int next=(int)Math.max(0,Math.min(duration,video.getCurrentPosition()+delta));
    video.seekTo(next);if(nativeBar!=null)nativeBar.show(false);}
  /**
   * Empty input, HTTP or connection errors and timeouts are mapped to fixed Turkish messages; any
   * other text is shown unchanged.
   */
  private String friendly(String raw){
    if(raw==null||raw.length()==0)return "Kaynak şu anda açılamıyor";
    if(raw.contains("BAD_HTTP_STATUS")||raw.contains("HTTP")||raw.startsWith("Bağlantı hatası"))return "Kaynak geçici olarak yanıt vermiyor; başka kaynak deneniyor.";
    if(raw.contains("zaman aşımı"))return "Kaynak çok geç yanıt veriyor; başka kaynak deneniyor.";
    return raw;
  }
  private void playbackError(final JSONObject content,String detail,boolean silent){
    // Only silent failures (PLAYER_ERROR) and connection errors (NETWORK_ERROR) are reported here;
    // other details are only shown.
    if(silent||detail.startsWith("Bağlantı hatası"))sendPlaybackReport(content,detail,false,silent?"PLAYER_ERROR":"NETWORK_ERROR");
    ChoiceDialog.show(this,content.optString("title"),friendly(detail),new String[]{"Yeniden dene","Sorun bildir","Vazgeç"},new ChoiceDialog.Selected(){public void choose(int i){
      // Retry restores selectedContentId and fetches sources again for the stored season and
      // episode; the third choice does nothing.
      if(i==0){selectedContentId=content.optString("id");getSources(content,selectedSeason,selectedEpisode);}
      else if(i==1)reportDialog(content);
    }});
  }
  /**
   * If the package lookup fails, a fixed version string is returned.
   */
  private String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return "3.21.5";}}
  private int appVersionCode(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionCode;}catch(Exception e){return 0;}}
  /**
   * Only the latest failure is kept, because each call overwrites diagnostic_last; errors while
   * building it are ignored.
   */
  private void recordDiagnostic(JSONObject c,String message,String code,boolean manual){
    try{JSONObject d=new JSONObject().put("when",System.currentTimeMillis()).put("title",c==null?"":c.optString("title"))
      .put("message",message==null?"":message).put("code",code==null?"":code).put("source",activeSourceName).put("manual",manual);
      prefs.edit().putString("diagnostic_last",d.toString()).apply();}catch(Exception ignored){}}
  private String diagnosticSummary(){StringBuilder b=new StringBuilder();
    b.append("Uygulama ").append(appVersion()).append(" (").append(appVersionCode()).append(")")
      .append("  ·  Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")")
      .append("  ·  ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
      .append("  ·  Katalog ").append(catalog.length()).append(" içerik");
    // A missing or unparsable record leaves d null, which produces the "no recorded error" line.
    JSONObject d=null;try{String raw=prefs.getString("diagnostic_last","");if(raw.length()>0)d=new JSONObject(raw);}catch(Exception ignored){}
    if(d==null)b.append("\nSon oynatma hatası: kayıtlı hata yok.");
    else b.append("\nSon hata: ").append(diagnosticTime(d.optLong("when"))).append("  ·  ").append(d.optString("message"))
      .append(d.optString("source").length()>0?"  ·  Kaynak: "+d.optString("source"):"")
      .append(d.optString("title").length()>0?"  ·  İçerik: "+d.optString("title"):"");
    return b.toString();}
  /**
   * Times are always formatted in Europe/Istanbul, whatever the device time zone.
   */
  private String diagnosticTime(long millis){try{SimpleDateFormat f=new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.US);f.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));return f.format(new Date(millis));}catch(Exception e){return "";}}
  /**
   * For parts after the first, only the per-key preference is used. Otherwise the profile's
   * history entry takes priority, and the preference is the fallback when there is no history
   * entry.
   */
  private int resumePosition(){if(playing==null)return 0;if(videoPartCount>1&&videoPart>0)return Math.max(0,prefs.getInt("position_"+playingKey,0));
    JSONObject saved=history.find(playing.optString("id")); if(saved==null)return prefs.getInt("position_"+playingKey,0); return Math.max(0,saved.optInt("position",0));}
  /**
   * WatchHistory is rebuilt after select, so it is created while the new profile is active, before
   * the library refreshes from it.
   */
  private void applyProfile(int index){profiles.select(index);history=new WatchHistory(this);if(library!=null){library.refreshHistory();library.restore();library.updateProfileLabel();}Toast.makeText(this,"Profil: "+profiles.name(),Toast.LENGTH_SHORT).show();}
  /**
   * The options are the profile names plus a rename entry and, only when more than one profile
   * exists, a delete entry. When there is a single profile, the null delete slot is trimmed by
   * copying.
   */
  private void showProfileDialog(){final String[] names=profiles.names();String[] o=Arrays.copyOf(names,names.length+2);o[names.length]="✎  Yeniden adlandır: "+profiles.name();o[names.length+1]=profiles.count()>1?"✕  Profili sil: "+profiles.name():null;ChoiceDialog.show(this,"İzleme profili","Devam listesi ve izlenen kayıtlar profile göre ayrılır.",o[names.length+1]==null?Arrays.copyOf(o,names.length+1):o,new ChoiceDialog.Selected(){public void choose(int i){if(i<profiles.count())applyProfile(i);else if(i==profiles.count())promptNewProfile();else if(i==profiles.count()+1)promptRenameProfile();else promptRemoveProfile();}});}
  /**
   * The count check makes sure at least one profile always remains.
   */
  private void promptRemoveProfile(){if(profiles.count()<=1){ChoiceDialog.message(this,"Profil silinemez","En az bir profil kalmalı. Yeni profil oluşturup sonra silebilirsin.");return;}ChoiceDialog.show(this,"Profil silinsin mi?","Bu profilin izleme listesi ve izlenen kayıtları silinecek.",new String[]{"Sil","Vazgeç"},new ChoiceDialog.Selected(){public void choose(int i){if(i==0){profiles.remove(profiles.index());applyProfile(profiles.index());Toast.makeText(MainActivity.this,"Profil silindi",Toast.LENGTH_SHORT).show();}}});}
  /**
   * Blank or whitespace-only names are ignored after trimming.
   */
  private void promptRenameProfile(){final EditText input=new EditText(this);input.setText(profiles.name());input.setSingleLine(true);input.setSelection(input.getText().length());new AlertDialog.Builder(this).setTitle("Profili yeniden adlandır").setView(input).setPositiveButton("Kaydet",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){String n=input.getText().toString().trim();if(n.length()>0){profiles.rename(profiles.index(),n);if(library!=null)library.updateProfileLabel();Toast.makeText(MainActivity.this,"Profil adı güncellendi",Toast.LENGTH_SHORT).show();}}}).setNegativeButton("Vazgeç",null).show();}
  /**
   * The new profile is assumed to be appended, so the last index is selected right away.
   */
  private void promptNewProfile(){final EditText input=new EditText(this);input.setHint("Profil adı");input.setSingleLine(true);new AlertDialog.Builder(this).setTitle("Yeni profil").setView(input).setPositiveButton("Oluştur",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){profiles.create(input.getText().toString());applyProfile(profiles.count()-1);}}).setNegativeButton("Vazgeç",null).show();}

/**
 * In LITE mode a segmented download stops at LITE_ITEMS entries, while the single-request catalog
 * is trimmed to LITE_RENDER entries.
 */
private static final int LITE_ITEMS=320; private static final int LITE_RENDER=400;

private void settings(){
// Index-based dispatch depends on this order; items appended below are matched from the end of the
// list.
final List<String> menuList=new ArrayList<>(Arrays.asList(
        "İzleme profili: "+profiles.name(),"Cihaz kaydı ve destek","Güncellemeleri kontrol et","İndirilen güncellemeyi kur","İzleme geçmişini temizle","Canlı TV bilgi çubuğu süresi","Görünüm ve erişilebilirlik"));
// The VOD entry is added only on API 21+ and outside that one package, which moves every later
// entry by one.
final boolean hasVod=Build.VERSION.SDK_INT>=21 && !"com.atlanta.mara".equals(getPackageName());
if(hasVod) menuList.add("VOD kısayolu bağlantısı");
menuList.add("Kumanda kısayolları");
menuList.add("Bağlantı hızı");
ChoiceDialog.show(this,"Mara v3 · "+appVersion(),"Ayarlar",menuList.toArray(new String[menuList.size()]),new ChoiceDialog.Selected(){public void choose(int which){
        // Counting from the end keeps these two choices right whether or not the VOD entry exists:
        // with VOD the list has 10 items, so 9 is speed and 8 is shortcuts; without it, 8 and 7.
        if(which==menuList.size()-1) showSpeedTest();
        else if(which==menuList.size()-2) ShortcutsDialog.show(MainActivity.this);
        // Disabled menu entries: player reset and player install
        else if(false && which==menuList.size()-3){ prefs.edit().remove("remembered_player").apply(); Toast.makeText(MainActivity.this,"Sonraki oynatmada oynatıcı sorulacak",Toast.LENGTH_LONG).show(); }
        else if(false && which==menuList.size()-4){ if(!PlayerInstaller.install(MainActivity.this)) Toast.makeText(MainActivity.this,"Mara Player kurulamadı",Toast.LENGTH_LONG).show();}
        else if(which==0)showProfileDialog();
        else if(which==1)showSupport("Cihaz kaydı, başvuru ve destek mesajları");
        else if(which==2)updater.check(base,key,true);
        else if(which==3)updater.installDownloaded();
        else if(which==5)LiveInfoSettings.show(MainActivity.this,null);
        else if(which==6)DisplaySettings.show(MainActivity.this);
        else if(hasVod && which==7)startActivity(new Intent(MainActivity.this,VodBridgeSetupActivity.class));
        else ChoiceDialog.show(MainActivity.this,"İzleme geçmişi temizlensin mi?","Bu profildeki kaldığın yer bilgisi silinecek.",new String[]{"Temizle","Vazgeç"},new ChoiceDialog.Selected(){public void choose(int item){if(item==0){history.clear();if(library!=null)library.refreshHistory();}}});
}});
}
private void showSupport(String reason){
// Dropping registrationScreen makes any registration reply still in flight ignore itself.
registrationScreen=null;if(library!=null)library.suspend();revision++;selectedContentId="";
supportScreen=new SupportScreen(this,mac,Build.MANUFACTURER+" "+Build.MODEL,diagnosticSummary(),new SupportScreen.Actions(){public void back(){home();}
public void refresh(){refreshSupport();}public void send(String text){sendSupport(text);}
public void telegram(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://t.me/example_support")));}catch(Exception ignored){Toast.makeText(MainActivity.this,"Telegram veya tarayıcı bulunamadı; buradan mesaj gönderebilirsin.",Toast.LENGTH_LONG).show();}}
});setContentView(supportScreen);supportScreen.show(new JSONArray(),reason);refreshSupport();}
private void refreshSupport(){if(supportScreen==null)return;final SupportScreen screen=supportScreen;
// Comparing with the captured screen discards a reply that arrives after the user has moved to
// another screen.
request("/api/support",null,new Result(){public void done(JSONObject root,String error){if(supportScreen!=screen)return;if(error!=null){screen.show(new JSONArray(),error);return;}screen.show(root.optJSONArray("messages"),root.optString("status").equals("approved")?"Cihaz onaylı. Destek mesajı gönderebilirsin.":"Kayıt başvurun panelde görünüyor. Onay verilene kadar içerikler kapalıdır.");}});}
private void sendSupport(String text){if(supportScreen==null)return;final SupportScreen screen=supportScreen;
// JSONObject.put can throw a checked JSONException, and the catch turns the sending state back off
// so the screen is not stuck.
try{screen.setSending(true);request("/api/support",new JSONObject().put("text",text),new Result(){public void done(JSONObject root,String error){if(supportScreen!=screen)return;screen.setSending(false);if(error!=null){Toast.makeText(MainActivity.this,error,Toast.LENGTH_LONG).show();return;}screen.clearDraft();screen.show(root.optJSONArray("messages"),"Mesajın yönetim paneline iletildi.");}});}catch(Exception ignored){screen.setSending(false);}}
private void showRegistration(JSONObject details){if(library!=null)library.suspend();revision++;selectedContentId="";supportScreen=null;
registrationScreen=new RegistrationScreen(this,mac,details,new RegistrationScreen.Actions(){
// Clears the loading flag that connect checks before going home, so a new attempt is not blocked
// by the old one.
@Override public void refresh(){catalogLoading=false;home();}
@Override public void register(){completeRegistration();}
@Override public void support(){showSupport("Kayıt ve kullanım süresi desteği");}
});setContentView(registrationScreen);}
private void completeRegistration(){
if(registrationScreen==null)return;final RegistrationScreen screen=registrationScreen;
try{screen.sending(true,"Kayıt tamamlanıyor…");
request("/api/register",new JSONObject().put("confirm",true),new Result(){@Override public void done(JSONObject root,String error){
if(registrationScreen!=screen)return;if(error!=null){screen.sending(false,error);return;}
// Resets the access and catalog state before going home, so the next load starts from an empty
// catalog.
accessLocked=false;lastCatalogAt=0;catalog=new JSONArray();catalogLoading=false;home();
}});}catch(Exception ignored){screen.sending(false,"Kayıt tamamlanamadı. Tekrar deneyin.");}}
/**
 * The catalogLoading guard stops a second enroll/catalog chain from starting while one is running.
 */
private void connect(){if(catalogLoading)return;
if(catalog.length()==0&&library!=null)library.setLoading(true);
// A missing MAC or base address ends here before catalogLoading is set, so a later call can still
// try again.
if(mac==null){status.setText("MAC okunamadı. Bu cihazda erişim kapalı. Sistem/üretici desteği gerekir.");return;}
if(base.length()==0){status.setText("Bağlantı kurulamadı. Cihaz MAC: "+mac);return;}
catalogLoading=true;status.setText("Bağlantı kontrol ediliyor…");
try{JSONObject body=new JSONObject();body.put("mac",mac);body.put("key",key);body.put("model",android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL);
// Any status other than approved clears the catalog and opens registration; an approved reply
// shows the expiry notice and then continues with the cached catalog.
request("/api/enroll",body,new Result(){public void done(JSONObject root,String error){if(error!=null){catalogLoading=false;if(library!=null)library.setLoading(false);status.setText(error);return;}if(!root.optString("status").equals("approved")){catalogLoading=false;catalog=new JSONArray();if(library!=null)library.setLoading(false);showRegistration(root.optJSONObject("registration"));return;}registrationScreen=null;LicenseExpiryNotifier.show(MainActivity.this,root.optLong("expires"),new Runnable(){public void run(){showSupport("Kullanım süresi yenileme desteği");}});
loadCachedCatalog();}});}catch(Exception e){catalogLoading=false;status.setText("Cihaz kaydı hazırlanamadı");}}
private void loadCachedCatalog(){
Log.i("MaraCatalog","önbellek okuma kuyruğa alındı");
worker.execute(new Runnable(){public void run(){
// Below API 21 only the smaller preview cache is read and written.
final boolean preview=Build.VERSION.SDK_INT<21;
final JSONObject cached=preview?catalogStore.loadPreview():catalogStore.load();
final JSONArray saved=cached==null?null:cached.optJSONArray("contents");
Log.i("MaraCatalog","önbellek okundu preview="+preview+" items="+(saved==null?0:saved.length()));
// If the activity was destroyed during the read, alive stops the chain. The "preview-" prefix
// keeps a preview cache from equalling the manifest's revision, so a cached "r5" becomes
// "preview-r5" and still leads to a download.
ui.post(new Runnable(){public void run(){if(!alive)return;if(saved!=null&&saved.length()>0){catalog=saved;catalogRevision=(preview?"preview-":"")+cached.optString("revision");}loadCatalogManifest();}});}});}
private void loadCatalogManifest(){
Log.i("MaraCatalog","manifest akışı başladı revision="+catalogRevision);
request("/api/catalog/manifest?sdk="+Build.VERSION.SDK_INT+"&version="+appVersionCode()+"&package="+getPackageName(),null,new Result(){public void done(JSONObject root,String error){
if(error!=null){
Log.e("MaraCatalog","manifest hatası: "+error);
loadLegacyCatalog();
return;
}
notices=root.optJSONObject("notices");if(notices==null)notices=new JSONObject();
final String revision=root.optString("revision");final JSONArray segments=root.optJSONArray("segments");
Log.i("MaraCatalog","manifest alındı revision="+revision+" segments="+(segments==null?0:segments.length())+" total="+root.optInt("total"));
// An empty revision never counts as a match. A match with a non-empty catalog shows the cached
// copy and skips the download.
if(revision.length()>0&&revision.equals(catalogRevision)&&catalog.length()>0){
catalogShown=true;
if(library!=null)library.setLoading(false);
render();
status.setText("");
finishCatalogLoad();
return;
}
if(segments==null||segments.length()==0){
loadLegacyCatalog();
return;
}
// The download starts at segment 0 with a fresh array, and the old catalog stays in place until
// every segment has arrived.
loadCatalogSegment(segments,0,new JSONArray(),revision);
}});}
private void restartCatalog(String reason,JSONArray current){
Log.w("MaraCatalog","parça akışı yenileniyor: "+reason+" attempts="+catalogRestartCount);
// The post-increment allows two restarts: counts 0 and 1 restart, and at 2 the third failure falls
// through. Clearing catalogRevision stops the manifest check from taking the cache shortcut.
if(catalogRestartCount++<2){catalogRevision="";loadCatalogManifest();return;}
// After the retries, the single-request catalog is tried when nothing has been gathered or no
// catalog is held. Otherwise the catalog already held is kept, and the partial segments in current
// are not stored.
if(current.length()==0||catalog.length()==0)loadLegacyCatalog();else finishCatalogLoad();
}
// Fetches the manifest segments one after another; a revision change restarts from the manifest
private void loadCatalogSegment(final JSONArray segments,final int index,final JSONArray all,final String nextRevision){
// The inner copy loop caps all at LITE_ITEMS, so this check ends the download once the cap is
// reached and saves it as a preview.
if(LITE&&all.length()>=LITE_ITEMS){catalog=all;catalogRevision=nextRevision;catalogRestartCount=0;
reportWorker.execute(new Runnable(){public void run(){catalogStore.savePreview(nextRevision,all);}});
finishCatalogLoad();return;}
if(index>=segments.length()){
catalog=all;catalogRevision=nextRevision;catalogRestartCount=0;
// all is not changed after this point, so handing it to the save thread does not race with further
// appends.
reportWorker.execute(new Runnable(){public void run(){if(Build.VERSION.SDK_INT<21)catalogStore.savePreview(nextRevision,all);else catalogStore.save(nextRevision,all);}});
finishCatalogLoad();return;
}
final JSONObject entry=segments.optJSONObject(index);
if(entry==null){restartCatalog("manifest parçası boş",all);return;}
final String id=entry.optString("id");
// Uri.encode keeps the segment id a single path component.
request("/api/catalog/segment/"+Uri.encode(id)+"?sdk="+Build.VERSION.SDK_INT,null,new Result(){public void done(JSONObject root,String error){
if(error!=null){restartCatalog(error,all);return;}
// Every segment must carry the manifest's revision; a mismatch means the catalog changed
// mid-download, so the parts cannot be combined.
if(!nextRevision.equals(root.optString("revision"))){restartCatalog("sürüm değişti "+nextRevision+" → "+root.optString("revision"),all);return;}
JSONArray items=root.optJSONArray("contents");if(items==null){restartCatalog("parça içeriği boş: "+id,all);return;}
int safeLimit=LITE?LITE_ITEMS:Integer.MAX_VALUE;for(int i=0;i<items.length()&&all.length()<safeLimit;i++)all.put(items.opt(i));
Log.i("MaraCatalog","parça alındı id="+id+" items="+all.length());
// The next segment is requested only from this callback, so requests run strictly one after
// another.
loadCatalogSegment(segments,index+1,all,nextRevision);
}});
}
/**
 * On error with no catalog, access is treated as closed and the support screen opens. With an
 * existing catalog, that copy stays on screen. On success the revision is a time-stamped "legacy-"
 * string, so a later manifest revision is unlikely to match it and the segmented download is tried
 * again.
 */
private void loadLegacyCatalog(){request("/api/catalog?sdk="+Build.VERSION.SDK_INT+"&version="+appVersionCode()+"&package="+getPackageName(),null,new Result(){public void done(JSONObject root,String error){if(error!=null){catalogLoading=false;if(catalog.length()==0){if(library!=null)library.setLoading(false);render();status.setText("Erişim kapalı\n"+error);showSupport(error);}else{if(library!=null)library.setLoading(false);render();catalogShown=true;Log.e("MaraCatalog","yenileme hatası: "+error);status.setText("Kayıtlı katalog kullanılıyor\nYenileme başarısız: "+error);}return;}notices=root.optJSONObject("notices");if(notices==null)notices=new JSONObject();JSONArray safe=root.optJSONArray("contents");if(safe==null)safe=new JSONArray();if(LITE){JSONArray limited=new JSONArray();for(int i=0;i<safe.length()&&limited.length()<LITE_RENDER;i++)limited.put(safe.opt(i));catalog=limited;}else catalog=safe;catalogRevision="legacy-"+System.currentTimeMillis();final JSONArray saved=catalog;final String savedRevision=catalogRevision;reportWorker.execute(new Runnable(){public void run(){if(Build.VERSION.SDK_INT<21)catalogStore.savePreview(savedRevision,saved);else catalogStore.save(savedRevision,saved);}});finishCatalogLoad();}});}

/**
 * Callers check error first and ignore result when it is non-null.
 */
    /**
     * Callers here treat a non-null error as failure and otherwise read data; handleResolved
     * receives both unchanged.
     */
    private interface Result { void done(JSONObject data, String error); }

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

/**
 * Live TV is refused here. Season and episode are added only when a season is selected; e.g. id
 * 42, part 0, SDK 19 and no season give "/api/play/42?supportsParts=1&part=0&sdk=19".
 */
private void choosePlaybackSource(final JSONObject c){if(c==null||c.optString("category").equals("Canlı TV")){Toast.makeText(this,"Canlı TV kaynağı otomatik seçilir",Toast.LENGTH_SHORT).show();return;}
String q="/api/play/"+c.optString("id")+"?supportsParts=1&part="+videoPart+"&sdk="+Build.VERSION.SDK_INT+(selectedSeason.length()>0?"&season="+selectedSeason+"&episode="+selectedEpisode:"");
// Null entries are skipped, so labels are packed in step with available and the dialog index maps
// straight to available; untitled sources keep their original position, e.g. [A, null, untitled]
// gives "A" and "Kaynak 3". An empty list makes a broadcaster item fetch sources again; other
// providers only get a message.
request(q,null,new Result(){public void done(JSONObject r,String e){if(e!=null){Toast.makeText(MainActivity.this,e,Toast.LENGTH_LONG).show();return;}final JSONArray sources=r.optJSONArray("sources");if(sources==null||sources.length()==0){if(c.optString("provider").equals("broadcaster")){recoveryAttempts++;getSources(c,selectedSeason,selectedEpisode);}else Toast.makeText(MainActivity.this,"Bu içerik için değiştirilebilir kaynak bulunamadı",Toast.LENGTH_LONG).show();return;}final ArrayList<JSONObject> available=new ArrayList<JSONObject>();String[] labels=new String[sources.length()];for(int i=0;i<sources.length();i++){JSONObject s=sources.optJSONObject(i);if(s!=null){available.add(s);labels[available.size()-1]=s.optString("title","Kaynak "+(i+1));}}labels=Arrays.copyOf(labels,available.size());
ChoiceDialog.show(MainActivity.this,c.optString("title"),"Yeni oynatma kaynağı",labels,new ChoiceDialog.Selected(){public void choose(int index){resolve(c,available.get(index).optString("url"),selectedSeason,selectedEpisode);}});}});}

/**
 * Checks run in a fixed order: stale id, error, web page, direct URL, then alternates; only the
 * first match acts.
 */
private void handleResolved(final JSONObject c,JSONObject r,String e){
if(!c.optString("id").equals(selectedContentId))return;
if(e!=null){status.setText(friendly(e));playbackError(c,e,false);return;}
if(r.has("pageUrl")){browser(c,r.optString("pageUrl"));return;}
if(r.has("url")){
// Paths starting with "/" get base prepended. A multipart answer sets playingKey to the id plus
// the part, e.g. id "x", part 2 gives "x_part_2". Response headers are copied one by one into a
// map for the player.
videoPartCount=r.optInt("partCount",1);videoPart=r.optInt("partIndex",0);multipartId=c.optString("id");if(videoPartCount>1)playingKey=c.optString("id")+"_part_"+videoPart;if(c.optString("provider").equals("broadcaster"))recoveryAttempts=Math.max(recoveryAttempts,r.optInt("sourceIndex",0));nextSourceSubtitle=r.optString("sourceSubtitleUrl");nextAudioUrl=r.optString("audioUrl");nextDirectUrl=r.optString("directUrl");if(nextSourceSubtitle.startsWith("/"))nextSourceSubtitle=base+nextSourceSubtitle;activeSourceName=r.optString("sourceName",c.optString("channelName",c.optString("provider")));nextAudioHint=r.optString("audioLanguage");nextSourceCaptioned=r.optBoolean("sourceSubtitled");HashMap<String,String> headers=new HashMap<String,String>();JSONObject h=r.optJSONObject("headers");if(h!=null){for(Iterator<String> it=h.keys();it.hasNext();){String key=it.next();headers.put(key,h.optString(key));}}String u=r.optString("url");if(u.startsWith("/"))u=base+u;String external=r.optString("externalAudioUrl");if(external.startsWith("/"))external=base+external;nextExternalAudioUrl=external;nextPlaybackUrl=u;
if(LITE&&u.length()>0&&!"Canlı TV".equals(c.optString("category"))){externalPlayback(c,u);return;}
play(c,u,headers);return;}
JSONArray alternates=r.optJSONArray("alternates");
// Takes the first alternate's choice with the resolver token, posts it to /api/resolve and feeds
// the answer back into this method, which can follow further alternates.
if(alternates!=null&&alternates.length()>0){String resolverToken=r.optString("resolverToken");try{JSONObject selected=new JSONObject();selected.put("id",c.optString("id"));selected.put("resolverToken",resolverToken);selected.put("choice",alternates.optJSONObject(0).optString("choice"));request("/api/resolve",selected,new Result(){public void done(JSONObject resolved,String error){handleResolved(c,resolved,error);}});}catch(Exception ex){playbackError(c,"Oynatma kaynağı hazırlanamadı",true);}return;}
status.setText("Oynatma adresi bulunamadı");
}
/**
 * Shows the source page in a WebView so the page itself can start the media, which the client
 * below then takes over.
 */
private void browser(final JSONObject c,final String pageUrl){
 if(library!=null)library.suspend();
 if(!webUrl(pageUrl)){status.setText("Kaynak adresi geçersiz");return;}
 // Drops any earlier browser and clears mediaCaptured so this page may hand over one stream of its
 // own.
 revision++;closeBrowser();mediaCaptured=false;
 LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BG);
 LinearLayout top=new LinearLayout(this);addButton(top,button("Kütüphaneye dön",new Runnable(){public void run(){home();}}));top.addView(text("Video otomatik açılmazsa sayfadaki oynat düğmesine basın.",14));root.addView(top);
 // File and content access are off. Autoplay without a user gesture lets the page start its video
 // on its own, so a media request can be seen.
 sourceBrowser=new WebView(this);sourceBrowser.getSettings().setJavaScriptEnabled(true);sourceBrowser.getSettings().setDomStorageEnabled(true);sourceBrowser.getSettings().setAllowFileAccess(false);sourceBrowser.getSettings().setAllowContentAccess(false);sourceBrowser.getSettings().setMediaPlaybackRequiresUserGesture(false);
 sourceBrowser.setWebViewClient(new WebViewClient(){
  // Blocks non-public addresses and hands the first media request of the page to the player.
  @Override public WebResourceResponse shouldInterceptRequest(final WebView view,final String requested){
   // Rejected addresses get an empty plain-text response instead of a network load.
   if(!webUrl(requested))return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
   // The pattern needs the extension at the end of the path, optionally followed by a query:
   // ".../index.m3u8?t=1" matches, ".../a.mp4/x" does not. This callback runs off the UI thread,
   // so the handoff is posted. It is dropped if the activity is gone, the view was replaced or a
   // stream was already taken. Referer, User-Agent and cookies are passed so the stream request
   // looks like the page's own.
   if(requested.matches("(?i).*\\.(m3u8|mp4|webm)(\\?.*)?$"))ui.post(new Runnable(){public void run(){if(!alive||sourceBrowser!=view||mediaCaptured)return;mediaCaptured=true;HashMap<String,String> headers=new HashMap<String,String>();headers.put("Referer",view.getUrl()==null?pageUrl:view.getUrl());headers.put("User-Agent",view.getSettings().getUserAgentString());String cookies=CookieManager.getInstance().getCookie(requested);if(cookies!=null)headers.put("Cookie",cookies);play(c,requested,headers);}});
   // Null lets the WebView load the request normally.
   return null;}
  // Returning true stops navigation to any address that webUrl rejects.
  @Override public boolean shouldOverrideUrlLoading(WebView view,String requested){return !webUrl(requested);}
 });
 // Height 0 with weight 1 makes the page fill the space below the top bar.
 root.addView(sourceBrowser,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);sourceBrowser.loadUrl(pageUrl);sourceBrowser.requestFocus();
}
/**
 * Stops and destroys the WebView and clears the field, so the page callbacks above see a different
 * view and do nothing.
 */
private void closeBrowser(){if(sourceBrowser!=null){sourceBrowser.stopLoading();sourceBrowser.destroy();sourceBrowser=null;}}
// Accepts only http(s) addresses outside localhost and private networks.
private boolean webUrl(String value){try{URL u=new URL(value);String h=u.getHost();return(u.getProtocol().equals("http")||u.getProtocol().equals("https"))&&!h.equals("localhost")&&!h.matches("(127|10)\\..*")&&!h.startsWith("192.168.")&&!h.startsWith("169.254.")&&!h.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");}catch(Exception e){return false;}}
/**
 * Same as play with headers, using an empty header map.
 */
private void play(JSONObject c,String u){play(c,u,new HashMap<String,String>());}
private void play(final JSONObject c,final String u,final HashMap<String,String> headers){
final String expected=c.optString("id");status.setText("Bağlantı ve uygun kalite ölçülüyor…");
// The probe blocks the worker; its numbers are stored only if the activity is alive and the same
// item is still selected, and they are later passed to the modern player's network setup.
probeWorker.execute(new Runnable(){public void run(){final ConnectionProbe.Result result=ConnectionProbe.measure(u,headers);ui.post(new Runnable(){public void run(){if(!alive||!expected.equals(selectedContentId))return;measuredBitrate=result.bitrate;measuredLatencyMs=result.latencyMs;Log.i("MaraProbe","ok="+result.ok+" latencyMs="+result.latencyMs+" bitrate="+result.bitrate+" bytes="+result.bytes);startPlayback(c,u,headers);}});}});
}
private void startPlayback(final JSONObject c,final String u,final HashMap<String,String> headers){
// Every earlier player, overlay, seek helper, audio helper and browser is closed before anything
// new is built, so only one player holds the screen.
ui.removeCallbacks(positionSaver);ui.postDelayed(positionSaver,15000);if(nativeBar!=null){nativeBar.close();nativeBar=null;}if(nativeSeek!=null){nativeSeek.close();nativeSeek=null;}if(nativeHlsAudio!=null){nativeHlsAudio.close();nativeHlsAudio=null;}if(library!=null)library.suspend();revision++;closeBrowser();if(modern!=null){modern.release();modern=null;}if(video!=null) {closeLegacyInfo();if(nativeBar!=null){nativeBar.close();nativeBar=null;}if(nativeSeek!=null){nativeSeek.close();nativeSeek=null;}if(nativeHlsAudio!=null){nativeHlsAudio.close();nativeHlsAudio=null;}video.stopPlayback();video=null;}
// Snapshots the selection for this playback and clears any pending live id.
playing=c;playingSeason=selectedSeason;playingEpisode=selectedEpisode;playingStorageKey=playingKey;playbackCompleted=false;playbackHasStarted=false;pendingLiveId="";
if(!c.optString("category").equals("Canlı TV"))removeFromWatchlist(c.optString("id"));
if(c.optString("category").equals("Canlı TV")) prefs.edit().putString("last_live_id",c.optString("id")).apply();
// API level 17 with a non-live ".m3u8" path uses VideoView; a hidden centred text view shows seek
// previews.
if(library!=null) library.recordLive(c);if(Build.VERSION.SDK_INT==17&&!c.optString("category").equals("Canlı TV")&&Uri.parse(u).getPath().endsWith(".m3u8")){FrameLayout root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);video=new VideoView(this);root.addView(video,new FrameLayout.LayoutParams(-1,-1));nativeSeekPreview=text("",22);nativeSeekPreview.setBackgroundColor(0xCC09121F);nativeSeekPreview.setPadding(20,12,20,12);nativeSeekPreview.setVisibility(TextView.GONE);FrameLayout.LayoutParams previewParams=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL);root.addView(nativeSeekPreview,previewParams);setContentView(root);
// show() always uses the policy timeout; show(0) keeps the controller up until it is hidden, and
// any other timeout is replaced. Each show rebinds the seek buttons.
final int nativeTimeout=PlaybackUiPolicy.controllerTimeoutMs(c.optString("category").equals("Canlı TV"));nativeController=new MediaController(this){public void show(){super.show(nativeTimeout);}public void show(int timeout){super.show(timeout==0?0:nativeTimeout);if(nativeSeek!=null)nativeSeek.bindButtons(this);}};nativeController.setAnchorView(video);
if(c.optString("category").equals("Canlı TV")){legacyInfo=new LiveInfoBar(this,c,base,key,new Runnable(){public void run(){showGuide(c);}});root.addView(legacyInfo,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));legacyInfo.showInfo();}else if(Build.VERSION.SDK_INT>17)video.setMediaController(nativeController);
// Seeks to the saved position only for non-live items with a position above 0, then creates the
// audio helper, seek controller and bottom bar before marking playback as started.
video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){public void onPrepared(MediaPlayer mp){Log.i("MaraNative","prepared "+mp.getVideoWidth()+"x"+mp.getVideoHeight());int resume=resumePosition();if(resume>0&&!playing.optString("category").equals("Canlı TV"))video.seekTo(resume);video.start();if(Build.VERSION.SDK_INT<=17)nativeHlsAudio=new NativeHlsAudio(video,mp,u,nextSourceSubtitle,nextAudioUrl);nativeSeek=new NativeSeekController(video,mp,nativeHlsAudio,nativeSeekPreview);if(nativeController!=null)nativeSeek.bindButtons(nativeController);if(Build.VERSION.SDK_INT<=17&&!playing.optString("category").equals("Canlı TV")){nativeBar=new NativePlayerBar(MainActivity.this,video,nativeSeek,nativeHlsAudio,playing.optString("title"));((FrameLayout)video.getParent()).addView(nativeBar,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));}if(legacyInfo!=null){legacyInfo.update(mp.getVideoHeight()>0?mp.getVideoHeight()+"p":"Canlı yayın",false,false);legacyInfo.showInfo();}playbackHasStarted=true;playbackEvent(c,"started",0);}});
video.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){public void onCompletion(MediaPlayer mp){completed(c);}});
// Returning true marks the error as handled, so MediaPlayer does not also call the completion
// listener.
video.setOnErrorListener(new MediaPlayer.OnErrorListener(){public boolean onError(MediaPlayer mp,int what,int extra){Log.e("MaraNative","error "+what+" / "+extra);recoverPlayback(c,"Eski Android oynatıcı hatası: "+what+" / "+extra);return true;}});
// The return keeps the modern player path below from running.
openLegacyVideo(u,headers);video.requestFocus();return;}
// The player class is loaded by name at runtime, and any failure lands in the catch. Network
// figures are set before the view is shown, and start() comes last with position 0 for live. Audio
// is forced to "tr" for broadcaster or live items; next-episode is offered only for "Dizi" and the
// guide only for live TV.
try{modern=(Playback)Class.forName("com.garrovo.v3.ModernPlayback").getConstructor(Context.class,Playback.Failure.class).newInstance(this,new Playback.Failure(){public void failed(String e){recoverPlayback(c,e);}});modern.configureNetwork(measuredBitrate,measuredLatencyMs);setContentView(modern.view());modern.setLive(c.optString("category").equals("Canlı TV"));modern.configureChannels(new Playback.ChannelChange(){public void change(int direction){changeChannel(direction);}});modern.setTitle(c.optString("title")+(videoPartCount>1?" · Parça "+(videoPart+1)+" / "+videoPartCount:""));modern.configureReporting(new Runnable(){public void run(){reportDialog(c);}});modern.configureSourceChange(new Runnable(){public void run(){choosePlaybackSource(c);}});modern.configureEvents(new Playback.Events(){public void started(long startupMs){playbackHasStarted=true;playbackEvent(c,"started",startupMs);}public void buffered(){playbackEvent(c,"buffered",0);}public void ended(){completed(c);}});modern.configureNext(c.optString("category").equals("Dizi")?new Runnable(){public void run(){nextEpisode(c);}}:null);modern.configureGuide(c.optString("category").equals("Canlı TV")?new Runnable(){public void run(){showGuide(c);}}:null);modern.configureLiveInfo(c,base,key);modern.configureAudio(c.optString("provider").equals("broadcaster")||c.optString("category").equals("Canlı TV")?"tr":nextAudioHint,nextSourceCaptioned);modern.configureSourceSubtitle(nextSourceSubtitle);modern.configureSubtitles(base,key,c.optString("category").equals("Canlı TV")?"":c.optString("id"),selectedSeason,selectedEpisode);modern.start(u,headers,c.optString("category").equals("Canlı TV")?0:resumePosition());}catch(Exception e){Log.e("MaraPlayback","Player initialization failed",e);status.setText("Oynatıcı başlatılamadı");playbackError(c,"Oynatıcı başlatılamadı",true);}
}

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
            if (episodeIndex.length() == 0 || !episodeIndexId.equals(content.optString("id"))) {
                request("/api/series/" + content.optString("id"), null, new Result() { public void done(JSONObject response, String error) {
                    if (error != null) { Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show(); return; }
                    episodeIndex = response.optJSONArray("episodes");
                    if (episodeIndex == null) episodeIndex = new JSONArray();
                    episodeIndexId = content.optString("id");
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

  /**
   * Tries the remembered player first, then offers every activity able to view the URL and
   * remembers the one picked; an empty directUrl only shows a toast.
   */
  private void showDevicePlayerChooser(final JSONObject c,
    String directUrl) {
    if (directUrl.length() == 0) {
      Toast.makeText(this, "Oynatma adresi hazır değil", Toast.LENGTH_LONG).show();
      return;
    }
    final Uri uri = Uri.parse(directUrl);
    String remembered = prefs.getString("remembered_player", "");
    if (remembered.length()>0) {
      // The preference is stored as "package/activity"; the split limit of 2 keeps any further
      // slashes inside the activity name.
      String[] p = remembered.split("/", 2);
      if (p.length==2 && p[1].length()>0) {
        Intent saved = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
          "video/*");
        saved.setClassName(p[0], p[1]);
        if (nextExternalAudioUrl.length()>0)
          saved.putExtra("mara_audio", nextExternalAudioUrl);
        saved.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the remembered activity no longer resolves, or starting it throws, control falls
        // through to the full chooser.
        if (getPackageManager().resolveActivity(saved, 0)!=null) {
          try {
            startActivity(saved);
            return;
          } catch (Exception ignored) {}
        }
      }
    }
    final List<Intent> targets = new ArrayList<Intent>();
    final List<String> labels = new ArrayList<String>();
    final List<String> keys = new ArrayList<String>();
    // MIME types are probed in this order, null meaning no type at all; because duplicates are
    // skipped by key, each activity keeps the intent of the first type that matched it.
    String[] types = {"video/*", "application/vnd.apple.mpegurl", "*/*", null};
    for (String type : types) {
      try {
        Intent probe = type==null ? new Intent(Intent.ACTION_VIEW, uri)
          : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(probe,
          0)) {
          String key = info.activityInfo.packageName + "/" +
            info.activityInfo.name;
          // targets, labels and keys are appended together, so the same index refers to one player
          // in all three lists.
          if (keys.contains(key)) continue;
          keys.add(key);
          Log.i("MaraDevicePlayer", "aday " + key + " type=" + type);
          labels.add(info.loadLabel(getPackageManager()) + " · " +
            info.activityInfo.packageName);
          Intent explicit = type==null ? new Intent(Intent.ACTION_VIEW, uri) :
            new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
          explicit.setClassName(info.activityInfo.packageName,
            info.activityInfo.name);
          // The read-URI grant is added only to chooser intents, not to the remembered-player
          // intent.
          explicit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
          if (nextExternalAudioUrl.length() > 0)
            explicit.putExtra("mara_audio", nextExternalAudioUrl);
          targets.add(explicit);
        }
      } catch (Exception e) {
        // Bu tür için hata olursa sonraki türe geçilir.
        continue;
      }
    }
    if (targets.isEmpty()) {
      Toast.makeText(this, "Cihazda oynatıcı bulunamadı", Toast.LENGTH_LONG).show();
      return;
    }
    // With a null content object the dialog subtitle falls back to "Video".
    ChoiceDialog.show(this, "Oynatıcı seç", c==null ? "Video" :
      c.optString("title"), labels.toArray(new String[labels.size()]),
      new
      ChoiceDialog.Selected() { public void choose(int i) {
      try {
        // The choice is saved as the remembered player before the activity is started.
        prefs.edit().putString("remembered_player", keys.get(i)).apply();
        startActivity(targets.get(i));
      } catch (Exception e) {
        Log.e("MaraDevicePlayer", "oynatıcı açılamadı", e);
        Toast.makeText(MainActivity.this, "Oynatıcı açılamadı",
          Toast.LENGTH_LONG).show();
      }
    }});
  }

  /**
   * The menu has six entries when external playback is offered and five otherwise; only the
   * entries before the sleep timer shift.
   */
  private void showNativeSettings() {
    final boolean external = LITE &&
      (nextPlaybackUrl.length()>0 || nextDirectUrl.length()>0);
    final String[] items = external ? new String[]{
      "Ses dili / parçası", "Altyazı parçası", "Kaynağı değiştir",
      "Sorun bildir", "Cihaz oynatıcısında aç", "Uyku zamanlayıcısı"} :
      new String[]{"Ses dili / parçası", "Altyazı parçası",
      "Kaynağı değiştir", "Sorun bildir", "Uyku zamanlayıcısı"};
    ChoiceDialog.show(this, "Oynatma ayarları",
      "Yerleşik görünüm · Ses ve altyazı", items, new ChoiceDialog.Selected() {
        public void choose(int i) {
          if (i==0 && nativeHlsAudio != null) nativeHlsAudio.showAudio();
          else if (i==1 && nativeHlsAudio != null)
            nativeHlsAudio.showSubtitles();
          else if (i==2) choosePlaybackSource(playing);
          else if (i==3) reportDialog(playing);
          else if (i==4 && external) openInDevicePlayer();
          else if (i==items.length-1) showSleepTimer();
        }
      });
  }

  /**
   * Consumes most remote keys itself; a later branch runs only when no earlier one matched, and
   * anything unmatched goes to the default dispatch.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    // Captions is consumed on every action, but it only acts on the first DOWN, preferring the
    // modern player over the native HLS audio helper.
    if (key == KeyEvent.KEYCODE_CAPTIONS) {
      if (event.getAction()==KeyEvent.ACTION_DOWN &&
        event.getRepeatCount()==0) {
        if (modern != null) modern.toggleSubtitles();
        else if (nativeHlsAudio != null) nativeHlsAudio.showSubtitles();
      }
      return true;
    }
    if ((key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
      key == KeyEvent.KEYCODE_MEDIA_REWIND) &&
      event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0) {
      // Fast-forward moves 30000 and rewind 10000, so the two directions are not symmetric.
      seekBy(key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 30000 : -10000);
      return true;
    }
    if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE ||
      key == KeyEvent.KEYCODE_F11 || key == KeyEvent.KEYCODE_BUTTON_B) {
      // Swallows a new Back or F11 press arriving within 1800 ms of the last library or exit
      // navigation, so one press can't both change screens and open the exit dialog.
      if ((key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_F11) &&
        event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0 &&
        SystemClock.elapsedRealtime()-lastExitNavigationAt < 1800) {
        return true;
      }
      // Kütüphane ekranında Geri önce keşfe döner, keşifteyken çıkış onayını açar.
      if ((key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_F11) &&
        event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0 &&
        modern==null && video==null && seriesScreen==null &&
        sourceBrowser==null && registrationScreen==null &&
        supportScreen==null && selectedContentId.length()==0 &&
        library != null && !ChoiceDialog.anyShowing() &&
        SystemClock.elapsedRealtime()-lastExitNavigationAt > 800) {
        if (!library.isDiscoveryHome()) {
          lastExitNavigationAt = SystemClock.elapsedRealtime();
          library.goDiscovery();
          return true;
        }
        lastExitNavigationAt = SystemClock.elapsedRealtime();
        backArmed = false;
        exitArmed = false;
        showExitConfirmation();
        return true;
      }
      // DOWN only arms; a long hold is detected from repeats. Example: down at time 1000 and a
      // first repeat at 1700 gives 700 ≥ 650, which opens the exit confirmation; otherwise the
      // second repeat does.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (event.getRepeatCount() == 0) {
          backArmed = true;
          exitArmed = false;
          backDownAt = event.getDownTime();
        } else if (backArmed && !exitArmed && (event.getRepeatCount() >= 2 ||
          event.getEventTime()-backDownAt >= 650L)) {
          // Uzun basış çıkış onayını açar.
          exitArmed = true;
          backArmed = false;
          showExitConfirmation();
        }
        return true;
      }
      // On release, a Back that was armed and did not become a long press calls onBackPressed,
      // debounced to once per 400 ms.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        // Kısa basış yalnız bırakma anında Geri olarak işlenir.
        boolean wasBackArmed = backArmed &&
          !exitArmed;
        backArmed = false;
        boolean wasExitArmed = exitArmed;
        exitArmed = false;
        if (!wasExitArmed && wasBackArmed &&
          SystemClock.elapsedRealtime()-lastBackAt > 400) {
          lastBackAt = SystemClock.elapsedRealtime(); onBackPressed();
        }
      }
      return true;
    }
    // The native player bar gets first refusal of all remaining keys.
    if (nativeBar != null && nativeBar.key(key, event)) return true;
    // On API 17 and below, play/pause keys drive the VideoView directly for non-live content.
    if (Build.VERSION.SDK_INT <= 17 && video != null && nativeSeek != null &&
      playing!=null && !playing.optString("category").equals("Canlı TV")) {
      boolean playPause = (key == KeyEvent.KEYCODE_DPAD_CENTER ||
        key == KeyEvent.KEYCODE_ENTER ||
        key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      boolean play = key == KeyEvent.KEYCODE_MEDIA_PLAY;
      boolean pause = key == KeyEvent.KEYCODE_MEDIA_PAUSE;
      if (playPause || play || pause) {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
          event.getRepeatCount() == 0) {
          // PLAY always starts and PAUSE always pauses; a toggle key pauses when playing and
          // starts when paused. For example, PAUSE gives !play true and !playPause true, so it
          // pauses.
          if (!play && (!playPause || video.isPlaying())) video.pause();
          else video.start();
          if (nativeBar != null) nativeBar.show(false); }
        return true;
      }
    }
    // Seek keys for on-demand content go to the native seek controller, which reports whether it
    // used the key.
    if (nativeSeek != null && video != null &&
      playing!=null && !playing.optString("category").equals("Canlı TV") &&
      nativeSeek.key(key, event)) return true;
    if ((video != null || modern != null) && playing!=null &&
      playing.optString("category").equals("Canlı TV") &&
      event.getAction() == KeyEvent.ACTION_DOWN) {
      // Maps both the top-row and the numpad digits to 0 to 9, and -1 for any other key.
      int digit = key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 ?
        key - KeyEvent.KEYCODE_0 : key >= KeyEvent.KEYCODE_NUMPAD_0 &&
        key <= KeyEvent.KEYCODE_NUMPAD_9 ? key - KeyEvent.KEYCODE_NUMPAD_0 : -1;
      if (digit >= 0) {
        if (SystemClock.elapsedRealtime()-numberEntryAt > 1800)
          numberEntry = "";
        // Extra digits beyond three are dropped. Example: pressing 1 then 2 quickly gives "12",
        // and tuneNumber runs 1200 ms after the last digit because each digit reposts it.
        if (numberEntry.length() < 3) numberEntry += digit;
        numberEntryAt = SystemClock.elapsedRealtime();
        ui.removeCallbacks(tuneNumber); ui.postDelayed(tuneNumber, 1200);
        return true;
      }
    }
    // Volume and mute keys are always consumed and act on the music stream, on DOWN only.
    if (key == KeyEvent.KEYCODE_VOLUME_UP ||
      key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_MUTE
      || key == KeyEvent.KEYCODE_VOLUME_MUTE) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int dir;
        if (key == KeyEvent.KEYCODE_MUTE ||
          key == KeyEvent.KEYCODE_VOLUME_MUTE) {
          // Repeats of a held mute key are ignored so the mute does not toggle on and off.
          if (event.getRepeatCount()!=0) return true;
          if (Build.VERSION.SDK_INT < 23) {
            // API 23 öncesinde sessize alma elle yapılır; önceki ses düzeyi saklanır.
            if (!musicMuted) {
              musicVolumeBeforeMute = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
              audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
                AudioManager.FLAG_SHOW_UI);
              musicMuted = true;
              return true;
            }
            // Restores the saved level, or a third of the maximum but at least 1 if none was
            // saved. For example, a maximum of 15 gives 5, and a maximum of 2 gives 1.
            int restored = musicVolumeBeforeMute > 0 ? musicVolumeBeforeMute :
              Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, restored,
              AudioManager.FLAG_SHOW_UI);
            musicMuted = false; musicVolumeBeforeMute = -1;
            return true;
          }
          // From API 23 the platform toggle-mute adjustment is used instead of the manual state.
          dir = AudioManager.ADJUST_TOGGLE_MUTE;
        } else {
          // A volume key after a manual mute first restores the saved level, then still applies
          // one raise or lower step.
          if (musicMuted) {
            int restored = musicVolumeBeforeMute > 0 ? musicVolumeBeforeMute :
              Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, restored, 0);
            musicMuted = false; musicVolumeBeforeMute = -1;
          }
          dir = key == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE :
            AudioManager.ADJUST_LOWER;
        }
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir,
          AudioManager.FLAG_SHOW_UI);
      }
      return true;
    }
    // On live TV, OK opens the channel drawer on an uncancelled release, while DOWN events are
    // consumed without action.
    if ((modern != null || video != null) && playing!=null &&
      playing.optString("category").equals("Canlı TV") &&
      (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
        showChannelDrawer();
      return true;
    }
    // INFO toggles the legacy live info bar only while the VideoView is in use.
    if (video != null && legacyInfo != null &&
      key == KeyEvent.KEYCODE_INFO) {
      if (event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getRepeatCount() == 0) legacyInfo.toggle();
      return true;
    }
    // The EPG key opens the guide for the current live item on the first DOWN.
    if ((modern != null || video != null) && playing!=null &&
      playing.optString("category").equals("Canlı TV") &&
      key == KeyEvent.KEYCODE_GUIDE) {
      if (event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getRepeatCount() == 0 && playing!=null) {
        showGuide(playing);
      }
      return true;
    }
    // MENU precedence: native HLS settings first, then the modern player's own settings, then the
    // generic dialog below.
    if (key == KeyEvent.KEYCODE_MENU && nativeHlsAudio != null) {
      if (event.getAction() == KeyEvent.ACTION_UP) showNativeSettings();
      return true;
    }
    if (key == KeyEvent.KEYCODE_MENU && modern != null && playing!=null) {
      if (event.getAction() == KeyEvent.ACTION_UP) modern.showSettings();
      return true;
    }
    if (key == KeyEvent.KEYCODE_MENU && (video != null || modern != null)) {
      if (event.getAction() == KeyEvent.ACTION_UP && playing!=null) {
        final boolean live = playing.optString("category").equals("Canlı TV");
        // Live TV gets seven entries and other content three, and the index handling below
        // branches on live to match each list.
        ChoiceDialog.show(this, live?"Canlı TV":"Oynatma ayarları", "Oynatma ayarları",
        live?new String[]{"Yayın akışı", "Bilgi çubuğu süresi",
          "Kaynağı değiştir", "Sorun bildir", "Kanalı favorilere ekle/çıkar",
          "Sadece favoriler", "Uyku zamanlayıcısı"} :
        new String[]{"Kaynağı değiştir", "Sorun bildir", "Uyku zamanlayıcısı"},
        new ChoiceDialog.Selected() { public void choose(int ai) {
          if (live && ai == 0) showGuide(playing);
          else if (live && ai == 1) LiveInfoSettings.show(MainActivity.this, new Runnable() { public void run() {
            if (legacyInfo != null) legacyInfo.showInfo(); } });
          else if (live && ai == 2) choosePlaybackSource(playing);
          else if (live && ai == 3) reportDialog(playing);
          else if (live && ai == 4) toggleLiveFavorite();
          else if (live && ai == 5) toggleFavoritesOnly();
          else if (live) showSleepTimer();
          else if (ai == 0) choosePlaybackSource(playing);
          else if (ai == 1) reportDialog(playing);
          else showSleepTimer();
        }});
      }
      return true;
    }
    if (key == KeyEvent.KEYCODE_F11) {
      if (event.getAction() == KeyEvent.ACTION_UP) showExitConfirmation();
      return true;
    }
    // On live TV with the VideoView, up, page-up and channel-up move +1 and their down
    // counterparts move -1, once per press.
    if (video != null && playing!=null && playing.optString("category").equals("Canlı TV") &&
      (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN ||
        key == KeyEvent.KEYCODE_PAGE_UP ||
        key == KeyEvent.KEYCODE_PAGE_DOWN ||
        key == KeyEvent.KEYCODE_CHANNEL_UP ||
        key == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
      if (event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getRepeatCount() ==
        0) changeChannel(key == KeyEvent.KEYCODE_DPAD_UP ||
        key == KeyEvent.KEYCODE_PAGE_UP ||
        key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
      return true;
    }
    if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE ||
      key == KeyEvent.KEYCODE_BUTTON_B) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (event.getRepeatCount() == 0) backArmed = true;
        if (event.getRepeatCount()>=2) exitArmed = true; return true;
      }
      if (event.getAction() == KeyEvent.ACTION_UP) {
        boolean single = backArmed &&
          !event.isCanceled(); backArmed = false;
        if (exitArmed && !event.isCanceled()) {
          exitArmed = false; showExitConfirmation(); return true; }
        exitArmed = false;
        if (single && SystemClock.elapsedRealtime()-lastBackAt > 400) {
          lastBackAt = SystemClock.elapsedRealtime(); onBackPressed();
        }
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Only one exit dialog is shown at a time, and the back flags are cleared so that releasing the
   * long press is not also treated as a Back.
   */
  private void showExitConfirmation() {
    if (exitDialog != null && exitDialog.isShowing()) return;
    backArmed = false;
    exitArmed = false;
    exitDialog = ChoiceDialog.show(this, "Mara v3 kapatılsın mı?",
        "Uzun basılı Geri / EXIT",
        new String[]{"Uygulamadan çık", "İzlemeye devam et"}, new ChoiceDialog.Selected() {
          public void choose(int i) {
            if (i == 0) exitToLauncher();
          }
        });
    // The dialog cannot be cancelled by touch or by the Back-type keys, which the key listener
    // swallows; it closes only through one of its two choices.
    exitDialog.setCancelable(false);
    exitDialog.setCanceledOnTouchOutside(false);
    exitDialog.setOnKeyListener(new Dialog.OnKeyListener() {
      public boolean onKey(DialogInterface d, int code, KeyEvent e) {
        // Geri/EXIT tuşları onay penceresini kapatmaz.
        return code == KeyEvent.KEYCODE_F11 || code == KeyEvent.KEYCODE_BACK ||
            code == KeyEvent.KEYCODE_ESCAPE ||
            code == KeyEvent.KEYCODE_BUTTON_B;
      }
    });
  }

  /**
   * Records whether the app should reopen the last live channel, true only when live TV is playing
   * and a last_live_id is stored, then finishes and opens the home screen.
   */
  private void exitToLauncher() {
    boolean restoreLive = playing!=null && playing.optString("category").equals("Canlı TV") && prefs.getString("last_live_id", "").length()>0;
    prefs.edit().putBoolean("auto_open_last_live", restoreLive).apply();
    finish();
    // A failure to start the launcher is ignored because the activity is already finishing.
    try { startActivity(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (Exception ignored) { }
  }

  /**
   * Tears down the series screen and returns to the library category it came from.
   */
  private void closeSeries() {
    revision++;
    cancelRequests();
    selectedContentId = "";
    if (seriesScreen!=null) seriesScreen.close();
    seriesScreen = null;
    seriesContent = null;
    // Without a library the home screen is rebuilt; otherwise the existing library view is reused,
    // its history rows reloaded (a position just saved shows in Devam et), its category restored
    // and the status text cleared.
    if (library == null) home();
    else {
      setContentView(library.view());
      library.refreshHistory(); library.returnToCategory();
      status.setText("");
    }
  }

  @Override public void onBackPressed() {
    lastExitNavigationAt = SystemClock.elapsedRealtime();
    Log.i("MaraNavigation", "back player=" + (modern != null || video != null) + " series=" + (seriesScreen != null));
    if (registrationScreen != null || supportScreen != null) { home(); return; }
    if (modern != null || video != null) { returnSeries(); return; }
    if (seriesScreen != null) { closeSeries(); return; }
    if (sourceBrowser != null) { if (sourceBrowser.canGoBack()) sourceBrowser.goBack(); else home(); return; }
    // Clear the pending selection before falling back to the library's own navigation.
    if (selectedContentId.length() > 0) { revision++; cancelRequests(); selectedContentId = ""; status.setText(""); return; }
    if (library != null) library.back();
  }

  @Override protected void onPause() {
    ui.removeCallbacks(outboxTick); foreground = false;
    ui.removeCallbacks(accessTick); checkAccess(false); super.onPause(); storePosition();
    if (video != null) video.pause(); if (modern != null) modern.pause();
  }

  @Override protected void onResume() {
    super.onResume(); foreground = true;
    flushOutbox();
    ui.removeCallbacks(outboxTick); ui.postDelayed(outboxTick, 60000);
    checkAccess(true); ui.removeCallbacks(accessTick);
    ui.postDelayed(accessTick, 15000);
  }

  @Override protected void onDestroy() {  if (nativeHlsAudio != null) nativeHlsAudio.close(); ui.removeCallbacks(positionTick);
    ui.removeCallbacks(outboxTick); if (updater != null) updater.close();
    closeLegacyInfo(); ui.removeCallbacks(switchChannel); alive = false; revision++; cancelRequests(); cancellations.shutdown();
    reportWorker.shutdown(); probeWorker.shutdownNow();
    ui.removeCallbacks(accessTick); accessWorker.shutdownNow(); worker.shutdownNow();
    if (library != null) library.close();
    if (seriesScreen != null) seriesScreen.close();
    closeBrowser();
    if (video != null) {
      if (nativeBar != null) { nativeBar.close(); nativeBar = null; }
      if (nativeSeek != null) { nativeSeek.close(); nativeSeek = null; }
      if (nativeHlsAudio != null) { nativeHlsAudio.close(); nativeHlsAudio = null; }
      video.stopPlayback(); }
    if (modern != null) modern.release();
    super.onDestroy();
  }

  private void request(final String path, final JSONObject body, final Result result) {
    final int current = revision; final String server = base; final boolean trace = path.startsWith("/api/catalog");
    final long queued = SystemClock.elapsedRealtime(); if (trace) Log.i("MaraNet", "catalog enqueue " + path + " q=" + worker.getQueue().size());
    worker.execute(new Runnable() { public void run() {
      final long started = SystemClock.elapsedRealtime(); if (trace) Log.i("MaraNet", "catalog start " + path + " queueMs=" + (started - queued));
      JSONObject[] out = {null}; String[] err = {null}; HttpURLConnection[] c = {null};
      try {
        c[0] = (HttpURLConnection) new URL(server + path).openConnection(); activeRequest = c[0];
        c[0].setConnectTimeout(15000); c[0].setReadTimeout(path.equals("/api/resolve") || path.startsWith("/api/play/") || path.startsWith("/api/series/") ? 90000 : 30000);
        c[0].setInstanceFollowRedirects(false); c[0].setRequestProperty("Authorization", "Bearer " + key);
        c[0].setRequestProperty("Accept", "application/json"); c[0].setRequestProperty("Accept-Encoding", "gzip");
        if (c[0] instanceof HttpsURLConnection && Build.VERSION.SDK_INT < 21) ((HttpsURLConnection) c[0]).setSSLSocketFactory(new TlsSocketFactory());
        if (body != null) {
          c[0].setRequestMethod("POST"); c[0].setDoOutput(true);
          c[0].setRequestProperty("Content-Type", "application/json"); byte[] b = body.toString().getBytes("UTF-8");
          c[0].setFixedLengthStreamingMode(b.length); OutputStream o = c[0].getOutputStream();
          o.write(b); o.close();
        }
        int code = c[0].getResponseCode();
        InputStream input = code >= 400 ? c[0].getErrorStream() : c[0].getInputStream();
        if (input == null) throw new IOException("Sunucu yanıtı " + code);
        if ("gzip".equalsIgnoreCase(c[0].getContentEncoding())) input = new GZIPInputStream(input);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
          raw.write(buffer, 0, read);
          if (raw.size() > 4 * 1024 * 1024) throw new IOException("Yanıt çok büyük");
        }
        input.close(); out[0] = new JSONObject(new String(raw.toByteArray(), "UTF-8"));
        if (code >= 300) err[0] = out[0].optString("error", "Sunucu hatası " + code);
        if (trace) Log.i("MaraNet", "catalog response " + path + " code=" + code + " bytes=" + raw.size() + " ms=" + (SystemClock.elapsedRealtime() - started));
      } catch (Exception ex) {
        err[0] = "Bağlantı hatası: " + ex.getClass().getSimpleName();
        // Old devices that cannot reach the primary host retry once against the fallback address.
        if (Build.VERSION.SDK_INT < 21 && !legacyFallbackTried
          && "https://api.example".equals(server)
          && (ex instanceof SocketException || ex instanceof UnknownHostException)) {
          Log.w("MaraNet", "legacy yedek adres denenecek: " + ex.getClass().getSimpleName());
          ui.post(new Runnable() { public void run() {
            if (!alive) return; legacyFallbackTried = true; base = "https://203.0.113.10"; request(path, body, result);
          } });
          return;
        }
        Log.e("MaraNet", path + " " + ex);
      } finally {
        if (c[0] != null) c[0].disconnect(); if (activeRequest == c[0]) activeRequest = null;
      }
      ui.post(new Runnable() { public void run() {
        if (!alive || current != revision) { if (trace) Log.w("MaraNet", "catalog callback dropped path=" + path + " alive=" + alive + " requestRevision=" + current + " currentRevision=" + revision); return; } result.done(out[0], err[0]);
      } });
    } });
  }

  private String readMac() {
    String wifi = null;
    try {
      for (Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces(); it.hasMoreElements();) {
        NetworkInterface ni = it.nextElement(); if (ni.isLoopback() || !ni.isUp()) continue;
        byte[] m = ni.getHardwareAddress(); if (m == null || m.length != 6) continue;
        StringBuilder sb = new StringBuilder();
        for (byte b : m) { if (sb.length() > 0) sb.append(':'); sb.append(String.format(Locale.US, "%02X", b & 0xff)); }
        String mac = sb.toString(); if (!validMac(mac)) continue;
        if (ni.getName().equals("eth0")) return mac; if (ni.getName().equals("wlan0")) wifi = mac;
      }
      if (wifi != null) return wifi;
    } catch (Exception ignored) {}
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      String mac = wm.getConnectionInfo().getMacAddress();
      if (mac != null && validMac(mac.toUpperCase(Locale.US))) return mac.toUpperCase(Locale.US);
    } catch (Exception ignored) {}
    return null;
  }
  private boolean validMac(String mac) { return mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") && !mac.equals("02:00:00:00:00:00") && !mac.equals("00:00:00:00:00:00") && !mac.equals("FF:FF:FF:FF:FF:FF"); }
}
