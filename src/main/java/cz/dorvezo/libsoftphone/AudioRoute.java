/*
 * Enumerates four audio routes: receiver, speaker and two Bluetooth modes.
 */
package cz.dorvezo.libsoftphone;

public enum AudioRoute
{
    Receiver, Speaker, BluetoothSCO, BluetoothA2DP;
}
