package com.hp.smartmobile.service;

import android.content.res.AssetFileDescriptor;

public interface IMediaService {
	/**
	 * Player states. getPlayerStatus returns an int, not this enum.
	 */
	public enum A_STATE  {
		none,
		playing,
		paused,
		ended
	}
	
	/**
	 * play a media, url maybe a http player or local file player.
	 * @param url, file url 
	 * @param listener, null when not needed
	 */
	public void play(String url, MediaPlayListener listener);
	
	/**
	 * play a media located in android assets
	 * @param file
	 * @param listener
	 */
	public void play(AssetFileDescriptor file, MediaPlayListener listener);
	
	/**
	 * pause the playing stream or resume paused stream
	 */
	public void pause();
	
	/**
	 * stop the stream if it is A_STATE.playing or A_STATE.paused
	 * in doing so, we release all the resources associated with it. *
	 */
	public void stop();
	
	/**
	 * seek to the given position
	 * @param pos
	 */
	public void seekTo(int pos);
	
	/**
	 * get the playing status
	 * @return
	 */
	public int getPlayerStatus();
	
	/**
	 * get the duration of the play
	 * @return
	 */
	public int getDuration();
	
	/**
	 * get the current position of the play;
	 * @return
	 */
	public int getCurrentPosition();
	
	/**
	 * set the volume
	 * @param v
	 */
	public void setVolume(int v);
	
	/**
	 * interface to communicate back to caller when there is a status change
	 */
	public interface MediaPlayListener {
		/**
		 * triggered when play is started successfully.
		 */
		public void onStartSuccess();
		
		/**
		 * triggered when play is failed at starting.
		 * @param reason
		 */
		public void onStartFail(int reason);
		
		/**
		 * triggered when medial play is done. 
		 */
		public void onCompletion ();
		
		/**
		 * triggered when media is in error, except starting.
		 * @param errorDescription
		 */
		public void onError (String errorDescription);
	}
}
