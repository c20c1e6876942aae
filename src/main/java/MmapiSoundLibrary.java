/*
 * Plays sound clips through the Mobile Media API from byte arrays cached per index, with one
 * Player held in a static field. startClip loads a clip's bytes on first use. applyNote stops and
 * closes the current player, builds one for the requested clip, realizes and prefetches it, sets
 * the loop count and volume, then starts it. When a clip reaches its end, the listener passes the
 * current index to SoundController.replayIfCurrent. Every media call swallows its exceptions.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MmapiSoundLibrary extends SoundController implements PlayerListener
{
	/**
	 * Indexed from 0 to bgmCount + sfxCount - 1. An entry stays null until startClip loads it.
	 */
	private byte[][] sounds;
	private int currentIndex;
	private static Player player = null;
	private static int volume = 100;


	public MmapiSoundLibrary(MIDlet midlet, int bgmCount, int sfxCount)
	{
		super(midlet, bgmCount, sfxCount, true);
		this.currentIndex = -1;
		this.sounds = new byte[bgmCount + sfxCount][];
	}


	public void applyNote(int index, int loopCount)
	{
		ByteArrayInputStream in;
		stopAll();

		if (currentIndex != index)
		{
			try
			{
				in = new ByteArrayInputStream(sounds[index]);
				// Uses the first MIME type listed in SoundController.
				player = Manager.createPlayer(in, SoundController.mimeTypes[0]);
				player.addPlayerListener(this);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				player.setMediaTime(0);
			}
			catch (Exception e)
			{
			}
		}

		currentIndex = index;

		try
		{
			player.realize();
			player.prefetch();
		}
		catch (Exception e)
		{
		}

		try
		{
			player.setLoopCount(loopCount);
		}
		catch (Exception e)
		{
		}

		// The stored volume is applied before start, so a new player uses the last level given to
		// setVolume.
		randomBelow(volume);
		try
		{
			player.start();
		}
		catch (Exception e)
		{
		}
	}


	public void stopAll()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				currentIndex = -1;
			}
		}
		catch (Exception e)
		{
		}
	}


	public void startClip(int index)
	{
		if (sounds[index] == null)
		{
			sounds[index] = super.loadResource(index);
		}
	}


	private static void randomBelow(int level)
	{
		try
		{
			VolumeControl volControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (volControl != null)
			{
				volControl.setLevel(level);
			}
		}
		catch (Exception e)
		{
		}
	}


	public void setVolume(int level)
	{
		volume = level;
		// The level is always stored, but applied now only when a player exists whose state is at
		// least realized. MMAPI states below 200 are unrealized or closed.
		if (player == null || player.getState() < 200) return;
		randomBelow(level);
	}


	public String toString()
	{
		return "MMAPIOne_SoundLib";
	}


	public void playerUpdate(Player source, String event, Object data)
	{
		// "endOfMedia" is the MMAPI end-of-media event.
		if (event.equals("endOfMedia"))
		{
			SoundController.replayIfCurrent(currentIndex);
		}
	}
}
