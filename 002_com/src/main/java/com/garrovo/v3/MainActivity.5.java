/*
 * Runs the screen that turns a picked catalogue item into playback. choosePlaybackSource and
 * handleResolved take server answers and route them to an embedded web page, an external player or
 * play(). play() measures the connection on a single background worker, then startPlayback() tears
 * down whatever was showing and builds either a VideoView player for API level 17 HLS or a
 * reflectively loaded Playback. Callbacks that arrive late are dropped by comparing the content id
 * they were started for with selectedContentId and by checking alive.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * When true, handleResolved sends any non-live item that has a URL to externalPlayback instead
     * of the in-app player.
     */
    private static final boolean LITE;
    private  SharedPreferences prefs;
    private String base, key;
private MediaController nativeController;
    private LiveInfoBar legacyInfo;
    private LibraryScreen library;
    private NativePlayerBar nativeBar;
    private NativeHlsAudio nativeHlsAudio;
    private NativeSeekController nativeSeek;
    private TextView nativeSeekPreview;
    private WebView sourceBrowser;
    private VideoView video;
    private TextView status;
    private Playback modern;
    private JSONObject playing;
    /**
     * Raised when a broadcaster item has no switchable sources, and raised to the server's
     * sourceIndex when a broadcaster URL is resolved, so it never goes down there.
     */
    private int recoveryAttempts = 0;
    private boolean playbackCompleted = false;
    private boolean playbackHasStarted = false;
    /**
     * One thread, so connection probes run one after another off the UI thread; their results come
     * back through ui.
     */
    private final ExecutorService probeWorker = Executors.newSingleThreadExecutor();
    private long measuredBitrate = 0;
    private int measuredLatencyMs = 0;
    private final Handler ui = new Handler();
/**
 * The user's current pick. startPlayback copies these into the playing* fields, and async results
 * whose id no longer matches selectedContentId are ignored.
 */
private String selectedContentId = "",selectedSeason="",selectedEpisode="";
/**
 * Checked by runnables posted from other threads before they touch the views.
 */
private boolean alive = true;
/**
 * Set from partCount and partIndex of a resolved answer; with more than one part the player title
 * shows part videoPart+1 of videoPartCount.
 */
private int videoPart = 0,videoPartCount = 1;
private String multipartId = "";
private String activeSourceName = "";
private String nextSourceSubtitle = "";
/**
 * The next* fields are staged by handleResolved and read by startPlayback and its prepared
 * listener, so they must be set before play() runs.
 */
private String nextAudioUrl = "";
private String nextDirectUrl = "";
private String nextPlaybackUrl = "";
private String nextExternalAudioUrl = "";
private String nextAudioHint = "";
private boolean nextSourceCaptioned = false;
private String pendingLiveId = "";
private String playingKey = "", playingSeason = "", playingEpisode = "", playingStorageKey = "";
/**
 * Lets only the first media request of a page start playback; browser() resets it for each new
 * page.
 */
private boolean mediaCaptured=false;
private int revision=0;
private final int BG=Color.rgb(12,16,27);
/**
 * Saves the position every 15 seconds and reposts itself; startPlayback removes any pending copy
 * first so only one chain runs.
 */
private final Runnable positionSaver=new Runnable(){public void run(){storePosition();ui.postDelayed(this,15000);}};

/**
 * Callers check error first and ignore result when it is non-null.
 */
private interface Result{void done(JSONObject result,String error);}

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

}
