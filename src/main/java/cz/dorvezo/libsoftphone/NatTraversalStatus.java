/*
 * Describes one network interface by name and friendly name, and says whether NAT and symmetric
 * NAT were detected.
 */
package cz.dorvezo.libsoftphone;

public class NatTraversalStatus
{
    /**
     * The constructor is private, so other Java classes cannot create instances with new.
     */
    private NatTraversalStatus(String networkInterfaceName, String friendlyName, boolean detectedNat, boolean detectedSymmetricNat)
    {
        this.networkInterfaceName = networkInterfaceName;
        this.friendlyName = friendlyName;
        this.detectedNat = detectedNat;
        this.detectedSymmetricNat = detectedSymmetricNat;
    }

    public String networkInterfaceName;
    public String friendlyName;
    public boolean detectedNat;
    public boolean detectedSymmetricNat;
}
