/*
 * Ids of the call that a recycled row view currently shows.
 */
package cz.dorvezo.call;

public class ViewCall {
	public String accountId;
	public String callId;
}
