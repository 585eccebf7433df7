/*
 * Callback interface the core calls into. Most methods carry only an account or call id, and the
 * receiver reads the details back through Instance and its nested classes. Two methods return
 * values to the core.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.RingtoneRecord;

/**
 * Receiver of the base core notifications. Register it through Instance.setObserver.
 */
public interface Observer
{
	/** Registration state of an account has changed. */
    void onRegistrationStateChanged(String accountId);

	/** Registration of an account failed with the given message. */
    void onRegistrationErrorMessage(String accountId, String errMessage);

	/** Balance of an account was received or updated. */
    void onBalance(String accountId);

	/** An account received a call; read it with Instance2.Calls.readIncomingCall. */
    void onIncomingCall(String accountId);

    /**
     * Read the new route with Instance.Audio.getAudioRoute.
     */
    void onAudioRouteChanged();

    /**
     * Read the new state with Instance.Calls.getCallState; CallState.isTerminal tells whether only
     * close remains.
     */
    void onCallStateChanged(String callId);

    /**
     * Read the new state with Instance.Calls.getHoldStates.
     */
    void onCallHoldStateChanged(String callId);

	/** Rate of a call was received or updated. */
    void onCallRate(String callId);

	/** A DNS SRV query has finished. */
    void onDNSQueryDone(long queryId, DNSSRVRecord[] records);

	/** Something thrown while a notification was delivered. */
    void handleThrowable(Throwable thrown);

	/** @return the ringtone for calls from the given address, or null for the default one. */
    RingtoneRecord ringtoneForURI(String uri);
}
