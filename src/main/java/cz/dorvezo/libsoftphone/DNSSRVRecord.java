/*
 * Plain holder for one DNS SRV answer, delivered in arrays to Observer.onDNSQueryDone. Its fields
 * are public and mutable.
 */
package cz.dorvezo.libsoftphone;

public final class DNSSRVRecord
{
    public DNSSRVRecord(String target, int port, int priority, int weight)
    {
        this.target = target;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    public String target;
    public int port;
    public int priority;
    public int weight;
}
