/*
 * Plays audio through one shared ExoPlayer and a queue of Biblio.Pista, notifying registered
 * Oyente callbacks after each change. tocar replaces the queue and cargar loads one track. A local
 * path plays at once; a remote one is resolved with StreamInfo on Tube.IO and set on the player
 * from Tube.UI. The pedido counter tags each load, so a resolution that finishes after a newer
 * load or detener is dropped. Track end and playback errors feed back into siguiente, which honors
 * the repeat and shuffle flags.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * Audio-only singleton playback with a real queue.
 */
final class MusicCore {
    static final int REPETIR_NO = 0;
    static final int REPETIR_TODO = 1;
    static final int REPETIR_UNA = 2;

    interface Oyente { void cambio(); }

    /**
     * Single instance for the whole process; it holds only the application context, never the
     * caller's.
     */
    private static MusicCore yo;
    private final Context app;
    final List<Biblio.Pista> cola = new ArrayList<>();
    private final List<Oyente> oyentes = new CopyOnWriteArrayList<>();
    private final Random rnd = new Random();
    private ExoPlayer player;
    private StreamInfo info;
    int idx=-1;
    /**
     * Each cargar and each detener increments this. A background result applies only if its
     * captured value still equals this.
     */
    private int pedido;
    boolean preparando,aleatorio;
    /**
     * Allows each track only one alternate-source attempt after a playback error; reset on every
     * load.
     */
    private boolean probóAlterna;
    int repetir=REPETIR_NO;
    String estado="",origen="";

    private MusicCore(Context c){app=c.getApplicationContext();}
    static synchronized MusicCore get(Context c){if(yo==null)yo=new MusicCore(c);return yo;}
    /**
     * CopyOnWriteArrayList lets a listener call dejar from inside cambio without breaking the loop
     * in avisar. avisar also keeps going if one listener throws.
     */
    void escuchar(Oyente o){if(!oyentes.contains(o))oyentes.add(o);}
    void dejar(Oyente o){oyentes.remove(o);}
    private void avisar(){for(Oyente o:oyentes){try{o.cambio();}catch(Throwable ignored){}}}

    Biblio.Pista actual(){return idx>=0&&idx<cola.size()?cola.get(idx):null;}
    boolean sonando(){return player!=null&&player.getPlayWhenReady()&&player.getPlaybackState()!=Player.STATE_ENDED;}
    long posicion(){return player==null?0:player.getCurrentPosition();}
    /**
     * getDuration reports a negative unset value while the length is unknown; clamping makes
     * callers see 0.
     */
    long duracion(){long d=player==null?0:player.getDuration();return Math.max(0,d);}    
    void irA(long ms){if(player!=null)player.seekTo(ms);}    
    private void crear(){
        if(player!=null)return;
        player=new ExoPlayer.Builder(app).build();
        // The true argument makes the player manage audio focus. Becoming noisy, such as
        // headphones being unplugged, pauses playback.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),true);
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener(){
            @Override public void onPlaybackStateChanged(int state){
                if(state==Player.STATE_ENDED){
                    // Repeat-one replays in place without reloading; otherwise the end is treated
                    // as an automatic skip.
                    if(repetir==REPETIR_UNA){player.seekTo(0);player.setPlayWhenReady(true);}
                    else siguiente(true);
                }
                avisar();
            }
            @Override public void onIsPlayingChanged(boolean playing){avisar();}
            @Override public void onPlayerError(PlaybackException error){
                StreamInfo si=info;
                // The first error on a remote track tries Tube.Fuentes.audioAlt once. A second
                // error, a local track (info is null) or no alternate source shows a message and
                // skips after 1500 ms.
                if(si!=null&&!probóAlterna){
                    probóAlterna=true;
                    MediaSource fallback=Tube.Fuentes.audioAlt(si);
                    if(fallback!=null){
                        player.setMediaSource(fallback);player.prepare();player.setPlayWhenReady(true);
                        return;
                    }
                }
                estado="No se pudo reproducir. Pasando a la siguiente…";avisar();
                // The skip is for this load only: a track chosen meanwhile (pedido moved on) stays.
                final int mi=pedido;Tube.UI.postDelayed(new Runnable(){public void run(){if(mi==pedido)siguiente(true);}},1500);
            }
        });
    }
    void tocar(List<Biblio.Pista> tracks,int index,String source){
        if(tracks==null||tracks.isEmpty())return;
        cola.clear();cola.addAll(tracks);origen=source==null?"":source;
        // index is clamped into the queue: 7 with 5 tracks loads 4, and -2 loads 0.
        cargar(Math.max(0,Math.min(index,cola.size()-1)));
    }    
    private void cargar(int index){
        crear();idx=index;final Biblio.Pista t=cola.get(index);final int mi=++pedido;
        preparando=true;estado="";info=null;probóAlterna=false;
        // Stopping first keeps the previous track from playing while the new one resolves.
        player.stop();avisar();
        if(!t.local.isEmpty()){
            preparando=false;player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(app)).createMediaSource(MediaItem.fromUri(Uri.parse(t.local))));
            player.prepare();player.setPlayWhenReady(true);avisar();return;
        }
        // Only remote tracks are added to the "rec_musica" list.
        Biblio.agregar(app,Biblio.REC_MUSICA,t,60);
        Tube.IO.execute(new Runnable(){public void run(){try{
            final StreamInfo si=StreamInfo.getInfo(ServiceList.YouTube,t.url);
            final MediaSource src=Tube.Fuentes.audio(si);
            // mi != pedido means a newer load or detener has happened, so this result is
            // discarded. player == null also covers a player already released.
            Tube.UI.post(new Runnable(){public void run(){if(mi!=pedido||player==null)return;preparando=false;info=si;if(src==null){estado="Esta canción no se puede reproducir.";avisar();return;}
                player.setMediaSource(src);player.prepare();player.setPlayWhenReady(true);avisar();}});
        }catch(Throwable e){Tube.UI.post(new Runnable(){public void run(){if(mi!=pedido)return;preparando=false;estado="No se pudo preparar. Toca «¿No suena? Actualizar música».";avisar();}});}
        }});
    }
    /**
     * An ended track is rewound so that toggling plays it again.
     */
    void alternarPausa(){if(player==null)return;if(player.getPlaybackState()==Player.STATE_ENDED)player.seekTo(0);player.setPlayWhenReady(!player.getPlayWhenReady());avisar();}
    void siguiente(boolean automatico){
        if(cola.isEmpty())return;int n;
        // Shuffle never picks the current index, so with shuffle on the queue never ends on its
        // own. With one track it falls through to sequential order.
        if(aleatorio&&cola.size()>1){do n=rnd.nextInt(cola.size());while(n==idx);}
        else{n=idx+1;if(n>=cola.size()){if(automatico&&repetir==REPETIR_NO){avisar();return;}n=0;}}
        cargar(n);
    }
    /**
     * More than 4 seconds in, this restarts the current track. Otherwise it loads the previous
     * one, wrapping from index 0 to the last index.
     */
    void anterior(){if(cola.isEmpty())return;if(posicion()>4000){irA(0);return;}int n=idx;if(n-1<0)n=cola.size();cargar(n-1);}
    /**
     * Bumping pedido first voids any pending resolution before the player and queue are cleared.
     */
    void detener(){pedido++;if(player!=null)try{player.release();}catch(Throwable ignored){}player=null;cola.clear();idx=-1;avisar();}
}
