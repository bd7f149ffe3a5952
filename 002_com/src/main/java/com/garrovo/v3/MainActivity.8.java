package com.garrovo.v3;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

@SuppressWarnings({"deprecation","unused"}) public class MainActivity extends Activity {
  private Playback modern; private NativePlayerBar nativeBar; private NativeSeekController nativeSeek;
  private NativeHlsAudio nativeHlsAudio; private LibraryScreen library; private SeriesScreen seriesScreen;
  private WebView sourceBrowser; private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
  private String selectedContentId = "";

  private String base, key; private VideoView video; private TextView status;
  private RegistrationScreen registrationScreen;
  private SupportScreen supportScreen;
  private AppUpdater updater; private volatile HttpURLConnection activeRequest;
  private boolean alive = true, foreground = false;
  private int revision = 0;
  private final Handler ui = new Handler();
  private final Runnable outboxTick = new Runnable() { public void run() {
    if (alive && foreground) { flushOutbox(); ui.postDelayed(this, 60000); } } };
  private final Runnable positionTick = new Runnable() { public void run() {
    if (!alive) return; if (foreground) storePosition(); ui.postDelayed(this, 15000); } };
  private final ExecutorService reportWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService probeWorker = Executors.newSingleThreadExecutor(); private boolean legacyFallbackTried = false;
  private final ExecutorService cancellations = Executors.newSingleThreadExecutor();

  private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
  private final Runnable accessTick = new Runnable() { public void run() {
    if (alive && foreground) { checkAccess(false); ui.postDelayed(this, 15000); } } };
  private long lastExitNavigationAt = 0;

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

  private interface Result { void done(JSONObject result, String err); }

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
            if (!alive) return; legacyFallbackTried = true; base = "http://203.0.113.10"; request(path, body, result);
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
