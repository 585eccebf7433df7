package cz.dorvezo.libsoftphone2;

///////////////////////////////////////////////////////////////////////////////


/** Description of a single codec. */
public final class CodecInfo
{
	/** Codec quality indicator. */
	public enum Quality
	{
		/** Narrow-band speech. */
		Low,

		/** Typical wide-band codec. */
		Good,

		/** Anything better than wideband. */
		High,
	}


	///////////////////////////////////////////////////////////////////////////////


	public CodecInfo(String displayName, String displayNameShort, String payloadNumber, Quality quality, int bitsPerSecond)
	{
		// Values are stored as given with no checks, so quality may be null and bitsPerSecond may
		// be zero.
		this.displayName = displayName;
		this.displayNameShort = displayNameShort;
		// The payload number stays a string and is never parsed here.
		this.payloadNumber = payloadNumber;
		this.quality = quality;
		this.bitsPerSecond = bitsPerSecond;
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Long codec name for use in UI labels. */
	public String displayName;

	/** Shorter variant of a display name. */
	public String displayNameShort;

	/** RTP payload number. */
	public String payloadNumber;

	/** Quality indicator of this codec. */
	public Quality quality;

	/** Number of bits per second used for this codec. */
	public int bitsPerSecond;
}
