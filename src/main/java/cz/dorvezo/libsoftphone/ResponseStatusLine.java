/*
 * Holds a response status code and its phrase, both as strings.
 */
package cz.dorvezo.libsoftphone;

public final class ResponseStatusLine
{
    public ResponseStatusLine(String code, String phrase)
    {
        this.code = code;
        this.phrase = phrase;
    }

    public String code;
    public String phrase;
}
