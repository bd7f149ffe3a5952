/*
 * Gathers seek presses from keys, the player bar and MediaController's ffwd/rew buttons into a
 * SeekPolicy.Session, shows the target time, and issues one seekTo after 300 ms without new input.
 * While that seek is outstanding, new presses build on the committed target. They are committed
 * when the player reports the seek complete, and an 8 s timeout resets everything if it never
 * does. NativeHlsAudio gets beginSeek before each seek and endSeek once seeking settles.
 */
package com.garrovo.v3;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

final class NativeSeekController {
    private final VideoView video;
    private final MediaPlayer player;
    private final NativeHlsAudio audio;
    private final TextView preview;
    private final Handler handler=new Handler();
    private final SeekPolicy.Session session=new SeekPolicy.Session();
    /**
     * True from seekTo until seek-complete or timeout, so only one seekTo is outstanding.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Base position for presses made while busy, so they extend the seek in flight instead of the
     * reported position.
     */
    private long committedTarget;

    NativeSeekController(VideoView target,MediaPlayer media,NativeHlsAudio hlsAudio,TextView label){
        video=target; player=media; audio=hlsAudio; preview=label;
        media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
            @Override public void onSeekComplete(MediaPlayer completed){
                // Completions arriving while not busy, such as after a timeout, are ignored.
                // Presses pending at completion are committed at once, chaining the seeks.
                if(closed||!busy)return;
                handler.removeCallbacks(timeout); busy=false;
                if(session.hasPending())commit.run();
                else{preview.setVisibility(View.GONE); if(audio!=null)audio.endSeek();}
            }
        });
    }

    /**
     * Returns true for all four seek keys, up events included, so they are consumed. Only
     * ACTION_DOWN adds, with held time taken as eventTime minus downTime.
     */
    boolean key(int code,KeyEvent event){
        int direction;
        if(code==KeyEvent.KEYCODE_DPAD_RIGHT||code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            direction=1;
        else if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_MEDIA_REWIND)
            direction=-1;
        else return false;
        if(event.getAction()==KeyEvent.ACTION_DOWN)add(direction,event.getEventTime()-event.getDownTime(),
        event.getRepeatCount()>0,event.getEventTime());
        return true;
    }

    void step(int direction){
        add(direction,0,false,SystemClock.uptimeMillis());
    }

    private void add(int direction,long held,boolean repeat,long now){
        // An unknown or zero duration disables seeking.
        if(closed||video.getDuration()<=0)return;
        if(!session.add(Build.VERSION.SDK_INT,direction,held,repeat,now,
        busy?committedTarget:video.getCurrentPosition(),video.getDuration()))return;
        long seconds=session.position()/1000;
        preview.setText("Sarılıyor → "+String.format(Locale.US,"%d:%02d:%02d",
        seconds/3600,(seconds/60)%60,seconds%60));
        preview.setVisibility(View.VISIBLE);
        // Each accepted press pushes the commit 300 ms later. Three presses 100 ms apart commit
        // once, 300 ms after the last.
        handler.removeCallbacks(commit); handler.postDelayed(commit,300);
    }

    private final Runnable commit=new Runnable(){@Override public void run(){
        // Presses arriving while busy stay pending until onSeekComplete.
        if(closed||busy||!session.hasPending())return;
        busy=true; if(audio!=null)audio.beginSeek();
        // Clamped to int for VideoView.seekTo(int).
        int target=(int)Math.min(Integer.MAX_VALUE,session.take());
        committedTarget=target;
        Log.i("MaraNativeSeek","commit="+target);
        // If seekTo throws IllegalStateException, the timeout runs at once and resets state.
        try{video.seekTo(target); handler.postDelayed(timeout,8000);}
        catch(IllegalStateException e){timeout.run();}
    }};

    private final Runnable timeout=new Runnable(){@Override public void run(){
        // Clearing the session discards any presses still pending.
        if(closed)return; busy=false; session.clear(); preview.setVisibility(View.GONE);
        if(audio!=null)audio.endSeek();
        Log.w("MaraNativeSeek","firmware seek completion timed out");
    }};

    /** Adds the same policy to the visible Android MediaController seek buttons. */
    void bindButtons(MediaController controller){
        bind(controller,"ffwd",1);
        bind(controller,"rew",-1);
    }

    private void bind(MediaController controller,String name,final int direction){
        // Looks the id up by name among the platform's own resources; a zero id or missing view
        // leaves the button untouched.
        int id=controller.getResources().getIdentifier(name,"id","android");
        View button=id==0?null:controller.findViewById(id);
        if(button==null)return;
        button.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            add(direction,0,false,SystemClock.uptimeMillis());
        }});
        button.setOnKeyListener(new View.OnKeyListener(){@Override public boolean onKey(
            View v,int code,KeyEvent event){
            if(code!=KeyEvent.KEYCODE_DPAD_CENTER&&code!=KeyEvent.KEYCODE_ENTER)return false;
            if(event.getAction()==KeyEvent.ACTION_DOWN)
                add(direction,event.getEventTime()-event.getDownTime(),
                event.getRepeatCount()>0,event.getEventTime());
            return true;
        }});
    }

    void close(){
        closed=true; handler.removeCallbacksAndMessages(null); session.clear();
        // The closed flag plus the removed listener keep late callbacks from touching a closed
        // controller.
        player.setOnSeekCompleteListener(null); preview.setVisibility(View.GONE);
    }
}
