/*
 * Drives the device's path from enrollment to a shown catalog, plus the settings, support and
 * registration screens. connect enrolls the device's MAC; an approved device reads the cached
 * catalog on a background thread, then asks for a manifest and either reuses the cache or
 * downloads the segments one by one, falling back to the single-request catalog when needed.
 * Network replies come back through the Result callback. Each reply checks that its screen is
 * still the current one before touching it. Finished catalogs are written to disk on a separate
 * single-thread executor so saves never block the UI.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity{private static final boolean LITE;
/**
 * In LITE mode a segmented download stops at LITE_ITEMS entries, while the single-request catalog
 * is trimmed to LITE_RENDER entries.
 */
private static final int LITE_ITEMS=320; private static final int LITE_RENDER=400;

/**
 * One worker thread with an unbounded queue, so cache reads run one at a time in the order they
 * were queued.
 */
private interface Result{void done(JSONObject root,String error);}private final ThreadPoolExecutor worker=new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
/**
 * Saves run on their own single thread, so two saves finish in the order they were queued and
 * never overlap a cache read on worker.
 */
private final ExecutorService reportWorker=Executors.newSingleThreadExecutor();
/**
 * Created with the activity, so posted runnables run on the thread that built it; background
 * results return to the UI here.
 */
private final Handler ui=new Handler();
private SharedPreferences prefs;private CatalogStore catalogStore;private ProfileStore profiles;private WatchHistory history;private String base,key,mac;private LibraryScreen library;private SupportScreen supportScreen;private RegistrationScreen registrationScreen;private TextView status;private AppUpdater updater;private String selectedContentId="";private JSONArray catalog=new JSONArray();private String catalogRevision="";private boolean catalogShown=false;
private boolean alive=true;
/**
 * notices is replaced from every manifest or single-request reply and is set to an empty object
 * when the reply has none, so it is never null.
 */
private JSONObject notices=new JSONObject();private boolean accessLocked=false;private boolean catalogLoading=false;
/**
 * Counts segment-download restarts in a row and is cleared only when a download completes.
 */
private int catalogRestartCount=0;
private long lastCatalogAt=0;
/**
 * Bumped whenever the library is left for the support or registration screen.
 */
private int revision=0;
private void settings(){
// Index-based dispatch depends on this order; items appended below are matched from the end of the
// list.
final java.util.List<String> menuList=new java.util.ArrayList<>(java.util.Arrays.asList(
        "İzleme profili: "+profiles.name(),"Cihaz kaydı ve destek","Güncellemeleri kontrol et","İndirilen güncellemeyi kur","İzleme geçmişini temizle","Canlı TV bilgi çubuğu süresi","Görünüm ve erişilebilirlik"));
// The VOD entry is added only on API 21+ and outside that one package, which moves every later
// entry by one.
final boolean hasVod=android.os.Build.VERSION.SDK_INT>=21 && !"com.atlanta.mara".equals(getPackageName());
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
supportScreen=new SupportScreen(this,mac,android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL,diagnosticSummary(),new SupportScreen.Actions(){public void back(){home();}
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
// After the retries, the single-request catalog is tried only if nothing has been gathered.
// Otherwise the catalog already held is kept, and the partial segments in current are not stored.
if(current.length()==0)loadLegacyCatalog();else finishCatalogLoad();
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
}
