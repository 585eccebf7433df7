/*
 * Groups value types for a call. Statistics holds a Traffic object with incoming and outgoing
 * Counts of packets and octets. It also holds network and jitter-buffer loss percentages and
 * maximum and average jitter. PayloadNumbers keeps the incoming and outgoing payload numbers as
 * strings. Each constructor stores its arguments as given, without validation.
 */
package cz.dorvezo.libsoftphone;

public final class Call
{
    public static final class Statistics
    {
        public static final class Traffic
        {
            public static final class Counts
            {
                public Counts(long packetCount, long octetCount)
                {
                    this.packetCount = packetCount;
                    this.octetCount = octetCount;
                }

                public long packetCount;
                public long octetCount;
            }

            public Traffic(Counts incoming, Counts outgoing)
            {
                this.incoming = incoming;
                this.outgoing = outgoing;
            }

            /**
             * Unlike the other fields, these have package access, so only classes in
             * cz.dorvezo.libsoftphone can read them directly.
             */
            Counts incoming;
            Counts outgoing;
        }

        /**
         * The percentages are plain ints with no range check, so values outside 0 to 100 are
         * stored as given.
         */
        public Statistics(Traffic traffic, int networkPacketLossPercentage, int jitterBufferPacketLossPercentage, double maxJitter, double avgJitter)
        {
            this.traffic = traffic;
            this.networkPacketLossPercentage = networkPacketLossPercentage;
            this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
            this.maxJitter = maxJitter;
            this.avgJitter = avgJitter;
        }

        public Traffic traffic;
        public int networkPacketLossPercentage;
        public int jitterBufferPacketLossPercentage;
        public double maxJitter;
        public double avgJitter;
    }

    public static final class PayloadNumbers
    {
        public PayloadNumbers(String incoming, String outgoing)
        {
            this.incoming = incoming;
            this.outgoing = outgoing;
        }

        public String incoming;
        public String outgoing;
    }

}
