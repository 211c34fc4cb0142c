/*
 * Plays a short sound from the app's assets through two static MediaPlayers used in turn, so a new
 * beep can cut off the one in progress and start at once. The players made at class load have no
 * data source until initial loads one.
 */
package com.landavo.library;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import org.apache.cordova.DroidGap;

public class beep
{
	private static MediaPlayer myplayer1 = new MediaPlayer();
	private static MediaPlayer myplayer2 = new MediaPlayer();
	
	/**
	 * Load beep sound into both players
	 * @param act
	 */
	public static void initial(DroidGap act)
	{
		try {			
			AssetFileDescriptor afd = act.getAssets().openFd("www/beep.wav");
			
			// Both players read the same asset range from one descriptor. The players they replace
			// are released.
			myplayer1.release();
			myplayer1 = new MediaPlayer();
			myplayer1.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			myplayer1.prepare();
			
			myplayer2.release();
			myplayer2 = new MediaPlayer();
			myplayer2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			myplayer2.prepare();
			afd.close();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (SecurityException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Play beep sound -- /assets/www/beep.wav
	 */
	public static void play()
	{
		// Set only when player 2 was playing.
		boolean isOK = false ;
	
		if(myplayer1.isPlaying()){
			myplayer1.pause() ;
			myplayer1.seekTo(0) ;
		}
		
		if(myplayer2.isPlaying()){
			myplayer2.pause() ;
			myplayer2.seekTo(0) ;
			isOK = true ;
		}
		
		// First call: neither plays, so player 2 starts; a second call while 2 plays stops and
		// rewinds it and starts player 1; rewinding on pause keeps each later start at the
		// beginning.
		if(isOK == true){			
			myplayer1.start() ;						
		}else{
			myplayer2.start() ;
		}
	}
}
