/*
 * Nests Record, a call rate built from a one-time fee, per-minute and per-second prices, a
 * currency and preformatted text.
 */
package cz.dorvezo.libsoftphone;

public final class CallRate
{
    public static final class Record
    {
        /**
         * The fields are stored as given; nothing checks that the per-minute and per-second prices
         * agree.
         */
        public Record(float oneTimeFee, float pricePerMinute, float pricePerSecond, String currency, String formattedRate)
        {
            this.oneTimeFee = oneTimeFee;
            this.pricePerMinute = pricePerMinute;
            this.pricePerSecond = pricePerSecond;
            this.currency = currency;
            this.formattedRate = formattedRate;
        }

        public float oneTimeFee;
        public float pricePerMinute;
        public float pricePerSecond;
        public String currency;
        public String formattedRate;
    }
}
