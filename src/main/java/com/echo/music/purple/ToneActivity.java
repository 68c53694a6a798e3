/*
 * Shows a tone player that derives four notes from a base frequency and streams them to the left
 * ear, right ear or both. onCreate builds every view in code. The frequency field goes through
 * apply(), which validates it and refreshes the derived list and history, and Dial taps call
 * start() or stop(). start() opens a streaming AudioTrack and a worker thread that fills blocks
 * from ToneSequence until playing is cleared or the track is replaced; stop() clears both and
 * releases the old track. A tick repeated every 500 ms on the main handler checks the session,
 * updates the elapsed clock and enforces the timer.
 */
package com.echo.music.purple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ToneActivity extends Activity {
    final int orange = Color.rgb(255, 133, 0);
    /**
     * The handler runs on the main looper, so the tick and the worker's error callback both touch
     * views on the UI thread.
     */
    TextView status, list, elapsed; EditText frequency; Dial dial; Handler handler = new Handler(Looper.getMainLooper());
    /**
     * playing, hz, channel and gain are volatile because the worker thread reads them while the UI
     * thread writes them. Channel 1 is left, 2 right and 0 both, matching the status labels and
     * the side silenced in ToneSequence.fill.
     */
    AudioTrack track; Thread worker; volatile boolean playing; volatile double hz = 4650; volatile int channel = 0;
    /**
     * started and deadline are elapsedRealtime values in milliseconds, and deadline 0 means no
     * limit. history keeps recent base frequencies, newest first. The initial gain of .03 equals
     * what the volume bar gives at its starting progress of 15.
     */
    int minutes = 0; long deadline, started; ArrayList<Integer> history = new ArrayList<>(); volatile float gain = .03f;
    /**
     * Converts dp to whole pixels by truncation, e.g. 16 at density 2.0 gives 32.
     */
    int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density); }
    TextView text(String s,int sp,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }

    /**
     * Reschedules itself every 500 ms from onCreate until onDestroy removes all callbacks, or
     * until the session check ends the loop by returning before the repost.
     */
    Runnable tick = new Runnable(){ @Override public void run(){
        if(AuthStore.session(ToneActivity.this)==null){ stop(); startActivity(new Intent(ToneActivity.this,LoginActivity.class)); finish(); return; }
        AccessCheck.check(ToneActivity.this);
        // Elapsed time counts from started, e.g. 125000 ms gives 125 s, shown as 02:05.
        if(playing){ long now=SystemClock.elapsedRealtime(), seconds=(now-started)/1000; elapsed.setText(String.format(Locale.US,"%02d:%02d",seconds/60,seconds%60));
            // The deadline is checked only on ticks, so playback can end up to about half a second
            // after it.
            if(deadline>0 && now>=deadline){ stop(); status.setText("Timer finished."); }
        } handler.postDelayed(this,500); }};

    @Override public void onCreate(Bundle b){ super.onCreate(b);
        // Without a session the activity leaves before building views, so tick is never posted.
        if(AuthStore.session(this)==null){ startActivity(new Intent(this,LoginActivity.class)); finish(); return; }
        getWindow().setStatusBarColor(Color.rgb(32,32,32)); getWindow().setNavigationBarColor(Color.rgb(32,32,32));
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(238,238,238)); setContentView(root);
        // Pads the root by the system bar insets so the header and footer stay clear of the status
        // and navigation bars.
        root.setOnApplyWindowInsetsListener((v,insets)->{ v.setPadding(0,insets.getSystemWindowInsetTop(),0,insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout top=new LinearLayout(this); top.setPadding(dp(16),dp(8),dp(12),dp(8)); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(Color.rgb(32,32,32));
        TextView title=text("CMT",22,Color.WHITE); title.setLetterSpacing(.2f); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button files=new Button(this); files.setText("Music files"); files.setAllCaps(false); top.addView(files);
        // Playback is stopped before the file list opens.
        files.setOnClickListener(v->{ stop(); startActivity(new Intent(this,MainActivity.class)); }); root.addView(top);
        TextView key=text("TONAL MUSIC",17,Color.rgb(45,104,67)); key.setPadding(dp(16),dp(12),dp(16),dp(10)); root.addView(key);
        LinearLayout freqRow=new LinearLayout(this); freqRow.setPadding(dp(12),0,dp(12),0); freqRow.setGravity(Gravity.CENTER_VERTICAL); freqRow.addView(text("Set Frequency",14,Color.DKGRAY));
        // Number input keeps the field to digits, but it can still be empty or too long for an
        // int, which apply() reports as an error.
        frequency=new EditText(this); frequency.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); frequency.setSingleLine(); frequency.setText("4650"); frequency.setTextSize(19);
        freqRow.addView(frequency,new LinearLayout.LayoutParams(0,dp(48),1)); freqRow.addView(text("Hz",14,Color.DKGRAY));
        Button confirm=new Button(this); confirm.setText("✓"); confirm.setTextColor(Color.rgb(0,125,48)); freqRow.addView(confirm,new LinearLayout.LayoutParams(dp(55),dp(48)));
        // Confirm only validates and applies the frequency; playback starts from the dial.
        confirm.setOnClickListener(v->apply()); root.addView(freqRow);

        LinearLayout durationRow=new LinearLayout(this); durationRow.setPadding(dp(12),0,dp(12),0); durationRow.setGravity(Gravity.CENTER_VERTICAL); durationRow.addView(text("Set Timer",14,Color.DKGRAY));
        Spinner duration=new Spinner(this); durationRow.addView(duration,new LinearLayout.LayoutParams(0,dp(44),1));
        duration.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"No limit","1 minute","3 minutes","5 minutes","10 minutes","15 minutes","20 minutes","25 minutes","30 minutes","40 minutes","50 minutes","60 minutes"}));
        // Positions map to the minute array in label order, e.g. position 2 gives 3 minutes,
        // 180000 ms. While playing, a new choice resets the deadline from now, not from when
        // playback started.
        duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){minutes=new int[]{0,1,3,5,10,15,20,25,30,40,50,60}[pos]; if(playing) deadline=minutes==0?0:SystemClock.elapsedRealtime()+minutes*60000L;} public void onNothingSelected(AdapterView<?> p){}}); root.addView(durationRow);
        status=text("Enter a frequency, then choose an ear.",13,Color.DKGRAY); status.setGravity(Gravity.CENTER);
        // The track passed is null whenever playback is stopped, since stop() clears it.
        status.setOnClickListener(v->AudioOutputDetails.show(this,track,channel));
        status.setContentDescription("Playback status. Tap for audio output details");
        root.addView(status);

        dial=new Dial(); root.addView(dial,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout vol=new LinearLayout(this); vol.setPadding(dp(12),0,dp(12),0); vol.setGravity(Gravity.CENTER_VERTICAL); vol.addView(text("Volume",13,Color.DKGRAY));
        SeekBar loud=new SeekBar(this); loud.setMax(100); loud.setProgress(15); vol.addView(loud,new LinearLayout.LayoutParams(0,dp(40),1));
        // Progress 0 to 100 maps to gain 0 to 0.2, e.g. 15 gives .03. The worker reads gain for
        // each block, so changes are heard while playing.
        loud.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){gain=p/100f*.2f;} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}}); root.addView(vol);

        LinearLayout foot=new LinearLayout(this); foot.setOrientation(LinearLayout.VERTICAL); foot.setPadding(dp(12),dp(7),dp(12),dp(10)); foot.setBackgroundColor(orange);
        LinearLayout labels=new LinearLayout(this); labels.addView(text("Frequencies in Hz",15,Color.WHITE),new LinearLayout.LayoutParams(0,-2,1)); labels.addView(text("Elapsed Time",15,Color.WHITE)); foot.addView(labels);
        // The starting list is ToneSequence.frequencies(4650), matching the default field value.
        LinearLayout values=new LinearLayout(this); list=text("3549 Hz\n4177 Hz\n5120 Hz\n6513 Hz",15,Color.WHITE); values.addView(list,new LinearLayout.LayoutParams(0,-2,1)); elapsed=text("00:00",20,Color.WHITE); values.addView(elapsed); foot.addView(values); root.addView(foot);
        // Choosing a recent frequency puts it in the field and runs apply(), which moves it to the
        // front of history.
        history.add(4650); list.setOnClickListener(v->{String[] items=new String[history.size()]; for(int i=0;i<items.length;i++)items[i]=history.get(i)+" Hz"; new AlertDialog.Builder(this).setTitle("Recent frequencies").setItems(items,(d,i)->{frequency.setText(""+history.get(i)); apply();}).show();});
        handler.post(tick);
    }

    /**
     * Accepts 84 to 14317 Hz, which keeps every derived note inside ToneSequence's 20–20000 Hz
     * check: 84 gives a lowest note of 20 Hz and 14317 a highest of 19998 Hz. A valid value stops
     * any playback, since the worker reads hz only at start. history.remove gets the boxed value
     * so it removes by value, not by index; the value then goes to the front and the list is cut
     * to four.
     */
    boolean apply(){ int v; try{v=Integer.parseInt(frequency.getText().toString());}catch(Exception e){frequency.setError("Enter frequency in Hz");return false;} if(v<84||v>14317){frequency.setError("Use a base frequency of 84–14317 Hz"); return false;} if(playing)stop(); hz=v; history.remove((Integer)v); history.add(0,v); if(history.size()>4)history.remove(4); String out=""; for(double f:ToneSequence.frequencies(v)) out+=(int)f+" Hz\n"; list.setText(out.trim()); status.setText(v+" Hz · "+(playing?(channel==1?"Left ear":channel==2?"Right ear":"Both ears"):"Ready")); return true;}
    /**
     * apply() runs first so bad input blocks playback. The buffer is at least 8192 bytes, which is
     * 2048 stereo 16-bit frames; each worker block of 1024 shorts is 512 frames.
     */
    void start(int c){ if(!apply())return; stop(); channel=c; int min=Math.max(AudioTrack.getMinBufferSize(ToneSequence.RATE,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT),8192);
        // An uninitialized track throws into the catch, as does any failure building, configuring
        // or starting it, and the catch calls stop() to release whatever was created. The deadline
        // counts from started, e.g. 5 minutes gives started + 300000. The worker uses the captured
        // c, not the channel field.
        try{ track=new AudioTrack.Builder().setAudioAttributes(StereoOutput.attributes()).setAudioFormat(new AudioFormat.Builder().setSampleRate(ToneSequence.RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(min).setTransferMode(AudioTrack.MODE_STREAM).build();
            // The worker keeps only the track it was started with. It exits once playing is
            // cleared or track is replaced. A failed write (an IllegalStateException) stops playback
            // and says so, unless stop() has already replaced the track. hz is read once, so changing
            // the frequency needs a restart.
            if(track.getState()!=AudioTrack.STATE_INITIALIZED)throw new Exception(); StereoOutput.configure(track); StereoOutput.select(track,channel); track.play(); playing=true; started=SystemClock.elapsedRealtime(); deadline=minutes==0?0:started+minutes*60000L; AudioTrack owner=track; worker=new Thread(()->{short[] block=new short[1024]; ToneSequence sequence=new ToneSequence((int)hz); try{while(playing&&track==owner){sequence.fill(block,gain,c); StereoOutput.write(owner,block);}}catch(IllegalStateException e){handler.post(()->{if(track==owner){stop(); status.setText("Audio output unavailable. Please try again.");}});}},"CmtTone"); worker.start();
            // Invalidating the dial redraws it after the state change.
            status.setText((int)hz+" Hz · "+(c==1?"Left ear":c==2?"Right ear":"Both ears")); dial.invalidate();}catch(Exception e){stop(); status.setText("Audio output unavailable. Please try again.");}}
    /**
     * Clearing playing and track first makes the worker loop exit, and the 300 ms join gives it
     * time to finish its current write before the old track is released. Errors from pause and
     * flush are ignored so release still happens. With no track it only resets worker and redraws
     * the dial.
     */
    void stop(){ playing=false; AudioTrack old=track; track=null; if(old!=null){ try{old.pause(); old.flush();}catch(Exception ignored){} if(worker!=null) try{worker.join(300);}catch(Exception ignored){} old.release();} worker=null; if(dial!=null)dial.invalidate(); }
    /**
     * onDestroy removes every pending callback, ending the tick loop, and onPause stops audio
     * whenever the activity leaves the foreground.
     */
    @Override protected void onDestroy(){ handler.removeCallbacksAndMessages(null); stop(); super.onDestroy(); } @Override protected void onPause(){ stop(); super.onPause(); }

    /**
     * Draws a four-segment ring and maps taps onto it. cx, cy and r are set in onDraw and reused
     * by onTouchEvent. A tap counts if its squared distance from the centre lies between 0.16r²,
     * the hollow of radius 0.4r, and r². The quadrant comes from the signs of dx and dy, so the
     * gaps between segments act like a neighbouring segment.
     */
    class Dial extends View { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); float cx,cy,r; Dial(){ super(ToneActivity.this); setContentDescription("Tonal controls: top left plays left ear, top right plays right ear, bottom left stops, bottom right plays both ears"); }
        /**
         * r is 43% of the width or 46% of the height, whichever is smaller, so the ring fits both
         * ways.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); cx=getWidth()/2f; cy=getHeight()/2f; r=Math.min(getWidth()*.43f,getHeight()*.46f); RectF box=new RectF(cx-r,cy-r,cx+r,cy+r); int[] colors={Color.rgb(0,61,171),Color.rgb(235,69,0),Color.rgb(0,131,63),Color.rgb(245,210,170)}; String[] labels={"PLAY LEFT","PLAY RIGHT","PLAY BOTH","STOP"};
            // Android arcs run clockwise from three o'clock, so with a start of 185 + i·90 and a
            // sweep of 80, segment 0 covers 185–265° (top left), 1 top right, 2 bottom right and 3
            // bottom left, with 10° gaps; the labels index the same way. The disc of radius 0.40r
            // in the background colour hollows the ring.
            for(int i=0;i<4;i++){p.setColor(colors[i]); c.drawArc(box,185+i*90,80,true,p);} p.setColor(Color.rgb(238,238,238)); c.drawCircle(cx,cy,r*.40f,p);
            // Labels sit at 225 + i·90°, the middle of each segment, at 0.69r, between the hollow
            // and the outer edge; the symbol goes 29 dp below.
            for(int i=0;i<4;i++){double a=Math.toRadians(225+i*90); float x=cx+(float)Math.cos(a)*r*.69f,y=cy+(float)Math.sin(a)*r*.69f; p.setColor(i==3?Color.DKGRAY:Color.WHITE); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); p.setTextSize(dp(12)); c.drawText(labels[i],x,y,p); p.setTextSize(dp(24)); c.drawText(i==3?"■":"▶",x,y+dp(29),p);} p.setColor(Color.rgb(36,70,42)); c.drawCircle(cx,cy,r*.18f,p); p.setColor(orange); p.setTextSize(dp(16)); c.drawText("CMT",cx,cy+dp(6),p); }
        // Taps on the ring pick a quadrant: top left/right play one ear, bottom right plays both, bottom left stops
        @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_UP){float dx=e.getX()-cx,dy=e.getY()-cy,d=dx*dx+dy*dy; if(d>r*r||d<r*r*.16f)return true; if(dy<0)start(dx<0?1:2);else if(dx>0)start(0);else{stop();status.setText("Stopped.");} performClick();} return true; }
        /**
         * Passes the tap to the view's click and accessibility handling and consumes it.
         */
        @Override public boolean performClick(){ super.performClick(); return true; }}
}
