/*
 * Builds a TV-style screen for one series: a header with a back button, a panel with poster,
 * title, description and status line, a horizontal rail of season tabs, an episode list and a
 * reload button. The host feeds it through loading, error and data, and calls close when done.
 * data collects the distinct seasons from the payload's episodes, builds one tab per season, and
 * render fills the shared rows list with the current season's episodes in episode order. The
 * Episodes adapter reads rows and the selected index to draw and highlight rows. Clicks and both
 * buttons are passed to the Actions handler.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeriesScreen {
    /**
     * open receives the JSON object from rows at the clicked position, so it always belongs to the
     * season currently shown.
     */
    public interface Actions { void open(JSONObject episode); void retry(); void back(); }
    /**
     * Episodes of the current season only, sorted; rebuilt by render and read by the adapter and
     * the click listener.
     */
    private final ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
    /**
     * episodes keeps the whole payload array across season switches; season starts at 1 and
     * selected is the highlighted row index that restore returns to.
     */
    private final Activity activity; private final Actions actions; private final PosterLoader posters; private final LinearLayout root; private final TextView title; private final TextView description; private final TextView status; private final LinearLayout seasons; private final ListView list; private JSONArray episodes=new JSONArray(); private int season=1, selected=0;
    private final int BG=0xFF090E19, PANEL=0xFF111A2A, TEXT=0xFFF5F7FB, MUTED=0xFFB4C0D2, MINT=0xFF46DEC5;

    /**
     * base and key are used only for the PosterLoader and the poster address; the status line
     * shows the loading text until data or error replaces it.
     */
    public SeriesScreen(Activity context, JSONObject series, String base, String key, Actions handler) {
        activity=context; actions=handler; posters=new PosterLoader(context,base,key);
        root=new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(42),dp(22),dp(42),dp(18)); root.setBackgroundColor(BG);
        LinearLayout header=new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL); TextView brand=text("MARA  /  DİZİ",12,MINT); brand.setTypeface(Typeface.DEFAULT,Typeface.BOLD); header.addView(brand,new LinearLayout.LayoutParams(0,dp(48),1)); header.addView(button("‹  Geri",new Runnable(){public void run(){actions.back();}}),new LinearLayout.LayoutParams(dp(150),dp(48))); root.addView(header);
        LinearLayout top=new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14),dp(12),dp(20),dp(12)); top.setBackgroundDrawable(shape(PANEL,dp(14)));
        FrameLayout poster=new FrameLayout(context); poster.setBackgroundDrawable(shape(0xFF1B2940,dp(10))); TextView marker=text("MARA",18,MINT); marker.setGravity(Gravity.CENTER); poster.addView(marker,new FrameLayout.LayoutParams(-1,-1)); ImageView image=new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(image,new FrameLayout.LayoutParams(-1,-1)); top.addView(poster,new LinearLayout.LayoutParams(dp(158),dp(226)));
        // Without seriesTitle, the title falls back to the text before the first "•", trimmed, so
        // "Name • 1. Bölüm" shows "Name"; the description has weight 1 so it fills the space
        // between title and status.
        LinearLayout details=new LinearLayout(context); details.setOrientation(LinearLayout.VERTICAL); details.setPadding(dp(24),0,0,0); TextView kicker=text("DİZİ  •  TÜM BÖLÜMLER",13,MINT); kicker.setTypeface(Typeface.DEFAULT,Typeface.BOLD); details.addView(kicker); title=text(series.optString("seriesTitle",series.optString("title").split("•")[0].trim()),32,TEXT); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setMaxLines(2); details.addView(title); description=text(series.optString("description"),18,MUTED); description.setMaxLines(5); description.setLineSpacing(dp(3),1.06f); details.addView(description,new LinearLayout.LayoutParams(-1,0,1)); status=text("Bölüm arşivi alınıyor…",15,TEXT); status.setTypeface(Typeface.DEFAULT,Typeface.BOLD); details.addView(status); top.addView(details,new LinearLayout.LayoutParams(0,dp(226),1)); root.addView(top);
        // An empty posterUrl gives an empty key; otherwise the v parameter is the hex hashCode of
        // posterUrl plus a suffix for portrait posters, so a changed URL or orientation yields a
        // different key. The marker is added before the image, so the image is drawn over it.
        String posterUrl=series.optString("posterUrl"); boolean portrait=series.optBoolean("portraitPoster"); String posterKey=posterUrl.length()>0?base+"/api/poster?id="+Uri.encode(series.optString("id"))+(portrait?"&p=1":"")+"&v="+Integer.toHexString((posterUrl+(portrait?"|portre":"")).hashCode()):""; posters.load(posterKey,image,marker);
        seasons=new LinearLayout(context); seasons.setGravity(Gravity.CENTER_VERTICAL); HorizontalScrollView seasonRail=new HorizontalScrollView(context); seasonRail.setHorizontalScrollBarEnabled(false); seasonRail.addView(seasons); LinearLayout.LayoutParams seasonParams=new LinearLayout.LayoutParams(-1,dp(58)); seasonParams.setMargins(0,dp(8),0,dp(5)); root.addView(seasonRail,seasonParams);
        // The highlight is redrawn only when the position really changes, and the refresh is
        // posted to run after the current selection callback; a click also stores the position so
        // restore can return to it.
        list=new ListView(context); list.setDividerHeight(dp(7)); list.setCacheColorHint(BG); list.setSelector(new ColorDrawable(0)); list.setAdapter(new Episodes()); list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int p,long id){if(p!=selected){selected=p;final BaseAdapter adapter=(BaseAdapter)list.getAdapter();list.post(new Runnable(){public void run(){adapter.notifyDataSetChanged();}});}}public void onNothingSelected(AdapterView<?> a){}}); list.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> a,View v,int p,long id){selected=p;actions.open(rows.get(p));}}); root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        // The reload button takes first focus because the list stays empty until data arrives.
        Button retry=button("Bölümleri yeniden yükle",new Runnable(){public void run(){actions.retry();}}); LinearLayout.LayoutParams retryParams=new LinearLayout.LayoutParams(-1,dp(50)); retryParams.setMargins(0,dp(7),0,0); root.addView(retry,retryParams); retry.requestFocus();
    }
    /**
     * dp rounds to the nearest pixel: 15 at density 1.33 gives 19.95 + 0.5 = 20.45, cast to 20.
     */
    private int dp(int v){return (int)(v*activity.getResources().getDisplayMetrics().density+.5f);} private TextView text(String s,int sp,int c){TextView t=new TextView(activity);t.setText(s);t.setTextColor(c);t.setTextSize(sp);t.setPadding(dp(10),dp(5),dp(10),dp(5));return t;}
    /**
     * Each focus change installs a new drawable, mint with dark text while focused and the panel
     * color with light text otherwise.
     */
    private Button button(String s,final Runnable action){final Button b=new Button(activity);b.setText(s);b.setAllCaps(false);b.setTextSize(16f);b.setTextColor(TEXT);b.setPadding(dp(16),dp(7),dp(16),dp(7));b.setFocusable(true);b.setBackgroundDrawable(shape(0xFF162031,dp(9)));b.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean focused){b.setBackgroundDrawable(shape(focused?MINT:0xFF162031,dp(9)));b.setTextColor(focused?BG:TEXT);}});b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});return b;} private GradientDrawable shape(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(r);return g;}
    /**
     * close must be called by the host to release the PosterLoader.
     */
    public View view(){return root;} public void loading(){status.setText("Bölüm arşivi alınıyor…");} public void error(String message){status.setText(message+" · Yeniden yükleyebilirsiniz.");} public void close(){posters.close();}
    /**
     * A missing episodes array counts as empty, the title keeps its current text when the payload
     * has none, and the description changes only for non-empty text. Episodes without a season
     * count as season 1; the TreeSet makes tabs unique and ascending. If the current season is
     * absent the lowest is chosen, so seasons {2,3} with season 1 switch to 2; with no episodes
     * the season stays and rows end up empty. A tab resets selected to 0. The status total counts
     * all seasons.
     */
    public void data(JSONObject payload){episodes=payload.optJSONArray("episodes"); if(episodes==null)episodes=new JSONArray(); title.setText(payload.optString("title",title.getText().toString())); String text=payload.optString("description"); if(text.length()>0)description.setText(text); TreeSet<Integer> available=new TreeSet<Integer>(); for(int i=0;i<episodes.length();i++){JSONObject episode=episodes.optJSONObject(i); if(episode!=null)available.add(episode.optInt("season",1));} if(!available.contains(season)&&!available.isEmpty())season=available.first(); seasons.removeAllViews(); for(final int number:available){Button tab=button(number+". Sezon",new Runnable(){public void run(){season=number;selected=0;render();}});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,dp(48));params.setMargins(0,0,dp(10),0);seasons.addView(tab,params);} status.setText("Toplam "+episodes.length()+" bolum"); render();}
    /**
     * Rows sort ascending by episode number, a missing number counting as 0. restore clamps
     * selected to the last row, so selected 7 with 5 rows selects 4; with no rows focus is left
     * where it is.
     */
    private void render(){rows.clear(); for(int i=0;i<episodes.length();i++){JSONObject episode=episodes.optJSONObject(i); if(episode!=null&&episode.optInt("season",1)==season)rows.add(episode);} Collections.sort(rows,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){return a.optInt("episode")-b.optInt("episode");}}); ((BaseAdapter)list.getAdapter()).notifyDataSetChanged(); restore();} public void restore(){if(!rows.isEmpty()){list.requestFocus();list.setSelection(Math.min(selected,rows.size()-1));}}
    /**
     * A recycled LinearLayout is reused as is, so its two children are built only once: child 0 is
     * the episode label and child 1 the meta line. The selected row gets a teal fill with a mint
     * stroke. The date part is dropped when publishedDate returns "Tarih belirtilmemiş", and
     * "(tahmini)" is added for estimated dates; channelName falls back to platform, and the
     * alternative count appears only above zero.
     */
    private final class Episodes extends BaseAdapter { public int getCount(){return rows.size();} public Object getItem(int p){return rows.get(p);} public long getItemId(int p){return p;} public View getView(int p,View recycled,ViewGroup parent){LinearLayout row=recycled instanceof LinearLayout?(LinearLayout)recycled:new LinearLayout(activity);if(!(recycled instanceof LinearLayout)){row.setPadding(dp(14),dp(5),dp(14),dp(5));row.setGravity(Gravity.CENTER_VERTICAL);TextView episode=text("",20,TEXT);episode.setTypeface(Typeface.DEFAULT,Typeface.BOLD);row.addView(episode,new LinearLayout.LayoutParams(0,dp(62),1));TextView meta=text("",14,MUTED);meta.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(meta,new LinearLayout.LayoutParams(dp(500),dp(62)));} boolean selectedRow=p==selected; GradientDrawable background=shape(selectedRow?0xFF17383A:PANEL,dp(8)); if(selectedRow)background.setStroke(dp(2),MINT); row.setBackgroundDrawable(background); JSONObject item=rows.get(p); TextView episodeLabel=(TextView)row.getChildAt(0); episodeLabel.setText(item.optString("episode")+". Bölüm"); episodeLabel.setTextColor(selectedRow?MINT:TEXT); String date=LibraryState.publishedDate(item.optLong("publishedAtMs"),item.optString("publishedAt")); String left=(date.equals("Tarih belirtilmemiş")?"":date+(item.optBoolean("publishedAtEstimated")?" (tahmini)":"")+"  •  ")+item.optString("channelName",item.optString("platform","")); int alternatives=item.optInt("alternativeCount"); TextView meta=(TextView)row.getChildAt(1); meta.setText(left+(alternatives>0?"  •  "+alternatives+" alternatif":"")+"     İZLE  ›"); meta.setTextColor(selectedRow?TEXT:MUTED); return row;}}
}
