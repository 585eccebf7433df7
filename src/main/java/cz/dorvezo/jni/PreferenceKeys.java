/*
 * Static native accessors for call audio preferences: microphone and playback volume boost,
 * recording all calls, and remembering the last audio route.
 */
package cz.dorvezo.jni;

public class PreferenceKeys {

    public native static int getVolumeBoostMicrophone();
    public native static int getVolumeBoostPlayback();
    
    public native static boolean getRecordAllCalls();
    public native static boolean getRememberLastCallAudioRoute();
    
    public native static void setVolumeBoostPlayback(int value);
    public native static void setVolumeBoostMicrophone(int value);
}
