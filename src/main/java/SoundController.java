/*
 * Offers one static sound interface over a single player object, which initialize creates. Calls
 * such as setLevel, setNote, setMode and reset only record stop, volume and clip requests in
 * static fields. applyPending later sends these to the abstract player methods in a fixed order
 * and then clears them. playRange and playNext choose clips at random or in turn within a range of
 * clip numbers. setMuted keeps the pre-mute level so getLevel can still report it. loadResource
 * reads a clip's bytes from the jar for the player.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class SoundController {
	/**
	 * Stays -1 until a player is constructed; after that it is 2, so the two sound levels are 0
	 * and 1.
	 */
	private static int maxLevel = -1;
	private static boolean ready = false;
    /**
     * Index for index, these entries match fileExtensions below; both arrays have eight entries.
     */
    protected static final String[]  mimeTypes      = { "audio/midi",
                                                         "audio/basic", "audio/mpeg",
                                                         "audio/x-wav",
	                                                     "audio/amr",
	                                                     "audio/tone", "audio/iMelody",
	                                                     "audio/mmf"                  };
	/**
	 * loadResource only ever uses index 0.
	 */
	private static String[] fileExtensions = { ".mid", ".au", ".mp3", ".wav", ".amr",
	                                           ".ott", ".imy", ".mmf"           };
    /**
     * One entry per clip: 0 for the first numSyntheticClips clips and 1 for the numPcmClips after
     * them.
     */
    private int[] levels;
    private static SoundController instance = null;
	/**
	 * Each pending value is -1 when nothing is queued; applyPending consumes it and resets it.
	 */
	private static int      pendingNote = -1;
	private static int      pendingNoteOff = -1;
	private static boolean  stopPending = false;
	/**
	 * Starts true so that the first applyPending sends the initial volume to the player.
	 */
	private static boolean  volumePending = true;
	private static boolean  pendingReverse = false;
    protected SoundController(MIDlet midlet, int numSyntheticClips,
            int numPcmClips, boolean interactive)
        {
            maxLevel = 2;
            // Sets the level to 1; lastLevel is still -1 here, so no clip is queued.
            setLevel(2/2);
            ready = true; 

            this.levels = new int[numSyntheticClips+numPcmClips];
            for (int i = 0; i < numSyntheticClips; i++) {
                this.levels[i] = 0; 	
            }
            
            for (int i = numSyntheticClips; i < numSyntheticClips+numPcmClips; i++) {
                this.levels[i] = 1; 	
            }
        }

	public static void initialize(MIDlet midlet, int numSyntheticClips, int numPcmClips) {
		instance = new MmapiSoundLibrary(midlet, numSyntheticClips, numPcmClips);
	}

	private static int      volume = 0;        // 0 = silent, 1 or more = audible
	/**
	 * -1 means not muted through setMuted; otherwise it holds the level from before the mute.
	 */
	private static int      savedVolume = -1;
	/**
	 * Last clip number passed to setNote, or -1 after reset or before any clip.
	 */
	private static int      lastLevel = -1;
	private static int      playerMode = 2;
	private static Random   random = new Random();
    /**
     * True while playNext may advance inside the range that playRange last chose.
     */
    private static boolean  cycleActive = false;
	private static int      currentIndex = -1;
	/**
	 * rangeLength is a count of clips starting at rangeStart, not an upper clip number.
	 */
	private static int      rangeStart = -1;
	private static int      rangeLength = -1;
	
	public static void setMode(int mode) {
		// Mode changes affect playback only once a clip has been requested: leaving mode 1 replays
		// lastLevel, and entering mode 1 queues a stop.
		if (lastLevel != -1) {
			if (playerMode == 1 && mode != 1) {
				pendingNoteOff = lastLevel;
			} else if (playerMode != 1 && mode == 1) {
				stopPending = true;
			}
		}
		playerMode = mode;
	}

	/**
	 * Any error from the player is swallowed, so a failed clip never reaches the caller.
	 */
	public static void playSound(int index) {
        try
        {
            instance.startClip(index);
        }
        catch (Throwable ignored)
        {
        }
	}

	public static void setNote(int level, boolean reverse) {
		if (level != lastLevel) {
			// A clip is queued only when it differs from the last one, the level is audible and
			// the mode is 2 or 0; lastLevel is updated in every case.
			if (volume > 0 && (playerMode == 2 || playerMode == 0)) {
				pendingNoteOff = level;
				pendingReverse = reverse;
			}
			lastLevel = level;
		}
		// Clears the cycle, so playRange and playNext must set cycleActive again after calling
		// this.
		cycleActive = false;
	}
	
	/**
	 * The remainder lies between -(bound-1) and bound-1, and abs folds it into 0 to bound-1.
	 */
	private static int randomBelow(int bound) {
		return Math.abs(random.nextInt()%bound);
	}
	
	public static void playRange(int min, int max) {
		int clipNum=0;
		if (min == rangeStart) {	// same range again: avoid repeating the current clip
			// For example, min 10, max 4 and current 12: offsets 0..2 give 10, 11 or 12, and 12 is
			// bumped to 13.
			clipNum = min + randomBelow(max-1);
			if (clipNum == currentIndex) {
				clipNum++;
			}
		} else {
            
            clipNum = min + randomBelow(max);
		}
		// ready is true once a player exists, so the reverse flag is false at that point.
		setNote(clipNum, !ready);
		rangeStart = min;
		rangeLength = max;
		currentIndex = clipNum;
		cycleActive = true;
	}
	
	public static void playNext() {
		if (cycleActive) {
			int clipNum = currentIndex + 1;
			// Wraps to the start of the range: with start 10, length 4 and current 13, 14 is not
			// below 14, so the next clip is 10.
			if (clipNum >= rangeStart + rangeLength) {
				clipNum = rangeStart;
			}

			setNote(clipNum, !ready);
			currentIndex = clipNum;
			cycleActive = true;
		}
	}

	/**
	 * Draws a new random clip from the same range when the given clip is the current one.
	 */
	protected static void replayIfCurrent(int clipNum) {
		if (cycleActive && clipNum == currentIndex) {
			playRange(rangeStart, rangeLength);
		}
	}

	public static void reset() {
		stopPending = true;
        // Clearing lastLevel makes the next setNote count as a change even for the same clip.
        lastLevel = -1;
		cycleActive = false;
	}
	
	public static int getMaxLevel() {
		return maxLevel;
	}
	public static void setLevel(int level) {
		// Coming back from silence replays lastLevel; the -1 it may hold means nothing is queued.
		if (volume == 0 && level > 0) {                // from silent to audible
			if (playerMode == 2 || playerMode == 0) {
				pendingNoteOff = lastLevel;
			}
		} else if (volume > 0 && level == 0) {         // from audible to silent
			stopPending = true;
		}
		volume = level;
		volumePending = true;
	}
	
	/**
	 * While setMuted(true) is in effect, returns the level from before the mute.
	 */
	public static int getLevel() {
		return savedVolume != -1 ? savedVolume : volume;
	}
	
	public static void setMuted(boolean soundsOff) {
		if (soundsOff) {
			// The savedVolume check makes repeated mutes keep the first saved level, and repeated
			// unmutes do nothing.
			if (savedVolume == -1) {
				savedVolume = volume;
				setLevel(0);
			}
		} else {
			if (savedVolume != -1) {
				setLevel(savedVolume);
				savedVolume = -1;
			}
		}
	}
	
    public abstract void startClip(int levelNum);

    protected abstract void setVolume(int percent);

    protected abstract void applyNote(int levelNum, int velocity);

    protected abstract void stopAll();
	
    /** Applies pending stop, volume and clip operations to the player. */
    public static void applyPending()
    {
        if (instance != null) {
            // Stop runs before volume and clips, so a stop and a new clip queued in the same pass
            // end with the clip playing.
            if (stopPending) {
                instance.stopAll();
                stopPending = false;
            }
            if (volumePending) {
                // Converts the level to a percentage; with maxLevel 2 the divisor is 1, so level 1
                // gives 100 and 0 gives 0.
                instance.setVolume(volume*100/(maxLevel-1));
                volumePending = false;
            }
            if (pendingNote != -1) {
                instance.applyNote(pendingNote, 1);
                pendingNote = -1;
            }
            if (pendingNoteOff != -1) {
                // Velocity -1 marks a reverse request; otherwise it is 1.
                instance.applyNote(pendingNoteOff, pendingReverse ? -1 : 1);
                pendingNoteOff = -1;
            }
        }
    }

	/** Reads the clip with the given number from the midlet jar. */
	protected final byte[] loadResource(int i) {
	  // Builds the name "/" + i + ".mid", maps it through BundleManager.rewriteResource2 and
	  // copies the stream in 512-byte chunks. Any failure, including a missing resource, reaches
	  // the caller as a GameError.
	  try {
	    InputStream is = null;
	    ByteArrayOutputStream baos = null;
	    try {
	    	is = getClass().getResourceAsStream(BundleManager.rewriteResource2("/" + i + fileExtensions[0]));
	    	if (is == null) {
	    		throw new IOException("resource /" + i + fileExtensions[0] + " not found");
	    	}
	    	baos = new ByteArrayOutputStream();
	    	byte[] temp = new byte[512];
	    	int chunkSize;
	    	while ((chunkSize = is.read(temp,0,512)) != -1) {
	    		baos.write(temp, 0, chunkSize);
	    	}
	        return baos.toByteArray();
	    }
	    finally {
	    	if (is != null) {
                is.close();
	    	}
	    	if (baos != null) {
                baos.close();
	    	}
	    	// Runs a garbage collection after every load, whether it succeeded or failed.
	    	System.gc();
	    }
	  } catch (Throwable thrown) {
	    // sneakyThrow never returns; the throw here only satisfies the compiler.
	    throw sneakyThrow(thrown);
	  }
	}

    // Rethrows a checked exception without declaring it.
    private static RuntimeException sneakyThrow(Throwable thrown) {
        // Only the message text of the cause is kept.
        throw new GameError(thrown.toString());
    }
    
}
