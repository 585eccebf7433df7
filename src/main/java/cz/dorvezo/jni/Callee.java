/*
 * Passes a number string to native code. The constructor first rewrites the input through the
 * account management hook, then hands the result to the native init. The other public methods are
 * native queries on that input.
 */
package cz.dorvezo.jni;

import cz.dorvezo.settings.Settings;

public class Callee
{
    public Callee(String input) {
        input = Settings.accountManagement.changeStringBeforeFormatting(input);
        init(input);
    }
    
    public native void done();
    public native CountryCodeRecord getCountryRecord();
    public native String humanReadable();
    public native String canonical();
    
    private native void init(String input);
    
    private long cPtr;
}
