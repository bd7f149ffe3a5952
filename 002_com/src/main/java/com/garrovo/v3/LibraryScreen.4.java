/*
 * Drives the filtering and ordering behind a library browsing screen. Dialogs let the user pick a
 * search platform, a query or a digital-series platform. Each choice updates shared fields such as
 * the LibraryState, the platform selections, scrollY and cachedFilterKey, then calls render(true)
 * and moves focus. Helpers rank episodes by series status and publish time, derive a comparable
 * yyyymmdd day for digital releases, and score items against preference tokens.
 * discoveryCandidates splits a catalog by category, sorts each group, puts up to six newest series
 * first and interleaves the rest, and sortRecommendations re-ranks such a list after its dated
 * prefix.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryScreen {
    private final Activity activity; private final Actions actions; private final LibraryState state = new LibraryState();
    private final Button search, digitalPlatformButton; private final LinearLayout grid; private final ListView liveList;
    /**
     * "Tümü" is the no-filter value for the platform, live and search-platform modes, while
     * digitalPlatform uses an empty string to mean every platform.
     */
    private String platformMode = "Tümü", digitalPlatform = "", liveMode = "Tümü", searchPlatform = "Tümü";
    /**
     * Keyed by digitalPlatformKey, so the platform dialog lists entries in key order while showing
     * the stored display names.
     */
    private final TreeMap<String,String> digitalPlatforms = new TreeMap<String,String>();
    private final HashMap<String, View> cards = new HashMap<String, View>(); private JSONArray catalog = new JSONArray();
    private String cachedFilterKey = ""; private boolean focusFirstRequested = false; private int scrollY = 0;
    private int BG=Color.rgb(9,14,25), CARD=Color.rgb(22,32,49), MUTED=Color.rgb(145,161,184), MINT=Color.rgb(70,222,197);

    /**
     * Collects distinct platformGroup values (falling back to platform) in catalog order after
     * "Tümü". The loop stops once the list passes 12 entries, so at most 13 options appear. The
     * current choice gets a check-mark prefix, and picking one resets page, focusedId and
     * cachedFilterKey before re-rendering.
     */
    private void searchPlatformDialog(){
        final ArrayList<String> values=new ArrayList<String>(); values.add("Tümü");
        for(int i=0;i<catalog.length();i++){JSONObject o=catalog.optJSONObject(i); if(o==null)continue; String p=o.optString("platformGroup",o.optString("platform")); if(p.length()>0&&!values.contains(p))values.add(p); if(values.size()>12)break;}
        String[] labels=new String[values.size()]; for(int i=0;i<values.size();i++)labels[i]=(searchPlatform.equals(values.get(i))?"\u2713  ":"")+values.get(i);
        ChoiceDialog.show(activity,"Platform","Arama sonuçlarını platforma göre daralt",labels,new ChoiceDialog.Selected(){public void choose(int i){searchPlatform=values.get(i);state.page=0;state.focusedId="";cachedFilterKey="";render(true);}});
    }
    private void searchDialog() {
        final boolean channels=state.section.equals("Canlı TV");
        // API 24 and later use SearchDialog with suggestions from searchSuggestions, while older
        // devices get the AlertDialog built below. Both paths run the same steps: navigate,
        // state.search, keep a channel search on the live section with liveMode reset, zero
        // scrollY, render, then focusFirst.
        if(Build.VERSION.SDK_INT>=24){
            SearchDialog.show(activity,channels,state.query,new SearchDialog.Submit(){public void search(String q){actions.navigate();state.search(q);if(channels){state.section="Canlı TV";liveMode="Tümü";}scrollY=0;render(true);focusFirst();}},new SearchDialog.Lookup(){public List<String> suggestions(String q){return searchSuggestions(q);}});
            return;
        }
        final EditText input=new EditText(activity); input.setSingleLine(true); input.setText(state.query); input.setSelectAllOnFocus(true); input.setHint(channels?"Kanal adı":"Film, dizi veya bölüm adı"); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH); input.setPadding(dp(18),dp(14),dp(18),dp(14));
        // The positive button gets a null listener here so the default click does not dismiss the
        // dialog. The real handler is attached in the show listener, because getButton returns the
        // button only once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(channels?"Kanal ara":"Kütüphanede ara").setMessage(channels?"Yalnızca canlı"+" "+"TV kanalları aranır.":"Arama tüm film ve dizilerde yapılır.").setView(input).setPositiveButton("Ara", null).setNegativeButton("Vazgeç", null).create();
        // The same submit runnable serves the Ara button and the keyboard search action. It hides
        // the soft keyboard before navigating and dismisses the dialog before render, so
        // focusFirst acts on the refreshed screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface shown) { final Runnable submit = new Runnable() { public void run() { ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); actions.navigate(); state.search(input.getText().toString()); if(channels){state.section="Canlı TV"; liveMode="Tümü";} scrollY=0; dialog.dismiss(); render(true); focusFirst(); } }; dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View view) { submit.run(); } }); input.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { if(actionId == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; } }); input.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); } });
        dialog.show();
    }
    /**
     * On the live section with a visible list, row 0 is selected. When no cards exist yet, the
     * request is recorded in focusFirstRequested instead of focusing. Otherwise the view tagged
     * "first-card" receives focus if the grid holds it.
     */
    private void focusFirst(){ if(state.section.equals("Canlı TV")&&liveList.getVisibility()==View.VISIBLE){liveList.requestFocus();liveList.setSelection(0);return;} if(cards.isEmpty()){focusFirstRequested=true;return;} focusFirstRequested=false; View first=grid.findViewWithTag("first-card"); if(first!=null)first.requestFocus(); }
    /**
     * The live flag overrides selection and gives mint fill with BG text. A selected mode gets
     * mint text, a dark teal fill and a mint border. Other modes get muted text on CARD with a
     * grey border, all with corner radius 10.
     */
    private void paintMode(Button b,String v,boolean live){ boolean selected=state.localMode.equals(v); b.setTextColor(live?BG:selected?MINT:MUTED); b.setBackgroundDrawable(shape(live?MINT:selected?Color.rgb(24,58,59):CARD,!live&&!selected?Color.rgb(42,56,76):MINT,10)); }

    /**
     * Any status other than "current" or "ended", including a missing one, ranks 1, so it sorts
     * between those two.
     */
    private int statusRank(JSONObject item){
        String status=item.optString("seriesStatus");
        if(status.equals("current"))return 0;
        if(status.equals("ended"))return 2;
        return 1;
    }
    /**
     * Sorts by ascending status rank, then by publishedAtMs, newest first. A missing timestamp
     * reads as 0 and sinks to the end of its rank. For example, "current" items at 200 and 100
     * come out 200 then 100, and an "ended" item at 300 still follows both.
     */
    private void sortEpisodes(ArrayList<JSONObject> items){
        Collections.sort(items, new Comparator<JSONObject>(){
            public int compare(JSONObject a,JSONObject b){
                int sa=statusRank(a), sb=statusRank(b); if(sa!=sb)return sa-sb;
                long da=a.optLong("publishedAtMs"), db=b.optLong("publishedAtMs");
                if(db>da)return 1; if(db<da)return -1; return 0;
            }
        });
    }
    private boolean isDigital(){ return state.section.equals("Yerli "+"Diziler") && state.localMode.equals("Dijital"); }
    /**
     * Trims, normalizes and strips spaces, so platform names that differ only in spacing share one
     * key.
     */
    private static String digitalPlatformKey(JSONObject item){ return LibraryState.normalize(item.optString("platform").trim()).replace(" ",""); }
    /**
     * Only items flagged digitalSeries count, and the first display name seen for a key wins.
     * Empty keys are never stored, so a missing selection falls back to the empty all-platforms
     * value.
     */
    private void updateDigitalPlatforms(JSONArray source){
        digitalPlatforms.clear();
        for(int i=0;i<source.length();i++){
            JSONObject item=source.optJSONObject(i);
            if(item==null||!item.optBoolean("digitalSeries"))continue;
            String key=digitalPlatformKey(item);
            if(key.length()>0&&!digitalPlatforms.containsKey(key))digitalPlatforms.put(key,item.optString("platform").trim());
        }
        if(!digitalPlatforms.containsKey(digitalPlatform))digitalPlatform="";
    }
    private void digitalPlatformDialog(){
        final ArrayList<String> keys=new ArrayList<String>(digitalPlatforms.keySet());
        keys.add(0,"");
        String[] labels=new String[keys.size()];
        // Index 0 is the empty key added above and shows as the all-platforms row, and each later
        // index maps straight back to keys.get(i) in choose.
        for(int i=0;i<keys.size();i++){String key=keys.get(i); labels[i]=(digitalPlatform.equals(key)?"✓  ":"")+(key.length()==0?"Tüm platformlar":digitalPlatforms.get(key));}
        ChoiceDialog.show(activity,"Dijital dizi platformu","Yerli diziler · En yeni yayınlar önce",labels,new ChoiceDialog.Selected(){public void choose(int i){actions.navigate();digitalPlatform=keys.get(i);state.page=0;state.focusedId="";scrollY=0;render(true);digitalPlatformButton.requestFocus();}});
    }
    /**
     * Returns a day as year*10000 + month*100 + day. Month 3, day 5 yields a value ending in 0305.
     * Sources are tried in order, and the first usable one wins.
     */
    private static int digitalDay(JSONObject item,int today){
        int day=LibraryState.digitalReleaseDay(item.optString("episodeDate"),item.optString("premiereDate"),today);
        if(day>0)return day;
        long publishedMs=item.optLong("publishedAtMs");
        // Calendar.MONTH is zero-based, hence the +1. A timestamp that falls after today is
        // ignored, and the next source is tried.
        if(publishedMs>0){ Calendar c=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")); c.setTimeInMillis(publishedMs); day=c.get(Calendar.YEAR)*10000+(c.get(Calendar.MONTH)+1)*100+c.get(Calendar.DAY_OF_MONTH); if(day<=today)return day; }
        // publishedAt is parsed only when it has at least 10 characters, and like the timestamp it
        // is capped at today.
        String publishedAt=item.optString("publishedAt"); day=publishedAt.length()>=10?LibraryState.releaseDay(publishedAt):0; if(day>0&&day<=today)return day;
        // A year-only fallback ends in 0000, so it sorts before any full date in the same year. No
        // usable year gives 0.
        int year=MovieFilters.yearValue(item.optString("year")); return year>0?year*10000:0;
    }

    /**
     * A non-empty query wins over every section. The digital check must precede the generic Yerli
     * Diziler branch, and an unknown section is shown as its raw name.
     */
    private String heading(){ if(state.query.length()>0)return "“"+state.query+"” için sonuçlar"; if(state.section.equals("Tümü"))return "Keşfet"; if(state.section.equals("Takip"))return "Takip ettiğin diziler"; if(state.section.equals("Devam et"))return "İzlemeye devam et"; if(isDigital())return "Yerli diziler · Dijital"; if(state.section.equals("Yerli Diziler")){ if(state.localMode.equals("Güncel"))return "Güncel diziler"; if(state.localMode.equals("Final"))return "Final yapan diziler"; return "Yerli diziler"; } if(state.section.equals("Film"))return "Filmler"; if(state.section.equals("Dizi"))return "Yabancı Diziler"+(platformMode.equals("Tümü")?"":" · "+platformMode); if(state.section.equals("Sonra izle"))return "Sonra İzle"; if(state.section.equals("Favoriler"))return "Favorilerim"; return state.section; }
    /**
     * Genres split on comma, semicolon, pipe or slash. Tokens are prefixed g:, p: or c:, and
     * tokens under two characters after normalizing are dropped. Here platform falls back to
     * platformGroup, the reverse of the search-platform dialog.
     */
    private static void addPreferenceTokens(Set<String> tokens,JSONObject item){ if(item==null)return; for(String raw:item.optString("genres").split("[,;|/]")){ String token=LibraryState.normalize(raw.trim()); if(token.length()>1)tokens.add("g:"+token); }
        String platform=LibraryState.normalize(item.optString("platform",item.optString("platformGroup"))); if(platform.length()>1)tokens.add("p:"+platform); String collection=LibraryState.normalize(item.optString("collection")); if(collection.length()>1)tokens.add("c:"+collection);}
    /**
     * Each matching token adds 4 for a genre, 3 for a platform or 2 for a collection, and the set
     * counts each token once. For example, two matching genres plus a matching platform give 4+4+3
     * = 11.
     */
    private static int preferenceScore(JSONObject item,Set<String> preferences){ if(preferences.isEmpty())return 0; int score=0; HashSet<String> itemTokens=new HashSet<String>(); addPreferenceTokens(itemTokens,item); for(String token:itemTokens)if(preferences.contains(token))score+=token.startsWith("g:")?4:token.startsWith("p:")?3:2; return score; }
    // The leading items with a full publish date (at most six) keep their place; the rest are re-ranked.
    private static void sortRecommendations(ArrayList<JSONObject> items,final IdentityHashMap<JSONObject,Integer> preferenceScores,final Map<String,JSONObject> continueIds,final Set<String> watchedIds,final long utcDay,final int currentYear){ if(items.size()<=6)return; int freshPrefix=0; for(JSONObject item:items){ if(item.optString("publishedAt").length()<10)break; freshPrefix++; if(freshPrefix>=6)break; }
        // The score is preference*12, plus 14, 10 or 5 for ratings of 8, 7 or 6 and up, plus 9 for
        // the current year or 4 for the previous one, plus 4 if published within 30 days. It is
        // reduced by 18 for continue-watching items and by 14 for watched ones, and a divided-down
        // DiscoveryOrder term varies it by day. For example, preference 11, rating 7.5 and last
        // year's release give 132+10+4 = 146 before that term.
        final IdentityHashMap<JSONObject,Long> scores=new IdentityHashMap<JSONObject,Long>(); for(JSONObject item:items){ long score=preferenceScores.containsKey(item)?preferenceScores.get(item)*12L:0; double rating=item.optDouble("rating",0); if(rating>=8)score+=14; else if(rating>=7)score+=10; else if(rating>=6)score+=5; int releaseYear=DiscoveryOrder.year(item.optString("year")); if(releaseYear>=currentYear)score+=9; else if(releaseYear==currentYear-1)score+=4; long published=item.optLong("publishedAtMs"); if(published>0&&System.currentTimeMillis()-published<30L*24*3600*1000)score+=4; String id=item.optString("id"); if(continueIds.containsKey(id))score-=18; if(watchedIds.contains(id))score-=14; score+=DiscoveryOrder.score(id,utcDay)/200000000L; scores.put(item,score); }
        // Sorts the tail by descending score with ties broken by ascending id, then writes it back
        // after the prefix.
        ArrayList<JSONObject> ordered=new ArrayList<JSONObject>(items.subList(freshPrefix,items.size())); Collections.sort(ordered,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){ long av=scores.get(a),bv=scores.get(b); if(av<bv)return 1; if(av>bv)return -1; return a.optString("id").compareTo(b.optString("id")); }});
        for(int i=0;i<ordered.size();i++) items.set(freshPrefix+i,ordered.get(i)); }

    private static ArrayList<JSONObject> discoveryCandidates(JSONArray source){
        // utcDay counts whole UTC days since the epoch, while currentYear comes from the Istanbul
        // calendar.
        final long utcDay=System.currentTimeMillis()/86400000L;
        final int currentYear=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")).get(Calendar.YEAR);
        ArrayList<ArrayList<JSONObject>> groups=new ArrayList<ArrayList<JSONObject>>();
        for(int i=0;i<4;i++)groups.add(new ArrayList<JSONObject>());
        for(int i=0;i<source.length();i++){
            JSONObject item=source.optJSONObject(i); if(item==null)continue;
            String category=item.optString("category");
            // Group 0 holds Yerli Diziler, 1 Film, 2 Dizi, and 3 every other category.
            int group=category.equals("Yerli "+"Diziler")?0:category.equals("Film")?1:category.equals("Dizi")?2:3;
            groups.get(group).add(item);
        }
        final IdentityHashMap<JSONObject,Long> scores=new IdentityHashMap<JSONObject,Long>();
        final IdentityHashMap<JSONObject,Integer> groupForScore=new IdentityHashMap<JSONObject,Integer>();
        final IdentityHashMap<JSONObject,String> ids=new IdentityHashMap<JSONObject,String>();
        final IdentityHashMap<JSONObject,String> publishedAt=new IdentityHashMap<JSONObject,String>();
        // Items with a publishedAt string come before those without, compared as strings newest
        // first. Ties fall to items from the current or previous year, then to ascending
        // DiscoveryOrder score, then to id.
        Comparator<JSONObject> discoveryOrder=new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){
            String pa=publishedAt.get(a), pb=publishedAt.get(b);
            boolean hasA=pa!=null&&pa.length()>0, hasB=pb!=null&&pb.length()>0;
            if(hasA&&hasB){int dateOrder=pb.compareTo(pa); if(dateOrder!=0)return dateOrder;}
            else if(hasA)return -1;
            else if(hasB)return 1;
            int ga=groupForScore.get(a), gb=groupForScore.get(b); if(ga!=gb)return ga-gb;
            long sa=scores.get(a),sb=scores.get(b); if(sa<sb)return -1; if(sa>sb)return 1; return ids.get(a).compareTo(ids.get(b));
        }};
        for(ArrayList<JSONObject> group:groups)for(JSONObject item:group){
            String id=item.optString("id");
            int year=DiscoveryOrder.year(item.optString("year"));
            // The values are computed once per item so the comparator never re-reads JSON. The
            // maps are identity-based, so equal-looking objects stay distinct.
            ids.put(item,id); scores.put(item,DiscoveryOrder.score(id,utcDay)); publishedAt.put(item,item.optString("publishedAt")); groupForScore.put(item,(year>=currentYear-1&&year<=currentYear)?0:1);
        }
        for(ArrayList<JSONObject> group:groups)Collections.sort(group,discoveryOrder);
        // Dated series come first, newest first, with at most one entry per series title (up to six).
        Comparator<JSONObject> latestFirst=new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){
            // Positive, differing timestamps decide the order, larger first. Otherwise the
            // publishedAt strings are compared in descending order.
            long ma=a.optLong("publishedAtMs"), mb=b.optLong("publishedAtMs");
            if(ma>0&&mb>0&&ma!=mb)return ma>mb?-1:1;
            return publishedAt.get(b).compareTo(publishedAt.get(a));
        }};
        ArrayList<JSONObject> latestLocal=new ArrayList<JSONObject>();
        for(ArrayList<JSONObject> group:groups)for(JSONObject item:group){
            String date=publishedAt.get(item); if(date==null||date.length()==0)continue;
            String category=item.optString("category");
            if(category.equals("Dizi")||category.equals("Yerli "+"Diziler"))latestLocal.add(item);
        }
        Collections.sort(latestLocal,latestFirst);
        HashSet<String> latestIds=new HashSet<String>();
        LinkedHashMap<String,JSONObject> latestSeries=new LinkedHashMap<String,JSONObject>();
        for(JSONObject item:latestLocal){
            // The key comes from seriesTitle, or else the title text before the first "•",
            // normalized and stripped to a-z0-9. An empty or already-seen key is skipped, which
            // keeps one entry per series.
            String seriesTitle=item.optString("seriesTitle"); if(seriesTitle.length()==0)seriesTitle=item.optString("title").split("•")[0].trim();
            String key=LibraryState.normalize(seriesTitle).replaceAll("[^a-z0-9]",""); if(key.length()==0||latestSeries.containsKey(key))continue;
            latestSeries.put(key,item); latestIds.add(item.optString("id")); if(latestSeries.size()>=6)break;
        }
        // At most 60 items per group plus the six latest series, so the list never exceeds 246
        // entries.
        int perGroup=60;
        ArrayList<JSONObject> candidateGroups=new ArrayList<JSONObject>(groups.size()*perGroup+6); int[] groupIndex=new int[groups.size()], yielded=new int[groups.size()];
        int roundYield=1;
        // The loop after this line takes at most one new item per group per round. Items already
        // among the latest series are skipped without counting toward perGroup, and it stops after
        // a round that adds nothing. With groups of 100, 5, 0 and 60 items, each round adds up to
        // three items until the second group runs dry, then two until 60 are taken from each
        // remaining group.
        candidateGroups.addAll(latestSeries.values());
        // Round-robin: one new item per group per round, up to perGroup items from each group.
        while(roundYield>0){ roundYield=0; for(int g=0;g<groups.size();g++){ ArrayList<JSONObject> src=groups.get(g); while(yielded[g]<perGroup&&groupIndex[g]<src.size()){ JSONObject item=src.get(groupIndex[g]++); String id=item.optString("id"); if(latestIds.contains(id))continue; candidateGroups.add(item); yielded[g]++; roundYield=1; break; } } }
        return candidateGroups;
    }
}
