/*
 * Runs a foreground media service that plays one track at a time through MediaPlayer and publishes
 * it to the system through a MediaSession and a media-style notification. Start intents and
 * session callbacks both lead into load, resume, pause, next and stopPlayback. load builds a fresh
 * player, and the prepareAsync callback is what first calls resume. State changes call update,
 * which republishes the session state and the notification. Shuffle and repeat persist in the
 * "playback" preferences, and an account check on start and resume stops playback if the stored
 * account changed.
 */
package com.echo.music.purple;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

public class PlaybackService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is running.
     */
    public static PlaybackService active;
    public MediaPlayer player;
    public JSONObject current;
    /**
     * prepared is true only between the player's onPrepared callback and the next releasePlayer,
     * and every player query checks it first.
     */
    public boolean prepared = false, shuffle = false;
    /**
     * 0 stops at the end of the list, 1 wraps around the list, 2 loops the current track;
     * cycleRepeat steps through them in that order.
     */
    public int repeat = 0;
    /**
     * User-facing message from the last load or playback error; load resets it to empty when it
     * starts a new track.
     */
    public String failure = "";
    /**
     * Both hold track URIs; history only gets the outgoing track on forward moves and is only read
     * by shuffled previous.
     */
    private ArrayList<String> queue = new ArrayList<>(), history = new ArrayList<>();
    private AudioManager audio;
    private AudioFocusRequest focus;
    private MediaSession session;
    private boolean resumeAfterFocus = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable expiry;
    /**
     * Pauses and drops audio focus but leaves the service and the loaded track in place, so
     * playback can be resumed later.
     */
    private Runnable sleepTimer = () -> { timerDeadline = 0; pause(); audio.abandonAudioFocusRequest(focus); };
    /**
     * Reschedules itself every 60 seconds; onDestroy removes it along with every other handler
     * callback.
     */
    private Runnable accessPoll = new Runnable() { public void run() { AccessCheck.check(PlaybackService.this); handler.postDelayed(this, 60000); } };
    private Random random = new Random(); public long timerDeadline = 0;
    /**
     * The deadline uses elapsedRealtime, so device sleep is counted: 15 minutes gives now + 900000
     * ms. Zero or a negative value cancels the timer.
     */
    public void setTimer(int minutes) { handler.removeCallbacks(sleepTimer); timerDeadline = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60000L : 0; if (minutes > 0) handler.postDelayed(sleepTimer, minutes * 60000L); }
    private String accountId;

    @Override public void onCreate() { super.onCreate(); handler.post(accessPoll); active = this; accountId = AuthStore.account(this); JSONObject authentication = AuthStore.session(this); expiry = () -> stopPlayback();
        // If the session lacks "expires", optLong gives 0, so the delay would be negative; max
        // clamps it to 1 ms and playback stops at once.
        if (authentication != null) handler.postDelayed(expiry, Math.max(1L, authentication.optLong("expires") - System.currentTimeMillis()));
        SharedPreferences preferences = getSharedPreferences("playback", MODE_PRIVATE); shuffle = preferences.getBoolean("shuffle", false); repeat = preferences.getInt("repeat", 0); audio = (AudioManager)getSystemService(AUDIO_SERVICE);
        // A duckable loss drops the volume to 20%. Any other loss (negative code) pauses, and
        // playback resumes on regain only if it was playing and the loss was transient. Gain
        // restores full volume and resumes once.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(change -> { if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { if (player != null) player.setVolume(.2f, .2f); } else if (change < 0) { resumeAfterFocus = playing() && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; pause(); } else if (change == AudioManager.AUDIOFOCUS_GAIN) { if (player != null) player.setVolume(1, 1); if (resumeAfterFocus) { resumeAfterFocus = false; resume(); } } }).build();
        NotificationChannel channel = new NotificationChannel("music", "Music playback", NotificationManager.IMPORTANCE_LOW); channel.setSound(null, null); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Session buttons map onto the same methods as the intent actions, so lock-screen and
        // notification controls behave alike.
        session = new MediaSession(this, "EchoMusic"); session.setCallback(new MediaSession.Callback() { public void onPlay(){resume();} public void onPause(){pause();} public void onStop(){stopPlayback();} public void onSkipToNext(){next(1,false);} public void onSkipToPrevious(){next(-1,false);} public void onSeekTo(long position){seek((int)position);} }); session.setActive(true);
    }

    /**
     * A changed or missing account, or a null intent from a system restart, ends the service
     * instead of playing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { if (accountId == null || !accountId.equals(AuthStore.account(this))) { stopSelf(); return START_NOT_STICKY; } if (intent == null) { stopSelf(); return START_NOT_STICKY; } String action = intent.getAction();
        // startForeground runs before load so the service is in the foreground before asynchronous
        // preparation begins. The queue is replaced only when the intent carries one.
        if ("play".equals(action)) { startForeground(1, notification()); String[] incoming = intent.getStringArrayExtra("queue"); if (incoming != null) queue = new ArrayList<>(Arrays.asList(incoming)); load(intent.getStringExtra("uri"), false); }
        else if ("resume".equals(action)) { startForeground(1, notification()); resume(); } else if ("pause".equals(action)) pause(); else if ("next".equals(action)) next(1,false); else if ("previous".equals(action)) next(-1,false); else if ("stop".equals(action)) stopPlayback(); return START_NOT_STICKY; }

    /**
     * An unknown URI stops the whole service with a message. When push is true, the outgoing track
     * goes to history. The old player is released before the new one is made, so at most one
     * player exists.
     */
    void load(String uri, boolean push) { JSONObject song = MusicStore.find(this, uri);
        if (song == null) { failure = "This song is no longer in your library."; stopPlayback(); return; }
        if (push && current != null) history.add(current.optString("uri")); releasePlayer(); current = song; prepared = false; failure = "";
        player = new MediaPlayer();
        // onPrepared ignores callbacks from a player that has since been replaced. The error
        // listener returns true, so MediaPlayer does not also fire the completion listener and
        // skip ahead.
        try { player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); player.setDataSource(this, Uri.parse(uri)); player.setOnPreparedListener(loaded -> { if (loaded != player) return; prepared = true; metadata(); resume(); }); player.setOnCompletionListener(done -> { if (repeat == 2) { done.seekTo(0); resume(); } else next(1, true); }); player.setOnErrorListener((broken,a,b)->{ failure = "Cannot play this file. Try MP3, WAV or M4A audio."; releasePlayer(); update(); return true; }); player.prepareAsync(); update(); }
        catch (Exception fault) { failure = "File unavailable. Add it again from your phone."; releasePlayer(); update(); }
    }

    /**
     * Any exception from the player reads as not playing, and in the next two methods as 0.
     */
    public boolean playing(){ try { return prepared && player != null && player.isPlaying(); } catch(Exception ignore) { return false; } }
    public int duration(){ try { return prepared && player != null ? player.getDuration() : 0; } catch(Exception ignore) { return 0; } }
    public int position(){ try { return prepared && player != null ? player.getCurrentPosition() : 0; } catch(Exception ignore) { return 0; } }
    /**
     * The target is clamped to the track: -500 becomes 0, and anything past the end becomes
     * duration().
     */
    public void seek(int milliseconds){ if (prepared && player != null) { player.seekTo(Math.max(0, Math.min(duration(), milliseconds))); update(); } }
    /**
     * The account is rechecked here too, since focus regain and session callbacks can resume
     * playback without going through onStartCommand.
     */
    public void resume(){ if(accountId==null||!accountId.equals(AuthStore.account(this))){ stopPlayback(); return; }
        // Playback starts only when the track is prepared and focus is granted immediately;
        // otherwise the call does nothing.
        if(prepared&&player!=null&&audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){ try{ player.start(); update(); }catch(Exception e){ failure="Playback could not start."; } } }
    public void pause(){ if(playing())player.pause(); update(); }

    /**
     * The play order is the queue filtered to songs still in the library; if none remain, it falls
     * back to the whole library.
     */
    public void next(int direction,boolean completed){ ArrayList<String> order=new ArrayList<>(); for(String uri:queue) if(MusicStore.find(this,uri)!=null) order.add(uri);
        if(order.isEmpty()) for(JSONObject track:MusicStore.songs(this)) order.add(track.optString("uri"));
        if(order.isEmpty()){ stopPlayback(); return; }
        // Previous more than 3 seconds into a track restarts it: at 4500 ms it seeks to 0 instead
        // of changing track.
        if(direction<0&&position()>3000){ seek(0); return; }
        // Shuffled previous pops history; if that song has since gone, it falls through to a
        // linear step back.
        if(direction<0&&shuffle&&!history.isEmpty()){ String previous=history.remove(history.size()-1); if(MusicStore.find(this,previous)!=null){ load(previous,false); return; } }
        // The index is -1 if nothing is loaded or the current track left the order; forward then
        // goes to 0, and backward with 5 tracks to (-1-1+5)%5 = 3.
        int index=current==null?-1:order.indexOf(current.optString("uri"));
        // When the last track ends naturally with repeat off and no shuffle, playback pauses at
        // its start instead of wrapping.
        if(completed&&!shuffle&&index==order.size()-1&&repeat==0){ pause(); seek(0); return; }
        // Shuffle forward draws until the pick differs from the current index, which needs more
        // than one track to end. The other cases wrap: with 4 tracks, index 3 forward gives 0, and
        // index 0 back gives 3.
        int to;
        if(shuffle&&direction>0&&order.size()>1){ do{ to=random.nextInt(order.size()); }while(to==index); }
        else to=(index+direction+order.size())%order.size();
        load(order.get(to),direction>0); }

    public void setShuffle(boolean value){ shuffle=value; getSharedPreferences("playback",MODE_PRIVATE).edit().putBoolean("shuffle",value).apply(); }
    public void cycleRepeat(){ repeat=(repeat+1)%3; getSharedPreferences("playback",MODE_PRIVATE).edit().putInt("repeat",repeat).apply(); }
    /**
     * Called from onPrepared, so duration() is already valid.
     */
    void metadata(){ if(current!=null) session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,current.optString("title")).putString(MediaMetadata.METADATA_KEY_ARTIST,"CMT").putLong(MediaMetadata.METADATA_KEY_DURATION,duration()).build()); }
    /**
     * Speed is 1 while playing and 0 otherwise, so controllers can extrapolate the position. The
     * notification is reposted only while a track is loaded.
     */
    void update(){ if(session==null) return; session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP|PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO).setState(playing()?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED,position(),playing()?1f:0f).build()); if(current!=null)((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1,notification()); }
    /**
     * Using the action's hash as the request code keeps one PendingIntent per action; a shared
     * code would make FLAG_UPDATE_CURRENT overwrite the others.
     */
    PendingIntent command(String action){ return PendingIntent.getService(this,action.hashCode(),new Intent(this,PlaybackService.class).setAction(action),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); }

    Notification notification(){ PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // Ongoing only while playing, so a paused notification can be swiped away. The compact
        // view shows previous, play/pause and next.
        return new Notification.Builder(this,"music").setSmallIcon(R.drawable.ic_play).setContentTitle(current==null?"CMT":current.optString("title")).setContentText(prepared?"Your music, your space":"Loading audio…").setContentIntent(open).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT).setOngoing(playing()).addAction(android.R.drawable.ic_media_previous,"Previous",command("previous")).addAction(playing()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing()?"Pause":"Play",command(playing()?"pause":"resume")).addAction(android.R.drawable.ic_media_next,"Next",command("next")).addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop",command("stop")).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)).build(); }

    /**
     * prepared is cleared first so the guarded getters never touch a released player.
     */
    void releasePlayer(){ prepared=false; if(player!=null){ player.release(); player=null; } }
    /**
     * Cancels the sleep timer, frees the player and focus, removes the notification and stops the
     * service; the session is released later in onDestroy.
     */
    public void stopPlayback(){
        handler.removeCallbacks(sleepTimer);
        timerDeadline=0;
        releasePlayer();
        current=null;
        audio.abandonAudioFocusRequest(focus);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
    @Override public IBinder onBind(Intent intent){ return null; }
    /**
     * Passing null removes the access poll, the expiry and the sleep timer together.
     */
    @Override public void onDestroy(){ handler.removeCallbacksAndMessages(null); releasePlayer(); audio.abandonAudioFocusRequest(focus); session.release(); active=null; super.onDestroy(); }
}
