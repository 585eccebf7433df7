package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.libsoftphone.Observer;

/**
 * Extends the base Observer with transfer, call-history, voicemail and messaging callbacks.
 * Register it through InstanceEx.setObserver.
 */
public interface ObserverEx extends Observer
{
	/**
	 * Transfer was offered to Softphone by other party.
	 *
	 * @param callId the Id of the call that owns the offered transfer.
	 * @see InstanceEx.Calls#acceptOfferedTransfer
	 * @see InstanceEx.Calls#rejectOfferedTransfer
	 */
    void onTransferOffered(String callId);

	/**
	 * Transfer operation is completed (successfully or not).
	 */
    void onTransferResult(String callId, boolean success);
	
	/**
	 * There are some changes in the call repository.
	 */
    void onCallRepositoryChanged();
	
	/**
	 * Voicemail notification was either received or updated.
	 */
    void onVoiceMail(String accountId);

	/** Client received a message. */
    void onIncomingMessage(int dbId);

	/** Message state has been updated. */
    void onMessageStateChanged(int dbId);
}
