/*
 * Pairs a local and a remote HoldState; both fields are public.
 */
package cz.dorvezo.libsoftphone;

public final class HoldStates
{
    public HoldStates(HoldState local, HoldState remote)
    {
        this.local = local;
        this.remote = remote;
    }

    public HoldState local;
    public HoldState remote;
}
