/*
 * Carries the outcome of NRewriting.rewriteNumber: the rewritten number and whether the dial-out
 * account should be overridden.
 */
package cz.dorvezo.nrewrite;

public class Result
{
    private String rewriteNumber;
    private Boolean flagDialOutAccountOverride;

    /**
     * An empty number and false hold until NRewriting.rewriteNumber sets both fields.
     */
    public Result()
    {
        rewriteNumber = "";
        flagDialOutAccountOverride = false;
    }

    public String getRewriteNumber()
    {
        return rewriteNumber;
    }

    public void setRewriteNumber(String rewriteNumber)
    {
        this.rewriteNumber = rewriteNumber;
    }

    public Boolean getFlagDialOutAccountOverride()
    {
        return flagDialOutAccountOverride;
    }

    public void setFlagDialOutAccountOverride(Boolean flagDialOutAccountOverride)
    {
        this.flagDialOutAccountOverride = flagDialOutAccountOverride;
    }
}
