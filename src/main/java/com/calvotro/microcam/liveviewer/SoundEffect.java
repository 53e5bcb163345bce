/*
 * Loads one sound resource into a SoundPool when constructed and plays it once at full volume on
 * request.
 */
package com.calvotro.microcam.liveviewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.calvotro.microcam.R;

public class SoundEffect {
	
	private SoundPool captureSound;
	private int captureSoundCurrent;
	private Context context;
	
	public SoundEffect(Context c){
		this.context = c;
		captureSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    captureSoundCurrent = captureSound.load(context, R.raw.camera, 1);	    
	}
	
	public void soundPlay_Screenshot()
	{
		// SoundPool loads are asynchronous, so a call right after construction may play nothing.
		captureSound.play(captureSoundCurrent, 1.0f, 1.0f, 0, 0, 1.0f);   
	}

}
