/*
 * Holds four public strings for a country code entry; the no-argument constructor leaves them all
 * null.
 */
package cz.dorvezo.jni;

public class CountryCodeRecord
{
    public CountryCodeRecord() {}
    
    public CountryCodeRecord(String code, String flag, String title, String plan) {
        this.mCode = code;
        this.mFlag = flag;
        this.mTitle = title;
        this.mPlan = plan;
    }
    
    public String mCode;
    public String mFlag;
    public String mTitle;
    public String mPlan;
}
