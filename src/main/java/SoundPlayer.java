/*
 * Holds static sound settings: playerState is -1 while sound is off and at least 0 once enabled,
 * next to two index-matched tables pairing audio MIME types with file extensions. Enabling sets 0
 * only when sound was off, leaving any other state unchanged, and disabling sets -1.
 */
import java.util.Random;

public abstract class SoundPlayer
{
	
	private static int currentSound = 0;
	
	private static int playerState = -1;	// -1 while sound is disabled

	// array of mime-types in MIDP 2.0
	private static final String[] mimeTypes =
	{ "audio/midi",
		"audio/basic",
		"audio/mpeg",
		"audio/x-wav",
		"audio/amr",
		"audio/tone",
		"audio/iMelody",
	        "audio/mmf"		};
	
	// array of corresponding file extensions
	private static final String[] fileExtensions =
	        { ".mid",
	                ".au",
	                ".mp3",
	                ".wav",
	                ".amr",
	                ".ott",
	                ".imy",
	                ".mmf" };

	private static final Random rand = new Random();
	
	public static void setEnabled(boolean enabled)
	{
		
		if (enabled)
		{
			if (playerState == -1) playerState = 0;
		}
		else if (playerState != -1)
		{
			playerState = -1;
		}
	}

}
