/*
 * Plays one audio asset through an Android MediaPlayer that is built and prepared off the caller's
 * thread, and keeps its play state across activity pause and resume. Each constructor schedules
 * initSound through ASActivity.runAsync, and initSound checks the asset and builds the inner
 * PerfectLoopMediaPlayer. That player's prepared callback applies the stored volume and, when
 * autostart is set, seeks to the saved position and starts playback. onPause records whether the
 * sound was playing and where, and resume rebuilds a missing player and restarts it when that
 * record says so.
 */
package com.bririmex.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class ASSound {

	static final String TAG ="Sound";
	/**
	 * Stays null until the asynchronous initSound has run, and also when the asset was not found,
	 * so every method checks it first.
	 */
	PerfectLoopMediaPlayer m_player = null;
	String m_file;		


	boolean m_looping = true;
	/**
	 * Percent scale: the inner player divides by 100, so 100 gives gain 1.0 and 50 gives 0.5 on
	 * both channels.
	 */
	int m_volume = 100;	
	/**
	 * Set by onPause only when the player was playing; resume restarts playback only when this is
	 * true.
	 */
	boolean m_resumeWithPlaying = false;
	boolean m_autoStart = false;
	/**
	 * Playback position in milliseconds saved by onPause; -1 means none, and the prepared callback
	 * seeks only when it is above 0.
	 */
	int m_position = -1;


	public void onDestroy() {
		if (m_player!=null) 
		{
			if (m_player.isPlaying())
            {
                m_player.stop();
            }
			m_player.release();
			m_player = null;
		}			
	}		
	public void onPause() {
		ASCore.logV(TAG,"onPause()");
		// Current values are copied first because pause() below resets m_resumeWithPlaying and
		// m_position; writing them back afterwards lets the saved state outlive the pause.
		boolean ret = m_resumeWithPlaying;
		int pos  = m_position;
		// store states 
		if (m_player != null)
		{
			try {
				if (m_player.isPlaying()) {
					// Example: a track paused 12000 ms in stores 12000, which the prepared
					// callback passes to seekTo if the player is rebuilt.
					pos = m_player.position();
					ret = true;
				}
			} catch (Exception ex) {
				ASCore.log(TAG, ex.getMessage());
			}
		}
        pause();
        
		m_resumeWithPlaying = ret;
		m_position = pos;
		ASCore.logV(TAG,"onPause state : "+ret + " pos: "+pos);
	}

	public void onStop() {
		if (m_player!=null) {
			if (m_player.isPlaying()) m_player.stop();			
		}		
	}

    public void pause()
    {
        ASCore.logV(TAG,"pause()");
        m_resumeWithPlaying = false;
        m_position = -1;
        if (m_player != null)
        {
            try {
                if (m_player.isPlaying())
                {
                    m_player.pause();
                }
            } catch (Exception ex) {
                ASCore.log(TAG, ex.getMessage());
            }
        }
    }
    
	
	public void reset() {
		if (m_player!=null) m_player.reset();
	}	
	public void resume() {
		ASCore.logV(TAG,"resume()");
		if (m_player == null)
		{
			// A missing player means initSound has not created one yet or the asset was absent;
			// the new player starts itself once prepared when m_autoStart is set.
			initSound(m_autoStart);			
		}
		// On a player still preparing, the inner start records autostart, so playback begins when
		// preparation completes.
		if (m_resumeWithPlaying) start(m_looping);
	}    

	public void setVolume(int volume) {
		m_volume = volume;
		if (m_player!=null) 
			try {
				// The inner player rescales the 0 to 100 value; a player in an illegal state only
				// keeps the stored value for the next prepare or start.
				m_player.setVolume((float)volume);
			} catch (IllegalStateException e) {
			}
	}

	public void start(boolean looping)
    {
		ASCore.logV(TAG,"start()");
		m_looping = looping;
		try {
			if (m_player!= null)
			{
				ASCore.logV(TAG,"set volume "+m_volume);
				// Reapplies m_volume before playing, so the last value passed to setVolume is
				// used.
				m_player.setVolume((float)m_volume);
				ASCore.logV(TAG,"start player");				
				m_player.start(m_looping);
			}
		} catch (Exception e)
		{
			ASCore.logE(TAG," Sound '"+m_file+"'  could not be started");
		}		
	}  

 

    public void stop()
    {
        ASCore.logV(TAG,"stop()");
        m_resumeWithPlaying = false;
        m_position = -1;
        if (m_player != null)
        {
            try {                    
                if (m_player.isPlaying()) {
                    m_player.pause();
                    m_player.stop();
                }
            } catch (Exception ex) {
                ASCore.log(TAG, ex.getMessage());
            }
        }
    }

	private class PerfectLoopMediaPlayer {

		private final String TAG = PerfectLoopMediaPlayer.class.getSimpleName();
		private MediaPlayer mCurrentPlayer = null;		
		private String m_file;
		/**
		 * Read by the prepared callback; start() sets it to true, so a start requested before
		 * preparation finishes is carried out once the source is ready.
		 */
		private boolean m_autostart;

		public boolean isLooping() {
			if (mCurrentPlayer != null) {
				return mCurrentPlayer.isLooping();
			} else {
				return false;
			}
		}

		public boolean isPlaying() throws IllegalStateException {
			if (mCurrentPlayer != null) {
				return mCurrentPlayer.isPlaying();
			} else {
				return false;
			}
		}		

		public void pause() throws IllegalStateException {
			if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
				ASCore.logD(TAG,"pause()");
				mCurrentPlayer.pause();
			} else {
				ASCore.logD(TAG,"pause() | mCurrentPlayer is NULL or not playing");
			}
		}
		
		public int position()
		{
			if (mCurrentPlayer != null)
			{
				return mCurrentPlayer.getCurrentPosition();				
			}
			return -1;
		}

		public void release() {
			ASCore.logD(TAG,"release()");
			if (mCurrentPlayer != null) {				
				mCurrentPlayer.release();				
			}
		}
		
		public void reset() {
			if (mCurrentPlayer != null) {
				ASCore.logD(TAG,"reset()");
				mCurrentPlayer.reset();
			} else {
				ASCore.logD(TAG,"reset() | mCurrentPlayer is NULL");
			}
		}		

		public void setAudioStreamType(int streamtype) {
			if (mCurrentPlayer != null) {
				mCurrentPlayer.setAudioStreamType(streamtype);
			} else {
				ASCore.logD(TAG,"setAudioStreamType() | mCurrentPlayer is NULL");
			}
		}
		
		public void setVolume(float volume) {
			if (mCurrentPlayer != null) {
				// Example: an outer volume of 75 becomes 0.75 for left and right.
				float volumenorm = volume /100.0f;
				mCurrentPlayer.setVolume(volumenorm, volumenorm);
			} else {
				ASCore.logD(TAG,"setVolume()");
			}
		}

		public void setWakeMode(Context context, int mode) {
			if (mCurrentPlayer != null) {
				mCurrentPlayer.setWakeMode(context, mode);
				ASCore.logD(TAG,"setWakeMode() | ");
			} else {
				ASCore.logD(TAG,"setWakeMode() | mCurrentPlayer is NULL");
			}
		}

		public void start(boolean looping) throws IllegalStateException {
			// Set before the attempt because MediaPlayer.start on an unprepared source throws; the
			// prepared callback then starts playback using this flag.
			m_autostart = true;
			if (mCurrentPlayer != null) {
				ASCore.logD(TAG,"start()");
				try
				{
					mCurrentPlayer.setLooping(looping);
					mCurrentPlayer.start();
				} catch (Exception e)
				{
					ASCore.logE(TAG," Sound '"+m_file+"'  could not be started");
				}
			} else {
				ASCore.logD(TAG,"start() | mCurrentPlayer is NULL");
			}
		}

		public void stop() throws IllegalStateException {
			if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
				ASCore.logD(TAG,"stop()");
				mCurrentPlayer.stop();
			} else {
				ASCore.logD(TAG,"stop() | mCurrentPlayer is NULL or not playing");
			}
		}

		// prepares the source asynchronously
		private PerfectLoopMediaPlayer(Context context, String file, boolean autostart) {
			m_file = file;
			m_autostart = autostart;
			try {
				ASCore.log(TAG, " Sound '"+m_file+"' start loading");
				AssetFileDescriptor afd = context.getAssets().openFd(m_file);
				mCurrentPlayer = new MediaPlayer();
				// Looping defaults to on; start() replaces it with the requested flag.
				mCurrentPlayer.setLooping(true);				
				mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mCurrentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() ,afd.getLength());
				// The source is set from the descriptor's offset and length within the asset,
				// after which the descriptor is closed.
				afd.close();
				mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						try
						{
							setVolume((float)m_volume);
							ASCore.log(TAG, " Sound '"+file+"'  ready for playing");						
							if (m_autostart)
							{
								int pos = m_position;									
								// A position of 0 or -1 plays from the beginning without seeking.
								if (pos>0) mp.seekTo(pos);								
								// Autostart uses the looping flag last passed to the outer start(),
								// which loops by default.
								start(m_looping);
								
							}
						} catch (Exception e) {
							ASCore.logE(TAG," Sound '"+m_file+"'  could not be started");
						}
					}					
				});
				// Returns at once; playback cannot begin until onPrepared fires.
				mCurrentPlayer.prepareAsync();
			} catch (IOException ioe) {			
				ASCore.sendBug(ioe);
			}			
		}
	}

	synchronized void initSound(boolean autoStart) {
		m_autoStart = autoStart;
		// resume() may have created the player before the async call ran.
		if (m_player != null) return;
		ASCore.logV(TAG,"initSound()");
		try {
			String asset = ASCore.getAssetsName(m_file);
			if (!ASCore.assetsExists(asset))
			{
				ASCore.logAssert(TAG," Sound '"+m_file+"'  not found");
				// Returning leaves m_player null, so the next resume() tries initSound again.
				return;
			}
			m_player = new PerfectLoopMediaPlayer(
					ASCore.core.m_context.getApplicationContext(),					
					asset,
					autoStart);
			// can not be played directly because preparing of source is done async
			// if autoStart is set the sound will start automatically
		} catch (Exception e)
		{
			ASCore.logE(TAG," Sound '"+m_file+"'  could not be loaded");
		} 
	}
	
	public void release() {		
		if (m_player!=null) 
		{
			m_player.release();			
		}
	}
	
	public ASSound(String file) {		
		m_file = file;
		// Loading runs asynchronously, so the sound is not playable right after construction.
		ASActivity.runAsync(() -> initSound(false));
	}
	
	public ASSound(String file, boolean autoStart) {				
		m_file = file;
		m_autoStart = autoStart;
		// m_autoStart is also set here so a resume before initSound runs already sees the
		// requested flag.
		ASActivity.runAsync(() -> initSound(autoStart));
	}	
}
