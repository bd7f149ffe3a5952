package com.garrovo.v3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

import java.lang.reflect.Constructor;

/**
 * Loads the HLS engine by reflection; without it the legacy MediaPlayer audio takes its place, which
 * opens a ready audio URL directly. Should neither start, engine stays null and every call falls
 * back or does nothing.
 */
final class NativeHlsAudio {
    private final Activity activity;
    private NativePlaybackControls engine;

    NativeHlsAudio(VideoView video,MediaPlayer player,String audioSource,String subtitleSource,String readyAudio){
        activity=(Activity)video.getContext();
        try{
            Class<?> type=Class.forName("com.garrovo.v3.HlsAudioEngine");
            Constructor<?> constructor=type.getConstructor(VideoView.class,MediaPlayer.class,String.class,String.class);
            engine=(NativePlaybackControls)constructor.newInstance(video,player,audioSource,subtitleSource);
        }catch(Exception e){
            Log.e("MaraNativeAudio","audio compatibility unavailable",e);
            try{engine=new LegacyHlsAudio(video,player,audioSource,subtitleSource,readyAudio);}
            catch(Exception legacy){Log.e("MaraNativeAudio","legacy audio unavailable",legacy);}
        }
    }

    void beginSeek(){if(engine!=null)engine.beginSeek();}
    void endSeek(){if(engine!=null)engine.endSeek();}

    /**
     * Without the engine, audio selection shows an informational dialog instead.
     */
    void showAudio(){
        if(engine!=null)engine.showAudio();
        else ChoiceDialog.message(activity,"Ses dili","Android 4.0.3 sürümünde cihazın yerleşik ses parçası kullanılır.");
    }

    void showSubtitles(){
        if(engine!=null)engine.showSubtitles();
        else ChoiceDialog.message(activity,"Altyazı","Android 4.0.3 sürümünde altyazı desteği cihazın yerleşik oynatıcısına bağlıdır.");
    }

    /**
     * Runs the engine's shutdown once; later calls return early because engine is cleared.
     */
    void close(){
        if(engine==null)return;
        engine.run();
        engine=null;
    }
}
