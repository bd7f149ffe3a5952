/*
 * Runs the app's main screen: a short splash, then the home screen, with a random device key
 * generated once and kept in preferences. Live TV zapping by number entry, up/down steps or the
 * channel drawer all set pendingLiveId, bump revision, cancel queued network work and schedule the
 * shared switchChannel runnable, which loads sources for the chosen catalog item. Access is
 * checked against the server on its own thread, and the verdict is applied through the ui Handler.
 * Depending on that verdict, playback either continues or the app locks and clears the catalog.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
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
        final java.util.HashSet<String> favoriteSet = new java.util.HashSet<String>(java.util.Arrays.asList(ids.split(",")));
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
        prefs = getSharedPreferences("mara", 0);
        base = "https://service.example";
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
    private JSONArray episodeIndex = new JSONArray();
    private String episodeIndexId = "";

    private final java.util.ArrayList<String> failedSources = new java.util.ArrayList<String>();
    private int recoveryAttempts = 0;
    private boolean playbackCompleted = false;
    private boolean playbackHasStarted = false;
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

    private final ExecutorService reportWorker = Executors.newSingleThreadExecutor();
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
     * Created during field initialisation, so it posts to the thread that constructs the activity.
     */
    private final Handler ui = new Handler();
    private String selectedContentId = "";
    private String selectedSeason = "";
    private String selectedEpisode = "";

    private SharedPreferences prefs;
    private String base, key, mac;
    private JSONArray catalog = new JSONArray();
    private String catalogRevision = "";
    private boolean catalogShown = false;
    private boolean legacyFallbackTried = false;
    private boolean alive = true;
    private JSONObject playing;

    private int videoPart = 0, videoPartCount = 1;
    private String multipartId = "";

    private JSONObject notices = new JSONObject();
    private boolean sleepOnEnd = false;
    private Runnable sleepRunnable;


    private String activeSourceName = "";

    private String nextSourceSubtitle="", nextAudioUrl="", nextDirectUrl="", nextPlaybackUrl="", nextExternalAudioUrl="", nextAudioHint=""; private boolean nextSourceCaptioned=false;
    // Hedef canlı kanal; geçiş kısa bir gecikmeyle uygulanır.
    private String pendingLiveId = "";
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
    private String playingStorageKey = "";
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
    private int catalogRestartCount = 0;
    private long lastCatalogAt = 0;
    private long lastBackAt = 0;
    private long backDownAt = 0;
    private long lastExitNavigationAt = 0;
    private boolean backArmed = false;
    private boolean exitArmed = false;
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
}
