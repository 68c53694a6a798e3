/*
 * Generates a repeating pattern of four notes derived from a base frequency into interleaved
 * stereo buffers. It keeps its place between fill calls, so successive blocks form one continuous
 * stream.
 */
package com.echo.music.purple;

import java.util.Random;

public final class ToneSequence {
    /**
     * Counts are in frames at 44100 Hz: a note lasts about 170 ms, a gap about 45 ms and the long
     * pause about 1.02 s.
     */
    public static final int RATE=44100,NOTE=7500,GAP=2000,LONG_GAP=45000;
    /**
     * frame counts within the current note, gap or pause. space marks a gap, pause the long pause,
     * and round the completed passes through order. Each note ramps in and out over 375 frames,
     * about 8.5 ms.
     */
    private final double[] frequencies; private final Random random; private final int[] order={0,1,2,3}; private int index, frame, round; private boolean space, pause;
    public ToneSequence(int base){ this(base,new Random()); }
    public ToneSequence(int base,Random random){ frequencies=frequencies(base); for(double f:frequencies) if(f<20||f>20000) throw new IllegalArgumentException("Invalid derived frequency"); this.random=random; shuffle(); }
    /**
     * For example, base 4650 gives 3549, 4177, 5120 and 6513 Hz.
     */
    public static double[] frequencies(int b){ return new double[]{Math.floor(.773*b-44.5),Math.floor(.903*b-21.5),Math.floor(1.090*b+52.0),Math.floor(1.395*b+26.5)}; }

    /**
     * Fisher–Yates shuffle of the play order, drawing from the injected Random so tests can fix
     * it.
     */
    private void shuffle(){ for(int i=3;i>0;i--){int j=random.nextInt(i+1),t=order[i];order[i]=order[j];order[j]=t;} }
    // Plays the four notes in shuffled order with gaps between them; after three rounds a long pause follows
    public void fill(short[] out,float amp,int ear){ if((out.length&1)!=0)throw new IllegalArgumentException("Stereo frames required"); for(int i=0;i<out.length;i+=2){short v=0; if(!space&&!pause){double e=frame<375?frame/375.0:frame<NOTE-375?1:(NOTE-frame)/375.0; v=(short)(Math.sin(2*Math.PI*frame*frequencies[order[index]]/RATE)*Short.MAX_VALUE*amp*e);} out[i]=ear==2?0:v; out[i+1]=ear==1?0:v; frame++; if(pause){if(frame>=LONG_GAP){frame=0;pause=false;round=0;shuffle();}} else if(!space){if(frame>=NOTE){frame=0;space=true;}} else if(frame>=GAP){frame=0;space=false;if(++index==4){index=0;if(++round==3)pause=true;else shuffle();}} } }
}
