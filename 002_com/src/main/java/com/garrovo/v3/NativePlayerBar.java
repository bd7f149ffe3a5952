/*
 * An on-screen control bar laid over a VideoView. It shows the title, a position clock, a progress
 * bar, a row of focusable buttons and a key hint. The host passes keys to key(). DPAD down opens
 * the bar with Play focused. While the bar holds focus, left and right move between buttons;
 * otherwise they go to NativeSeekController. Each show() restarts a 5 s auto-hide, and a 500 ms
 * tick refreshes the display while the bar is visible. close() must be called to end that tick
 * loop; after it, show() does nothing.
 */
package com.garrovo.v3;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Locale;

final class NativePlayerBar extends LinearLayout {
    private final VideoView video;
    private final NativeSeekController seek;
    private final TextView position;
    private final TextView play;
    private final ProgressBar progress;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the bar must be built
     * on the UI thread.
     */
    private final Handler handler=new Handler();
    /**
     * Insertion order is the left-to-right order that key() steps through by index.
     */
    private final ArrayList<TextView> buttons=new ArrayList<TextView>();
    private boolean closed;
    private final Runnable hide=new Runnable(){@Override public void run(){hide();}};
    /**
     * Reschedules itself every 500 ms until closed is set. It refreshes only while the bar is
     * visible, so a hidden bar costs one check per tick.
     */
    private final Runnable tick=new Runnable(){@Override public void run(){
        if(closed)return; if(getVisibility()==VISIBLE)refresh(); handler.postDelayed(this,500);
    }};

    NativePlayerBar(Context context,final VideoView target,NativeSeekController seekController,
    final NativeHlsAudio audio,String title){
        super(context); video=target; seek=seekController; setOrientation(VERTICAL);
        setPadding(24,16,24,16);
        setBackgroundDrawable(new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xE6142033,0xF5060C16}));
        TextView heading=label(title,20); heading.setSingleLine(true); addView(heading);
        position=label("",16); addView(position);
        progress=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 makes progress per-mille; -1 is MATCH_PARENT width, with an 8 px
        // height.
        progress.setMax(1000); addView(progress,new LayoutParams(-1,8));
        LinearLayout footer=new LinearLayout(context); footer.setGravity(Gravity.CENTER);
        footer.setPadding(0,12,0,8); addView(footer);
        seekButton(footer,"\u221210 sn",-1);
        play=button(footer,"Duraklat",new Runnable(){@Override public void run(){
            if(target.isPlaying())target.pause(); else target.start(); refresh();
        }});
        seekButton(footer,"+10 sn",1);
        button(footer,"Ses dili",new Runnable(){@Override public void run(){if(audio!=null)audio.showAudio();}});
        button(footer,"Altyazı",new Runnable(){@Override public void run(){if(audio!=null)audio.showSubtitles();}});
        addView(label("← → Sar   ·   ↓ Düğmeler   ·   OK Oynat / duraklat   ·   MENU Ayarlar",14));
        // Starts the tick loop and shows the bar without taking focus, which also arms the first
        // auto-hide.
        handler.post(tick); show(false);
    }

    private TextView label(String text,int size){
        TextView value=new TextView(getContext()); value.setText(text); value.setTextSize(size);
        value.setTextColor(0xFFFFFFFF); value.setPadding(0,3,0,3); return value;
    }

    /**
     * Zero width with weight 1 shares the row equally among buttons. Clicking or gaining focus
     * both call show(false), so any interaction pushes the hide back another 5 s.
     */
    private TextView button(LinearLayout parent,String label,final Runnable action){
        TextView value=label(label,18); value.setGravity(Gravity.CENTER);
        value.setFocusable(true); value.setClickable(true); value.setPadding(12,12,12,12);
        StateListDrawable background=
        new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},fill(0xFF167E9B));
        background.addState(new int[]{android.R.attr.state_pressed},fill(0xFF167E9B));
        background.addState(new int[]{},fill(0xFF243249));
        value.setBackgroundDrawable(background);
        LayoutParams params=new LayoutParams(0,56,1); params.setMargins(5,0,5,0);
        parent.addView(value,params);
        buttons.add(value);
        value.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            action.run(); show(false);
        }});
        value.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override public void onFocusChange(View v, boolean focused){if(focused)show(false);}
        });
        return value;
    }

    private GradientDrawable fill(int color){
        GradientDrawable drawable=
        new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(10); return drawable;
    }

    /**
     * A click steps once. OK held on the button goes to seek.key with the media fast-forward or
     * rewind code, carrying the event's hold time and repeat count so the policy can speed up.
     * Returning true keeps the default click from firing as well.
     */
    private void seekButton(LinearLayout parent,String label,final int direction){
        TextView value=button(parent,label,new Runnable(){@Override public void run(){
            seek.step(direction);
        }});
        value.setOnKeyListener(new View.OnKeyListener(){@Override public boolean onKey(
            View view,int keyCode,KeyEvent event){
            if(keyCode!=KeyEvent.KEYCODE_DPAD_CENTER&&keyCode!=KeyEvent.KEYCODE_ENTER)return false;
            seek.key(direction>0?KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:KeyEvent.KEYCODE_MEDIA_REWIND,event);
            show(false); return true;
        }});
    }

    boolean key(int code,KeyEvent event){
        if(code==KeyEvent.KEYCODE_DPAD_DOWN){
            // Only the first down shows the bar; repeats and the up event are still consumed.
            if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)show(true);
            return true;
        }
        if(getVisibility()==VISIBLE&&hasFocus()){
            if(code==KeyEvent.KEYCODE_DPAD_UP){if(event.getAction()==KeyEvent.ACTION_DOWN)hide();return true;}
            if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
                    // indexOf gives -1 when focus is outside the buttons, which then clamps to 0.
                    // From the last button (index 4), RIGHT gives min(4, 5) = 4 and stays put.
                    int index=buttons.indexOf(findFocus());
                    index=Math.max(0,Math.min(buttons.size()-1,index+(code==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)));
                    buttons.get(index).requestFocus(); show(false);
                } return true;
            }
            if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){
                // Sends OK to the focused button so its own key or click handling runs; the check
                // against this prevents dispatching back to the bar itself.
                View current=findFocus(); if(current!=null&&current!=this)current.dispatchKeyEvent(event);
                show(false); return true;
            }
        }
        // With the bar unfocused, arrows and media keys seek directly. Up events also go through,
        // but the controller acts only on ACTION_DOWN.
        if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT||
        code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||code==KeyEvent.KEYCODE_MEDIA_REWIND){
            show(false); return seek.key(code,event);
        }
        return false;
    }

    void show(boolean focusPlay){
        if(closed)return;
        setVisibility(VISIBLE); refresh(); if(focusPlay)play.requestFocus();
        // Removing first keeps only one hide pending.
        handler.removeCallbacks(hide); handler.postDelayed(hide,5000);
    }

    private void hide(){
        // Focus is read before GONE, since hiding drops it, and is handed back to the video only
        // if the bar had it.
        boolean focused=hasFocus(); setVisibility(GONE); if(focused)video.requestFocus();
    }

    private void refresh(){
        long current=video.getCurrentPosition(); long total=video.getDuration();
        position.setText(clock(current)+"  /  "+(total>0?clock(total):"--:--"));
        // Per-mille in long arithmetic, capped at 1000: 30000 ms of 120000 gives 250.
        progress.setProgress(total>0?(int)Math.min(1000,(current*1000)/total):0);
        if(play!=null)play.setText(video.isPlaying()?"Duraklat":"Oynat");
    }

    private static String clock(long milliseconds){
        // Negative input clamps to 0; 3725000 ms gives 3725 s and "1:02:05".
        long seconds=Math.max(0,milliseconds)/1000;
        return String.format(Locale.US,"%d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60);
    }

    void close(){
        // Drops both tick and any pending hide. The view is detached only when its parent is a
        // FrameLayout.
        closed=true; handler.removeCallbacksAndMessages(null);
        if(getParent() instanceof FrameLayout)((FrameLayout)getParent()).removeView(this);
    }
}
