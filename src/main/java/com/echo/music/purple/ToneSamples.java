/*
 * Writes an interleaved stereo sine at 48000 samples per second, silencing the right side for ear
 * 1 and the left for ear 2, and returns the phase so the next call continues without a jump.
 */
package com.echo.music.purple;

public final class ToneSamples {
    public static double fill(short[] stereo,double phase,double hz,float amplitude,int ear){ if((stereo.length&1)!=0)throw new IllegalArgumentException("Stereo frames required"); double step=2*Math.PI*hz/48000; for(int i=0;i<stereo.length;i+=2){ short v=(short)(Math.sin(phase)*Short.MAX_VALUE*amplitude); stereo[i]=ear==2?0:v; stereo[i+1]=ear==1?0:v; phase+=step; if(phase>=2*Math.PI)phase-=2*Math.PI; } return phase; }
}
