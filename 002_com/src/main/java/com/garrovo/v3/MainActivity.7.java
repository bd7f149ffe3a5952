/*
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * When true, and a playback or direct URL is queued, the native settings menu gains an "open in
   * device player" entry.
   */
  private static final boolean LITE;
  private SharedPreferences prefs;
  private TextView status;
  private VideoView video;
  private Playback modern;
  private LibraryScreen library;
  private Dialog exitDialog;
  private String key;
  private JSONObject playing, seriesContent;
  private NativeHlsAudio nativeHlsAudio;
  private LiveInfoBar legacyInfo;
  private NativeSeekController nativeSeek;
  private NativePlayerBar nativeBar;
  private RegistrationScreen registrationScreen;
  private SeriesScreen seriesScreen;
  private WebView sourceBrowser;
  private SupportScreen supportScreen;
  /**
   * Manual mute state used only below API 23; musicVolumeBeforeMute holds the volume to restore,
   * with -1 meaning nothing saved.
   */
  private boolean musicMuted = false;
  private int musicVolumeBeforeMute = -1;
  private final Handler ui = new Handler();
  private String selectedContentId = "";
  private String nextDirectUrl = "";
  private String nextPlaybackUrl = "";
  private String nextExternalAudioUrl = "";
  /**
   * Live-channel digits typed so far, at most three; numberEntryAt is the time of the last digit,
   * used to start a fresh entry after 1800 ms of silence.
   */
  private String numberEntry = "";
  private long numberEntryAt = 0;
  /**
   * lastBackAt debounces short Back presses to one per 400 ms; lastExitNavigationAt suppresses new
   * Back presses for 1800 ms after a library or exit navigation.
   */
  private long lastBackAt = 0;
  private long backDownAt = 0, lastExitNavigationAt = 0;
  private boolean backArmed = false, exitArmed = false;
  /**
   * Incremented by closeSeries before it cancels pending requests.
   */
  private int revision = 0;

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
    String[] in = external ? new String[]{
      "Ses dili / parçası", "Altyazı parçası", "Kaynağı değiştir",
      "Sorun bildir", "Cihaz oynatıcısında aç", "Uyku zamanlayıcısı"} :
      new String[]{"Ses dili / parçası", "Altyazı parçası",
      "Kaynağı değiştir", "Sorun bildir", "Uyku zamanlayıcısı"};
    final String[] items = in;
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
    // its category restored and the status text cleared.
    if (library == null) home();
    else {
      setContentView(library.view());
      library.returnToCategory();
      status.setText("");
    }
  }

}
