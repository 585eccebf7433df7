/*
 * Nests Record, which pairs a balance as display text with its float value.
 */
package cz.dorvezo.libsoftphone;

public final class Balance
{
    public static final class Record
    {
        public Record(String balanceString, float balance)
        {
            this.balanceString = balanceString;
            this.balance = balance;
        }

        public String balanceString;
        public float balance;
    }
}
