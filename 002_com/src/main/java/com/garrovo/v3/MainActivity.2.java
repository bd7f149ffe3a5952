/*
 * A TV-style streaming client activity: it shows a library screen over a cached catalog, stores
 * favorites and watchlist entries as comma-joined id lists in SharedPreferences, and tears down
 * any running player when returning home. Playback failures go through recoverPlayback, which
 * reports the failure, logs an event, marks the active source as failed and retries up to three
 * times before showing an error dialog. Reports and events are queued in the outbox and then
 * flushed. The last failure is kept in preferences for the diagnostic summary, and switching
 * profile rebuilds the watch history and refreshes the library.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * When false, playerVersion returns an empty string without querying the installed packages.
   */
  private static final boolean LITE;

  private SharedPreferences prefs; private String base,key; private TextView status;
  /**
   * Names of sources that failed during recovery; a name is added only once, and the list is
   * cleared when a resumed item is opened.
   */
  private JSONObject playing; private String selectedContentId=""; private final ArrayList<String> failedSources=new ArrayList<String>();
  /**
   * Counts retries for the current item; recoverPlayback retries while this is below three, so the
   * fourth failure reaches the error dialog.
   */
  private int recoveryAttempts=0; private boolean playbackHasStarted=false;
  private String selectedSeason="",selectedEpisode="";
  private ProfileStore profiles;private WatchHistory history;private LibraryScreen library;
  private Playback modern;private ReportOutbox outbox;
  private String activeSourceName="";
  private NativePlayerBar nativeBar;private NativeHlsAudio nativeHlsAudio;private NativeSeekController nativeSeek;
  private RegistrationScreen registrationScreen;private JSONObject seriesContent;private SeriesScreen seriesScreen;
  private SupportScreen supportScreen;private VideoView video;
  /**
   * Pending switchChannel callbacks are posted on this handler, which is why home removes them
   * first.
   */
  private final Handler ui=new Handler();
  private JSONArray catalog=new JSONArray();
  /**
   * resumePosition reads only the per-key saved position for parts after the first of a multi-part
   * video.
   */
  private int videoPart=0,videoPartCount=1;
  private String pendingLiveId="";

  private String playingKey="";
  /**
   * revision is bumped together with cancelRequests so that responses from older loads can be told
   * apart; lastCatalogAt is an elapsedRealtime stamp for the five-minute cache check.
   */
  private boolean catalogLoading=false;private long lastCatalogAt=0L;private int revision=0;
  private final int ACCENT=Color.rgb(70,222,197);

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
      boolean live=content.optString("provider").equals("seyirturk");
      if(live)resolveAuto(content,selectedSeason,selectedEpisode);else getSources(content,selectedSeason,selectedEpisode);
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
  private void promptRemoveProfile(){if(profiles.count()<=1){ChoiceDialog.message(this,"Profil silinemez","En az bir profil kalmalı. Yeni profil oluşturup sonra silebilirsin.");return;}ChoiceDialog.show(this,"Profil silinsin mi?","Bu profilin izleme listesi ve izlenen kayıtları silinecek.",new String[]{"Sil","Vazgeç"},new ChoiceDialog.Selected(){public void choose(int i){if(i==0){profiles.remove(profiles.index());if(library!=null)library.updateProfileLabel();Toast.makeText(MainActivity.this,"Profil silindi",Toast.LENGTH_SHORT).show();}}});}
  /**
   * Blank or whitespace-only names are ignored after trimming.
   */
  private void promptRenameProfile(){final EditText input=new EditText(this);input.setText(profiles.name());input.setSingleLine(true);input.setSelection(input.getText().length());new AlertDialog.Builder(this).setTitle("Profili yeniden adlandır").setView(input).setPositiveButton("Kaydet",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){String n=input.getText().toString().trim();if(n.length()>0){profiles.rename(profiles.index(),n);if(library!=null)library.updateProfileLabel();Toast.makeText(MainActivity.this,"Profil adı güncellendi",Toast.LENGTH_SHORT).show();}}}).setNegativeButton("Vazgeç",null).show();}
  /**
   * The new profile is assumed to be appended, so the last index is selected right away.
   */
  private void promptNewProfile(){final EditText input=new EditText(this);input.setHint("Profil adı");input.setSingleLine(true);new AlertDialog.Builder(this).setTitle("Yeni profil").setView(input).setPositiveButton("Oluştur",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){profiles.create(input.getText().toString());applyProfile(profiles.count()-1);}}).setNegativeButton("Vazgeç",null).show();}
}
