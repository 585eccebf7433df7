package cz.dorvezo.libsoftphone.data;

public class RingtoneRecord {
	public String filename;
	public int ringLength;
	public int pauseLength; 

	/** Constructor for ringtones which are generated at build time and stored as raw resources.
	 * @param resRawId Resource id of the ringtone generated at build time.
	 * @param resExtension file extension of the resource, without the leading dot.
	 */
	public RingtoneRecord(int resRawId, String resExtension, int ringLength, int pauseLength) {
		// The filename joins the raw resource id and the extension, e.g. id 42 and "ogg" give
		// "42.ogg".
		this.filename = resRawId + "." + resExtension;
		this.ringLength = ringLength;
		this.pauseLength = pauseLength;
	}
}
