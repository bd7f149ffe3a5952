package com.garrovo.v3;
import android.graphics.Color;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryScreen {
    private final SeriesFollowStore follows; private final PosterLoader posterLoader;

    private final TextView title; private final TextView count;

    private final Button historyFilter; private final Button historyWatched; private final Button historyClear;

    private final Button clear; private Button guideButton; private final Button search;

    private final LinearLayout localTabs; private final Button digitalPlatformButton; private final LinearLayout seriesFilters; private final Button seriesPlatformButton; private final Button seriesYearButton; private final Button seriesClearButton; private String seriesYear="Tümü"; private String digitalPlatform=""; private final TreeMap<String,String> digitalPlatforms=new TreeMap<>(); private String liveDigits="";

    private final LinearLayout listTabs; private final TextView platformCredit; private final LinearLayout movieFilters; private final Button movieGenreButton; private final Button moviePlatformButton; private final Button movieYearButton; private final Button movieClearButton; private String movieGenre="Tümü"; private String moviePlatform="Tümü"; private String movieYear="Tümü";

    private final LinearLayout searchFilters; private final HorizontalScrollView liveTabsScroll;

    private final ScrollView scroll; private final LinearLayout grid; private final ListView liveList; private final Button next;

    private String platformMode="Tümü";

    private String historyMode="Tümü";

    private String searchType="Tümü", searchYear="Tümü", searchPlatform="Tümü";

    private final HashMap<String,JSONObject> resumeRows=new HashMap<>();

    private final LinkedHashMap<String,Button> navigation=new LinkedHashMap<>(); private final LinkedHashMap<String,Button> localNavigation=new LinkedHashMap<>(); private final HashMap<Integer,View> archiveActions=new HashMap<>(); private final HashMap<String,View> cards=new HashMap<>(); private TextView loadingView; private final LibraryState state=new LibraryState(); private volatile ArrayList<JSONObject> film2026=new ArrayList<>();
    private volatile ArrayList<JSONObject> recentFilms=new ArrayList<>();
    private volatile String filmRailsRevision=""; private JSONArray catalog=new JSONArray(); private Set<String> favorites=new HashSet<>(); private volatile Set<String> watchlist=new HashSet<>();

    private final Handler ui=new Handler(); private final ThreadPoolExecutor filters=new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>()); private volatile ArrayList<JSONObject> defaultFilms; private volatile int defaultFilmsRevision=-1; private int catalogRevision=0; private boolean suspended=false,closed=false;
    private volatile int generation=0;
    private int MUTED=Color.rgb(145,161,184);

    private final void render(final boolean reset) {
        if (closed||suspended) return;
        final boolean gridFocused = cards.containsKey(state.focusedId)
                && cards.get(state.focusedId).hasFocus();
        final String focused = state.focusedId;
        ui.removeCallbacks(numberJump); liveDigits="";
        guideButton.setVisibility(state.section.equals("Canlı TV")?View.VISIBLE:View.GONE);
        search.getLayoutParams().width=dp(90);
        liveTabsScroll.setVisibility(state.section.equals("Canlı TV")?View.VISIBLE:View.GONE);
        search.setText(state.section.equals("Canlı TV")?"Kanal ara":"Ara");
        search.setContentDescription(state.section.equals("Canlı TV")?"Kanal adı ara":"Film veya dizi ara");
        final boolean digital=isDigital(); digitalPlatformButton.setVisibility(digital?View.VISIBLE:View.GONE); digitalPlatformButton.setText("Platform: "+(digitalPlatform.length()==0?"Tüm platformlar":digitalPlatforms.get(digitalPlatform))+"  ⌄"); if(navigation.get("Takip")!=null){ int fresh=follows.freshCount(catalog); navigation.get("Takip").setText(fresh>0?"Takip · "+fresh:"Takip"); } filters.getQueue().clear(); posterLoader.beginFrame(); final int generation=++this.generation; grid.removeAllViews(); cards.clear(); archiveActions.clear(); title.setText(heading());
        searchFilters.setVisibility(state.query.length()>0?View.VISIBLE:View.GONE); if(searchFilters.getChildCount()>=4){((Button)searchFilters.getChildAt(0)).setText("Tür: "+searchType); ((Button)searchFilters.getChildAt(1)).setText("Yıl: "+searchYear); ((Button)searchFilters.getChildAt(2)).setText("Platform: "+searchPlatform);}
        listTabs.setVisibility(isListSection(state.section)?View.VISIBLE:View.GONE); localTabs.setVisibility(state.section.equals("Yerli Diziler")?View.VISIBLE:View.GONE); seriesFilters.setVisibility(state.section.equals("Dizi")?View.VISIBLE:View.GONE); seriesPlatformButton.setText("Platform: "+(platformMode.equals("Tümü")?"Tüm platformlar":platformMode)+"  ⌄"); seriesYearButton.setText("Yıl: "+(seriesYear.equals("Tümü")?"Tüm yıllar":seriesYear)+"  ⌄"); seriesClearButton.setEnabled(!platformMode.equals("Tümü")||!seriesYear.equals("Tümü")); seriesClearButton.setAlpha(seriesClearButton.isEnabled()?1f:.45f); platformCredit.setVisibility(state.section.equals("Dizi")?View.VISIBLE:View.GONE); movieFilters.setVisibility(state.section.equals("Film")?View.VISIBLE:View.GONE); movieGenreButton.setText("Tür: "+(movieGenre.equals("Tümü")?"Tüm türler":movieGenre)+"  ⌄"); moviePlatformButton.setText("Platform: "+(moviePlatform.equals("Tümü")?"Tüm platformlar":moviePlatform)+"  ⌄"); movieYearButton.setText("Yıl: "+(movieYear.equals("Tümü")?"Tüm yıllar":movieYear)+"  ⌄"); movieClearButton.setEnabled(!movieGenre.equals("Tümü")||!moviePlatform.equals("Tümü")||!movieYear.equals("Tümü")); movieClearButton.setAlpha(movieClearButton.isEnabled()?1f:.45f); for(HashMap.Entry<String,Button>entry:localNavigation.entrySet()) paintMode(entry.getValue(),entry.getKey(),entry.getValue().hasFocus()); clear.setVisibility(state.query.length()>0?View.VISIBLE:View.GONE); boolean progress=state.section.equals("Devam et")&&!resumeRows.isEmpty(); historyClear.setVisibility(progress?View.VISIBLE:View.GONE); historyWatched.setVisibility(progress?View.VISIBLE:View.GONE); historyFilter.setVisibility(state.section.equals("Devam et")?View.VISIBLE:View.GONE); historyFilter.setText("Filtre: "+historyMode); if(!state.section.equals("Canlı TV")){liveList.setVisibility(View.GONE); scroll.setVisibility(View.VISIBLE);}

        for(final HashMap.Entry<String,Button>entry:navigation.entrySet())paintNav(entry.getValue(),entry.getKey(),entry.getValue().hasFocus());

        final LibraryState selection=new LibraryState(); selection.section=state.section; selection.query=state.query; selection.localMode=state.localMode; final String filmGenre=movieGenre; final String filmPlatform=moviePlatform; final String filmYear=movieYear; final String filmHistory=historyMode; final String currentPlatform=platformMode; final String currentYear=seriesYear; final String currentDigitalPlatform=digitalPlatform;
        final Calendar istanbul=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")); final int todayKey=istanbul.get(Calendar.YEAR)*10000+(istanbul.get(Calendar.MONTH)+1)*100+istanbul.get(Calendar.DAY_OF_MONTH);
        // Arka plan işi UI durumunun bu andaki kopyalarıyla çalışır.
        final int revisionSnapshot=catalogRevision; final JSONArray snapshot=catalog; final HashSet<String> favoriteSnapshot=new HashSet<>(favorites); final Set<String> followedSnapshot=follows.keys(); final HashMap<String,JSONObject> historySnapshot=new HashMap<>(resumeRows);
        // Önbellek anahtarı tüm seçimleri, günün tarihini ve kişisel listeleri içerir.
        final String localSearch=LibraryState.normalize(selection.query); final String categoryKey=selection.section+"|"+selection.localMode+"|"+filmGenre+"|"+filmPlatform+"|"+filmYear+"|"+filmHistory+"|"+currentPlatform+"|"+currentYear+"|"+currentDigitalPlatform+"|"+localSearch+"|"+searchType+"|"+searchYear+"|"+searchPlatform+"|"+todayKey+"|"+new TreeSet<>(favorites).toString()+"|"+new TreeSet<>(resumeRows.keySet()).toString()+"|"+new TreeSet<>(watchlist).toString(); final String filterKey=catalogRevision+"|"+categoryKey; count.setText("İçerikler hazırlanıyor…");
        if(state.section.equals("Tümü")&&selection.query.length()==0&&cached(filterKey)==null){
            if(loadingView==null){loadingView=label("Keşfet hazırlanıyor…\nKatalog yükleniyor…",20,MUTED); loadingView.setGravity(Gravity.CENTER);}
            if(loadingView.getParent()!=null)((ViewGroup)loadingView.getParent()).removeView(loadingView); grid.addView(loadingView,new LinearLayout.LayoutParams(-1,-1));
        }
        final boolean regainFocus=gridFocused;
        filters.execute(new Runnable(){public void run(){Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); if(generation!=LibraryScreen.this.generation||closed||suspended)return; final long started=SystemClock.elapsedRealtime();
            final boolean liveSmartCurrent=selection.section.equals("Tümü")&&selection.query.length()==0;
            final ArrayList<JSONObject> liveCandidates=liveSmartCurrent?discoveryCandidates(snapshot):null;
            final HashSet<String> favoriteTokens=new HashSet<>(); if(liveSmartCurrent){for(JSONObject item:historySnapshot.values())addPreferenceTokens(favoriteTokens,item.optJSONObject("content")); for(JSONObject item:liveCandidates)if(favoriteSnapshot.contains(item.optString("id")))addPreferenceTokens(favoriteTokens,item);}
            final IdentityHashMap<JSONObject,Integer> preferenceScores=new IdentityHashMap<>();
            if(liveSmartCurrent&&!favoriteTokens.isEmpty()){
                // Aynı tür/platform/koleksiyon imzası için skor yalnızca bir kez hesaplanır.
                final HashMap<String,Integer>scoreBySignal=new HashMap<>();
                for(JSONObject item:liveCandidates){
                    String signal=item.optString("genres")+'\u0001'+item.optString("platform",item.optString("platformGroup"))+'\u0001'+item.optString("collection");
                    Integer score=scoreBySignal.get(signal);
                    if(score==null){score=preferenceScore(item,favoriteTokens);scoreBySignal.put(signal,score);}
                    preferenceScores.put(item,score);
                }
            }
            long preferencesFinished=SystemClock.elapsedRealtime();
            ArrayList<JSONObject> items=cached(filterKey); if(items==null&&selection.section.equals("Film")&&selection.query.length()==0&&filmGenre.equals("Tümü")&&filmPlatform.equals("Tümü")&&filmYear.equals("Tümü")&&defaultFilmsRevision==revisionSnapshot)items=defaultFilms;
            final long filtersFinished;
            if(items==null){
            final ArrayList<JSONObject> storedSection=liveSmartCurrent||localSearch.length()>0||(!selection.section.equals("Film")&&!selection.section.equals("Yerli Diziler")&&!selection.section.equals("Dizi")&&!selection.section.equals("Canlı TV")&&!selection.section.equals("Takip"))?null:indexedSection(snapshot,revisionSnapshot,selection.section);
            final int sourceCount=liveSmartCurrent?liveCandidates.size():(storedSection==null?snapshot.length():storedSection.size());
            final ArrayList<JSONObject> gathered=new ArrayList<>(Math.min(sourceCount,512));
            for(int index=0;index<sourceCount;index++){if((index&127)==0){if(generation!=LibraryScreen.this.generation||closed||suspended)return;} final JSONObject current=liveSmartCurrent?liveCandidates.get(index):(storedSection==null?snapshot.optJSONObject(index):storedSection.get(index)); final boolean followed=current!=null&&current.optString("category").equals("Dizi")&&followedSnapshot.contains(SeriesFollowStore.key(current));
                if(current==null)continue;
                if(selection.section.equals("Takip")){if(!followed)continue;}
                else if(selection.section.equals("Devam et")){if(!historySnapshot.containsKey(current.optString("id")))continue;}
                else if(selection.section.equals("Sonra izle")){if(!watchlist.contains(current.optString("id")))continue;}
                else if(!selection.matchesPrepared("", current.optString("category"), current.optString("collection"), favoriteSnapshot.contains(current.optString("id")), current.optString("seriesStatus"),"")||(localSearch.length()>0&&!selection.searchable(normalizedTitle(current.optString("title")),current,localSearch))
                        ||(!searchType.equals("Tümü")&&!current.optString("category").equals(searchType))||(!searchYear.equals("Tümü")&&!current.optString("year").startsWith(searchYear))||(!searchPlatform.equals("Tümü")&&!current.optString("platformGroup",current.optString("platform")).equals(searchPlatform)))continue;
                if(!digital||(current.optBoolean("digitalSeries")&&(currentDigitalPlatform.length()==0||currentDigitalPlatform.equals(digitalPlatformKey(current))))){
                if(!selection.section.equals("Dizi")||(currentPlatform.equals("Tümü")||currentPlatform.equals(current.optString("platformGroup","Diğer"))))if(!selection.section.equals("Dizi")||SeriesFilters.matches(currentYear,current.optString("year")))if(!selection.section.equals("Yerli Diziler")||(!selection.localMode.equals("Tümü")||current.optString("provider").equals("broadcaster"))){
                // Gelecek yıllara ait filmler listelenmez.
                if(selection.section.equals("Film")&&MovieFilters.yearValue(current.optString("year"))>todayKey/10000)continue;
                if(!selection.section.equals("Film")||MovieFilters.matches(filmGenre,filmPlatform,filmYear,current.optString("genres"),current.optJSONArray("filmPlatforms")==null?"Diğer / bilgisi yok":current.optJSONArray("filmPlatforms").toString(),current.optString("year")))gathered.add(current);}}}
            filtersFinished=SystemClock.elapsedRealtime();
            items=gathered; if(selection.section.equals("Devam et")){final HashSet<String> seen=new HashSet<>(); for(JSONObject listed:items)seen.add(listed.optString("id")); for(JSONObject saved:historySnapshot.values()){JSONObject content=saved.optJSONObject("content"); if(content!=null&&!seen.contains(content.optString("id")))items.add(content);} if(!filmHistory.equals("Tümü"))for(int index=items.size()-1;index>=0;index--)if(!items.get(index).optString("category").equals(filmHistory))items.remove(index);}
            if(selection.section.equals("Film")){items=distinctFilms(items); sortFilms(items);} if(selection.section.equals("Dizi"))sortSeries(items,todayKey/10000); if(digital){final Map<JSONObject,Integer>digitalDates=new HashMap<>(); for(int index=items.size()-1;index>=0;index--){final JSONObject current=items.get(index); final int day=digitalDay(current,todayKey); if(day<0)items.remove(index); else digitalDates.put(current,day);} Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject left,JSONObject right){return digitalDates.get(right)-digitalDates.get(left);}});}
            // Yerli dizilerde bölümler dizi başına tek karta indirgenir.
            if(selection.section.equals("Yerli Diziler")&&!selection.localMode.equals("Tümü")){if(!digital)sortEpisodes(items); final LinkedHashMap<String,JSONObject> seriesCards=new LinkedHashMap<>(); for(JSONObject episode:items){final String rawSeries=episode.optString("seriesTitle",episode.optString("title").split("•")[0].trim()); String seriesKey=LibraryState.normalize(rawSeries).replaceAll("[^a-z0-9]",""); if(!seriesCards.containsKey(seriesKey))try{final JSONObject series=new JSONObject(episode.toString()); series.put("title",rawSeries); seriesCards.put(seriesKey,series);}catch(Exception ignored){}}items=new ArrayList<>(seriesCards.values());}
            // Takip: her dizinin en yeni bölümü tutulur; yeni bölümü olanlar öne alınır.
            if(selection.section.equals("Takip")){final LinkedHashMap<String,JSONObject> series=new LinkedHashMap<>(); for(JSONObject item:items){final String seriesKey=SeriesFollowStore.key(item); final JSONObject old=series.get(seriesKey); if(old==null||item.optLong("publishedAtMs")>old.optLong("publishedAtMs"))series.put(seriesKey,item);} items=new ArrayList<>(series.values()); final IdentityHashMap<JSONObject,String> itemKeys=new IdentityHashMap<>(); final IdentityHashMap<JSONObject,Boolean> fresh=new IdentityHashMap<>(); for(JSONObject item:items){itemKeys.put(item,SeriesFollowStore.key(item)); fresh.put(item,follows.hasNew(item));}
            Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){boolean firstFresh=Boolean.TRUE.equals(fresh.get(first)); boolean secondFresh=Boolean.TRUE.equals(fresh.get(second)); if(firstFresh!=secondFresh)return firstFresh?-1:1; long left=first.optLong("publishedAtMs"),right=second.optLong("publishedAtMs"); if(left!=right)return left>right?-1:1; return first.optString("title").compareToIgnoreCase(second.optString("title"));}});}
            if(selection.section.equals("Devam et")){Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){long a=historySnapshot.get(first.optString("id")).optLong("updated"),b=historySnapshot.get(second.optString("id")).optLong("updated"); return a>b?-1:a<b?1:0;}});}
            // Keşfet listesinin başına en yeni altı dizi bölümü alınır.
            if(selection.section.equals("Yerli Diziler")&&!digital)sortEpisodes(items); if(liveSmartCurrent)sortRecommendations(items,preferenceScores,historySnapshot,favoriteSnapshot,System.currentTimeMillis()/86_400_000L,todayKey/10000); if(liveSmartCurrent&&items.size()>6){final ArrayList<JSONObject> episodes=new ArrayList<>(); for(Iterator<JSONObject> iterator=items.iterator();iterator.hasNext()&&episodes.size()<6;){JSONObject item=iterator.next(); String category=item.optString("category"); if((category.equals("Dizi")||category.equals("Yerli Diziler"))&&(item.optLong("publishedAtMs")>0||item.optString("publishedAt").length()>=10)){episodes.add(item); iterator.remove();}} Collections.sort(episodes,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){final long left=first.optLong("publishedAtMs"),right=second.optLong("publishedAtMs"); return left>right?-1:left<right?1:0;}}); items.addAll(0,episodes);}
            cache(filterKey,items);
            } else filtersFinished=preferencesFinished;
            if(selection.section.equals("Film")&&selection.query.length()==0&&filmGenre.equals("Tümü")&&filmPlatform.equals("Tümü")&&filmYear.equals("Tümü")){if(!filmRailsRevision.equals(String.valueOf(revisionSnapshot))){prepareFilmRails(items,todayKey/10000);filmRailsRevision=String.valueOf(revisionSnapshot);}}
            else {film2026=new ArrayList<>(); recentFilms=new ArrayList<>(); filmRailsRevision="";}
            final long finished=SystemClock.elapsedRealtime(),filtersDuration=filtersFinished-preferencesFinished,orderingDuration=finished-filtersFinished;
            if(finished-started>500)Log.i(
"MaraLibrary","prepare "+selection.section+" prefMs="+(preferencesFinished-started)+" filterMs="+filtersDuration+" orderMs="+orderingDuration+" totalMs="+(finished-started));
            final ArrayList<JSONObject> ready=items;ui.post(new Runnable(){public void run(){if(generation!=LibraryScreen.this.generation||closed||suspended)return; drawGrid(ready,reset,regainFocus,focused,generation,todayKey);Log.i("MaraLibrary",
"render "+state.section+" items="+ready.size()+" elapsedMs="+(SystemClock.elapsedRealtime()-started));}});
            }});

    }
}
