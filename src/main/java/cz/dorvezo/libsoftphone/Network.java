/*
 * Network availability: none available, Wi-Fi, or 3G.
 */
package cz.dorvezo.libsoftphone;

public enum Network
{
    NoneAvailable, Wifi, ThreeG;
}
