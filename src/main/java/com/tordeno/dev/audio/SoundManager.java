/*
 * Plays one asset file at a time through a single MediaPlayer and tracks its lifecycle in a
 * PlayerState. It also remembers the path, loop flag, playback offset and volume, so a player can
 * be rebuilt after release. The constructor requests audio focus, and playStream only builds and
 * prepares a player while focus is held. Player work is posted to the activity's UI thread through
 * runOnUiThread. Preparation is asynchronous: onPrepared seeks to the saved offset, applies the
 * volume and starts playback. Because releasePlayer marks a playing stream as MPS_PAUSED, a later
 * resumePendingStream can call playStream again and continue from that offset.
 */
package com.tordeno.dev.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundManager implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * resumePendingStream looks for MPS_PAUSED, and MPS_ERROR makes isStreamPlaying answer false
	 * without querying the player.
	 */
	enum PlayerState { MPS_IDLE, MPS_PREPARED, MPS_STARTED, MPS_PAUSED, MPS_STOPPED, MPS_ENDED, MPS_ERROR }

	/**
	 * Applied to both channels by setVolume, on the player's 0.0 to 1.0 scale.
	 */
	private float volume;
	/**
	 * Offset in milliseconds, as returned by getCurrentPosition and restored with seekTo in
	 * onPrepared.
	 */
	private int position;

	private Activity activity;
	private String path;
	private boolean looping;
	private MediaPlayer player;
	private PlayerState state;

    private AudioManager audioManager;
    private boolean hasAudioFocus;

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
    	state = PlayerState.MPS_ERROR;
    	// Returning false reports the error as unhandled; no completion listener is registered
    	// here, so recording MPS_ERROR is the only effect.
    	return false;
    }

    public SoundManager(Activity activity)
    {
    	this.activity = activity;
    	position = 0;
    	path = "";
    	volume = 1.0f;

    	// Request Audio Focus
    	audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    	// If other music is already active, only transient focus that lets others duck is
    	// requested; otherwise permanent focus is requested.
    	int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, audioManager.isMusicActive() ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN);
	    // Only an immediate grant counts; any other result makes playStream merely record the
	    // request.
	    hasAudioFocus = ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED );
    }

    public final void releasePlayer()
    {
		if (player != null)
		{
			// A playing stream keeps its offset and becomes MPS_PAUSED so resumePendingStream
			// restarts there; an already paused stream keeps its offset; anything else is reset to
			// offset 0 and MPS_ENDED.
			if (isStreamPlaying())
			{
				position = player.getCurrentPosition();
				state = PlayerState.MPS_PAUSED;
			}
			else if (state != PlayerState.MPS_PAUSED)
			{
				position = 0;
				state = PlayerState.MPS_ENDED;
			}
			// Nulling the field after release makes the next playStream create a fresh player.
			player.reset();
			player.release();
			player = null;
		}
    }
    /**
     * Follows the same steps as releasePlayer.
     */
    public final void releaseMediaPlayer()
    {
		if (player != null)
		{
			if (isStreamPlaying())
			{
				position = player.getCurrentPosition();
				state = PlayerState.MPS_PAUSED;
			}
			else if (state != PlayerState.MPS_PAUSED)
			{
				position = 0;
				state = PlayerState.MPS_ENDED;
			}
			player.reset();
			player.release();
			player = null;
		}
    }

	public final void resumePendingStream() {
		if(state==PlayerState.MPS_PAUSED){
			playStream(path,looping);
		}
	}

    public boolean isStreamPlaying()
    {
    	boolean result = false;
    	if ((player != null) && (state != PlayerState.MPS_ERROR))
    	{
    		result = player.isPlaying();
    	}
    	return result;
    }

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange) {
		    // stopStream releases the player without changing state or position.
		    case AudioManager.AUDIOFOCUS_LOSS:
		        // Lost focus for an unbounded amount of time: stop playback
                stopStream();
		    	hasAudioFocus = false;
		        break;

		    // A transient loss only clears the flag; current playback is left running.
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		    	hasAudioFocus = false;
		        break;

		    // Regaining focus lets later playStream calls play; nothing is restarted here.
		    case AudioManager.AUDIOFOCUS_GAIN:
		    	hasAudioFocus = true;
		        break;

		    default:
		   		break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
    {
    	// The offset is 0 for a newly chosen path, or the value saved by releasePlayer or
    	// pauseStream.
    	mp.seekTo(position);
        mp.setVolume(volume, volume);
        mp.start();
        state = PlayerState.MPS_STARTED;
	}

    public void pauseStream()
    {
        activity.runOnUiThread(new Runnable()
        {
           	@Override
           	public void run()
        		{
               		if ((player != null) && (player.isPlaying()))
               		{
               			player.pause();
               			position = player.getCurrentPosition();
               			state = PlayerState.MPS_PAUSED;
                    }
        		}
        	});
    }

    public void playStream(final String filePath, final boolean loop)
	{
    	// Without focus the request is only stored, with the offset reset to 0.
    	if(!hasAudioFocus){
        	this.path = filePath;
        	this.looping = loop;
        	this.position = 0;
    	}else{
        	activity.runOnUiThread(new Runnable()
	    	{
		    	@Override
		    	public void run()
		    	{
		    		// setDataSource needs an idle player, so a new player starts idle and an
		    		// existing one is reset first.
		    		if (player == null)
		    		{
		    		    player = new MediaPlayer();
		    		    player.setOnPreparedListener(SoundManager.this);
		    		    player.setOnErrorListener(SoundManager.this);
		    			state = PlayerState.MPS_IDLE;
		    		}
		    		else if (state != PlayerState.MPS_IDLE)
		    		{
		    		    player.reset();
		    		}

                    // The descriptor is closed when the block ends; the player keeps its own copy.
                    try (AssetFileDescriptor afd = activity.getAssets().openFd(filePath))
                    {
                        // Replaying the stored path keeps the saved offset, so playback resumes; a
                        // different path restarts at 0. Note that the looping field only changes
                        // with the path, while setLooping uses loop directly.
                        if (!path.equalsIgnoreCase(filePath))
		    		    {
                       	   	path = filePath;
                        	looping = loop;
                       	   	position = 0;
		    		    }

                        player.setDataSource(afd.getFileDescriptor(),
		    		                                afd.getStartOffset(),
		    		                                afd.getLength());
		        		player.setLooping(loop);
		    		    player.setVolume(volume, volume);
		    		    player.prepareAsync();
		    			// Marks preparation as in progress; onPrepared moves it to MPS_STARTED.
		    			state = PlayerState.MPS_PREPARED;
                    }
                    catch(Exception exc)
                    {
            			// Any failure from openFd or the player setup ends here.
            			state = PlayerState.MPS_ERROR;
		    		}
		    	}
		    });
    	}
	}

	public void resumeStream()
	{
        activity.runOnUiThread(new Runnable()
        {
           	@Override
           	public void run()
           	{
               	// Only a paused player that is still held restarts; after releasePlayer the field
               	// is null, so resumePendingStream is the route back.
               	if ((player != null) && (state == PlayerState.MPS_PAUSED))
               	{
               		state = PlayerState.MPS_STARTED;
               		player.start();
               	}
        	}
        });
    }

    public void setStreamVolume(final float volume)
    {
        activity.runOnUiThread(new Runnable()
        {
          	@Override
            public void run()
           	{
                 // The value is stored even when nothing plays, so the next playStream and
                 // onPrepared apply it.
                 SoundManager.this.volume = volume;
               	 if (isStreamPlaying())
               		 player.setVolume(SoundManager.this.volume, SoundManager.this.volume);
            }
        });
    }

    public void stopStream()
    {
        activity.runOnUiThread(new Runnable()
        {
           	@Override
           	public void run()
           	{
            	if (player != null)
            	{
               		if (player.isPlaying())
            			player.stop();
            		player.reset();
            		player.release();
            		player = null;
            	}
            }
        });
    }
}
